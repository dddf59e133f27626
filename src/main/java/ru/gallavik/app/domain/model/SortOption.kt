/*
 * Enumerates list sort choices, each carrying its own Russian display title.
 */
package ru.gallavik.app.domain.model

enum class SortOption(val title: String) {
    Popular("Популярное"),
    PriceAsc("Дешевле"),
    PriceDesc("Дороже"),
    Rating("Рейтинг"),
    Discount("Скидки")
}
