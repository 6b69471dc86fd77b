/*
 * Stand-in for the flash side of the ECU behind StandInEcu (not the real hardware): installed as
 * one of its rules, it answers by rules from what it receives, with no canned answers:
 * - `7D LEN 01 sub … chk`: sub 01 reads the flash counter (`0D LEN 01 count chk`, `count` as the
 *   tests set it); other subs are acknowledged (`0D 05 sub 00 chk`).
 * - `7E LEN 01 sub … chk`: sub 06 is a write packet; when both inner checksums hold, its 128 bytes
 *   are kept at the packet's address (16-byte units) in `memory`, and the answer is
 *   `0E 05 06 status chk`, status 0F once the packet names no next address; a packet whose inner
 *   checksums fail gets a resend request `0E 07 06 01 00 00 chk`. Sub 04 (erase) empties memory,
 *   sub 07 (commit) adds one to `count`, and every other sub gets `0E 05 sub 00 chk`.
 * `stopAfterWrites` makes it fall silent after that many write packets, as an ECU that loses power.
 */
package stubs

import java.util.concurrent.ConcurrentHashMap

class StandInEcuFlash(ecu: StandInEcu) {
    val memory = ConcurrentHashMap<Int, ByteArray>()
    @Volatile var count = 0
    @Volatile var stopAfterWrites: Int? = null
    @Volatile var writes = 0

    init {
        ecu.rules += ::answer
    }

    /** The memory from start to start + size, 0xFF where nothing was written. */
    fun image(start: Int, size: Int) = ByteArray(size) { i ->
        memory[(start + i) and 0x7F.inv()]?.get((start + i) and 0x7F) ?: 0xFF.toByte()
    }

    private fun answer(frame: ByteArray): ByteArray? {
        if (frame.size < 5 || frame[2] != 0x01.toByte()) return null
        val sub = frame[3]
        return when (frame[0].toInt() and 0xFF) {
            0x7D -> if (sub == 0x01.toByte()) StandInEcu.reply(0x0D, byteArrayOf(sub, count.toByte()))
                else StandInEcu.reply(0x0D, byteArrayOf(sub, 0))
            0x7E -> when (sub.toInt()) {
                0x06 -> write(frame)
                0x04 -> memory.clear().let { StandInEcu.reply(0x0E, byteArrayOf(sub, 0)) }
                0x07 -> count++.let { StandInEcu.reply(0x0E, byteArrayOf(sub, 0)) }
                else -> StandInEcu.reply(0x0E, byteArrayOf(sub, 0))
            }
            else -> null
        }
    }

    private fun write(frame: ByteArray): ByteArray? {
        if (frame.size != 139) return null
        if (stopAfterWrites?.let { writes >= it } == true) return null
        writes++
        val checked = frame.copyOfRange(4, 136)
        val sum = checked.sumOf { it.toLong() and 0xFF }
        val chk1 = (0xFF - ((sum - 1) shr 8)).toByte()
        val chk2 = (-sum).toByte()
        if (frame[136] != chk1 || frame[137] != chk2) return StandInEcu.reply(0x0E, byteArrayOf(0x06, 0x01, 0, 0))
        val unit = ((frame[4].toInt() and 0xFF) shl 8) or (frame[5].toInt() and 0xFF)
        memory[unit * 16] = frame.copyOfRange(6, 134)
        val last = frame[134] == 0.toByte() && frame[135] == 0.toByte()
        return StandInEcu.reply(0x0E, byteArrayOf(0x06, if (last) 0x0F else 0))
    }
}
