package com.drasalio.hitserdiy

/** Top-level screens of the app. */
enum class Screen { LOGIN, HOME, PLAYLISTS, GENERATE, PLAY, PRIVACY }
