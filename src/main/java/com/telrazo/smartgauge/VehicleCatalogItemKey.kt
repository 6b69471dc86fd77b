/*
 * Maps an index to the key of the item at that position in the captured list.
 */
package com.telrazo.smartgauge

class VehicleCatalogItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? = key(items[index])
}
