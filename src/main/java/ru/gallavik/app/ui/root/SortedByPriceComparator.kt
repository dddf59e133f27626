package ru.gallavik.app.ui.root

import ru.gallavik.app.domain.model.Product

/**
 * Orders products by price, ascending. See [kotlin.collections.sortedBy].
 */
class SortedByPriceComparator<T> : Comparator<T> {
    /**
     * Both arguments must be Product; any other element throws ClassCastException from the cast.
     */
    override fun compare(a: T, b: T): Int {
        val x = (a as Product).price
        val y = (b as Product).price
        return compareValues(x, y)
    }
}
