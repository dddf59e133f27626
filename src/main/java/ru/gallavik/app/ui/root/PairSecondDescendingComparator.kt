package ru.gallavik.app.ui.root

/**
 * Orders pairs by their second value, descending. See [kotlin.comparisons.compareByDescending].
 */
class PairSecondDescendingComparator<T> : Comparator<T> {
    /**
     * Second values must be Comparable or null. Because the arguments are reversed, nulls sort
     * last.
     */
    override fun compare(a: T, b: T): Int {
        val x = (b as Pair<*, *>).second
        val y = (a as Pair<*, *>).second
        return compareValues(x as Comparable<*>?, y as Comparable<*>?)
    }
}
