/*
 * Turns arithmetic formula strings in X into numbers and back. evaluate substitutes the value for
 * X and parses the text with the recursive-descent parser in eval. reverse checks a table of
 * formulas that have closed-form inverses, and otherwise searches for X by bisection, calling
 * evaluate at each step.
 */
package com.telrazo.smartgauge

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong

/** Evaluates gauge formula strings in X (e.g. "X*125/256-40") */
object FormulaEvaluator {

    fun evaluate(formula: String, x: Double): Double {
        return try {
            // Spaces are removed first and X is replaced without regard to case, in plain notation,
            // so "x - 40" with 100.0 becomes "100.0-40" and 1.0E7 becomes "10000000".
            val expr = formula.replace(" ", "").replace("X", x.toBigDecimal().toPlainString(), ignoreCase = true)
            eval(expr)
        } catch (_: Exception) {
            // Any failure, including an empty formula, returns x unchanged, so a formula that
            // cannot be parsed acts as the identity.
            x
        }
    }

    /** Inverse of [evaluate]: find the raw X for a desired transformed [value]. */
    fun reverse(formula: String, value: Double, roundToInteger: Boolean = true): Double {
        val f = formula.replace(" ", "")
        when {
            // Only exact text matches use this table; for example, "X-40" with value 20 gives 60.
            f.equals("(X*326/255)/10", ignoreCase = true) -> return 10.0 * value * 255.0 / 326.0
            f.equals("X/3.641", ignoreCase = true) -> return value * 3.641
            f.equals("(X*0.351563)-14", ignoreCase = true) -> return (value + 14.0) / 0.351563
            f.equals("X/3.64086", ignoreCase = true) -> return value * 3.64086
            f.equals("(X+7282)/3.6408", ignoreCase = true) -> return value * 3.6408 - 7282.0
            f.equals("X/255*5", ignoreCase = true) -> return value / 5.0 * 255.0
            f.equals("X-40", ignoreCase = true) -> return value + 40.0
            f.equals("X", ignoreCase = true) -> return value
        }
        // Bisection over the raw range for formulas without a known inverse.
        val atZero = evaluate(f, 0.0)
        val atOne = evaluate(f, 1.0)
        // The direction comes only from the values at 0 and 1, and it decides which half of the
        // range is kept on each step.
        val increasing = atOne - atZero >= 0
        var low = -1_000_000.0
        var high = 1_000_000.0
        repeat(80) {
            val mid = (low + high) / 2
            val got = evaluate(f, mid)
            // With rounding on, a result within 0.000001 of the target ends the search and returns
            // mid rounded to a whole number; with rounding off, only exact equality ends it.
            val match = if (roundToInteger) abs(got - value) < 0.000001 else got == value
            if (match) return if (roundToInteger) mid.roundToLong().toDouble() else mid
            if (if (increasing) got < value else got > value) low = mid else high = mid
        }
        val best = (low + high) / 2
        // The fallback after the loop is rounded to a whole number too.
        return if (roundToInteger) best.roundToLong().toDouble() else best
    }

    /**
     * parseExpression handles + and -, parseTerm handles * and /, and parseFactor handles signs,
     * brackets, numbers and ^, so 2+3*4 gives 14. pos and ch are the shared cursor, and ch is -1
     * past the end.
     */
    private fun eval(str: String): Double = object {
        var pos = -1
        var ch = 0
        fun nextChar() { pos++; ch = if (pos < str.length) str[pos].code else -1 }

        fun eat(charToEat: Int): Boolean {
            while (ch == ' '.code) nextChar()
            if (ch == charToEat) { nextChar(); return true }
            return false
        }

        fun parse(): Double {
            nextChar()
            val x = parseExpression()
            // Any input left over after a full expression, as in "2)3", is an error and is not
            // ignored.
            if (pos < str.length) throw RuntimeException("Unexpected: ${ch.toChar()}")
            return x
        }

        fun parseExpression(): Double {
            var x = parseTerm()
            while (true) {
                when {
                    eat('+'.code) -> x += parseTerm()
                    eat('-'.code) -> x -= parseTerm()
                    else -> return x
                }
            }
        }

        fun parseTerm(): Double {
            var x = parseFactor()
            while (true) {
                when {
                    eat('*'.code) -> x *= parseFactor()
                    eat('/'.code) -> x /= parseFactor()
                    else -> return x
                }
            }
        }

        fun parseFactor(): Double {
            // A sign is applied after ^ is read, so -2^2 gives -4.
            if (eat('+'.code)) return parseFactor()
            if (eat('-'.code)) return -parseFactor()

            var x: Double
            val startPos = pos
            if (eat('('.code)) {
                x = parseExpression()
                eat(')'.code)
            } else if (ch in '0'.code..'9'.code || ch == '.'.code) {
                while (ch in '0'.code..'9'.code || ch == '.'.code) nextChar()
                x = str.substring(startPos, pos).toDouble()
            } else throw RuntimeException("Unexpected: ${ch.toChar()}")
            // The exponent is parsed as another factor, so 2^3^2 is 2^(3^2) = 512.
            return if (eat('^'.code)) x.pow(parseFactor()) else x
        }
    }.parse()
}
