/*
 * Names the visual styles a badge can take.
 */
package ru.gallavik.app.ui.shared

enum class BadgeStyle { Accent, Dark, Light }
