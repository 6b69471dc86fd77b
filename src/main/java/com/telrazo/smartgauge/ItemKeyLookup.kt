/*
 * Maps a list index to a key by applying the key function to the item at that index; an index out
 * of range throws.
 */
package com.telrazo.smartgauge

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
