package com.telrazo.smartgauge

import android.content.Context

/** Reads the vehicle catalog and returns the catalog pairs matching the given ECU id. */
internal suspend fun lookupCatalogPairs(rawId: String, context: Context): List<CatalogPair> =
    catalogPairsForEcu(rawId, readVehicleCatalog(context))
