/*
 * Gives every item a null content type, whatever the item.
 */
package com.ixrevan.app.main

internal class NullContentType : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
