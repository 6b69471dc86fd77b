/*
 * A suspending extension drives an Animatable from its current value to 1f over 600 ms, easing in
 * and out.
 */
package com.telrazo.smartgauge

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun Animatable<Float, AnimationVector1D>.runIntro() {
        animateTo(1f, tween(600, easing = FastOutSlowInEasing))
    }
