/*
 * A function object that ignores its argument and always returns null.
 */
package com.telrazo.smartgauge

object TerminalItemsNoKey : (Any?) -> Nothing? {
                        override fun invoke(item: Any?): Nothing? = null
}
