/*
 * Runs a number-bubble game and its menus on one SurfaceView. A game loop calls update to advance
 * animations and timers, and draw to paint the screen, while touch events press buttons or hit
 * bubbles. The state field picks which screen is drawn and which buttons react to touches;
 * switching screens sets fading, fadeFrom and fadeTo so that update cross-fades button alpha. A
 * game creates one numbered bubble per point of its level, which must be touched in ascending
 * order while the score counts down. Sizes, paints and buttons are built lazily on the first draw,
 * and best scores per level are read from and written to SharedPreferences.
 */
package au.com.melrivio.numberbubbles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;

import java.util.ArrayList;

public class GamePanel extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * GAME is play. LEVEL is the level grid that starts games. LEADER is the same grid, but it
	 * opens leaderboards. MENU is the main menu.
	 */
	public enum State{GAME, LEADER, LEVEL, MENU}

	//My buttons
	private MyButton butAbout, butAchieve, butBack, butLeader, butPlay, butSettings;
	/**
	 * Holds NUM_LEVELS buttons; index i is labelled with level (i + 1) * BUBBLES_PER_LEVEL, so
	 * index 0 is "005" and index 19 is "100".
	 */
	private MyButton[] butLevels;
	/**
	 * Grid headings, one for LEADER and one for LEVEL; they fade together with the grid.
	 */
	private MyButton titleLeader, titlePlay;

	//Other images
	private Background bg;
	private Bitmap titleImage;

	//Text
	private final String ABOUT, ACHIEVE, BACK, BEST, LEADER, PLAY, SCORE, SETTINGS;
	private Paint pScore, pText;
	/**
	 * levelStr is the zero-padded label of the last level chosen; it is also the suffix of that
	 * level's best-score preference key.
	 */
	private String currentUser, levelStr;
	/**
	 * All are zero until drawGeneralText derives them from the canvas height on the first draw.
	 */
	private float textSize, textSizeLge, textSizeMed, textSizeSml;
	private float xScoreLabel, yScoreLabel, xBestLabel, yBestLabel;
	private float xScore, yScore, xBest, yBest, xTitle, yTitle, xUser, yUser;

	//Dialogs
	private AlertDialog dialogScore;
	private final TextView tvScoreMessage;

	//Buttons
	private SignInButton signInButton;
	private Button signOutButton;

	//General
	private ArrayList<GameBubble> bDestroyed, bubbles;
	private ArrayList<FloatingScore> scores;
	private boolean attacking, fading, paused, signedIn, started, surfaceExists, wvShowing;
	/**
	 * expected is the number the next correct bubble must carry; level is both the bubble count
	 * and the highest number in play.
	 */
	private int bestScore, expected, score, level;
	private float padding;
	/**
	 * Nanosecond timestamps. timeLast is the time of the previous update.
	 */
	private long attackTime, scoreStartTime, timeLast;
	private GameLoop gameLoop;
	private MainActivity activity;
	private SharedPreferences prefs;
	private State fadeFrom, fadeTo, state;

	//Touch handling
	private boolean pressing;

	//Sound effects
	private boolean soundOn;
	private int sfxClick, sfxCorrect, sfxFail, sfxIncorrect, sfxSuccess, sfxTimeUp;
	private SoundPool soundPool;

	//Constants
	private static final int ANIM_FADE_DURATION = 500; //Fade animation duration (in milliseconds).
	/**
	 * Levels step by this amount, so the grid holds levels 5, 10, ... 100 and level n has n
	 * bubbles.
	 */
	private static final int BUBBLES_PER_LEVEL = 5;
	private static final int COLOR_TEXT = Color.WHITE;
	private static final int MAX_LEVEL = 100;
	private static final int NUM_LEVELS = 20;
	private static final int POP_DURATION = 200;
	private static final String PREFS_SCORE = "BEST_SCORE_";
	/**
	 * Score rules: start at 1000, lose one point every 100 ms (10 per second, so 100 seconds in
	 * all), and lose 10 per wrong touch.
	 */
	private static final int SCORE_PENALTY = -10;
	private static final int SCORE_TIME = 100;
	private static final int START_SCORE = 1000;

	/**
	 * Use {@link GamePanel#GamePanel(MainActivity, SharedPreferences, boolean)} instead.
	 */
	@SuppressWarnings("unused")
	public GamePanel(Context context) {
		// Goes through the main constructor with null preferences and sound on.
		this((MainActivity) context, null, true);
	}

	public GamePanel(MainActivity context, SharedPreferences prefs, boolean soundOn) {
		super(context);
		activity = context;
		this.prefs = prefs;
		this.soundOn = soundOn;

		attacking = false;
		currentUser = context.getString(R.string.anon_user);
		fading = false;
		paused = false;
		signedIn = false;
		state = State.MENU;
		surfaceExists = false;
		wvShowing = false;

		// Registers surfaceCreated and surfaceDestroyed so the loop starts when a surface exists.
		getHolder().addCallback(this);
		setFocusable(true);

		//Sign-in button
		signInButton = context.findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { activity.signIn(); }
		});

		//Sign-out button
		signOutButton = context.findViewById(R.id.sign_out_button);
		signOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { activity.signOut(false); }
		});

		//Text strings (from external resource file / internationalization).
		ABOUT = context.getString(R.string.about);
		ACHIEVE = context.getString(R.string.achievements);
		BACK = context.getString(R.string.back_arrow);
		BEST = context.getString(R.string.best);
		LEADER = context.getString(R.string.leaderboard);
		PLAY = context.getString(R.string.play);
		SCORE = context.getString(R.string.score);
		SETTINGS = context.getString(R.string.settings_menu);

		//Dialog for end-game messages
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View vDialog = View.inflate(context, R.layout.dialog_score, null);
		builder.setView(vDialog);
		builder.setCancelable(false);
		// Replay reuses the current level and levelStr.
		builder.setNeutralButton(R.string.replay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg, int which) {
				// The game loop may still be running, so the lists are replaced under its lock.
				synchronized (getHolder()) {
					newGame(level);
				}
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg, int which) {
				// state changes at once, so the level grid takes touches while its alpha is still
				// rising.
				fading = true;
				fadeFrom = State.GAME;
				fadeTo = State.LEVEL;
				state = fadeTo;
				showSignedButton(signedIn);
			}
		});
		tvScoreMessage = vDialog.findViewById(R.id.tvScoreMessage);
		dialogScore = builder.create();

		//Use SoundPool.Builder when API 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_GAME)
					.build();
			soundPool = new SoundPool.Builder()
					.setMaxStreams(5)
					.setAudioAttributes(attributes)
					.build();
		} else {
			soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		}
		//Sound effects.
		sfxClick = soundPool.load(context, R.raw.click, 1);
		sfxCorrect = soundPool.load(context, R.raw.correct, 1);
		sfxFail = soundPool.load(context, R.raw.fail, 1);
		sfxIncorrect = soundPool.load(context, R.raw.incorrect, 1);
		sfxSuccess = soundPool.load(context, R.raw.success, 1);
		sfxTimeUp = soundPool.load(context, R.raw.time_up, 1);

		bg = new Background();
	}

	@Override
	public void draw(Canvas canvas) {
		// canvas can be null when locking the surface fails.
		if (canvas != null) {
			super.draw(canvas);
			bg.draw(canvas);
			drawGeneralText(canvas);
			// Penalty labels are drawn last so they sit above the bubbles.
			if (state == State.GAME) { //Draw Game UI.
				drawBubbles(canvas);
				drawScoreText(canvas);
				for (int i = 0; i < scores.size(); i++) {
					scores.get(i).draw(canvas);
				}
			} else { //Draw Menu UI.
				drawButtons(canvas);
				if (state == State.MENU) drawTitle(canvas);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean processed = true;

		//Buttons are not created yet.
		if (butPlay == null) {
			// Buttons exist only after the first draw; until then touches go straight to the
			// superclass.
			processed = super.onTouchEvent(event);
		} else {
			//Get event positions and type.
			float x = event.getX();
			float y = event.getY();
			int action = event.getActionMasked();

			//If additional fingers are detected, we must release.
			if (action == MotionEvent.ACTION_POINTER_DOWN && pressing) {
				pressing = false;
				switch (state) {
					case LEADER:
					case LEVEL:
						releaseLevelButtons();
						break;
					case MENU:
						releaseMenuButtons();
						break;
					default:
				}
			} else if (action == MotionEvent.ACTION_DOWN) {
				//Nothing else to do if fading.
				if (fading) return true;

				//Press buttons as necessary.
				switch (state) {
					case LEADER:
					case LEVEL:
						//First check for back press, then level press.
						if (pressButton(butBack, x, y)) return true;
						// pressButton skips disabled (locked) level buttons.
						for (int i = 0; i < NUM_LEVELS; i++) {
							if (pressButton(butLevels[i], x, y)) return true;
						}
						break;
					case MENU:
						//Must find a button to process the event.
						if (pressButton(butPlay, x, y)) return true;
						else if (pressButton(butLeader, x, y)) return true;
						else if (pressButton(butAchieve, x, y)) return true;
						else if (pressButton(butSettings, x, y)) return true;
						else if (pressButton(butAbout, x, y)) return true;
						break;
					case GAME:
						// In play, every DOWN is consumed, even when no bubble is hit; only the
						// last-listed moving bubble under the finger is touched.
						synchronized (getHolder()) {
							//Attack back-to-front (for correct popping).
							//NumBubbles could change during loop, though (hence use of synch).
							int numBubbles = bubbles.size();
							for (int i = numBubbles - 1; i >= 0; i--) {
								GameBubble bubble = bubbles.get(i);
								if (bubble.moving && contains(bubble, x, y)) {
									touch(bubble);
									break;
								}
							}
							return true;
						}
					default:
				}
			} else if (action == MotionEvent.ACTION_MOVE && pressing) {
				switch (state) {
					case LEADER:
					case LEVEL:
						//Release the back button and levels buttons if they are relevant.
						if (!butBack.contains(x, y)) {
							pressing = false;
							for (int i = 0; i < NUM_LEVELS; i++) {
								if (butLevels[i].isEnabled() && butLevels[i].contains(x, y)) {
									pressing = true;
									break;
								}
							}
							if (!pressing) releaseLevelButtons();
						}
						break;
					case MENU:
						//If outside all menu buttons, release.
						if (!butPlay.contains(x, y)
								&& !butLeader.contains(x, y)
								&& !butAchieve.contains(x, y)
								&& !butSettings.contains(x, y)
								&& !butAbout.contains(x, y)) {
							pressing = false;
							releaseMenuButtons();
						}
						break;
					default:
				}
			} else if (action == MotionEvent.ACTION_UP && pressing) {
				//Process UP event for released buttons.
				switch (state) {
					case LEADER:
					case LEVEL:
						// fadeFrom takes the current grid state so that the right heading fades
						// out.
						if (butBack.contains(x, y)) {
							butBack.release();
							pressing = false;
							fading = true;
							fadeFrom = state;
							fadeTo = State.MENU;
							state = fadeTo;
							return true;
						}
						for (int i = 0; i < NUM_LEVELS; i++) {
							// The label is parsed back to the level, for example "015" gives 15.
							if (butLevels[i].isEnabled() && butLevels[i].contains(x, y)) {
								butLevels[i].release();
								levelStr = butLevels[i].getText();
								int level = Integer.parseInt(levelStr);
								pressing = false;
								// Only fading and the fade states are set here; newGame itself
								// switches state to fadeTo (GAME) at its end.
								if (state == State.LEVEL) {
									fading = true;
									fadeFrom = State.LEVEL;
									fadeTo = State.GAME;
									newGame(level);
									return true;
								} else { //Else leaderboard.
									// The leaderboard opens without any screen change.
									activity.showLeaderboard(level);
									return true;
								}
							}
						}
						break;
					case MENU:
						// Play and Leaderboard both fade to a grid; the other menu buttons open
						// activity screens or a dialog without changing state.
						if (butPlay.contains(x, y)) {
							butPlay.release();
							pressing = false;
							fading = true;
							fadeFrom = State.MENU;
							fadeTo = State.LEVEL;
							state = fadeTo;
							return true;
						} else if (butLeader.contains(x, y)) {
							butLeader.release();
							pressing = false;
							fading = true;
							fadeFrom = State.MENU;
							fadeTo = State.LEADER;
							state = fadeTo;
							return true;
						} else if (butAchieve.contains(x, y)) {
							butAchieve.release();
							pressing = false;
							activity.showAchievements();
							return true;
						} else if (butSettings.contains(x, y)) {
							butSettings.release();
							pressing = false;
							activity.showSettings(false);
							return true;
						} else if (butAbout.contains(x, y)) {
							butAbout.release();
							pressing = false;
							showWebView();
							return true;
						}
						break;
					default:
				}
			}

			//No button found, so call super.
			processed = super.onTouchEvent(event);
		}

		return processed;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// While paused, one frame is drawn so the surface is not blank, and no loop starts;
		// otherwise bubbles are unpaused and a new loop starts.
		surfaceExists = true;

		if (paused) {
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					draw(canvas);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		} else {
			pauseBubbles(false);
			startGameLoop();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only records the loss of the surface; stopping the loop is left to pause.
		surfaceExists = false;
	}

	/**
	 * Ignored during a fade; otherwise does the same as the end dialog's OK button.
	 */
	public void backToLevelSelect() {
		if (!fading) {
			fading = true;
			fadeFrom = State.GAME;
			fadeTo = State.LEVEL;
			state = fadeTo;
			showSignedButton(signedIn);
		}
	}

	public void backToMenu(State from) {
		if (!fading) {
			fading = true;
			fadeFrom = from;
			fadeTo = State.MENU;
			state = fadeTo;
		}
	}

	public State getState() {
		return state;
	}

	public boolean isScoreDialogShowing() {
		return dialogScore != null && dialogScore.isShowing();
	}

	/**
	 * Pauses the bubbles, draws one frame showing that, then stops the loop and waits for it to
	 * finish. An interrupt retries the join, so this returns only after the loop has ended.
	 */
	public void pause() {
		paused = true;

		if (gameLoop != null) {
			pauseBubbles(true);

			Canvas canvas = null;
			try {
				canvas = getHolder().lockCanvas();
				if (canvas != null) {
					draw(canvas);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					getHolder().unlockCanvasAndPost(canvas);
				}
			}

			gameLoop.setRunning(false);
			boolean retry = true;
			while (retry) {
				try {
					gameLoop.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * showDialog = true keeps the game paused with no loop. Otherwise the loop restarts here if a
	 * surface exists, or later in surfaceCreated if it does not.
	 */
	public void resume(boolean showDialog) {
		paused = showDialog;

		if (!paused && surfaceExists) {
			pauseBubbles(false);
			startGameLoop();
		}
	}

	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	public void setSoundOn(boolean soundOn) {
		this.soundOn = soundOn;
	}

	/**
	 * The flag is always stored, but visibility changes only outside GAME, so both buttons stay
	 * hidden during play.
	 */
	public void showSignedButton(boolean signedIn) {
		this.signedIn = signedIn;

		if (state != State.GAME) {
			signInButton.setVisibility(signedIn ? GONE : VISIBLE);
			signOutButton.setVisibility(signedIn ? VISIBLE : GONE);
		}
	}

	public void update() {
		// delta is in seconds; for example, 16,666,667 ns elapsed gives about 0.0167. While
		// timeLast is still ahead of now, the whole update is skipped.
		long timeNow = System.nanoTime();
		if (timeLast < timeNow) {
			float delta = (float) (timeNow - timeLast) / 1000000000;

			bg.update(delta);

			//Game running
			if (state == State.GAME) {
				//Stop attacking after a time.
				if (attacking) {
					// Each touch resets attackTime, so removal waits 200 ms after the last touch.
					// Stunned bubbles then recover and the score colour returns to white.
					if ((System.nanoTime() - attackTime) / 1000000 >= POP_DURATION) {
						attacking = false;
						bubbles.removeAll(bDestroyed);
						bDestroyed.clear();
						int numBubbles = bubbles.size();
						for (int i = 0; i < numBubbles; i++) {
							bubbles.get(i).stun(false);
						}
						pScore.setColor(COLOR_TEXT);
					}
				}

				//Animate movements.
				int numBubbles = bubbles.size();
				for (int i = 0; i < numBubbles; i++) {
					bubbles.get(i).update(delta);
				}

				//Update score, make sure it doesn't go below zero.
				if (started) {
					// Each step subtracts exactly one point and restarts the 100 ms window. When
					// the score drops below zero it is clamped to 0 and the game ends as timed
					// out.
					if ((System.nanoTime() - scoreStartTime) / 1000000 >= SCORE_TIME) {
						scoreStartTime = System.nanoTime();
						score--;
						if (score < 0) {
							score = 0;
							playSound(sfxTimeUp);
							endGame();
						}
					}
				}

				//Update score text.
				for (int i = 0; i < scores.size(); i++) {
					scores.get(i).update(delta);
					//Remove when finished fading.
					if (!scores.get(i).isShowing()) {
						// Decrementing i keeps the next label from being skipped after a removal.
						scores.remove(i--);
					}
				}
			}

			//Screen fading
			if (fading) {
				// Only grid fades report completion, so these two calls decide when fading ends;
				// menu fades run alongside them without affecting the flag.
				if (fadeFrom == State.LEADER || fadeFrom == State.LEVEL) {
					fading = !fadeLevel(false, delta);
				}
				if (fadeTo == State.LEADER || fadeTo == State.LEVEL) {
					fading = !fadeLevel(true, delta);
				}

				if (fadeFrom == State.MENU) {
					fadeMenu(false, delta);
				}
				if (fadeTo == State.MENU) {
					fadeMenu(true, delta);
				}
			}

			// Only advances when an update actually ran.
			timeLast = timeNow;
		}
	}


	//PRIVATE////////////////////////////////////////////////////////////////////////////////////////


	//Largest power of two sample size that keeps both dimensions above the requested size.
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Example: a 1024x1024 image requested at 300x300 halves to 512; 512 > 300 doubles the
		// size to 2, then 256 stops the loop, so 2 is returned.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	private static boolean contains(GameBubble bubble, float x, float y) {
		return contains(bubble.cx, bubble.cy, bubble.radius, x, y);
	}

	private static boolean contains(float cx, float cy, float radius, float x, float y) {
		// Squared distance minus squared radius; for a centre at (0,0), radius 10 and a touch at
		// (6,8), 36 + 64 - 100 = 0 counts as inside.
		double value = Math.pow((x - cx), 2) + Math.pow((y - cy), 2) - Math.pow(radius, 2);
		return value <= 0; //Entire bubble is a target area
	}

	/**
	 * Creates a fresh white, bold, monospace paint on each call.
	 */
	private Paint createTextPaint(float sizeText) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(COLOR_TEXT);
		paint.setTextSize(sizeText);
		paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		return paint;
	}

	/**
	 * Decodes twice: first for bounds only, then subsampled, and finally scales to exactly the
	 * requested size, so the aspect ratio is not kept.
	 */
	private static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
		//First decode with inJustDecodeBounds = true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap bmOriginal = BitmapFactory.decodeResource(res, resId, options);
		return Bitmap.createScaledBitmap(bmOriginal, reqWidth, reqHeight, true);
	}

	private void drawBubbles(Canvas canvas) {
		if (bubbles != null) {
			int numBubbles = bubbles.size();
			for (int i = 0; i < numBubbles; i++) {
				bubbles.get(i).draw(canvas);
			}
		}
	}

	private void drawButtons(Canvas canvas) {
		//Create main ("Play") and level menu buttons (first time only).
		if (butPlay == null) {
			int ch = canvas.getHeight();
			int cw = canvas.getWidth();

			butPlay = new MyButton(textSizeLge, cw / 2f, ch / 2f, PLAY, false);
			// hRow is the row pitch under the large Play button; hRowM shrinks it by the height
			// difference to fit the medium buttons.
			float hRow = butPlay.height() + padding;
			butLeader = new MyButton(textSizeMed, cw / 2f, ch / 2f + hRow, LEADER, false);
			float hRowM = hRow - (butPlay.height() - butLeader.height());
			butAchieve = new MyButton(textSizeMed, cw / 2f, ch / 2f + hRow + hRowM, ACHIEVE, false);
			butSettings = new MyButton(textSizeMed, cw / 2f, ch / 2f + hRow + hRowM * 2f, SETTINGS, false);
			butAbout = new MyButton(textSizeMed, cw / 2f, ch / 2f + hRow + hRowM * 3f, ABOUT, false);

			//Create level buttons (three per row).
			butLevels = new MyButton[NUM_LEVELS];
			// Centres the grid vertically: NUM_LEVELS / 3 rounded up gives 7 rows of hRow each,
			// and half the leftover height is the top offset.
			float yLevel0 = (float) ((ch - (hRow * Math.ceil((double) NUM_LEVELS / 3))) / 2) + textSize / 2f;
			for (int i = 0; i < NUM_LEVELS; i++) {
				// Three columns at 25%, 50% and 75% of the width.
				float cx = cw * ((i % 3 == 0) ? 0.25f : (i % 3 == 1) ? 0.5f : 0.75f);
				float cy = (float) (yLevel0 + Math.floor(i / 3) * hRow);
				String sLevel = levelToString(iToLevel(i));
				butLevels[i] = new MyButton(textSize, cx, cy, sLevel);
				butLevels[i].setAlpha(0);
			}
			// Needs prefs to be non-null, because it reads the saved best scores.
			lockLevelButtons();

			//Determine back button size and location.
			float ty = butLevels[0].top() / 2f;
			butBack = new MyButton(textSizeLge, textSize, ty, BACK, false);
			butBack.setAlpha(0);
			float tx = cw / 2f;
			titleLeader = new MyButton(textSize, tx, ty, LEADER, false);
			titleLeader.setAlpha(0);
			titlePlay = new MyButton(textSize, tx, ty, PLAY, false);
			titlePlay.setAlpha(0);
		}

		//Draw buttons.
		if ((fading && (fadeFrom == State.LEADER || fadeTo == State.LEADER)) || state == State.LEADER) {
			butBack.draw(canvas);
			titleLeader.draw(canvas);
			for (int i = 0; i < NUM_LEVELS; i++) {
				butLevels[i].draw(canvas);
			}
		}
		if ((fading && (fadeFrom == State.LEVEL || fadeTo == State.LEVEL)) || state == State.LEVEL) {
			butBack.draw(canvas);
			titlePlay.draw(canvas);
			for (int i = 0; i < NUM_LEVELS; i++) {
				butLevels[i].draw(canvas);
			}
		}
		if ((fading && (fadeFrom == State.MENU || fadeTo == State.MENU)) || state == State.MENU) {
			butPlay.draw(canvas);
			butLeader.draw(canvas);
			butAchieve.draw(canvas);
			butSettings.draw(canvas);
			butAbout.draw(canvas);
		}
	}

	private void drawGeneralText(Canvas canvas) {
		if (pText == null) {
			// Must run before drawButtons and drawScoreText, which use these sizes; draw calls it
			// first. For a height of 1700: padding is about 14.2, textSize 100, large 120, medium
			// 80 and small about 67.
			padding = canvas.getHeight() / 120f;
			textSize = canvas.getHeight() / 17f;
			textSizeLge = textSize * 1.2f;
			textSizeMed = textSize * 0.8f;
			textSizeSml = textSize * 0.67f;

			pText = createTextPaint(textSizeSml);

			xUser = padding;
			yUser = canvas.getHeight() - padding;
		}

		//Draw text.
		canvas.drawText(currentUser, xUser, yUser, pText);
	}

	private void drawScoreText(Canvas canvas) {
		if (pScore == null) {
			pScore = createTextPaint(textSizeSml);
			xScoreLabel = padding;
			yScoreLabel = padding + pText.getTextSize();
			// The score digits are indented by half a letter width under the label.
			xScore = padding + pScore.measureText("S", 0, 1) / 2f;
			yScore = yScoreLabel + pScore.getTextSize();

			// Right-aligns the Best label to the padding.
			xBestLabel = canvas.getWidth() - padding - pText.measureText(BEST, 0, BEST.length());
			yBestLabel = yScoreLabel;
			xBest = xBestLabel;
			yBest = yScore;
		}

		//Draw text.
		canvas.drawText(BEST, xBestLabel, yBestLabel, pText);
		canvas.drawText(scoreToString(bestScore), xBest, yBest, pText);

		canvas.drawText(SCORE, xScoreLabel, yScoreLabel, pText);
		canvas.drawText(scoreToString(score), xScore, yScore, pScore);
	}

	private void drawTitle(Canvas canvas) {
		if (titleImage == null) {
			//Determine image size and location.
			int size = canvas.getHeight() / 3;
			xTitle = (canvas.getWidth() - size) / 2f;
			yTitle = canvas.getHeight() / 12f;
			//Decode bitmap and scale as necessary.
			Resources res = activity.getResources();
			titleImage = decodeSampledBitmap(res, R.drawable.title, size, size);
		}
		canvas.drawBitmap(titleImage, xTitle, yTitle, null);
	}

	/* Ends the current game. */
	private void endGame() {
		// Can run on the loop thread (time out) or the touch thread (last bubble); the dialog is
		// therefore posted to the UI thread.
		started = false;
		bubbles.clear();
		bDestroyed.clear();
		scores.clear();

		//Submit leaderboard score and unlock achievements if game won.
		if (score > 0) {
			activity.submitScore(level, score);
			activity.unlockAchievementLevel(level);
		}

		//Check for a new best score.
		final boolean isBest = score > bestScore;

		//Save high score.
		if (isBest) { //Best score, new level?
			SharedPreferences.Editor editor = prefs.edit();
			// The key is, for example, "BEST_SCORE_015"; lockLevelButtons reads the same keys.
			editor.putInt(PREFS_SCORE + levelStr, score);
			editor.apply();
			playSound(sfxSuccess);
		} else if (score > 0) { //Finished, but not a best score.
			playSound(sfxFail);
		}

		//Show Game Over dialog.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// score is read from the field when this runs, while isBest was fixed beforehand.
				showEndGameDialog(score, isBest);
			}
		});
	}

	//Fades level select buttons in and out of view.
	private boolean fadeLevel(boolean fadeIn, float delta) {
		// Returns the result of the last level button's fade only.
		boolean finished = false;

		//Fade animation: total time to fade is determined by ANIM_FADE_DURATION;
		//Time elapsed in seconds is delta ; delta * 1000 converts to milliseconds.
		//The amount to increment the alpha is the slope (y(1) - y(0)) / (x(1) - x(0)),
		//where y(1) = 255, y(0) = 0, x(1) = fade duration, x(0) = 0
		//Finally, scale by duration elapsed, delta * 1000.
		float fadeDa = 255 * delta * 1000 / ANIM_FADE_DURATION;

		if (butBack != null) {
			butBack.animateFade(fadeIn, fadeDa);
		}
		// Only the heading of the grid involved in the transition fades.
		if (fadeFrom == State.LEADER || fadeTo == State.LEADER) {
			if (titleLeader != null) titleLeader.animateFade(fadeIn, fadeDa);
		} else {
			if (titlePlay != null) titlePlay.animateFade(fadeIn, fadeDa);
		}
		if (butLevels != null) {
			for (int i = 0; i < NUM_LEVELS; i++) {
				finished = butLevels[i].animateFade(fadeIn, fadeDa);
			}
		}

		return finished;
	}

	private void fadeMenu(boolean fadeIn, float delta) {
		float fadeDa = 255 * delta * 1000 / ANIM_FADE_DURATION;

		if (butPlay != null) butPlay.animateFade(fadeIn, fadeDa);
		if (butLeader != null) butLeader.animateFade(fadeIn, fadeDa);
		if (butAchieve != null) butAchieve.animateFade(fadeIn, fadeDa);
		if (butSettings != null) butSettings.animateFade(fadeIn, fadeDa);
		if (butAbout != null) butAbout.animateFade(fadeIn, fadeDa);
	}

	private void hideSignedButton() {
		signInButton.setVisibility(View.GONE);
		signOutButton.setVisibility(View.GONE);
	}

	private static int iToLevel(int i) {
		return (i + 1) * BUBBLES_PER_LEVEL;
	}

	private static int levelToI(int level) {
		// Inverse of iToLevel; for example, level 15 gives index 2.
		return level / BUBBLES_PER_LEVEL - 1;
	}

	private static String levelToString(int level) {
		//Pad with zeros.
		return (level < 10 ? "00" : (level < 100 ? "0" : "")) + level;
	}

	private void lockLevelButtons() {
		// Despite its name, lock is applied as the enabled flag. The first level is always
		// enabled, and each later one only if the previous level has a nonzero saved best. Once
		// one level is locked, every level after it is too.
		boolean lock = true;
		for (int i = 0; i < NUM_LEVELS; i++) {
			butLevels[i].setEnabled(lock);
			if (lock) {
				lock = prefs.getInt(PREFS_SCORE + levelToString(iToLevel(i)), 0) != 0;
			}
		}
	}

	/**
	 * Expects levelStr to already match level, since the best score is read by that key. Ends by
	 * setting state to whatever fadeTo currently holds.
	 */
	private void newGame(int level) {
		hideSignedButton();

		//Default settings (to be changed as necessary below).
		bestScore = prefs.getInt(PREFS_SCORE + levelStr, 0);
		expected = 1;
		this.level = level;
		score = START_SCORE;

		scores = new ArrayList<FloatingScore>();
		started = false;
		bubbles = new ArrayList<GameBubble>(level);
		bDestroyed = new ArrayList<GameBubble>();

		//Calculate color intervals to use for game bubbles.
		int colorStep = (int) Math.ceil(255.0 / (levelToI(level) + 1));
		int r = 255;
		int g = 0;
		int b = 255;
		boolean upRed = false;
		boolean upGreen = true;
		boolean upBlue = false;

		// Bubbles are created from level down to 1, and each one moves a single colour channel by
		// colorStep through five phases. Level 5 walks from magenta to blue (5), cyan (4), green
		// (3), yellow (2) and red (1).
		for (int i = level; i > 0; i--) {
			//Modify red as long as it needs to go down.
			if (!upRed && r > 0) {
				r -= colorStep;
				if (r <= 0) {
					r = 0;
					upRed = true;
				}
			//Once red no longer needs to go down, start raising green.
			} else if (upGreen && g < 255) {
				g += colorStep;
				if (g >= 255) {
					g = 255;
					upGreen = false;
				}
			//Lower blue.
			} else if (!upBlue && b > 0) {
				b -= colorStep;
				if (b <= 0) {
					b = 0;
					upBlue = true;
				}
			//Raise red.
			} else if (upRed && r < 255) {
				r += colorStep;
				if (r >= 255) {
					r = 255;
				}
			//Lower green.
			} else if (!upGreen && g > 0) {
				g -= colorStep;
				if (g <= 0) {
					g = 0;
				}
			}

			int color = Color.rgb(r, g, b);
			// Bubbles receive the background size as their bounds.
			bubbles.add(new GameBubble(i, textSize, bg.getWidth(), bg.getHeight(), color));
		}

		state = fadeTo;
	}

	private void pauseBubbles(boolean pause) {
		// bubbles is null until the first game, in which case nothing is done.
		int numBubbles = bubbles != null ? bubbles.size() : 0;
		for (int i = 0; i < numBubbles; i++) {
			bubbles.get(i).setPaused(pause);
		}
	}

	private int playSound(int soundID) {
		// Returns the stream ID, or 0 when sound is off.
		return soundOn ? soundPool.play(soundID, 1, 1, 1, 0, 1) : 0;
	}

	private boolean pressButton(MyButton button, float x, float y) {
		// Only an enabled button under the point is pressed; doing so marks a press in progress
		// and plays a click.
		if (button.isEnabled() && button.contains(x, y)) {
			button.press();
			pressing = true;
			playSound(sfxClick);
			return true;
		}
		return false;
	}

	private void releaseLevelButtons() {
		if (butBack != null) butBack.release();
		if (butLevels != null) {
			for (int i = 0; i < NUM_LEVELS; i++) {
				if (butLevels[i] != null) butLevels[i].release();
			}
		}
	}

	private void releaseMenuButtons() {
		if (butPlay != null) butPlay.release();
		if (butLeader != null) butLeader.release();
		if (butAchieve != null) butAchieve.release();
		if (butSettings != null) butSettings.release();
		if (butAbout != null) butAbout.release();
	}

	private static String scoreToString(int score) {
		//Pad with zeros.
		return (score < 10 ? "000" : (score < 100 ? "00" : (score < 1000 ? "0" : ""))) + score;
	}

	/* Shows End of game message depending on success or failure of game played. */
	private void showEndGameDialog(int score, boolean isBest) {
		// A level-up happens only on the first completion of a level (stored best 0) below the top
		// level. Example: finishing 15 unlocks "020", at index levelToI(20) = 3.
		boolean levelUp = isBest && bestScore == 0 && level < MAX_LEVEL;
		int nextLevel = level + BUBBLES_PER_LEVEL;
		String nextLevelStr = levelToString(nextLevel);

		String message;
		if (levelUp) {
			message = activity.getString(R.string.level_up, score, levelStr, nextLevelStr);
		} else {
			message = activity.getString(isBest ? R.string.high_score : R.string.game_over, score);
		}
		int title = levelUp ? R.string.level_up_title : (isBest ? R.string.high_score_title : R.string.game_over_title);

		tvScoreMessage.setText(message);
		dialogScore.setTitle(activity.getString(title));
		dialogScore.show();

		if (levelUp) {
			butLevels[levelToI(nextLevel)].setEnabled(true);
		}
	}

	/**
	 * Shows a Web View dialog. Used to display About information.
	 */
	private void showWebView() {
		// wvShowing stops repeated taps from stacking dialogs; only the OK button clears it.
		if (!wvShowing) {
			wvShowing = true;

			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(ABOUT);
			alert.setCancelable(false);

			WebView wvAbout = new WebView(activity);
			WebSettings ws = wvAbout.getSettings();
			ws.setDefaultTextEncodingName("utf-8");
			ws.setSupportZoom(false);
			// Loads an HTML page bundled as a raw resource.
			wvAbout.loadUrl("file:///android_res/raw/about.html");
			alert.setView(wvAbout);

			alert.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					wvShowing = false;
					dialog.dismiss();
				}
			});

			alert.show();
		}
	}

	private void startGameLoop() {
		// Setting timeLast 0.1 s ahead makes update skip the first 100 ms; a new loop object is
		// created on each start.
		timeLast = System.nanoTime() + (long) 1E8; //0.1 seconds
		gameLoop = new GameLoop(this, getHolder());
		gameLoop.setRunning(true);
		gameLoop.start();
	}

	private void touch(GameBubble bubble) {
		//Start scoring on first touch.
		if (!started) {
			// The score clock starts on the first touch, not when the level appears.
			scoreStartTime = System.nanoTime();
			started = true;
		}

		attacking = true;
		attackTime = System.nanoTime();
		// Post-increment compares the old value; for example, at level 5, touching bubble 5 while
		// expected is 5 ends the game. A popped bubble leaves bubbles only after POP_DURATION.
		if (bubble.number == expected) {
			//Pop the bubble!
			bDestroyed.add(bubble);
			bubble.pop();
			playSound(sfxCorrect);

			//End of the game.
			if (expected++ == level) endGame();
		} else {
			// A wrong touch stuns the bubble and turns the score red until POP_DURATION passes. It
			// also floats a penalty label sized to the bubble's diameter, and the score never
			// drops below 0.
			bubble.stun(true);
			playSound(sfxIncorrect);
			pScore.setColor(Color.RED);
			score += SCORE_PENALTY;
			score = Math.max(0, score);
			scores.add(new FloatingScore(bubble.cx, bubble.cy, bubble.radius * 2f,
										SCORE_PENALTY, createTextPaint(textSizeSml)));
		}
	}
}
