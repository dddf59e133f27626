/*
 * Turns a per-item content-type function into one that takes an index into items.
 */
package ru.gallavik.app.ui.profile

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
