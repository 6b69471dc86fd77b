/*
 * Draws the workspace's shared chrome as stateless composables: everything shown arrives as
 * parameters, and taps only go back through callbacks such as onConnect, onMenu, onMode, onTools
 * and onClick, so the caller owns the current DisplayMode, the connection and the recording state.
 * The header embeds ConnectionPill, which in turn embeds ConnectStatusDot. The header and the
 * bottom navigation both report mode changes through onMode. The header chooses a one-row
 * landscape layout or a two-line portrait layout from the current configuration, and tool tiles
 * are independent rows the caller places.
 */
package com.telrazo.smartgauge

import android.content.res.Configuration
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrazo.smartgauge.ui.theme.Connect

/**
 * JameNoy Connect workspace chrome: header, bottom navigation and tool tiles,
 * drawn in the Connect palette ([Connect]). All copy is Thai.
 */

/** Pulsing "online" dot — outer ring expands and fades, solid core stays crisp. */
@Composable
fun ConnectStatusDot(
    connected: Boolean,
    color: Color = Connect.green,
    size: Dp = 8.dp,
) {
    // One infinite transition drives both animations, so the ring's scale and fade share the same
    // 1200 ms cycle; RepeatMode.Restart jumps back to the start values each cycle instead of
    // reversing, so the halo only ever grows outward.
    val inf = rememberInfiniteTransition(label = "status")
    // Scale runs from 1 to 2.4 times the core size; with the default 8.dp the ring peaks at
    // 19.2.dp, exactly the outer box's size.
    val ringScale by inf.animateFloat(
        1f, 2.4f,
        infiniteRepeatable(tween(1200), RepeatMode.Restart),
        label = "halo"
    )
    // Alpha falls from 0.45 to 0 over the same cycle, so the ring is invisible at its largest,
    // just before it snaps back to scale 1.
    val ringAlpha by inf.animateFloat(
        0.45f, 0f,
        infiniteRepeatable(tween(1200), RepeatMode.Restart),
        label = "haloAlpha"
    )
    // The box reserves the full halo footprint (19.2.dp for 8.dp) even when disconnected, so
    // surrounding layout doesn't shift when connected flips.
    Box(
        modifier = Modifier.size(size * 2.4f),
        contentAlignment = Alignment.Center
    ) {
        // The halo is drawn before the core, so the solid core paints on top of the expanding
        // ring.
        if (connected) {
            Box(
                modifier = Modifier
                    .size(size)
                    .scale(ringScale)
                    .alpha(ringAlpha)
                    .background(color, CircleShape)
            )
        }
        // The core is always drawn; it takes the given color when connected and Connect.faint
        // otherwise.
        Box(
            modifier = Modifier
                .size(size)
                .background(if (connected) color else Connect.faint, CircleShape)
        )
    }
}

/** The JameNoy Connect brand mark (drawable/connect_mark), drawn standalone at [size]. */
@Composable
private fun ConnectBrandMark(size: Dp) {
    // The Thai content description makes screen readers announce the mark.
    Image(
        painter = painterResource(R.drawable.connect_mark),
        contentDescription = "โลโก้ JameNoy Connect",
        modifier = Modifier.size(size)
    )
}

/** Compact connection pill for the header — taps call [onClick]. */
@Composable
private fun ConnectionPill(
    connected: Boolean,
    connectionName: String,
    onClick: () -> Unit,
    compact: Boolean = false,
) {
    // The transport icon depends only on the name: a name starting with "FT232" shows the USB
    // icon, and any other name, blank included, shows Bluetooth; connected plays no part.
    val isUsb = connectionName.startsWith("FT232")
    // The icon tint fades between green and muted when connected changes instead of switching
    // instantly.
    val tint by animateColorAsState(
        if (connected) Connect.green else Connect.muted,
        label = "pillTint"
    )
    // Surface with onClick makes the whole pill the tap target; fill and border are translucent
    // green when connected, panel and stroke colours otherwise.
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = if (connected) Connect.green.copy(alpha = 0.10f) else Connect.panel,
        border = BorderStroke(1.dp, if (connected) Connect.green.copy(alpha = 0.35f) else Connect.stroke)
    ) {
        // compact only trims vertical padding from 6.dp to 4.dp for the 52.dp landscape row;
        // horizontal padding stays the same.
        Row(
            modifier = Modifier.padding(
                start = 6.dp,
                top = if (compact) 4.dp else 6.dp,
                end = 14.dp,
                bottom = if (compact) 4.dp else 6.dp
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // At 6.dp the dot's container is 14.4.dp wide, which sets the pill's leading gap.
            ConnectStatusDot(connected = connected, size = 6.dp)
            Icon(
                imageVector = if (isUsb) Icons.Filled.Usb else Icons.Filled.Bluetooth,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = tint
            )
            Spacer(Modifier.width(6.dp))
            // When disconnected the prompt text is shown whatever connectionName holds; when
            // connected a blank name falls back to a generic connected text.
            val label = if (connected)
                connectionName.ifBlank { "เชื่อมต่อแล้ว" } else "เชื่อมต่อ"
            // Capping width at 150.dp with one line and an ellipsis stops a long device name from
            // crowding the rest of the header.
            Text(
                text = label, modifier = Modifier.widthIn(max = 150.dp),
                color = if (connected) Connect.text else Connect.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Top header: brand mark, JameNoy wordmark and connection pill; in landscape
 * also the segmented display-mode switcher and the menu button.
 */
@Composable
fun ConnectWorkspaceHeader(
    connected: Boolean,
    connectionName: String = "",
    recording: Boolean,
    current: DisplayMode,
    onConnect: () -> Unit,
    onMenu: () -> Unit,
    onMode: (DisplayMode) -> Unit,
) {
    // Only in GAUGE mode is the background derived from cockpitShade(rememberCockpitStyle(),
    // 0.080f); every other mode uses Connect.ink.
    val bg = if (current == DisplayMode.GAUGE) Color(cockpitShade(rememberCockpitStyle(), 0.080f)) else Connect.ink
    // Orientation is read from LocalConfiguration, so a rotation recomposes the header into the
    // other layout.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    if (landscape) {
        // Single dense row: wordmark · segmented modes · connect pill · menu.
        Row(
            Modifier.fillMaxWidth().background(bg).height(52.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The mark shrinks to 34.dp to fit inside the fixed 52.dp row.
            ConnectBrandMark(size = 34.dp)
            Column(Modifier.padding(start = 10.dp, end = 16.dp)) {
                Text(
                    "JAMENOY", color = Connect.text, fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp
                )
                // While recording, the subtitle becomes a red REC marker in place of the CONNECT
                // label.
                Text(
                    if (recording) "● REC" else "CONNECT",
                    color = if (recording) Connect.red else Connect.muted,
                    fontSize = 9.sp, letterSpacing = 2.sp
                )
            }
            // Segmented mode switch; the selected mode gets the accent gradient.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Connect.panel)
                    .border(1.dp, Connect.strokeSoft, CircleShape)
                    .padding(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Order and labels of the segments are fixed here, and unlike the bottom
                // navigation this list includes GRID; each pair is destructured into mode and
                // label.
                listOf(
                    DisplayMode.GAUGE to "หน้าปัด",
                    DisplayMode.GRID to "ค่าจริง",
                    DisplayMode.VEHICLE to "รุ่นรถ",
                    DisplayMode.TUNING to "จูนตาราง"
                ).forEach { (m, label) ->
                    val sel = current == m
                    // Unselected segments get a fully transparent gradient so background receives
                    // a Brush in both branches; tapping the already selected segment still calls
                    // onMode.
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (sel) Connect.accentBrush else Brush.linearGradient(listOf(Color.Transparent, Color.Transparent)))
                            .clickable { onMode(m) }
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                    ) {
                        // Selected text uses a fixed colour rather than a palette entry;
                        // unselected text is muted.
                        Text(
                            label,
                            color = if (sel) Color(0xFF041019) else Connect.muted,
                            fontSize = 12.sp,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }
            // The weighted spacer absorbs the leftover width, pushing the pill and menu button to
            // the right edge.
            Spacer(Modifier.weight(1f))
            ConnectionPill(connected, connectionName, onConnect, compact = true)
            Spacer(Modifier.width(6.dp))
            // The menu button exists only in this landscape branch; the portrait layout offers no
            // onMenu entry.
            IconButton(onClick = onMenu) {
                Icon(Icons.Filled.MoreVert, "เมนู", tint = Connect.muted)
            }
        }
        // Returning here keeps the portrait row below from also being emitted.
        return
    }
    // The portrait layout has no mode switcher; the wordmark column is weighted so the pill stays
    // at the right edge.
    Row(
        Modifier.fillMaxWidth().background(bg).padding(start = 18.dp, top = 12.dp, end = 14.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ConnectBrandMark(size = 40.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                "JAMENOY", color = Connect.text, fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Recording shows a static red dot, not the pulsing ConnectStatusDot, before the
                // Thai recording text.
                if (recording) {
                    Box(
                        Modifier.size(6.dp).background(Connect.red, CircleShape)
                    )
                    Spacer(Modifier.width(5.dp))
                }
                Text(
                    if (recording) "กำลังบันทึกข้อมูล" else "C O N N E C T",
                    color = if (recording) Connect.red else Connect.muted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
        // The portrait pill uses the default non-compact padding.
        ConnectionPill(connected, connectionName, onConnect)
    }
}

/**
 * Bottom navigation: gauge · vehicle · tuning · tools. "Tools" is a non-mode tab
 * that opens the utilities instead of switching [DisplayMode]; it shows as
 * selected whenever the current mode has no tab of its own.
 */
@Composable
fun ConnectBottomNavigation(
    current: DisplayMode,
    onMode: (DisplayMode) -> Unit,
    onTools: () -> Unit,
) {
    // The tools tab carries a null mode, and that null is what both the selection test and the
    // click handler check.
    val tabs = listOf(
        NavTab(DisplayMode.GAUGE, "หน้าปัด", Icons.Filled.Speed),
        NavTab(DisplayMode.VEHICLE, "รุ่นรถ", Icons.Filled.TwoWheeler),
        NavTab(DisplayMode.TUNING, "จูน", Icons.Filled.Tune),
        NavTab(null, "เครื่องมือ", Icons.Filled.Widgets)
    )
    // modeTabs must match the non-null modes in tabs; otherwise no tab, or two tabs, could show as
    // selected.
    val modeTabs = listOf(DisplayMode.GAUGE, DisplayMode.VEHICLE, DisplayMode.TUNING)

    // The backdrop fades from transparent at the top to solid ink, and navigationBarsPadding keeps
    // the bar above the system navigation bar.
    Box(
        Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(listOf(Color.Transparent, Connect.ink.copy(alpha = 0.92f), Connect.ink))
            )
            .navigationBarsPadding()
            .padding(start = 14.dp, top = 6.dp, end = 14.dp, bottom = 10.dp)
    ) {
        // The bar is a 64.dp rounded panel whose border follows the same 22.dp corner shape as its
        // clip.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Connect.panelBrush)
                .border(1.dp, Connect.strokeSoft, RoundedCornerShape(22.dp))
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // animateColorAsState is called inside the loop, so each tab's animation is tied to
            // its position; this holds because the tab list has fixed length and order.
            tabs.forEach { tab ->
                val selected = if (tab.mode == null) current !in modeTabs else current == tab.mode
                val tint by animateColorAsState(
                    if (selected) Connect.cyan else Connect.faint,
                    label = "navTint"
                )
                // weight(1f) gives each of the four tabs a quarter of the width, and clipping
                // before clickable keeps the ripple inside the 18.dp corners.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(18.dp))
                        .clickable {
                            // The tools tab calls onTools and never onMode, so tapping it leaves
                            // the current mode unchanged.
                            if (tab.mode == null) onTools() else onMode(tab.mode)
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // This 52×30.dp capsule behind the icon gets a faint cyan fill only when the
                    // tab is selected.
                    Box(
                        modifier = Modifier
                            .height(30.dp)
                            .width(52.dp)
                            .clip(CircleShape)
                            .background(if (selected) Connect.cyan.copy(alpha = 0.14f) else Color.Transparent),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon's description repeats the tab label for screen readers.
                        Icon(tab.icon, contentDescription = tab.label, modifier = Modifier.size(22.dp), tint = tint)
                    }
                    Spacer(Modifier.height(3.dp))
                    Text(
                        tab.label,
                        color = if (selected) Connect.text else Connect.faint,
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }
        }
    }
}

/** A tappable tool row: tinted icon badge, title, subtitle and a chevron. */
@Composable
fun ConnectToolTile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied to the Surface, so the caller sets width and spacing while
    // the whole tile stays the tap target.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = Connect.panel,
        border = BorderStroke(1.dp, Connect.strokeSoft)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The badge's gradient (28% to 8% alpha) and border (30% alpha) all derive from the
            // one tint, so any colour passed in yields a matching badge.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(
                        Brush.linearGradient(listOf(tint.copy(alpha = 0.28f), tint.copy(alpha = 0.08f)))
                    )
                    .border(1.dp, tint.copy(alpha = 0.30f), RoundedCornerShape(13.dp)),
                contentAlignment = Alignment.Center
            ) { Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint) }
            // The weighted column takes the space between badge and chevron; title and subtitle
            // each stay on one ellipsized line.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    title, color = Connect.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                Text(
                    subtitle, color = Connect.muted, fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            // The chevron is decorative and has no content description.
            Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(20.dp), tint = Connect.faint)
        }
    }
}
