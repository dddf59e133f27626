/*
 * Adds a rating tiebreak, highest rating first, after another comparator.
 */
package ru.gallavik.app.ui.root

import ru.gallavik.app.domain.model.Product

/**
 * A chained comparator, see [kotlin.comparisons.thenByDescending].
 */
class ThenByRatingDescendingComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        // Rating is read only when the earlier comparator reports a tie, so only then must both
        // elements be Products.
        if (previousCompare != 0) return previousCompare
        return compareValues((b as Product).rating, (a as Product).rating)
    }
}
