/*
 * Maps a list index to the content type of the item at that index; the result may be null.
 */
package com.telrazo.smartgauge

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
