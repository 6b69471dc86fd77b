/*
 * A suspending extension animates an Animatable to 1f over 2300 ms at constant speed and holds the
 * caller until it finishes.
 */
package com.telrazo.smartgauge

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

suspend fun Animatable<Float, AnimationVector1D>.runLoad() {
        animateTo(1f, tween(2300, easing = LinearEasing))
    }
