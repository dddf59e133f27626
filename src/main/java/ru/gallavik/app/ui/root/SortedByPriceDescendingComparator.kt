/*
 * Sorts products by price, highest first.
 */
package ru.gallavik.app.ui.root

import ru.gallavik.app.domain.model.Product

/**
 * Orders products by price, descending. See [kotlin.comparisons.compareByDescending].
 */
class SortedByPriceDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Reading b first reverses order: prices 100 for a and 200 for b give a positive result.
        val x = (b as Product).price
        val y = (a as Product).price
        return compareValues(x, y)
    }
}
