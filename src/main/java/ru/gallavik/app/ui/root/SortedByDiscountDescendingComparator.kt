package ru.gallavik.app.ui.root

import ru.gallavik.app.domain.model.Product

/**
 * Orders products by discount (old price minus price), descending. See [kotlin.comparisons.compareByDescending].
 */
class SortedByDiscountDescendingComparator<T> : Comparator<T> {
    /**
     * A missing oldPrice gives a discount of zero. For example, oldPrice 1200 and price 900 give
     * 300.
     */
    override fun compare(a: T, b: T): Int {
        val bp = (b as Product)
        val x = (bp.oldPrice ?: bp.price) - bp.price
        val ap = (a as Product)
        val y = (ap.oldPrice ?: ap.price) - ap.price
        return compareValues(x, y)
    }
}
