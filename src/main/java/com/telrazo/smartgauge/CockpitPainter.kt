/*
 * Draws a full car-dashboard frame onto a Canvas from a list of Reading values, using one of ten
 * layouts chosen by the style index. draw() dispatches to a layout method. Each layout places
 * composite widgets such as panels, gauges, tiles, columns and trend charts, and those widgets are
 * built from small primitives that all share one Paint p and the Canvas c. Every primitive starts
 * with fresh() and clears any shader it set, so paint state does not leak from one call to the
 * next. A reading whose value is "—" counts as not live: its fraction is treated as zero, and
 * needles, fills and sweeps are skipped for it.
 */
package com.telrazo.smartgauge

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.graphics.drawable.Drawable

import androidx.core.graphics.ColorUtils

import kotlin.math.roundToInt

/**
 * ตัวสร้างภาพแดชบอร์ดตามสไตล์ที่เลือก
 * เรียกเอง:  CockpitPainter(c, d, style, logo, ex, W).draw()
 */
class CockpitPainter(
    val c: Canvas,
    val d: List<Reading>,
    val style: Int,
    val logo: Drawable?,
    val ex: CockpitExtras?,
    val W: Float,
) {
    /**
     * The single shared Paint. Any helper that draws with it must call fresh() first, because the
     * previous caller may have left a stroke style, shader, alignment or letter spacing on it.
     */
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * style must be a valid index into cockpitAccents and cockpitAccents2, or construction throws.
     * brandAt uses the same index into cockpitNames.
     */
    val a = cockpitAccents[style].toInt()
    val a2 = cockpitAccents2[style].toInt()
    /**
     * Fixed palette shared by every layout. red also marks the overrun zone, ticks and labels past
     * redFrom in gauge, and green marks lit LEDs and the LIVE badge.
     */
    val white = 0xFFF2F6FC.toInt()
    val muted = 0xFF8A97AB.toInt()
    val faint = 0xFF4A5566.toInt()
    val red = 0xFFFF4D6A.toInt()
    val green = 0xFF3EE6A0.toInt()
    val amber = 0xFFFFB547.toInt()
    /**
     * Short aliases for text alignment, so that call sites fit on one line.
     */
    val CENTER = Paint.Align.CENTER
    val RIGHT = Paint.Align.RIGHT
    val LEFT = Paint.Align.LEFT
    val black = 0xFF000000.toInt()

    // ── 1. Helpers ──────────────────────────────────────────────────────────────
    fun on(i: Int): Boolean = d[i].value != "—"

    /** สัดส่วน 0..1 ของช่อง i (สำหรับแสดง fill เมื่อยังไม่มีข้อมูลสด = 0) */
    fun f(i: Int): Float =
        if (on(i)) d[i].fraction.coerceIn(0f, 1f) else 0f

    // ── 2. Paint & shadow ───────────────────────────────────────────────────────
    fun fresh() { p.reset(); p.isAntiAlias = true }

    /**
     * Maps a weight code to a typeface: 0 tfLight, 2 tfBold, 3 tfDigit, 4 tfMedium, and 1 or any
     * other value tfRegular. Reading values are always drawn with code 3 or 0.
     */
    fun face(w: Int): Typeface = when (w) {
        2 -> tfBold; 0 -> tfLight; 3 -> tfDigit; 4 -> tfMedium; else -> tfRegular
    }

    /**
     * Returns the width of s using the same size, typeface and letter spacing that text() would
     * use. Callers use it to place a unit label right after a value of variable width. It leaves
     * those settings on p, which is harmless because every draw calls fresh() first.
     */
    fun measure(s: String, size: Float, w: Int = 1, spacing: Float = 0f): Float {
        fresh()
        return p.apply { textSize = size; typeface = face(w); letterSpacing = spacing }.measureText(s)
    }

    /** ข้อความพร้อมเงา 2 ชั้น + ตัวหลัก (เพิ่มมิติจากภาพแบน) */
    fun text(s: String, x: Float, y: Float, size: Float, color: Int = white, w: Int = 1,
             align: Paint.Align = LEFT, spacing: Float = 0f) {
        // Font attributes are set once, before both shadow passes, so the shadows share the main
        // glyphs' metrics and alignment.
        fresh()
        p.apply { textSize = size; typeface = face(w); textAlign = align; letterSpacing = spacing }
        // Only text of size 30 or more gets the two offset shadow copies. At size 60, for example,
        // they sit 2.7 and 5.4 below the baseline. Smaller labels are drawn flat.
        if (size >= 30f) {
            // ชั้น 1: เงาเข้ม offset ใกล้
            p.color = withAlpha(black, 0.55f); c.drawText(s, x, y + size * 0.045f, p)
            // ชั้น 2: เงาจางกว่า offset ลึก (ระยะลอย)
            p.color = withAlpha(black, 0.25f); c.drawText(s, x, y + size * 0.09f, p)
        }
        // The main colour is drawn last so that it covers both shadow copies.
        p.color = color
        c.drawText(s, x, y, p)
    }

    /** เงาไล่สีแบบ "ลอยตัว" ใต้กรอบ (ใช้กับ panel/บล็อคหลัก) */
    fun dropShadow(x: Float, y: Float, w: Float, h: Float, r: Float) {
        // หลายเลเยอร์ ขยายออกไปทางล่าง ยิ่งใกล้ยิ่งเข้ม
        for (i in 1..5) {
            // Layer i shifts left by 0.8·i and down by 2.4·i, and grows 1.6·i wider and 1.2·i
            // taller. At i = 5 it is offset by (-4, +12) and is 8 wider and 6 taller. All five
            // layers use the same translucent black, so they stack darker where they overlap near
            // the panel.
            val gx = x - i * 0.8f
            val gy = y + i * 2.4f
            rect(gx, gy, w + i * 1.6f, h + i * 1.2f, r + i * 1.5f, withAlpha(black, 0.075f))
        }
    }

    /** เงาวงกลมสำหรับ gauge (ใต้หน้าปัดให้ดูหนา) */
    fun shadowCircle(x: Float, y: Float, r: Float) {
        fresh()
        p.apply {
            // The gradient and the circle share one centre, shifted down by 9% of r, and one
            // radius of 1.22r. The shadow stays at full strength out to 80% of that radius, then
            // fades to nothing at the edge.
            shader = RadialGradient(x, y + r * 0.09f, r * 1.22f,
                intArrayOf(withAlpha(black, 0.62f), withAlpha(black, 0.62f), withAlpha(black, 0f)),
                floatArrayOf(0f, 0.8f, 1f), Shader.TileMode.CLAMP)
        }
        // The shader is cleared right after drawing; otherwise the next helper that skips fresh()
        // would inherit it.
        c.drawCircle(x, y + r * 0.09f, r * 1.22f, p); p.shader = null
    }

    /** วงแหวนโลหะ (chrome/เหล็กลาย) สำหรับขอบ gauge */
    fun metalRing(x: Float, y: Float, r: Float, width: Float, bright: Boolean = false) {
        fresh()
        p.apply {
            // Inside apply, style resolves to the Paint's own property, not the painter's layout
            // index, because the Paint is the innermost receiver.
            style = Paint.Style.STROKE; strokeWidth = width
            // The vertical gradient spans the ring's diameter from top to bottom. Its five stops
            // go light, dark, light to mimic a curved metal edge, and bright selects the lighter
            // chrome set.
            shader = LinearGradient(x, y - r, x, y + r,
                if (bright) intArrayOf(0xFFF4F7FB.toInt(), 0xFF8A94A3.toInt(), 0xFF1C2129.toInt(), 0xFF6E7887.toInt(), 0xFFD5DBE4.toInt())
                else intArrayOf(0xFF8C99AB.toInt(), 0xFF3A4350.toInt(), 0xFF10141A.toInt(), 0xFF2A313B.toInt(), 0xFF5E6A7A.toInt()),
                null, Shader.TileMode.CLAMP)
        }
        c.drawCircle(x, y, r, p); p.shader = null
    }

    /** เงาแสงสะท้อนบนหน้าปัด (กระจกเอียง) */
    fun glass(x: Float, y: Float, r: Float) {
        // The canvas is saved before clipping so that restore() removes the circular clip. Without
        // it, every later draw would be confined to this dial.
        c.save()
        val clip = Path().apply { addCircle(x, y, r, Path.Direction.CW) }
        c.clipPath(clip)
        fresh()
        p.apply {
            // The gradient fades from white at 0.13 to nothing between the top of the circle and
            // just above its centre. The oversized oval is cut by the clip, which leaves a
            // highlight only on the upper part of the dial.
            shader = LinearGradient(0f, y - r, 0f, y - r * 0.05f,
                withAlpha(white, 0.13f), withAlpha(white, 0f), Shader.TileMode.CLAMP)
        }
        c.drawOval(RectF(x - r * 1.15f, y - r * 1.3f, x + r * 1.15f, y + r * 0.02f), p)
        p.shader = null
        c.restore()
    }

    // ── 3. Drawing primitives ───────────────────────────────────────────────────
    fun rect(x: Float, y: Float, w: Float, h: Float, r: Float, color: Int) {
        // x and y are the top-left corner and w and h the size, the same convention as gradRect
        // and outline. r is used for both corner radii.
        fresh(); p.color = color
        c.drawRoundRect(x, y, x + w, y + h, r, r, p)
    }
    fun gradRect(x: Float, y: Float, w: Float, h: Float, r: Float, top: Int, bottom: Int) {
        // The gradient runs vertically from y to y + h, so top is the colour at the upper edge
        // whatever the x position.
        fresh(); p.shader = LinearGradient(0f, y, 0f, y + h, top, bottom, Shader.TileMode.CLAMP)
        c.drawRoundRect(x, y, x + w, y + h, r, r, p); p.shader = null
    }
    fun outline(x: Float, y: Float, w: Float, h: Float, r: Float, color: Int, width: Float) {
        fresh()
        // A stroke is centred on the edge, so half of width falls outside the given box.
        p.apply { style = Paint.Style.STROKE; strokeWidth = width; this.color = color }
        c.drawRoundRect(x, y, x + w, y + h, r, r, p)
    }
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float, round: Boolean = true) {
        fresh()
        // Round caps extend half a width past each endpoint. Scale ticks pass round = false so
        // that they end exactly at the radii they were computed for.
        p.apply { this.color = color; strokeWidth = width; strokeCap = if (round) Paint.Cap.ROUND else Paint.Cap.BUTT }
        c.drawLine(x1, y1, x2, y2, p)
    }
    fun circle(x: Float, y: Float, r: Float, color: Int) {
        fresh(); p.color = color; c.drawCircle(x, y, r, p)
    }
    fun ring(x: Float, y: Float, r: Float, color: Int, width: Float) {
        fresh()
        p.apply { style = Paint.Style.STROKE; strokeWidth = width; this.color = color }
        c.drawCircle(x, y, r, p)
    }
    fun bloom(x: Float, y: Float, r: Float, color: Int, strength: Float = 0.18f) {
        fresh()
        p.apply {
            // The glow goes from strength alpha at the centre to fully transparent at r. With no
            // positions given, the two colours are spread evenly.
            shader = RadialGradient(x, y, r,
                intArrayOf(withAlpha(color, strength), withAlpha(color, 0f)), null, Shader.TileMode.CLAMP)
        }
        c.drawCircle(x, y, r, p); p.shader = null
    }

    fun arc(x: Float, y: Float, r: Float, start: Float, sweep: Float,
            color: Int, width: Float, cap: Paint.Cap = Paint.Cap.ROUND) {
        // A zero or negative sweep draws nothing. Callers pass span × fraction and rely on this
        // when the fraction is 0.
        if (sweep <= 0f) return
        fresh()
        p.apply { style = Paint.Style.STROKE; strokeWidth = width; strokeCap = cap; this.color = color }
        // Canvas angles start at 3 o'clock and run clockwise. Every start angle in the layouts
        // assumes this.
        c.drawArc(RectF(x - r, y - r, x + r, y + r), start, sweep, false, p)
    }

    /** โค้งไล่สีจาก from ไป to ให้ gauge ดูมีมิติ */
    fun gradArc(x: Float, y: Float, r: Float, start: Float, sweep: Float,
                from: Int, to: Int, width: Float) {
        // Skipping non-positive sweeps also keeps the gradient stops below in ascending order.
        if (sweep <= 0f) return
        fresh()
        // end is where the gradient reaches to, as a fraction of a full turn, counted 8° before
        // the arc start. For sweep 135 it is 143/360 ≈ 0.397. Sweeps of 352° or more clamp to 1.
        val end = ((sweep + 8f) / 360f).coerceIn(0.02f, 1f)
        val gradient = SweepGradient(x, y,
            intArrayOf(from, from, to, to), floatArrayOf(0f, (8f / 360f), end, 1f))
        // ปรับ local matrix ให้ไล่สีตามโค้งที่วาด
        val m = Matrix(); m.setRotate(start - 8f, x, y)
        gradient.setLocalMatrix(m)
        p.shader = gradient
        // The attributes are set directly after fresh(), so no shader or colour from an earlier
        // call affects the stroke.
        p.style = Paint.Style.STROKE; p.strokeWidth = width; p.strokeCap = Paint.Cap.ROUND
        c.drawArc(RectF(x - r, y - r, x + r, y + r), start, sweep, false, p)
        p.shader = null
    }

    /** แสงสว่างตามหลังโค้ง (glow) */
    fun glowArc(x: Float, y: Float, r: Float, start: Float, sweep: Float, color: Int, width: Float) {
        // Two wider, fainter strokes, at 3.4× and 2× the width, form the glow. Callers draw the
        // solid arc afterwards so that it sits on top.
        arc(x, y, r, start, sweep, withAlpha(color, 0.08f), width * 3.4f, Paint.Cap.ROUND)
        arc(x, y, r, start, sweep, withAlpha(color, 0.16f), width * 2.0f, Paint.Cap.ROUND)
    }
    fun poly(pts: FloatArray, color: Int) {
        fresh(); p.color = color
        // pts holds x,y pairs and needs an even length of at least 2. The loop reads pts[i + 1]
        // without a bounds check.
        val path = Path(); path.moveTo(pts[0], pts[1])
        var i = 2; while (i < pts.size) { path.lineTo(pts[i], pts[i + 1]); i += 2 }
        path.close(); c.drawPath(path, p)
    }

    // ── 4. Composite widgets พร้อมมิติ ──────────────────────────────────────────
    /** Panel หลัก: เงาลอย + ไล่สี + ขอบไล่สี (ดูแพง) */
    fun panel(x: Float, y: Float, w: Float, h: Float, r: Float = 18f, tint: Int = a) {
        // Layers are drawn back to front: drop shadow, gradient body, edge sheen, top reflection,
        // accent stripe. Changing the order would hide the shadow or the sheen.
        dropShadow(x, y, w, h, r)
        // พื้นไล่สีจากตามอักเซนต์จางๆ บนพื้น --card
        val card = ColorUtils.blendARGB(0xFF1C2635.toInt(), tint, 0.08f)
        gradRect(x, y, w, h, r, card, 0xFF070B11.toInt())
        // ขอบสว่างด้านบน (เส้นไล่สี sheen)
        fresh()
        p.apply {
            style = Paint.Style.STROKE; strokeWidth = 1.6f
            shader = LinearGradient(0f, y, 0f, y + h, withAlpha(white, 0.20f), withAlpha(white, 0.02f), Shader.TileMode.CLAMP)
        }
        // The outline is inset by 0.8, half of the 1.6 stroke, so the sheen stays entirely inside
        // the body.
        c.drawRoundRect(x + 0.8f, y + 0.8f, x + w - 0.8f, y + h - 0.8f, r, r, p); p.shader = null
        // แสงสะท้อนบนสุดของ panel
        gradRect(x + 2f, y + 2f, w - 4f, minOf(h * 0.38f, 40f), r - 2f, withAlpha(white, 0.045f), withAlpha(white, 0f))
        // เส้นสีกำไลบน
        line(x + r, y + 1.5f, x + r + minOf(w * 0.32f, 110f), y + 1.5f, withAlpha(tint, 0.75f), 2f, true)
    }

    /**
     * A bar draws an offset dark shadow, a faint track, then the fill and its highlight. The fill
     * appears only for frac > 0.
     */
    fun bar(x: Float, y: Float, w: Float, h: Float, frac: Float, color: Int) {
        val rr = h / 2
        rect(x, y + 1f, w, h, rr, withAlpha(black, 0.5f))   // เงาใต้แท่ง (ดูลอย)
        rect(x, y, w, h, rr, withAlpha(white, 0.07f))
        if (frac > 0f) {
            // The fill is at least h wide, so a tiny fraction still shows a full round pill. With
            // w = 200, h = 4 and frac = 0.01, the raw width 2 becomes 4.
            val fw = maxOf(h, w * frac)
            rect(x, y, fw, h, rr, color)
            rect(x, y, fw, h * 0.45f, rr, withAlpha(white, 0.28f)) // แสงสะท้อนบนแท่ง
        }
    }

    /**
     * Draws n equal segments across w. Segment colours come from colorAt at each segment's start
     * fraction t = i/n. slant > 0 turns each segment into a parallelogram.
     */
    fun segs(x: Float, y: Float, w: Float, h: Float, n: Int, frac: Float, gap: Float = 4f, slant: Float = 0f,
             colorAt: (Float) -> Int) {
        // Segment width leaves n − 1 gaps. For w = 300, n = 24 and gap = 4, sw = (300 − 92)/24 ≈
        // 8.67.
        val sw = (w - (n - 1) * gap) / n
        for (i in 0 until n) {
            val t = i.toFloat() / n
            // A segment is lit when its start is below frac. With n = 24 and frac = 0.5, segments
            // 0–11 are lit.
            val on = frac > 0f && t < frac
            // The local c shadows the Canvas field. This loop draws only through rect and poly, so
            // the name clash does no harm.
            val c = colorAt(t)
            val sx = x + i * (sw + gap)
            // Lit segments get a translucent halo 2 larger on every side, drawn first so the
            // segment covers its middle.
            if (on) rect(sx - 2f, y - 2f, sw + 4f, h + 4f, 4f, withAlpha(c, 0.16f)) // ออร่านีออน
            val col = if (on) c else withAlpha(c, 0.11f)
            if (slant > 0f) {
                // The parallelogram's bottom-left corner is at sx and its top edge is shifted
                // right by slant. The highlight polygon below covers roughly its upper 45%.
                poly(floatArrayOf(sx, y + h, sx + slant, y, sx + sw, y, sx + sw - slant, y + h), col)
                if (on) poly(floatArrayOf(sx + slant * 0.55f, y + h * 0.45f, sx + slant, y,
                    sx + sw, y, sx + sw - slant * 0.45f, y + h * 0.45f), withAlpha(white, 0.30f))
            } else {
                // The corner radius is capped at a third of the segment width, so narrow segments
                // keep a visible body.
                rect(sx, y, sw, h, minOf(3f, sw / 3f), col)
                if (on) rect(sx, y, sw, h * 0.45f, minOf(3f, sw / 3f), withAlpha(white, 0.30f))
            }
        }
    }

    /**
     * Centres a label 0.8 × size above the value baseline and the uppercased unit 36 below it, all
     * with the given alignment.
     */
    fun big(i: Int, x: Float, y: Float, size: Float, tint: Int = a, align: Paint.Align = CENTER) {
        val r = d[i]
        text(r.label, x, y - size * 0.8f, 18f, muted, 4, align, 0.05f)
        text(r.value, x, y, size, white, 3, align)
        text(r.unit.uppercase(), x, y + 36f, 18f, tint, 2, align, 0.25f)
    }

    /**
     * A card with a dot and label across the top, a 42-size value, the unit placed just after the
     * measured value, and a progress bar 12 above the bottom edge.
     */
    fun tile(i: Int, x: Float, y: Float, w: Float, h: Float = 96f, tint: Int = a) {
        val r = d[i]
        panel(x, y, w, h, 16f, tint)
        circle(x + 22f, y + 27f, 4f, tint)
        text(r.label, x + 34f, y + 33f, 17f, muted, 4, LEFT)
        text(r.value, x + 20f, y + 74f, 42f, white, 3, LEFT)
        // The unit starts 8 past the value's measured width. The measure call must use the same
        // size 42 and weight 3 as the value.
        text(r.unit, x + 28f + measure(r.value, 42f, 3), y + 74f, 17f, tint, 4, LEFT)
        bar(x + 20f, y + h - 12f, w - 40f, 4f, f(i), tint)
    }

    /**
     * A single-row card with the code on the left and the value and unit right-aligned. The
     * value's right edge sits 26 plus the unit's width from the card's right side.
     */
    fun rowTile(i: Int, x: Float, y: Float, w: Float, h: Float = 62f, tint: Int = a) {
        val r = d[i]
        panel(x, y, w, h, 14f, tint)
        val mid = y + h / 2
        circle(x + 20f, mid, 4f, tint)
        text(r.code, x + 32f, mid + 6f, 17f, tint, 2, LEFT, 0.1f)
        val vw = measure(r.unit, 15f, 4)
        text(r.unit, x + w - 18f, mid + 7f, 15f, tint, 4, RIGHT)
        text(r.value, x + w - 26f - vw, mid + 11f, 32f, white, 3, RIGHT)
    }

    // ── 5. Gauge เรืองแสง พร้อมมิติ ─────────────────────────────────────────────
    fun gauge(i: Int, cx: Float, cy: Float, r: Float, tint: Int = a,
              redFrom: Float = -1f, bezel: Int = 1, fill: Boolean = true,
              needle: Boolean = true, numbers: Boolean = r >= 100f,
              showLabel: Boolean = true, div: Int = 6, readout: Boolean = true) {
        // Round dial for reading i. The scale starts at 135° and runs 270° clockwise. redFrom < 0
        // disables the red zone. bezel picks a rim style. div is the number of labelled divisions.
        // When needle is false, a larger centred readout replaces the needle and hub.
        val rd = d[i]; val on = on(i); val frac = f(i)

        // เงาฟุ้งใต้มุก + ฟุ้งสีรอบๆ
        bloom(cx, cy, r * 1.45f, tint, 0.13f)
        // The shadow extends further for bezel 2, matching that rim's larger radius.
        shadowCircle(cx, cy, r + (if (bezel == 2) 16f else 10f))

        // มุก: 1=คลาสสิก 2=เสืออังวะ อื่นๆ=เรียบ
        when (bezel) {
            // Bezel 1 is a dark metal ring with a short white highlight arc over the top and a
            // thin tinted outer ring.
            1 -> { metalRing(cx, cy, r + 7f, 8f, false)
                   arc(cx, cy, r + 10.5f, 210f, 120f, withAlpha(white, 0.35f), 1.2f, Paint.Cap.ROUND)
                   ring(cx, cy, r + 12f, withAlpha(tint, 0.30f), 1.5f) }
            // Bezel 2 is a thicker bright chrome ring with a brighter highlight and a dark inner
            // seam at r + 3.5.
            2 -> { metalRing(cx, cy, r + 10f, 13f, true)
                   arc(cx, cy, r + 15f, 205f, 130f, withAlpha(white, 0.55f), 1.6f, Paint.Cap.ROUND)
                   ring(cx, cy, r + 3.5f, 0xFF05070A.toInt(), 2.5f) }
            else -> metalRing(cx, cy, r + 4f, 4f, false)
        }

        // หน้าปัด: ไล่สีรัศมี (สว่างตรงกลาง → มืดขอบ) + เงาขอบโค้ง = มีความหนา
        fresh()
        p.apply {
            // The face gradient's centre sits 35% of r above the dial centre, so the face is lit
            // from above. It also reaches slightly past the r + 2 circle, so the rim never becomes
            // fully black.
            shader = RadialGradient(cx, cy - r * 0.35f, r * 1.35f,
                intArrayOf(ColorUtils.blendARGB(0xFF1E2938.toInt(), tint, 0.08f),
                           0xFF0A0F17.toInt(), 0xFF04060A.toInt()),
                floatArrayOf(0f, 0.62f, 1f), Shader.TileMode.CLAMP)
        }
        c.drawCircle(cx, cy, r + 2f, p); p.shader = null
        // เงาโค้งขอบหน้าปัด (ให้ดูเว้าความหนา)
        fresh()
        p.apply {
            // The second pass is transparent out to 80% of the radius and darkens toward the edge,
            // which suggests a recessed face.
            shader = RadialGradient(cx, cy, r + 2f, intArrayOf(0, 0, withAlpha(black, 0.65f)),
                floatArrayOf(0f, 0.80f, 1f), Shader.TileMode.CLAMP)
        }
        c.drawCircle(cx, cy, r + 2f, p); p.shader = null

        // ฐานราง (หนาขึ้น)
        val span = 270f; val startDeg = 135f
        // The track is at least 6 thick or 5.5% of r, and its centre line sits 6 inside the face.
        // For r = 200, track = 11 and rr = 188.5.
        val track = maxOf(6f, r * 0.055f); val rr = r - track / 2 - 6f
        arc(cx, cy, rr, startDeg, span, withAlpha(white, 0.06f), track, Paint.Cap.BUTT)
        // The red zone covers the span from redFrom to the end. For redFrom = 0.75, it starts at
        // 135 + 202.5 = 337.5° and sweeps 67.5°.
        if (redFrom >= 0f) arc(cx, cy, rr, startDeg + span * redFrom, span * (1f - redFrom), withAlpha(red, 0.42f), track, Paint.Cap.BUTT)
        // The fill draws only for a live reading with a positive fraction. The needle and readout
        // still draw when fill is false.
        if (fill && on && frac > 0f) {
            val sw = span * frac
            glowArc(cx, cy, rr, startDeg, sw, tint, track) // แสงเรืองรอบเส้น
            // When the fill passes redFrom, the gradient ends in red instead of the tint. For
            // example, with redFrom 0.75 and frac 0.8, the whole fill fades toward red.
            val fillToRed = redFrom >= 0f && frac > redFrom
            // ไล่สีจาง→เข้ม (เป็นแดงเมื่อเกิน redFrom)
            gradArc(cx, cy, rr, startDeg, sw, withAlpha(tint, 0.45f), if (fillToRed) red else tint, track)
            // เน้นไฮไลท์บนเส้นเข้ม
            arc(cx, cy, rr + track * 0.22f, startDeg, sw, withAlpha(white, 0.30f), track * 0.22f, Paint.Cap.ROUND)
        }

        // ขีดแบ่งสเกล (หน้าปัดใหญ่มีขีดย่อย 5 ขีดต่อช่อง)
        val big = r >= 100f; val ndiv = if (big) div * 5 else div
        // Dials with r ≥ 100 draw 5 minor ticks per division: div = 6 gives ndiv = 30 and 31
        // ticks, of which every fifth, 7 in all, is major. On smaller dials every tick is major.
        if (ndiv >= 0) for (t in 0..ndiv) {
            val f = t.toFloat() / ndiv; val a = startDeg + span * f; val major = !(big && t % 5 != 0)
            // Ticks hang inward from 12 inside the track. Major ticks are 10% of r long and minor
            // ticks 4.5%.
            val r1 = r - track - 12f; val r0 = r1 - (if (major) r * 0.10f else r * 0.045f)
            // The 0.001 tolerance makes a tick at exactly redFrom, such as t = 24 of 30 for 0.75,
            // turn red despite float rounding. Within this loop, a and c are local and shadow the
            // accent and the Canvas.
            val c = if (redFrom >= 0f && f >= redFrom - 0.001f) red else if (major) withAlpha(white, 0.85f) else withAlpha(white, 0.30f)
            line(px(cx, r1, a), py(cy, r1, a), px(cx, r0, a), py(cy, r0, a), c, if (major) maxOf(2f, r * 0.016f) else 1.5f, false)
        }

        // ตัวเลขสเกล
        if (numbers) {
            // Scale numbers sit inside the major ticks with a further 14% of r gap. Their text
            // size is 10.5% of r.
            val nr = r - track - 12f - r * 0.10f - r * 0.14f
            val ts = r * 0.105f
            if (div >= 0) for (t in 0..div) {
                val a = startDeg + span * t / div
                val v = rd.max * t / div.toFloat()
                // Whole values print without decimals and others with one. For max = 8 and div =
                // 6, t = 3 gives "4" and t = 1 gives "1.3".
                val label = if (v == v.roundToInt().toFloat()) v.roundToInt().toString() else "%.1f".format(v)
                text(label, px(cx, nr, a), py(cy, nr, a) + ts * 0.36f, ts,
                    if (redFrom >= 0f && t.toFloat() / div >= redFrom) red else withAlpha(white, 0.72f), 4, CENTER, 0f)
            }
            // Only gauge index 0 gets the "×1000" caption under its numbers.
            if (i == 0) text("×1000", cx, cy - r * 0.42f, r * 0.075f, muted, 4, CENTER, 0.1f)
        }

        // เข็ม + ศูนย์
        if (needle) {
            if (on) {
                // The needle reaches 14 inside the track. Its tail extends 16% of r behind the
                // centre, and its half-width at the hub is at least 3.
                val a = startDeg + span * frac; val nl = r - track - 14f; val tl = r * 0.16f; val nw = maxOf(3f, r * 0.028f)
                val tipx = px(cx, nl, a); val tipy = py(cy, nl, a)
                // The two base corners lie perpendicular to the needle angle at distance nw, and
                // the tail point lies opposite the tip.
                val baseL = a - 90f; val baseR = a + 90f; val tailA = a + 180f
                // เงาเข็ม (หนา+ฟุ้ง)
                val sox = r * 0.022f; val soy = r * 0.04f
                // The shadow is the full four-point needle outline, shifted right by 2.2% of r and
                // down by 4% of r.
                poly(floatArrayOf(tipx + sox, tipy + soy, px(cx, nw, baseR) + sox, py(cy, nw, baseR) + soy,
                    px(cx, tl, tailA) + sox, py(cy, tl, tailA) + soy, px(cx, nw, baseL) + sox, py(cy, nw, baseL) + soy),
                    withAlpha(black, 0.45f))
                line(cx, cy, tipx, tipy, withAlpha(tint, 0.20f), nw * 4f, true) // ฟุ้งรอบเข็ม
                // The needle is drawn as two triangles: the left half is tinted 25% toward white
                // and the right half 30% toward black, which gives a ridge.
                poly(floatArrayOf(tipx, tipy, px(cx, nw, baseL), py(cy, nw, baseL), px(cx, tl, tailA), py(cy, tl, tailA)),
                    ColorUtils.blendARGB(tint, white, 0.25f))
                poly(floatArrayOf(tipx, tipy, px(cx, nw, baseR), py(cy, nw, baseR), px(cx, tl, tailA), py(cy, tl, tailA)),
                    ColorUtils.blendARGB(tint, black, 0.30f))
            }
            // The hub is drawn whether or not the reading is live. Only its ring and centre dot
            // change colour with on.
            val hr = r * 0.09f
            // เพลาฐานเข็ม: กระทะเงา + วงโลหะ
            circle(cx + hr * 0.15f, cy + hr * 0.35f, hr * 1.1f, withAlpha(black, 0.5f))
            fresh()
            p.apply {
                shader = RadialGradient(cx - hr * 0.4f, cy - hr * 0.45f, hr * 1.7f,
                    intArrayOf(0xFFEDF1F6.toInt(), 0xFF5C6572.toInt(), 0xFF12161C.toInt()),
                    floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            }
            c.drawCircle(cx, cy, hr, p); p.shader = null
            ring(cx, cy, hr, withAlpha(tint, if (on) 0.85f else 0.30f), 1.8f)
            circle(cx, cy, hr * 0.32f, if (on) ColorUtils.blendARGB(tint, black, 0.20f) else faint)
            // With readout on, the label sits above the hub and the value and unit below it. Their
            // sizes scale with r but never drop below 14, 26 and 13.
            if (readout) {
                if (showLabel) text(rd.label, cx, cy - r * 0.22f, maxOf(r * 0.085f, 14f), muted, 4, CENTER)
                text(rd.value, cx, cy + r * 0.50f, maxOf(r * 0.30f, 26f), white, 3, CENTER)
                text(rd.unit, cx, cy + r * 0.66f, maxOf(r * 0.085f, 13f), tint, 2, CENTER, 0.2f)
            }
        } else {
            // Needle-less dials centre a larger value, 36% of r and at least 26, with the label
            // above and the unit below, spaced from that size.
            val fs = maxOf(r * 0.36f, 26f)
            if (showLabel) text(rd.label, cx, cy - fs * 0.90f, maxOf(r * 0.12f, 14f), muted, 4, CENTER)
            text(rd.value, cx, cy + fs * 0.36f, fs, white, 3, CENTER)
            text(rd.unit, cx, cy + fs * 0.36f + maxOf(r * 0.20f, 20f), maxOf(r * 0.12f, 13f), tint, 2, CENTER, 0.15f)
        }
        // สุดท้าย: แสงสะท้อนกระจกทับหน้าปัด
        glass(cx, cy, r + 2f)
    }

    // ── 6. Telemetry widgets พร้อมมิติ ──────────────────────────────────────────
    fun brandAt(x: Float, y: Float) {
        // The logo is fitted to a 24 × 24 box whose bottom is 4 below the text baseline y. The
        // brand text starts 34 to the right of x.
        logo?.apply { setBounds(x.toInt(), (y - 20f).toInt(), (x + 24f).toInt(), (y + 4f).toInt()); draw(c) }
        text("NOVADASH LINK  •  ${cockpitNames[style].uppercase()}", x + 34f, y, 13f, muted, 2, LEFT, 0.18f)
    }
    fun clockAt(x: Float, y: Float, size: Float, align: Paint.Align = CENTER) {
        // Nothing is drawn when there are no extras or the clock string is empty. The date goes
        // 0.66 × size below the clock.
        val ex = ex ?: return
        if (ex.clock.isEmpty()) return
        text(ex.clock, x, y, size, white, 2, align, 0.04f)
        text(ex.date, x, y + size * 0.66f, size * 0.44f, muted, 4, align, 0.12f)
    }

    /**
     * A panel with a title, an optional value at the top right, three faint grid lines and an area
     * chart of data scaled between lo and hi.
     */
    fun trend(x0: Float, y0: Float, w: Float, h: Float, title: String, data: List<Float>,
              lo: Float, hi: Float, tint: Int = a, valueText: String? = null) {
        panel(x0, y0, w, h, 14f, tint)
        text(title, x0 + 14f, y0 + 22f, 13f, muted, 2, LEFT, 0.15f)
        if (valueText != null) text(valueText, x0 + w - 14f, y0 + 22f, 15f, white, 2, RIGHT)
        val ix = x0 + 12f; val iy = y0 + 32f; val iw = w - 24f; val ih = h - 42f
        // The grid lines sit at the 1/4, 2/4 and 3/4 heights of the plot area.
        for (k in 1..3) { val yy = iy + ih * k / 4f; line(ix, yy, ix + iw, yy, withAlpha(white, 0.05f), 1f, false) }
        // With fewer than two points, a flat mid line and a waiting label are drawn and the
        // function returns. This also avoids dividing by data.size − 1 = 0 below.
        if (data.size < 2) { line(ix, iy + ih * 0.5f, ix + iw, iy + ih * 0.5f, withAlpha(tint, 0.25f), 1.5f); text("รอข้อมูล", x0 + w / 2, iy + ih * 0.5f - 6f, 12f, faint, 4, CENTER); return }
        // Maps lo to the plot bottom and hi to the top, clamping outliers to the edges. With lo =
        // 0 and hi = 12000, a value of 3000 sits a quarter of the way up.
        fun outY(v: Float) = iy + ih * (1f - ((v - lo) / (hi - lo)).coerceIn(0f, 1f))
        val linePath = Path(); val fill = Path()
        data.forEachIndexed { idx, v ->
            val x = ix + iw * idx / (data.size - 1).toFloat(); val yy = outY(v)
            // The fill path starts at the bottom-left, traces the same points as the line, and is
            // closed at the bottom-right so the gradient fills under the curve.
            if (idx == 0) { linePath.moveTo(x, yy); fill.moveTo(x, iy + ih) } else linePath.lineTo(x, yy)
            fill.lineTo(x, yy)
        }
        fill.lineTo(ix + iw, iy + ih); fill.close()
        fresh()
        p.apply {
            shader = LinearGradient(0f, iy, 0f, iy + ih, withAlpha(tint, 0.35f), withAlpha(tint, 0f), Shader.TileMode.CLAMP)
        }
        c.drawPath(fill, p); p.shader = null
        // เส้นกราฟ
        fresh()
        p.apply { style = Paint.Style.STROKE; strokeWidth = 2.5f; color = tint; strokeJoin = Paint.Join.ROUND }
        c.drawPath(linePath, p)
        // The latest sample is marked with a white glow and dot at the right edge.
        bloom(ix + iw, outY(data.last()), 14f, white, 0.35f); circle(ix + iw, outY(data.last()), 4f, white)
    }

    /**
     * Rows split the height equally, one per index in items. An empty list leaves only the panel
     * drawn.
     */
    fun column(x: Float, y: Float, w: Float, h: Float, items: List<Int>, tint: Int = a) {
        panel(x, y, w, h, 18f, tint)
        val rowH = h / items.size
        items.forEachIndexed { k, i ->
            val r = d[i]; val ry = y + rowH * k
            if (k > 0) line(x + 16f, ry, x + w - 16f, ry, withAlpha(white, 0.09f), 1.5f, true)
            text(r.code, x + 18f, ry + rowH * 0.40f, minOf(17f, rowH * 0.26f), tint, 2, LEFT, 0.12f)
            text(r.unit, x + w - 18f, ry + rowH * 0.40f, minOf(13f, rowH * 0.2f), muted, 4, RIGHT)
            val vs = minOf(rowH * 0.46f, 44f)
            text(r.value, x + w - 18f, ry + rowH * 0.40f + vs * 0.98f, vs, white, 3, RIGHT)
            // The thin underline 7 above each row's bottom shows that reading's fraction and is
            // skipped when the fraction is zero.
            if (f(i) > 0f) rect(x + 18f, ry + rowH - 7f, (w - 36f) * f(i), 2.5f, 1.2f, withAlpha(tint, 0.55f))
        }
    }

    /**
     * A quarter-circle meter pivoting at a bottom corner of the panel: the right corner normally,
     * the left one when mirror is set.
     */
    fun arcPanel(i: Int, x: Float, y: Float, w: Float, h: Float, tint: Int = a, mirror: Boolean = false) {
        val r = d[i]
        panel(x, y, w, h, 22f, tint)
        // The radius leaves 48 of margin against the panel's smaller side. For a 196 × 226 panel,
        // rad = 148.
        val rad = minOf(w, h) - 48f
        val cx = if (mirror) x + 26f else x + w - 26f; val cy = y + h - 26f
        // The normal arc runs from 180° (pointing left) to 270° (up). The mirrored arc occupies
        // 270°–360°, from up to right.
        val start = if (mirror) 270f else 180f
        arc(cx, cy, rad, start, 90f, withAlpha(white, 0.07f), 18f, Paint.Cap.BUTT)
        for (k in 0..10) {
            val t = k / 10f * 90f
            val a = if (mirror) 360f - t else t + 180f
            // Ticks sit just outside the 18-wide band. Every fifth tick, at 0, 45 and 90° of the
            // quarter, is longer and brighter.
            val r1 = rad + 18f / 2 + 4f; val r0 = r1 + (if (k % 5 == 0) 11f else 5f)
            line(px(cx, r1, a), py(cy, r1, a), px(cx, r0, a), py(cy, r0, a),
                withAlpha(white, if (k % 5 == 0) 0.75f else 0.3f), if (k % 5 == 0) 2.5f else 1.5f, false)
        }
        val frac = f(i)
        if (frac > 0f) {
            // โค้งฝั่ง mirror เริ่มย้อนจาก 360° ให้ sweep เป็นบวกเสมอ
            val from = if (mirror) 360f - frac * 90f else 180f
            val sw = frac * 90f
            glowArc(cx, cy, rad, from, sw, tint, 18f) // แสงเรือง
            arc(cx, cy, rad, from, sw, tint, 18f, Paint.Cap.BUTT)
            arc(cx, cy, rad + 5.4f, from, sw, withAlpha(white, 0.35f), 18f * 0.2f, Paint.Cap.BUTT)
        }
        // The text column sits 44% of the radius in from the pivot, inside the arc.
        val tx = if (mirror) cx + rad * 0.44f else cx - rad * 0.44f
        text(r.code, tx, cy - rad * 0.5f, minOf(22f, rad * 0.15f), tint, 2, CENTER, 0.12f)
        text(r.value, tx, cy - rad * 0.16f, rad * 0.30f, white, 3, CENTER)
        text(r.unit, tx, cy - 4f, minOf(15f, rad * 0.10f), muted, 4, CENTER)
    }

    /**
     * A large headline reading with its bar, then the readings in rows split equally over the
     * height below y + 128.
     */
    fun statPanel(x: Float, y: Float, w: Float, h: Float, main: Int, rows: List<Int>, tint: Int = a) {
        panel(x, y, w, h, 20f, tint)
        val r = d[main]
        text(r.label, x + 20f, y + 32f, 16f, muted, 4, LEFT)
        text(r.value, x + 20f, y + 96f, 62f, white, 3, LEFT)
        text(r.unit, x + 30f + measure(r.value, 62f, 3), y + 96f, 16f, tint, 2, LEFT, 0.2f)
        bar(x + 20f, y + 112f, w - 40f, 6f, f(main), tint)
        val top = y + 128f
        // The rows area runs from top to 8 above the panel bottom. For h = 326 that is 190 tall,
        // or 63.3 per row with 3 rows.
        val rowH = (y + h - 8f - top) / rows.size
        rows.forEachIndexed { k, i ->
            val rr = d[i]; val ry = top + rowH * k
            if (k > 0) line(x + 20f, ry, x + w - 20f, ry, withAlpha(white, 0.07f), 1.5f, true)
            text(rr.code, x + 20f, ry + rowH * 0.62f, 15f, tint, 2, LEFT, 0.12f)
            val uw = measure(rr.unit, 13f, 4)
            text(rr.unit, x + w - 20f, ry + rowH * 0.62f, 13f, muted, 4, RIGHT)
            text(rr.value, x + w - 26f - uw, ry + rowH * 0.66f, minOf(28f, rowH * 0.55f), white, 3, RIGHT)
        }
    }

    /**
     * Centre readout for the large apex dial: the logo near the top, d[1] large with "km/h", a
     * divider, then d[0] with "RPM" and, when present, the clock and date.
     */
    fun tachCentre(cx: Float, cy: Float, r: Float) {
        logo?.apply { val s = r * 0.12f; setBounds((cx - s / 2).toInt(), (cy - r * 0.6f).toInt(), (cx + s / 2).toInt(), (cy - r * 0.6f + s).toInt()); draw(c) }
        text(d[1].value, cx, cy - r * 0.06f, r * 0.40f, white, 3, CENTER)
        text("km/h", cx, cy + r * 0.06f, r * 0.075f, a, 2, CENTER, 0.15f)
        line(cx - r * 0.4f, cy + r * 0.13f, cx + r * 0.4f, cy + r * 0.13f, withAlpha(white, 0.6f), 2.5f, true)
        text(d[0].value, cx, cy + r * 0.36f, r * 0.21f, white, 3, CENTER)
        text("RPM", cx, cy + r * 0.46f, r * 0.065f, a, 2, CENTER, 0.25f)
        ex?.takeIf { it.clock.isNotEmpty() }?.let { text("${it.clock}  •  ${it.date}", cx, cy + r * 0.6f, r * 0.068f, withAlpha(white, 0.78f), 2, CENTER, 0.05f) }
    }

    // ── 7. dispatcher ───────────────────────────────────────────────────────────
    fun draw() {
        // Styles 0–8 map to named layouts, and any other value falls back to telemetry.
        when (style) {
            0 -> apex()
            1 -> twin()
            2 -> track()
            3 -> velocity()
            4 -> afrLab()
            5 -> grid12()
            6 -> midnight()
            7 -> triple()
            8 -> touring()
            else -> telemetry()
        }
    }

    // ── 8. Layout 10 แบบ ────────────────────────────────────────────────────────
    fun apex() {
        // The right column holds seven readings. To its left, two mirrored arc panels are stacked;
        // at the far left are an arc panel over a small needle-less dial for d[3]. The large dial
        // for d[0] fills the space between.
        val colW = 196f
        val colX = W - colW - 12f
        column(colX, 10f, colW, 472f, listOf(6, 7, 9, 10, 11, 5, 12), a)
        val arcX = colX - colW - 12f
        arcPanel(4, arcX, 10f, colW, 226f, a2, mirror = true)
        arcPanel(8, arcX, 256f, colW, 226f, a2, mirror = true)
        arcPanel(2, 12f, 10f, 226f, 214f, a2)
        gauge(3, 226f / 2 + 12f, 360f, 98f, a2, bezel = 2, needle = false, numbers = false)
        val right = arcX - 14f
        // The big dial's radius is half the gap between x = 252 and the arc panels minus 14,
        // capped at 238. Its centre ctx is that gap's midpoint.
        val big = minOf(238f, (right - 252f) / 2f - 14f)
        val ctx = (252f + right) / 2f
        gauge(0, ctx, 252f, big, redFrom = 0.75f, bezel = 2, readout = false)
        tachCentre(ctx, 252f, big)
    }

    fun twin() {
        // half is a quarter of the width left after the 232 centre column and 48 of margins. For W
        // = 1280, half = 250 and big = min(222, 226) = 222.
        val half = (W - 232f - 48f) / 2f / 2f
        val big = minOf(222f, half - 24f)
        gauge(0, half + 16f, 250f, big, a, redFrom = 0.75f, bezel = 2, fill = false, numbers = big >= 100f)
        gauge(1, W - 16f - half, 250f, big, a, bezel = 2, fill = false, numbers = big >= 100f)
        column(W / 2f - 116f, 10f, 232f, 472f, listOf(3, 4, 2, 6, 7, 8, 5), a)
    }

    /**
     * A shift-light row, a slanted rev bar with a 0–12 scale, peak values, two stat panels, the
     * speed in the middle and an RPM trend.
     */
    fun track() {
        val segN = 15; val step = 40f
        val startX = W / 2f - (segN - 1) * step / 2f; val ledY = 36f
        val rev = f(0)
        for (i in 0 until segN) {
            val ramp = i / (segN - 1).toFloat()
            val col = if (ramp < 0.5f) green else if (ramp < 0.8f) a2 else a
            // The LED thresholds rise from 0.45 + 0.55/15 ≈ 0.487 for the first LED to exactly 1.0
            // for the fifteenth, so all fifteen light only at full scale.
            val lightThr = 0.45f + (i + 1) * 0.55f / segN
            val lit = on(0) && rev >= lightThr
            val lx = startX + i * step; val rad = 12f
            // ฐานไฟ: เงา rim + ตัวไฟสี ไฮไลท์บน
            circle(lx, ledY + 2f, rad, withAlpha(black, 0.55f))
            metalRing(lx, ledY, rad, 3f, false)
            if (lit) {
                bloom(lx, ledY, rad * 2.5f, col, 0.5f)
                fresh()
                p.apply {
                    shader = RadialGradient(lx - 3f, ledY - 4f, 13f,
                        intArrayOf(ColorUtils.blendARGB(col, white, 0.65f), col,
                            ColorUtils.blendARGB(col, black, 0.45f)), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
                }
                c.drawCircle(lx, ledY, rad - 2f, p); p.shader = null
            } else {
                fresh()
                p.apply {
                    shader = RadialGradient(lx - 3f, ledY - 4f, 13f,
                        intArrayOf(withAlpha(col, 0.3f), withAlpha(col, 0.1f), withAlpha(black, 0.6f)), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
                }
                c.drawCircle(lx, ledY, rad - 2f, p); p.shader = null
            }
            // แสงเจิดจ้าเล็กๆ ด้านซ้ายบน (จำลองกระจก)
            circle(lx - 3f, ledY - 4f, 2.5f, withAlpha(white, if (lit) 0.75f else 0.18f))
        }
        // The rev bar has 36 slanted segments: white below 65%, a2 up to 80%, then a.
        segs(36f, 66f, W - 72f, 46f, 36, rev, 6f, slant = 7f) { t -> if (t >= 0.80f) a else if (t >= 0.65f) a2 else white }
        // 13 labels, 0 to 12, are spread evenly across the bar. Labels 10 and above use the accent
        // colour.
        for (k in 0..12) text("${k}", 36f + k * (W - 72f) / 12f, 136f, 15f, if (k >= 10) a else muted, 4, CENTER)
        text("TOP SPEED", 36f, 24f, 12f, muted, 2, LEFT, 0.15f)
        // The peak values come from d[12] and d[13], so this layout needs at least 14 readings.
        text("${d[12].value} km/h", 36f, 52f, 22f, white, 3, LEFT)
        text("MAX RPM", W - 36f, 24f, 12f, muted, 2, RIGHT, 0.15f)
        text(d[13].value, W - 36f, 52f, 22f, white, 3, RIGHT)
        val gw = 300f; val gh = 326f; val gt = 156f
        statPanel(20f, gt, gw, gh, 0, listOf(2, 6, 7), a)
        statPanel(W - 320f, gt, gw, gh, 3, listOf(8, 9, 4, 5), a)
        text(d[1].value, W / 2f, 316f, 150f, white, 3, CENTER)
        text("KM/H", W / 2f, 348f, 17f, a, 2, CENTER, 0.3f)
        // The trend chart is centred, 2 × trendW wide, with trendW capped at 240.
        val trendW = minOf(240f, W / 2f - 344f); val trendH = 120f
        trend(W / 2f - trendW, 362f, trendW * 2, trendH, "RPM • 30 วินาที", ex?.rpm ?: emptyList(), 0f, 12000f, a,
            ex?.rpm?.lastOrNull()?.let { "%.0f".format(it) })
    }

    fun velocity() {
        // The speed arc is the upper half circle, from 180° to 360°, with a radius of 31% of W
        // capped at 370. sweep is the fraction of d[1].
        val cxr = W / 2f; val cyr = 474f; val rr = minOf(W * 0.31f, 370f); val sweep = f(1)
        bloom(cxr, cyr, rr * 1.1f, a, 0.14f)
        // โค้งความเร็ว: เงาโค้ง + ฐานไล่สี + ขอบ
        arc(cxr, cyr + 6f, rr, 180f, 180f, withAlpha(black, 0.55f), 36f, Paint.Cap.BUTT) // เงาหนา
        fresh()
        p.apply { style = Paint.Style.STROKE; strokeWidth = 34f; strokeCap = Paint.Cap.BUTT
            // The thick bezel beneath the arc fades from grey at its outer top toward near-black
            // at the centre height.
            shader = LinearGradient(0f, cyr - rr - 17f, 0f, cyr, intArrayOf(0xFF6E7A8B.toInt(), 0xFF1A2029.toInt(), 0xFF0B0E13.toInt()), null, Shader.TileMode.CLAMP) }
        c.drawArc(RectF(cxr - rr, cyr - rr, cxr + rr, cyr + rr), 180f, 180f, false, p); p.shader = null
        arc(cxr, cyr, rr, 180f, 180f, 0xFF06090E.toInt(), 26f, Paint.Cap.BUTT)
        arc(cxr, cyr, rr, 180f, 180f, withAlpha(white, 0.05f), 24f, Paint.Cap.BUTT) // ไฮไลท์บน
        // The arc gets 37 ticks at 5° steps. Every sixth tick, at 30° spacing, is major.
        for (k in 0..36) {
            val a = 180f + k * 5f; val major = k % 6 == 0; val r1 = rr + 18f; val r0 = r1 + (if (major) 16f else 7f)
            line(px(cxr, r1, a), py(cyr, r1, a), px(cxr, r0, a), py(cyr, r0, a),
                withAlpha(white, if (major) 0.8f else 0.28f), if (major) 3f else 1.5f, false)
        }
        // Numbers 0, 30, … 180 sit 44 inside the arc at the major tick angles.
        for (k in 0..6) { val a = 180f + k * 30f; text("${k * 30}", px(cxr, rr - 44f, a), py(cyr, rr - 44f, a) + 6f, 16f, muted, 4, CENTER) }
        if (on(1) && sweep > 0f) {
            // แสงเรือง + โค้งไล่สี + ไฮไลท์
            glowArc(cxr, cyr, rr, 180f, 180f * sweep, a, 24f)
            gradArc(cxr, cyr, rr, 180f, 180f * sweep, a2, a, 22f)
            arc(cxr, cyr, rr + 6f, 180f, 180f * sweep, withAlpha(white, 0.32f), 5f, Paint.Cap.ROUND)
            // The tip marker sits where the filled arc ends, at 180° + 180° × sweep.
            val tipA = 180f + 180f * sweep
            val tipx = px(cxr, rr, tipA)
            val tipy = py(cyr, rr, tipA)
            // เข็มส่ง: เงา + หัวเรืองแสง
            circle(tipx + 2f, tipy + 4f, 10f, withAlpha(black, 0.5f))
            bloom(tipx, tipy, 30f, white, 0.45f)
            circle(tipx, tipy, 9f, white)
        }
        // An inner thin arc 84 inside the main arc shows the fraction of d[0] with a2.
        val inner = rr - 84f
        arc(cxr, cyr, inner, 180f, 180f, withAlpha(white, 0.05f), 8f, Paint.Cap.ROUND)
        if (on(0)) gradArc(cxr, cyr, inner, 180f, 180f * f(0), withAlpha(a2, 0.5f), a2, 8f)
        text("${d[0].value}  RPM", cxr, cyr - rr * 0.56f, 20f, a2, 2, CENTER, 0.15f)
        text(d[1].value, cxr, cyr - 66f, 160f, white, 3, CENTER)
        text("KM/H", cxr, cyr - 26f, 18f, a, 2, CENTER, 0.3f)
        // The side tiles fill the space left of the arc with 52 of margin. There are four per side
        // at a 121 pitch.
        val tileW = (cxr - rr) - 52f; val th = 109f
        listOf(2, 3, 4, 5).forEachIndexed { k, i -> tile(i, 12f, 10f + k * 121f, tileW, th, a) }
        listOf(6, 7, 8, 12).forEachIndexed { k, i -> tile(i, W - 12f - tileW, 10f + k * 121f, tileW, th, a2) }
    }

    fun afrLab() {
        val mid = W / 2f
        val mainD = 84f; val pad = 22f
        text(d[3].label, mid, 62f, 18f, muted, 4, CENTER, 0.05f)
        text(d[3].value, mid, 190f, 128f, white, 3, CENTER)
        // Lambda is the numeric value of d[3] divided by 14.7, the point the bar marks as STOICH.
        // A non-numeric value shows "—" and hides the pointer.
        val afr = d[3].value.toFloatOrNull(); val lambda = afr?.let { "%.2f".format(it / 14.7f) } ?: "—"
        text("AFR   •   \u03BB $lambda", mid, 226f, 18f, a, 2, CENTER, 0.15f)
        val bx = W * 0.10f; val bEnd = W * 0.90f; val bTop = 250f; val bH = 20f
        // แถบ AFR: ไล่สีเต็ม (red→amber→accent→cyan→blue)
        fresh()
        // The gradient stops line up with afrX positions: 0.3125 is 12.5, 0.5875 is 14.7 and 0.75
        // is 16.
        p.apply { shader = LinearGradient(bx, 0f, bEnd, 0f,
            intArrayOf(red, amber, a, 0xFF4FD8FF.toInt(), 0xFF3D7BFF.toInt()),
            floatArrayOf(0f, 0.3125f, 0.5875f, 0.75f, 1f), Shader.TileMode.CLAMP) }
        c.drawRoundRect(bx, bTop, bEnd, bTop + bH, bH / 2, bH / 2, p)
        p.shader = null
        // Maps 10–18 onto the bar and clamps values outside that range to its ends. For example,
        // 14.7 gives (4.7/8) = 0.5875 of the width.
        fun afrX(v: Float) = bx + ((v - 10f) / 8f).coerceIn(0f, 1f) * (bEnd - bx)
        for (t in 10..18) { val sx = afrX(t.toFloat()); line(sx, bTop + bH + 5f, sx, bTop + bH + 13f, withAlpha(white, 0.4f), 2f, false); text("$t", sx, bTop + bH + 32f, 15f, muted, 4, CENTER) }
        text("RICH", bx + 40f, bTop + bH + 58f, 14f, red, 2, CENTER, 0.2f)
        text("STOICH 14.7", afrX(14.7f), bTop + bH + 58f, 14f, a, 2, CENTER, 0.2f)
        text("LEAN", bEnd - 40f, bTop + bH + 58f, 14f, 0xFF4FA8FF.toInt(), 2, CENTER, 0.2f)
        if (afr != null) {
            // This local px shadows the helper of the same name for the rest of the block. Only
            // rect, poly and bloom are called here.
            val px = afrX(afr)
            bloom(px, bTop + bH / 2, 50f, white, 0.28f)             // เรืองรอบตัวชี้
            rect(px - 3f, bTop - 10f, 6f, bH + 20f, 3f, white)      // แท่งตัวชี้
            poly(floatArrayOf(px - 11f, bTop - 24f, px + 11f, bTop - 24f, px, bTop - 12f), white)
        }
        // The two trend charts fill the gaps between the corner dials and the 340-wide centre
        // readout.
        val trendX = 2 * mainD + pad + 16f
        val trendW = mid - 170f - trendX
        gauge(0, pad + mainD, 124f, mainD, a2, redFrom = 0.75f, needle = false, numbers = false)
        gauge(2, W - pad - mainD, 124f, mainD, a2, needle = false, numbers = false)
        trend(trendX, 14f, trendW, 206f, "AFR 30 วิ", ex?.afr ?: emptyList(), 10f, 18f, a)
        trend(mid + 170f, 14f, trendW, 206f, "RPM 30 วิ", ex?.rpm ?: emptyList(), 0f, 12000f, a2)
        // Five row tiles across with 12 gaps. Two rows show ten readings.
        val tw = (W - 24f - 48f) / 5f; val th = 54f; val rowY = 354f
        listOf(9, 10, 11, 4, 5).forEachIndexed { k, i -> rowTile(i, 12f + k * (tw + 12f), rowY, tw, th, a) }
        listOf(1, 6, 7, 8, 12).forEachIndexed { k, i -> rowTile(i, 12f + k * (tw + 12f), rowY + 66f, tw, th, a2) }
    }

    /**
     * A 4 × 3 grid of cards, one per reading 0–11. Each card has a small needle-less dial, text,
     * and an 8-step vertical meter on its right edge.
     */
    fun grid12() {
        val cols = 4; val rows = 3; val gap = 12f
        val tw = (W - 24f - (cols - 1) * gap) / cols
        val th = (472f - (rows - 1) * gap) / rows
        for (k in 0 until 12) {
            val col = k % cols; val row = k / cols
            val x = 12f + col * (tw + gap); val y = 10f + row * (th + gap)
            // The middle row uses the secondary accent to set it apart.
            val tint = if (row == 1) a2 else a
            val r = d[k]
            panel(x, y, tw, th, 20f, tint)
            // The dial radius is 36% of the card height, and its centre sits 22 + radius in from
            // the card's left edge.
            val gRf = th * 0.36f
            val gcx = x + 16f + gRf + 6f; val gcy = y + th / 2
            gauge(k, gcx, gcy, gRf, tint, redFrom = if (k == 0) 0.75f else -1f, bezel = 0,
                fill = true, needle = false, numbers = false, showLabel = false, readout = true)
            val tx = gcx + gRf + 22f
            text(r.code, tx, y + 36f, 18f, tint, 2, LEFT, 0.14f)
            val lw = measure(r.label, 14f, 4)
            // The label is drawn only if its measured width fits between the text column and the
            // meter.
            if (lw < x + tw - 34f - tx) text(r.label, tx, y + 60f, 14f, muted, 4, LEFT)
            text(r.unit, tx, y + 82f, 13f, faint, 4, LEFT)
            // Segment i of the meter, counted from the bottom, is lit when i/8 is below the
            // fraction.
            val segN = 8; val gap2 = 4f; val sh = (th - 40f) / segN; val sw = 12f
            val sx = x + tw - 28f
            for (i in 0 until segN) {
                val on = f(k) > 0f && (i.toFloat() / segN) < f(k)
                rect(sx, y + th - 20f - (i + 1) * sh, sw, sh - gap2, 2f, if (on) tint else withAlpha(tint, 0.12f))
            }
        }
    }

    fun midnight() {
        // A speed dial on the left, with radius 20% of W capped at 196. d[1]'s fraction drives a
        // full-circle sweep starting at 12 o'clock.
        val r = minOf(196f, W * 0.2f); val cx = 54f + r; val cy = 246f
        val speedFrac = f(1)
        shadowCircle(cx, cy, r + 2f)
        // กลีบคาร์บอน: ไล่สีเทา + มุกนอก + ขอบจางสองชั้น
        fresh()
        p.apply { shader = RadialGradient(cx, cy - r * 0.36f, r * 1.45f,
            intArrayOf(0xFF1A1E25.toInt(), 0xFF0C0E12.toInt(), 0xFF050608.toInt()), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP) }
        c.drawCircle(cx, cy, r, p); p.shader = null
        metalRing(cx, cy, r, 2.5f, true)
        ring(cx, cy, r + 6f, withAlpha(white, 0.08f), 1.5f)
        ring(cx, cy, r - 8f, withAlpha(white, 0.04f), 1f)                  // วงวงใน
        glass(cx, cy, r)                                                   // แสงกระจก
        // ขีดรอบนอก 60 ขีด
        for (k in 0..59) {
            // The dial gets 60 ticks at 6° from the top. Every fifth tick is major.
            val a = -90f + k * 6f; val major = k % 5 == 0; val r1 = r + 14f; val r0 = r1 + (if (major) 10f else 4f)
            line(px(cx, r1, a), py(cy, r1, a), px(cx, r0, a), py(cy, r0, a),
                withAlpha(white, if (major) 0.35f else 0.12f), 1.5f, false)
        }
        // The accent ring and the tip marker at −90° + 360° × speedFrac appear only for a live,
        // positive reading.
        if (on(1) && speedFrac > 0f) {
            arc(cx, cy, r + 6f, -90f, 360f * speedFrac, withAlpha(a, 0.22f), 8f, Paint.Cap.ROUND)
            arc(cx, cy, r + 6f, -90f, 360f * speedFrac, a, 2.5f, Paint.Cap.ROUND)
            val a = -90f + 360f * speedFrac
            bloom(px(cx, r + 6f, a), py(cy, r + 6f, a), 22f, white, 0.4f)
            circle(px(cx, r + 6f, a), py(cy, r + 6f, a), 5f, white)
        }
        text(d[1].label, cx, cy - r * 0.56f, 16f, muted, 4, CENTER, 0.1f)
        text(d[1].value, cx, cy + r * 0.36f, r * 0.98f, white, 0, CENTER)
        text("KM / H", cx, cy + r * 0.62f, 16f, muted, 4, CENTER, 0.4f)
        text("สูงสุด ${d[12].value}", cx, cy + r * 0.8f, 15f, withAlpha(white, 0.55f), 0, CENTER, 0.08f)
        // The right side starts 70 past the dial. seg is a quarter of its width, used for the
        // columns of the reading grid.
        val px = cx + r + 70f; val pr = W - 30f; val pw = pr - px; val seg = pw / 4f
        brandAt(px, 40f)
        clockAt(W - 30f, 44f, 30f, RIGHT)
        text(d[0].label, px, 108f, 16f, muted, 4, LEFT, 0.1f)
        text("สูงสุด ${d[13].value} RPM", W - 30f, 108f, 15f, withAlpha(white, 0.55f), 0, RIGHT, 0.08f)
        text(d[0].value, px, 198f, 96f, white, 0, LEFT)
        text("RPM", px + 14f + measure(d[0].value, 96f, 0), 198f, 18f, a, 4, LEFT, 0.3f)
        line(px, 228f, W - 30f, 228f, withAlpha(white, 0.1f), 2f, true)
        if (on(0) && f(0) > 0f) {
            val mx = px + pw * f(0)
            line(px, 228f, mx, 228f, a, 3f, true); bloom(mx, 228f, 20f, white, 0.4f); circle(mx, 228f, 5f, white)
        }
        // The scale labels 0, 2, … 12 are spaced along the rev line.
        for (k in 0..12 step 2) text("$k", px + pw * k / 12f, 254f, 13f, faint, 4, CENTER)
        // Two rows of four readings: 2–5 on top and 6–9 below.
        listOf(listOf(2, 3, 4, 5), listOf(6, 7, 8, 9)).forEachIndexed { row, items ->
            items.forEachIndexed { col, i ->
                val x = px + col * seg; val y = 300f + row * 104f; val rd = d[i]
                if (col > 0) line(x - 16f, y - 20f, x - 16f, y + 56f, withAlpha(white, 0.08f), 1.5f, true)
                text(rd.label, x, y, 14f, muted, 4, LEFT)
                text(rd.value, x, y + 44f, 34f, white, 0, LEFT)
                text(rd.unit, x + 6f + measure(rd.value, 34f, 0), y + 44f, 13f, a, 4, LEFT)
            }
        }
    }

    fun triple() {
        // The side dials are limited to 150 or a sixth of W minus margins. The middle dial is 13%
        // larger, capped at 170. Centres sit pitch apart.
        val sideR = minOf(150f, (W - 80f) / 6f - 20f); val midR = minOf(170f, sideR * 1.13f)
        val pitch = sideR + midR + 52f
        val midCx = W / 2f; val leftCx = midCx - pitch; val rightCx = midCx + pitch
        gauge(0, leftCx, 202f, sideR, a2, redFrom = 0.75f, bezel = 1, fill = true, numbers = sideR >= 100f, div = 6)
        gauge(1, midCx, 192f, midR, a, bezel = 1, fill = true, numbers = midR >= 100f, div = 6)
        gauge(3, rightCx, 202f, sideR, a2, bezel = 1, fill = true, numbers = sideR >= 100f, div = 6)
        // Three row tiles per row under the dials, in two rows.
        val tw = (W - 48f) / 3f; val th = 48f; val rowY = 378f
        listOf(2, 4, 5).forEachIndexed { k, i -> rowTile(i, 12f + k * (tw + 12f), rowY, tw, th, a) }
        listOf(6, 7, 8).forEachIndexed { k, i -> rowTile(i, 12f + k * (tw + 12f), rowY + 54f, tw, th, a2) }
    }

    fun touring() {
        // A large speed dial on the left, with a panel to its right holding RPM, a segment bar,
        // and a 4 × 2 grid of readings.
        val r = minOf(212f, W * 0.2f - 20f); val cx = r + 36f; val cy = 246f
        gauge(1, cx, cy, r, bezel = 2)
        val gx = cx + r + 40f; val gw = W - 12f - gx
        panel(gx, 10f, gw, 472f, 26f, a)
        brandAt(gx + 28f, 46f)
        clockAt(gx + gw - 28f, 50f, 30f, RIGHT)
        text(d[0].label, gx + 30f, 100f, 16f, muted, 4, LEFT)
        text(d[0].value, gx + 30f, 162f, 60f, white, 3, LEFT)
        text("RPM", gx + 40f + measure(d[0].value, 60f, 3), 162f, 15f, a, 2, LEFT, 0.2f)
        val barX = gx + gw * 0.45f; val barEnd = gx + gw - 30f; val barW = barEnd - barX
        // 24 segments shade from a2 to a across the bar, turning red from 80%.
        segs(barX, 126f, barW, 24f, 24, f(0), 4f) { t -> if (t >= 0.8f) red else ColorUtils.blendARGB(a2, a, t) }
        text("0", barX, 170f, 13f, faint, 4, LEFT); text("12k", barEnd, 170f, 13f, faint, 4, RIGHT)
        line(gx + 26f, 188f, gx + gw - 26f, 188f, withAlpha(white, 0.07f), 1.5f, true)
        val cell = (gw - 60f) / 4f
        // Readings go into 4 columns and 2 rows. Odd positions use the secondary accent for their
        // bars.
        listOf(2, 3, 4, 5, 6, 7, 8, 12).forEachIndexed { k, i ->
            val col = k % 4; val row = k / 4
            val x = gx + 30f + col * cell; val y = 228f + row * 124f; val rd = d[i]
            text(rd.label, x, y, 15f, muted, 4, LEFT)
            text(rd.value, x, y + 44f, 38f, white, 3, LEFT)
            text(rd.unit, x + 6f + measure(rd.value, 38f, 3), y + 44f, 14f, a, 4, LEFT)
            bar(x, y + 60f, cell - 24f, 5f, f(i), if (k % 2 == 1) a2 else a)
        }
    }

    fun telemetry() {
        // LIVE is shown when any reading has a value other than "—", and STANDBY otherwise.
        val liveAny = d.any { it.value != "—" }
        text("ENGINE TELEMETRY", 28f, 44f, 22f, white, 2, LEFT, 0.12f)
        ex?.let { e -> e.clock.takeIf { it.isNotEmpty() }?.let { text("${it}  •  ${e.date}", W / 2f, 44f, 18f, withAlpha(white, 0.75f), 2, CENTER, 0.06f) } }
        circle(W - 150f, 37f, 5f, if (liveAny) green else faint)
        text(if (liveAny) "LIVE" else "STANDBY", W - 136f, 43f, 15f, if (liveAny) green else muted, 2, LEFT, 0.2f)
        val colW = (W - 36f) / 2f; val rowsH = 420f
        // Seven rows share the 420 panel height minus 12. Each row is about 58.3 tall.
        val rh = (rowsH - 12f) / 7f
        for (c in 0 until 2) {
            val x = 12f + c * (colW + 12f); val y = 62f
            panel(x, y, colW, rowsH, 16f, a)
            val nameCol = x + colW * 0.62f
            for (k in 0 until 7) {
                // Index i = c × 7 + k covers readings 0–13, so this layout needs at least 14
                // readings.
                val ry = y + 6f + k * rh; val i = c * 7 + k; val r = d[i]
                if (k % 2 == 0) rect(x + 6f, ry, colW - 12f, rh - 2f, 10f, withAlpha(white, 0.03f))
                text("%02d".format(i + 1), x + 18f, ry + rh * 0.64f, 14f, a, 2, LEFT)
                text(r.code, x + 54f, ry + rh * 0.64f, 17f, white, 2, LEFT, 0.08f)
                val lw = measure(r.label, 14f, 4)
                // The label is skipped when it would not fit between x + 132 and 110 before the
                // value column.
                if (lw < nameCol - 110f - (x + 132f)) text(r.label, x + 132f, ry + rh * 0.64f, 14f, muted, 4, LEFT)
                // The value is right-aligned at 62% of the column width. The unit follows it, and
                // the segment bar runs from 60 past that point to the panel's edge.
                text(r.value, nameCol, ry + rh * 0.7f, minOf(30f, rh * 0.55f), white, 3, RIGHT)
                text(r.unit, nameCol + 8f, ry + rh * 0.64f, 13f, a, 4, LEFT)
                val barX = nameCol + 60f; val barW = x + colW - 18f - barX
                segs(barX, ry + rh * 0.5f - 7f, barW, 14f, 14, f(i), 3f) { t -> ColorUtils.blendARGB(a2, a, t) }
            }
        }
    }
}
