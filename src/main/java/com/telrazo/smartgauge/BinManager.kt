/*
 * Reads and writes calibration data held in a raw byte image: tables, axes and bit flags are
 * decoded from fixed-width integer or 32-bit float cells and turned into engineering values
 * through FormulaEvaluator. Writes run the other way, reversing the formula and range-checking the
 * result before encoding the bytes back. All access goes through readRaw and writeRaw, which share
 * the same byte-order rule and the same silent handling of out-of-range offsets. Every write
 * changes binData in place, so later reads through this instance see the edited bytes.
 */
package com.telrazo.smartgauge

import kotlin.math.roundToLong

/**
 * binData is kept as passed in, so writes here change the caller's array directly.
 */
class BinManager(val binData: ByteArray) {

        fun readTableValues(table: XdfTable): Array<DoubleArray> {
            val result = Array(table.rows) { DoubleArray(table.columns) }

            for (row in 0 until table.rows) {
                for (col in 0 until table.columns) {
                    val offset = table.cellOffset(row, col)

                    val rawValue = readNumber(
                        offset = offset,
                        bits = table.elementSizeBits,
                        littleEndian = table.littleEndian,
                        signed = table.signed,
                        floatingPoint = table.floatingPoint
                    )

                    // A float cell that holds NaN or infinity makes readNumber throw, which aborts
                    // the whole table read rather than just that cell.
                    result[row][col] =
                        FormulaEvaluator.evaluate(table.formula, rawValue)
                }
            }

            return result
        }

        fun readTable(table: XdfTable): Array<DoubleArray> {
            return readTableValues(table)
        }

        fun readAxisValues(axis: XdfAxis): DoubleArray {
            val result = DoubleArray(axis.count)

            // Axes without an address are generated from their index
            if (!axis.hasAddress) {
                // With no address, the index itself is passed through the formula, so a count of 3
                // evaluates the formula at 0.0, 1.0 and 2.0.
                for (i in 0 until axis.count) {
                    result[i] = FormulaEvaluator.evaluate(axis.formula, i.toDouble())
                }
                return result
            }

            // Axis elements are assumed to be packed back to back; a width other than 8, 16 or 32
            // bits is rejected later by readRaw.
            val bytesEach = axis.elementSizeBits / 8

            for (i in 0 until axis.count) {
                val offset = axis.address + i * bytesEach

                val rawValue = readNumber(
                    offset = offset,
                    bits = axis.elementSizeBits,
                    littleEndian = axis.littleEndian,
                    signed = axis.signed,
                    floatingPoint = axis.floatingPoint
                )

                result[i] = FormulaEvaluator.evaluate(axis.formula, rawValue)
            }

            return result
        }

        fun readFlag(flag: XdfFlag): Boolean {
            if (flag.address < 0 || flag.address >= binData.size) return false
            val value = binData[flag.address].toInt() and 0xFF
            // Only the low 8 bits of the mask count, and the flag reads true if any masked bit is
            // set; an address outside the array reads as false.
            return value and (flag.mask and 0xFF) != 0
        }

        fun writeTableValue(
            table: XdfTable,
            row: Int,
            col: Int,
            engineeringValue: Double
        ) {
            val offset = table.cellOffset(row, col)
            val raw = FormulaEvaluator.reverse(
                table.formula,
                engineeringValue,
                !table.floatingPoint
            )

            val rawLong = if (table.floatingPoint) {
                val floatValue = raw.toFloat()

                // Float cells can only be written as 32-bit floats, and a value that overflows on
                // narrowing to Float is rejected too.
                if (table.elementSizeBits != 32 || raw.isInfinite() || raw.isNaN() || floatValue.isInfinite() || floatValue.isNaN()) {
                    throw IllegalArgumentException("ค่าที่เขียนแบบ float32 ไม่ถูกต้อง")
                }

                // The mask keeps the Float bits as an unsigned 32-bit pattern, so a negative float
                // does not sign-extend into the upper half of the Long.
                floatValue.toRawBits().toLong() and 0xFFFF_FFFF
            } else {
                if (raw.isInfinite() || raw.isNaN()) {
                    throw IllegalArgumentException("ค่าที่คำนวณไม่ใช่จำนวนจริง")
                }

                // Rounding comes before the range check, so for an unsigned 8-bit cell 255.4
                // rounds to 255 and passes, while 255.6 rounds to 256 and is rejected.
                val rounded = raw.roundToLong()

                // The bounds follow two's complement for signed cells, for example -32768..32767
                // at 16 bits, and run from 0 to 65535 for unsigned 16-bit cells.
                val minAllowed = if (table.signed) {
                    -(1L shl (table.elementSizeBits - 1))
                } else {
                    0L
                }

                val maxAllowed = if (table.signed) {
                    (1L shl (table.elementSizeBits - 1)) - 1
                } else {
                    (1L shl table.elementSizeBits) - 1
                }

                if (rounded !in minAllowed..maxAllowed) {
                    throw IllegalArgumentException(
                        "ค่าเกินช่วงที่ตาราง ${table.elementSizeBits} บิตเก็บได้"
                    )
                }

                rounded
            }

            writeRaw(
                offset = offset,
                value = rawLong,
                bits = table.elementSizeBits,
                littleEndian = table.littleEndian
            )
        }

        fun writeFlag(flag: XdfFlag, enabled: Boolean) {
            if (flag.address < 0 || flag.address >= binData.size) return

            val oldValue = binData[flag.address].toInt() and 0xFF
            val mask = flag.mask and 0xFF

            val newValue = if (enabled) {
                oldValue or mask
            } else {
                // Clearing uses the inverted mask so that bits outside the mask keep their old
                // values.
                oldValue and mask.inv()
            }

            // An address outside the array is ignored, so the flag write is silently skipped.
            binData[flag.address] = newValue.toByte()
        }

        private fun readNumber(
            offset: Int,
            bits: Int,
            littleEndian: Boolean,
            signed: Boolean,
            floatingPoint: Boolean
        ): Double {
            val rawUnsigned = readRaw(
                offset = offset,
                bits = bits,
                littleEndian = littleEndian
            )

            if (floatingPoint) {
                require(bits == 32) {
                    "รองรับ float ที่มีขนาด 32 บิตเท่านั้น"
                }

                val floatValue = Float.fromBits(rawUnsigned.toInt())
                val result = floatValue.toDouble()

                if (result.isInfinite() || result.isNaN()) {
                    throw IllegalArgumentException("ข้อมูล float32 ใน BIN ไม่ใช่ค่าจำนวนจริง")
                }

                return result
            }

            // Sign-extend when the top bit of the element is set
            return if (signed) {
                val mask = 1L shl (bits - 1)

                // When the top bit is set, subtracting 2^bits gives the negative value, for
                // example 16-bit 0xFFFE gives 65534 - 65536 = -2.
                if (rawUnsigned and mask != 0L) {
                    (rawUnsigned - (1L shl bits)).toDouble()
                } else {
                    rawUnsigned.toDouble()
                }
            } else {
                rawUnsigned.toDouble()
            }
        }

        private fun readRaw(
            offset: Int,
            bits: Int,
            littleEndian: Boolean
        ): Long {
            val supportedBits = listOf(8, 16, 32)

            require(bits in supportedBits) {
                "ไม่รองรับข้อมูล $bits บิต"
            }

            val bytesEach = bits / 8

            var result = 0L

            // Out-of-range reads yield 0
            if (offset < 0 || offset.toLong() + bytesEach > binData.size) {
                return result
            }

            for (i in 0 until bytesEach) {
                val byteIndex = if (littleEndian) {
                    i
                } else {
                    // For big-endian data the first byte gets the highest shift, so bytes 0x12
                    // 0x34 read as 0x1234, and as 0x3412 in little-endian.
                    bytesEach - 1 - i
                }

                val byteValue = binData[offset + i].toLong() and 0xFFL
                val shift = byteIndex * 8

                result = result or (byteValue shl shift)
            }

            return result
        }

        private fun writeRaw(
            offset: Int,
            value: Long,
            bits: Int,
            littleEndian: Boolean
        ) {
            val supportedBits = listOf(8, 16, 32)

            require(bits in supportedBits) {
                "ไม่รองรับข้อมูล $bits บิต"
            }

            val bytesEach = bits / 8

            // Out-of-range writes are ignored
            if (offset < 0 || offset.toLong() + bytesEach > binData.size) {
                return
            }

            for (i in 0 until bytesEach) {
                val byteIndex = if (littleEndian) {
                    i
                } else {
                    bytesEach - 1 - i
                }

                val shift = byteIndex * 8
                // Only the low bits-width of value are stored, and each byte is taken from the
                // same position that readRaw would put it back into.
                val byteValue = ((value ushr shift) and 0xFFL).toInt()

                binData[offset + i] = byteValue.toByte()
            }
        }
    }
