/*
 * Orders products by stock, highest first, with null products or stock last.
 */
package ru.gallavik.app.ui.root

import ru.gallavik.app.domain.model.Product

internal class StockDescendingComparator<T> : Comparator<Product> { override fun compare(a: Product?, b: Product?) = compareValues(b?.stock, a?.stock) }
