package de.evdavio.phone.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's dark palette; every screen takes its colours from here. */
val bgBase = Color(0xFF0F1020)
val bgGradientTop = Color(0xFF1A1B36)
val bgGradientBottom = Color(0xFF090A16)
val bgSurface = Color(0xFF1C1E3A)
val bgElevated = Color(0xFF262950)
val borderSubtle = Color(0xFF34375F)
val accent = Color(0xFFE91E63)
val accentSoft = Color(0xFFF48FB1)
val accentGradientStart = Color(0xFFE91E63)
val accentGradientEnd = Color(0xFF9C27B0)
val textPrimary = Color(0xFFF5F5FA)
val textSecondary = Color(0xFFB8BAD6)
val textTertiary = Color(0xFF7E81A8)
val danger = Color(0xFFEF4444)
val statusActive = Color(0xFF22C55E)
