/*
 * Sorts products by rating, highest first.
 */
package ru.gallavik.app.ui.root

import ru.gallavik.app.domain.model.Product

/**
 * Orders products by rating, descending. See [kotlin.comparisons.compareByDescending].
 */
class SortedByRatingDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Reading b first reverses order; a non-Product element makes the cast throw.
        val x = (b as Product).rating
        val y = (a as Product).rating
        return compareValues(x, y)
    }
}
