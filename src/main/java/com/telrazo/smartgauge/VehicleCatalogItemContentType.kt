/*
 * Maps an index to the content type of the item at that position, and an index out of range
 * throws.
 */
package com.telrazo.smartgauge

class VehicleCatalogItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
