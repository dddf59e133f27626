/*
 * Orders product-score pairs by score, highest first; swapped arguments put null scores last.
 */
package ru.gallavik.app.ui.root

import ru.gallavik.app.domain.model.Product

internal class RelatedScoreDescendingComparator<T> : Comparator<Pair<Product, Int>> { override fun compare(a: Pair<Product, Int>?, b: Pair<Product, Int>?) = compareValues(b?.second, a?.second) }
