/*
 * Renders the quick-tune summary inside a column: a row of quick-choice buttons, a summary line
 * for the given profile and a button that toggles showAll. State is shared through the
 * MutableState parameters. Button clicks only write profileKey or flip showAll, and the profile
 * shown is whatever the caller passes in, so it changes only when the caller derives it from
 * profileKey.
 */
package com.telrazo.smartgauge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrazo.smartgauge.ui.theme.Connect

import kotlin.math.abs

@Composable
internal fun ColumnScope.QuickTuneSummaryCard(
    profile: PremiumProfile,
    profileKey: MutableState<String>,
    fuel: MutableState<String>,
    showAll: MutableState<Boolean>
) {
    StepTitle("1", "อยากได้แบบไหน?")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Each quick choice is destructured into key, label and subtitle, and its colour comes
        // from the first premiumProfiles entry with the same key; first throws if no entry
        // matches.
        quickChoices.forEach { (key, label, subtitle) ->
            ProfileButton(
                title = label,
                sub = subtitle,
                accent = premiumProfiles.first { it.key == key }.color,
                selected = profileKey.value == key,
                modifier = Modifier.weight(1f)
            ) { profileKey.value = key }
        }
    }
    // The limits are the largest magnitudes, so a table holding -12 and 8 reports 12, and maxOf
    // throws on an empty fuel or ignition list.
    val maxFuel = profile.fuel.maxOf { abs(it) }
    val maxIgn = profile.ignition.maxOf { abs(it) }
    Text(
        "✓ เลือก: ${profile.title}  •  น้ำมัน ${fuel.value}\nแอพเลือกตารางให้  •  น้ำมันไม่เกิน ${fmt(maxFuel)}%  •  องศาไฟไม่เกิน ${fmt(maxIgn)}°",
        color = Color(0xFF7EF0C8),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(
            Connect.panel
        ).padding(10.dp)
    )
    // Each tap inverts showAll, so the same button both opens and closes the full list.
    TextButton(onClick = { showAll.value = !showAll.value }, modifier = Modifier.fillMaxWidth()) {
        ShowAllToggleLabel(showAll)
    }
}
