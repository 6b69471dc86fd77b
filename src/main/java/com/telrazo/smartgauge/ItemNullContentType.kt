/*
 * Ignores its argument and always returns null for every item.
 */
package com.telrazo.smartgauge

// Default content type for list items: none.
object ItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
