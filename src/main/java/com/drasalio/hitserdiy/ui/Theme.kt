/*
 * Builds a dark and a light Material 3 colour scheme that share the same green primary and purple
 * secondary, then wraps the caller's content in MaterialTheme with the one that matches the system
 * dark-mode setting.
 */
package com.drasalio.hitserdiy.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The 0xFF prefix is the alpha byte in ARGB, so both accents are fully opaque.
 */
private val Green = Color(0xFF1DB954)
private val Purple = Color(0xFF9C6ADE)

private val DarkColors = darkColorScheme(
    primary = Green,
    onPrimary = Color(0xFF00210B),
    secondary = Purple,
    onSecondary = Color(0xFF160029),
    background = Color(0xFF12121C),
    onBackground = Color(0xFFECECF2),
    surface = Color(0xFF1B1B2A),
    onSurface = Color(0xFFECECF2),
    surfaceVariant = Color(0xFF272738),
    onSurfaceVariant = Color(0xFFC3C3D2),
    error = Color(0xFFFF6B6B),
)

/**
 * Only five roles are set here; every other role keeps the lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    secondary = Purple,
    background = Color(0xFFF6F6FA),
    surface = Color.White,
)

/** Applies the app's colour scheme, following the system dark-mode setting. */
@Composable
fun HitsterTheme(content: @Composable () -> Unit) {
    // The scheme is chosen again on every composition, so a change in the system setting switches
    // colours without restarting.
    val colors = if (isSystemInDarkTheme()) DarkColors else LightColors
    MaterialTheme(colorScheme = colors, content = content)
}
