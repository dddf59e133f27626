/*
 * Lists the sign-in methods, each with a display title and subtitle.
 */
package ru.gallavik.app.ui.profile

internal enum class AuthMethod(
    val title: String,
    val subtitle: String,
) {
    Telegram("Telegram", "через бота"),
    Sms("SMS", "по номеру"),
    Email("Email", "пароль / код")
}
