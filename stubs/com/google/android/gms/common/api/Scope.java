/*
 * Stand-in for Google Play services' Scope, which no registry here serves: the name of an OAuth
 * scope that a client asks for.
 */
package com.google.android.gms.common.api;

public final class Scope {
    public final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
