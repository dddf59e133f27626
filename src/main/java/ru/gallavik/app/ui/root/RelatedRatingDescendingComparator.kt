/*
 * Orders product-score pairs by the given comparator, breaking its ties by product rating.
 */
package ru.gallavik.app.ui.root

import ru.gallavik.app.domain.model.Product

/**
 * Swapped arguments put higher ratings first and null ratings last.
 */
internal class RelatedRatingDescendingComparator<T>(private val thenByDescending: Comparator<Pair<Product, Int>>) : Comparator<Pair<Product, Int>> { override fun compare(a: Pair<Product, Int>?, b: Pair<Product, Int>?): Int { val scoreCompare = thenByDescending.compare(a, b); if (scoreCompare != 0) return scoreCompare; return compareValues(b?.first?.rating, a?.first?.rating) } }
