/*
 * Loads a model's image from app assets as a downscaled ImageBitmap and returns null for a blank
 * path or any failure.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

suspend fun loadCatalogImage(
  model: CatalogModel,
  context: Context,
): ImageBitmap? {
  if (model.image.isBlank()) return null
  return runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This first pass reads only the dimensions into bounds, so the stream is reopened for the
    // real decode.
    context.assets.open(model.image).use { BitmapFactory.decodeStream(it, null, bounds) }
    // Halve the sample size until neither side exceeds 800 px
    val sample = BitmapFactory.Options().apply {
      inSampleSize = 1
      // For example, 3000×2000 goes through sizes 1, 2 and 4, and stops at 750×500.
      while (bounds.outWidth / inSampleSize > 800 || bounds.outHeight / inSampleSize > 800) {
        inSampleSize *= 2
      }
    }
    context.assets.open(model.image).use { BitmapFactory.decodeStream(it, null, sample)?.asImageBitmap() }
  }.getOrNull()
}
