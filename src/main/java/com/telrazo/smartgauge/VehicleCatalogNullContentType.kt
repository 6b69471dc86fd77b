/*
 * Maps every item to null, whatever its value.
 */
package com.telrazo.smartgauge

object VehicleCatalogNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
