/*
 * Lists the email auth modes, each paired with its display title.
 */
package ru.gallavik.app.ui.profile

internal enum class EmailMode(
    val title: String,
) {
    Login("Вход"),
    Register("Регистрация"),
    Reset("Восстановление")
}
