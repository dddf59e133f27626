/*
 * Declares six ProfileSubScreen constants, a plain enum with no fields or methods.
 */
package ru.gallavik.app.ui.root

enum class ProfileSubScreen {
    Favorites, Addresses, MyPhone, Support, Settings, OrdersHistory
}
