/*
 * The overlay shown while an image is written: a title, a round dial of the progress and the
 * current step. FlashDial draws the dial: a track ring, an arc in the accent colour that sweeps
 * with progress and glows wider as glow rises, and the percentage, a tick once done or a cross
 * when failed.
 */
package com.telrazo.smartgauge

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FlashProgressScreen(progress: Float, status: String?, title: String) {
    val shown = animateFloatAsState(progress.coerceIn(0f, 1f), tween(300), label = "flashProgress")
    // The glow swells once the image is written; no endless animation, so the screen can go idle.
    val glow = animateFloatAsState(if (progress >= 1f) 1f else 0.3f, tween(600), label = "flashGlow")
    // The overlay takes every touch, so nothing behind it can start another job while it writes.
    Box(
        Modifier.fillMaxSize().background(Color(0xE6050B12))
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            FlashDialContent(0xFF52E3B2, progress >= 1f, false, 180f, shown, glow)
            Text(status ?: "", color = Color(0xFF8EAAC0), fontSize = 13.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp))
            Text("ห้ามปิดกุญแจหรือถอดสายระหว่างอัด", color = Color(0xFFFFCF42), fontSize = 12.sp)
        }
    }
}

@Composable
fun FlashDial(progress: Float, accentColor: Long, done: Boolean, failed: Boolean, size: Float, glow: Float) {
    val accent = if (failed) Color(0xFFFF5A6E) else Color(accentColor)
    Box(Modifier.size(size.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val width = this.size.minDimension * 0.08f
            drawCircle(Color(0xFF17364D), style = Stroke(width))
            drawArc(accent.copy(alpha = 0.25f + 0.25f * glow), -90f, 360f * progress, false,
                style = Stroke(width * (1.6f + glow), cap = StrokeCap.Round))
            drawArc(accent, -90f, 360f * progress, false, style = Stroke(width, cap = StrokeCap.Round))
        }
        Text(
            when {
                failed -> "✕"
                done -> "✓"
                else -> "${(progress * 100).toInt()}%"
            },
            color = accent, fontSize = (size / 5).sp, fontWeight = FontWeight.Bold
        )
    }
}
