/*
 * Turns a per-item key function into one that takes an index into items.
 */
package ru.gallavik.app.ui.profile

class ItemKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
