/*
 * Suspend entry point that returns the catalog list read by readVehicleCatalog for the given
 * context.
 */
package com.telrazo.smartgauge

import android.content.Context

internal suspend fun loadVehicleCatalog(
  context: Context,
): List<CatalogModel> = readVehicleCatalog(context)
