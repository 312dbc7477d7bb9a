/*
 * Hosts the game's screen: it adds a GamePanel view and a banner ad to the layout, loads the
 * music, sound and auto-sign-in flags from shared preferences, and connects to Google Play Games
 * through a GoogleApiClient. Lifecycle callbacks drive the shared state: onStart connects, onStop
 * disconnects, onPause stops music and pauses play (through the back-press path while a game
 * runs), and onResume restarts music and resumes. A connection failure is handed to
 * resolveConnectionFailure, and the outcome of that sign-in activity comes back through
 * onActivityResult under RC_SIGN_IN. The public methods are the game's entry points for signing in
 * and out, settings, leaderboards, achievements and scores; the Play Games ones show an alert or
 * do nothing while the client is not connected.
 */
package au.com.melrivio.numberbubbles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;

public class MainActivity extends Activity
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "NumberBubblesDebug";

    // Request codes for the UIs that we show with startActivityForResult:
    public final static int RC_ACHIEVEMENTS = 5000;
    /**
     * The codes run 5000, 5001, 5002 and must stay distinct, because onActivityResult tells the
     * returning activities apart only by these values.
     */
    public final static int RC_LEADERBOARD = RC_ACHIEVEMENTS + 1;
    public final static int RC_SIGN_IN = RC_LEADERBOARD + 1;

    // Preferences
    private static final String PREFS = "PREFERENCES";
    /**
     * Keys inside the PREFS file; onCreate reads each of them with a default of true when absent.
     */
    private static final String PREFS_AUTO_SIGN_IN = "AUTO_SIGN_IN";
    private static final String PREFS_MUSIC = "MUSIC";
    private static final String PREFS_SOUND = "SOUND";

    // Achievements and scores
    private GoogleApiClient gClient;

    // Whether or not we are in the process of resolving a connection failure
    private boolean mResolvingConnectionFailure;

    // Whether or not the user has clicked an 'SIGN IN' Activity button
    private boolean mSignInClicked;

    // Whether Google Play Services sign in should start automatically
    private boolean mAutoStartSignInFlow;

    // Members
    private AdView avMain;
    private GamePanel gamePanel;
    /**
     * True once play has been paused by a back press or by opening settings; onPause checks it so
     * it does not re-enter onBackPressed, and onResume passes it to the panel so a paused game
     * stays paused.
     */
    private boolean gamePaused;
    private SharedPreferences prefs;
    /**
     * Null whenever no player exists; startMusic creates one and stopMusic releases it and clears
     * the field.
     */
    private MediaPlayer music;
    private boolean musicOn;
    private boolean soundOn;
    /**
     * Holds the shown settings dialog so setDialogButtonSounds can reach its buttons.
     */
    private AlertDialog settingsDialog;
    /**
     * Stops showSettings from opening a second dialog; it is cleared only by the dialog's cancel
     * listener.
     */
    private boolean settingsShowing;

    /**
     * Turns a Games activity result code into a message: the three known failure codes get their
     * own string, and any other code falls back to the Play services dialog for the device's
     * current availability status.
     */
    private static void showActivityResultError(Activity activity, int requestCode,
                                                int actResp, int errorDescription) {
        if (activity == null) {
            Log.e(TAG, "*** No Activity. Can't show failure dialog!");
            return;
        }

        switch (actResp) {
            case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                showAlert(activity, activity.getString(R.string.sign_in_failed));
                break;
            case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                showAlert(activity, activity.getString(R.string.license_failed));
                break;
            case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                showAlert(activity, activity.getString(R.string.app_misconfigured));
                break;
            default:
                // No meaningful Activity response code, so generate default Google
                // Play services dialog
                GoogleApiAvailability playAvailability =
                    GoogleApiAvailability.getInstance();
                int errorCode = playAvailability.isGooglePlayServicesAvailable(activity);
                Dialog errorDialog = playAvailability.getErrorDialog(activity, errorCode,
                    requestCode);
                // Without a standard dialog, the caller's errorDescription string resource is
                // shown instead.
                if (errorDialog == null) {
                    // No default Google Play Services dialog, make own error message
                    Log.e("BaseGamesUtils", "No standard error dialog available. Making " +
                        "fallback dialog.");
                    showAlert(activity, activity.getString(errorDescription));
                    break;
                }
                errorDialog.show();
                break;
        }
    }

    /**
     * Returns true only when a resolution activity was started; its result later reaches
     * onActivityResult with requestCode. When sending the intent fails, the client reconnects to
     * get a fresh ConnectionResult and false is returned; without a resolution, a Play services
     * dialog or the fallback message is shown and false is returned.
     */
    private static boolean resolveConnectionFailure(Activity activity,
                                                    GoogleApiClient client,
                                                    ConnectionResult result, int requestCode,
                                                    String fallbackErrorMessage) {

        boolean resolving = false;
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                resolving = true;
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent. Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                client.connect();
            }
        } else {
            // Not able to resolve issue, so show error to user
            int errorCode = result.getErrorCode();
            Dialog errorDialog = GoogleApiAvailability.getInstance()
                .getErrorDialog(activity, errorCode, requestCode);
            if (errorDialog != null) {
                errorDialog.show();
            } else {
                // No built-in Google Play Services error dialog, so try showing
                // the fallback error message from the application
                showAlert(activity, fallbackErrorMessage);
            }
        }
        return resolving;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        switch (requestCode) {
            case RC_SIGN_IN:
                // Both flags are cleared so a later connection failure can start a new resolution
                // instead of being treated as already in progress.
                mSignInClicked = false;
                mResolvingConnectionFailure = false;
                if (responseCode == RESULT_OK) {
                    // A signed in Google account selected
                    gClient.connect();
                } else {
                    // Bring up an error dialog to alert the user that sign-in failed
                    showActivityResultError(this, requestCode, responseCode,
                        R.string.sign_in_error);
                }
                break;
            case RC_ACHIEVEMENTS:
            case RC_LEADERBOARD:
                // When the Games UI reports that a reconnect is required, signOut(true) skips the
                // Games sign-out call but still disconnects, turns auto sign-in off and resets the
                // panel to the anonymous user.
                if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                    signOut(true);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In a running game, the game is paused and the in-game settings dialog opens, unless a
        // score dialog is already up, in which case the game just stays paused. Leaderboard and
        // level screens go back to the menu, and only the menu lets the default back behaviour
        // close the activity.
        GamePanel.State gameState = gamePanel.getState();
        switch (gameState) {
            case GAME:
                gamePaused = true;
                gamePanel.pause();
                if (gamePanel.isScoreDialogShowing()) {
                    return;
                }
                showSettings(true);
                break;
            case LEADER:
            case LEVEL:
                gamePanel.backToMenu(gameState);
                break;
            case MENU:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        // The panel shows the player's display name, or the unknown_user string when no player is
        // returned, and then switches to its signed-in button.
        Player p = Games.Players.getCurrentPlayer(gClient);
        String userText;
        if (p == null) {
            Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
            userText = getString(R.string.unknown_user);
        } else {
            userText = p.getDisplayName();
        }
        gamePanel.setCurrentUser(userText);
        gamePanel.showSignedButton(true);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.d(TAG, "onConnectionFailed(): attempting to resolve");
        // A resolution is attempted only when the user asked to sign in or auto sign-in is on;
        // failures without either flag are only logged. Both flags are cleared first so the same
        // failure is not resolved twice.
        if (mResolvingConnectionFailure) {
            Log.d(TAG, "onConnectionFailed(): already resolving");
        } else if (mSignInClicked || mAutoStartSignInFlow) {
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = resolveConnectionFailure(this, gClient, result,
                RC_SIGN_IN, getString(R.string.sign_in_error));
            // Auto sign-in is saved as off whatever the resolution outcome, so later launches will
            // not start the flow by themselves until signIn turns it back on.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFS_AUTO_SIGN_IN, false);
            editor.apply();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended(): attempting to connect");
        // A suspended connection is simply reconnected; the null check covers callbacks arriving
        // after onDestroy cleared the client.
        if (gClient != null) {
            gClient.connect();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize sign-in
        mResolvingConnectionFailure = false;
        mSignInClicked = false;

        // Load preferences
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Auto sign-in defaults to true, so a first launch tries to connect and resolve sign-in
        // without a button press.
        mAutoStartSignInFlow = prefs.getBoolean(PREFS_AUTO_SIGN_IN, true);
        musicOn = prefs.getBoolean(PREFS_MUSIC, true);
        soundOn = prefs.getBoolean(PREFS_SOUND, true);

        // Initialize Google API client
        gClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(Games.API)
            .addScope(Games.SCOPE_GAMES)
            .build();

        setContentView(R.layout.activity_main);
        // Preferences must already be loaded here because the panel is given both the preferences
        // and the current sound flag.
        gamePanel = new GamePanel(this, prefs, soundOn);
        RelativeLayout rlMain = findViewById(R.id.rlMain);
        rlMain.addView(gamePanel);
        avMain = findViewById(R.id.avMain);
        AdRequest adRequest = new AdRequest.Builder().build();
        avMain.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad view is released and every reference dropped; stopMusic at the end releases any
        // player still held.
        if (avMain != null) {
            avMain.destroy();
            avMain = null;
        }
        gamePanel = null;
        gClient = null;
        prefs = null;
        settingsDialog = null;
        stopMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (avMain != null) {
            avMain.pause();
        }
        stopMusic();
        // A running, unpaused game goes through onBackPressed, so the player comes back to a
        // paused game with the settings dialog open; in any other state the panel is only paused.
        if (!gamePaused && gamePanel.getState() == GamePanel.State.GAME) {
            onBackPressed();
        } else if (gamePanel != null) {
            gamePanel.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (avMain != null) {
            avMain.resume();
        }
        // startMusic builds a new player on each resume, which pairs with onPause having released
        // the previous one.
        startMusic();
        // With a score dialog up the game is resumed unpaused; otherwise the gamePaused flag is
        // passed so a game paused behind settings stays paused.
        if (gamePanel.isScoreDialogShowing()) {
            dialogResume();
        } else {
            gamePanel.resume(gamePaused);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart(): connecting");
        if (gClient != null) {
            gClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop(): disconnecting");
        // Disconnects only a connected client; the connection is reopened in the next onStart.
        if (gClient != null && gClient.isConnected()) {
            gClient.disconnect();
        }
    }

    public void showAchievements() {
        // The achievements screen returns through onActivityResult under RC_ACHIEVEMENTS, where a
        // reconnect-required result signs the user out.
        if (isSignedIn()) {
            Intent intent = Games.Achievements.getAchievementsIntent(gClient);
            startActivityForResult(intent, RC_ACHIEVEMENTS);
        } else {
            showAlert(this, getString(R.string.achievements_not_available));
        }
    }

    /**
     * gameLevel must be one of the levels getLeaderboardId maps, a multiple of 5 from 5 to 100.
     */
    public void showLeaderboard(int gameLevel) {
        if (isSignedIn()) {
            Intent intent = Games.Leaderboards
                .getLeaderboardIntent(gClient, getLeaderboardId(gameLevel));
            startActivityForResult(intent, RC_LEADERBOARD);
        } else {
            showAlert(this, getString(R.string.leaderboard_not_available));
        }
    }

    /**
     * Builds the settings dialog with music and sound switches whose changes take effect at once
     * and are saved to preferences.
     */
    public void showSettings(final boolean inGame) {
        if (!settingsShowing) {
            settingsShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View vDialog = View.inflate(this, R.layout.dialog_settings, null);
            builder.setView(vDialog);
            builder.setTitle(R.string.settings);

            Switch switchMusic = vDialog.findViewById(R.id.switchMusic);
            switchMusic.setChecked(musicOn);
            switchMusic.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Music is both saved and started or stopped at once; startMusic reads
                        // musicOn, so the field must be set before the call.
                        musicOn = isChecked;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(PREFS_MUSIC, isChecked);
                        editor.apply();
                        if (isChecked) {
                            startMusic();
                        } else {
                            stopMusic();
                        }
                    }
                }
            );

            Switch switchSound = vDialog.findViewById(R.id.switchSound);
            switchSound.setChecked(soundOn);
            switchSound.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // The new sound flag goes to the panel and the field, and the dialog's own
                        // button click sounds are updated to match before the value is saved.
                        gamePanel.setSoundOn(isChecked);
                        soundOn = isChecked;
                        setDialogButtonSounds();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(PREFS_SOUND, isChecked);
                        editor.apply();
                    }
                }
            );

            // In a game the dialog offers Exit, which returns the panel to level selection, and
            // Back; outside a game it offers OK and pauses the panel while it is open.
            if (inGame) {
                builder.setNegativeButton(R.string.exit,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            gamePanel.backToLevelSelect();
                            // Every button cancels rather than dismisses the dialog, so the cancel
                            // listener always runs and clears settingsShowing.
                            dialog.cancel();
                        }
                    }
                );
                builder.setNeutralButton(R.string.back,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
                );
            } else {
                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
                );
                gamePaused = true;
                gamePanel.pause();
            }

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling, whether by a button or by back, clears the guard and resumes the
                    // game unpaused.
                    settingsShowing = false;
                    dialogResume();
                }
            });

            settingsDialog = builder.show();
            // Called after show(), when the dialog's buttons exist and can take the sound setting.
            setDialogButtonSounds();
        }
    }

    /**
     * Sets both flags before connecting, so a connection failure is resolved through the sign-in
     * UI rather than ignored by onConnectionFailed.
     */
    public void signIn() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_AUTO_SIGN_IN, true);
        editor.apply();
        mAutoStartSignInFlow = true;
        mSignInClicked = true;
        gClient.connect();
    }

    /**
     * already is true when onActivityResult reports that a reconnect is required, and then the
     * Games sign-out call is skipped; the remaining steps always turn auto sign-in off, disconnect
     * and show the anonymous user.
     */
    public void signOut(boolean already) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_AUTO_SIGN_IN, false);
        editor.apply();
        mAutoStartSignInFlow = false;
        mSignInClicked = false;
        if (!already) {
            Games.signOut(gClient);
        }
        if (gClient.isConnected()) {
            gClient.disconnect();
        }
        gamePanel.setCurrentUser(getString(R.string.anon_user));
        gamePanel.showSignedButton(false);
    }

    public void submitScore(int gameLevel, long score) {
        // While the client is disconnected the score is dropped with no message.
        if (isSignedIn()) {
            Games.Leaderboards
                .submitScore(gClient, getLeaderboardId(gameLevel), score);
        }
    }

    public void unlockAchievementLevel(int gameLevel) {
        if (isSignedIn()) {
            int r = 0;
            // Only levels 25 to 100 in steps of 5 have achievements; for example level 30 unlocks
            // the achievement_level_30 id, while level 20 leaves r at 0 and nothing is unlocked.
            switch (gameLevel) {
                case 25:
                    r = R.string.achievement_level_25;
                    break;
                case 30:
                    r = R.string.achievement_level_30;
                    break;
                case 35:
                    r = R.string.achievement_level_35;
                    break;
                case 40:
                    r = R.string.achievement_level_40;
                    break;
                case 45:
                    r = R.string.achievement_level_45;
                    break;
                case 50:
                    r = R.string.achievement_level_50;
                    break;
                case 55:
                    r = R.string.achievement_level_55;
                    break;
                case 60:
                    r = R.string.achievement_level_60;
                    break;
                case 65:
                    r = R.string.achievement_level_65;
                    break;
                case 70:
                    r = R.string.achievement_level_70;
                    break;
                case 75:
                    r = R.string.achievement_level_75;
                    break;
                case 80:
                    r = R.string.achievement_level_80;
                    break;
                case 85:
                    r = R.string.achievement_level_85;
                    break;
                case 90:
                    r = R.string.achievement_level_90;
                    break;
                case 95:
                    r = R.string.achievement_level_95;
                    break;
                case 100:
                    r = R.string.achievement_level_100;
                    break;
            }
            if (r != 0) {
                Games.Achievements.unlock(gClient, getString(r));
            }
        }
    }

    private void dialogResume() {
        gamePaused = false;
        gamePanel.resume(false);
    }

    /**
     * Maps levels 5 to 100 in steps of 5 to leaderboard id strings, for example level 15 to the
     * leaderboard_level_15 string; callers are expected to pass one of these levels.
     */
    private String getLeaderboardId(int gameLevel) {
        int id = 0;
        switch (gameLevel) {
            case 5:
                id = R.string.leaderboard_level_5;
                break;
            case 10:
                id = R.string.leaderboard_level_10;
                break;
            case 15:
                id = R.string.leaderboard_level_15;
                break;
            case 20:
                id = R.string.leaderboard_level_20;
                break;
            case 25:
                id = R.string.leaderboard_level_25;
                break;
            case 30:
                id = R.string.leaderboard_level_30;
                break;
            case 35:
                id = R.string.leaderboard_level_35;
                break;
            case 40:
                id = R.string.leaderboard_level_40;
                break;
            case 45:
                id = R.string.leaderboard_level_45;
                break;
            case 50:
                id = R.string.leaderboard_level_50;
                break;
            case 55:
                id = R.string.leaderboard_level_55;
                break;
            case 60:
                id = R.string.leaderboard_level_60;
                break;
            case 65:
                id = R.string.leaderboard_level_65;
                break;
            case 70:
                id = R.string.leaderboard_level_70;
                break;
            case 75:
                id = R.string.leaderboard_level_75;
                break;
            case 80:
                id = R.string.leaderboard_level_80;
                break;
            case 85:
                id = R.string.leaderboard_level_85;
                break;
            case 90:
                id = R.string.leaderboard_level_90;
                break;
            case 95:
                id = R.string.leaderboard_level_95;
                break;
            case 100:
                id = R.string.leaderboard_level_100;
                break;
        }
        return getString(id);
    }

    private boolean isSignedIn() {
        // The game counts as signed in whenever the client exists and is connected.
        return (gClient != null && gClient.isConnected());
    }

    private void setDialogButtonSounds() {
        // Each button may be null, since the in-game variant sets only negative and neutral
        // buttons and the other variant only a positive one.
        Button neg = settingsDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button neu = settingsDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        Button pos = settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (neg != null) {
            neg.setSoundEffectsEnabled(soundOn);
        }
        if (neu != null) {
            neu.setSoundEffectsEnabled(soundOn);
        }
        if (pos != null) {
            pos.setSoundEffectsEnabled(soundOn);
        }
    }

    private static void showAlert(Activity activity, String message) {
        // The OK button has no listener, so clicking it only closes the alert.
        new AlertDialog.Builder(activity).setMessage(message)
            .setNeutralButton(android.R.string.ok, null).create().show();
    }

    private void startMusic() {
        if (musicOn) {
            // A new looping player at 35% volume on both channels is created on each call while
            // music is on.
            music = MediaPlayer.create(this, R.raw.bensound_pianomoment);
            music.setLooping(true);
            music.setVolume(0.35f, 0.35f);
            music.start();
        }
    }

    private void stopMusic() {
        if (music != null) {
            // Releasing and clearing the field lets repeated stops and later starts run without
            // touching a freed player.
            music.release();
            music = null;
        }
    }
}
