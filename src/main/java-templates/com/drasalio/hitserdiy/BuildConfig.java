package com.drasalio.hitserdiy;

public final class BuildConfig {
    public static final boolean DEBUG = ${buildconfig.debug};
    public static final String SPOTIFY_CLIENT_ID = "${spotify.clientId}";
    public static final String SPOTIFY_REDIRECT_URI = "${spotify.redirectUri}";
    public static final String SPOTIFY_API_BASE = "${spotify.apiBase}";
    public static final String SPOTIFY_ACCOUNTS_BASE = "${spotify.accountsBase}";
    private BuildConfig() {}
}
