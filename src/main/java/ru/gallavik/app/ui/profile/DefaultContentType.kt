/*
 * A content-type function that maps every item to null, whatever its value.
 */
package ru.gallavik.app.ui.profile

object DefaultContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
