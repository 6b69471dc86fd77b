/*
 * Delegates to copyCatalogFile to copy an XDF catalog entry locally.
 */
package com.telrazo.smartgauge

import android.content.Context
import java.io.File

internal fun copyCatalogXdf(context: Context, selectedXdf: CatalogFile): File =
    copyCatalogFile(context, selectedXdf)
