/*
 * Persists one PendingFlash as a binary record: version tag, protocol, recovery flag,
 * length-prefixed ECU id, length-prefixed data, then the SHA-256 of the data. save and load must
 * write and read these fields in exactly the same order. save writes to a ".tmp" sibling, syncs it
 * and renames it over the record. load checks every field and returns null on any problem. clear
 * removes the record.
 */
package com.telrazo.smartgauge

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Keeps a single pending flash job in one file. Writes go to a temporary
 * file that then replaces the record.
 */
class FlashRecoveryStore(private val file: File) {
    fun save(pending: PendingFlash) {
        require(pending.protocol in setOf("keihin", "shindengen"))
        require(pending.data.size in 1..(2 * 1024 * 1024))
        val temporary = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(temporary).use { output ->
            DataOutputStream(output).apply {
                writeUTF(RECORD_VERSION)
                writeUTF(pending.protocol)
                writeBoolean(pending.recovery)
                // A null id is stored as length 0, and load turns length 0 back into null, so an
                // empty id also reads back as null.
                val ecu = pending.ecuId ?: ByteArray(0)
                writeInt(ecu.size)
                write(ecu)
                writeInt(pending.data.size)
                write(pending.data)
                write(MessageDigest.getInstance("SHA-256").digest(pending.data))
                flush()
            }
            // Forces the bytes to storage before the rename makes the temporary file the record.
            output.fd.sync()
        }
        // renameTo reports failure by returning false, so this throws IllegalStateException and
        // leaves the old record untouched.
        if (!temporary.renameTo(file)) error("บันทึกไฟล์สำหรับอัดใหม่ไม่ได้")
    }

    /**
     * runCatching turns every failure into null, including a missing file, a truncated stream or a
     * failed check.
     */
    fun load(): PendingFlash? = runCatching {
        DataInputStream(FileInputStream(file)).use { input ->
            check(input.readUTF() == RECORD_VERSION)
            val protocol = input.readUTF()
            check(protocol in setOf("keihin", "shindengen"))
            val recovery = input.readBoolean()
            val idLength = input.readInt()
            // Ids longer than 32 bytes are rejected, so load returns null for such a record.
            check(idLength in 0..32)
            val ecu = ByteArray(idLength).also { input.readFully(it) }
            val firmwareLength = input.readInt()
            check(firmwareLength in 1..(2 * 1024 * 1024))
            val data = ByteArray(firmwareLength).also { input.readFully(it) }
            // The stored digest has a fixed 32 bytes, the SHA-256 output size.
            val digest = ByteArray(32).also { input.readFully(it) }
            val actual = MessageDigest.getInstance("SHA-256").digest(data)
            check(MessageDigest.isEqual(digest, actual))
            PendingFlash(data, protocol, recovery, ecu.takeIf { it.isNotEmpty() })
        }
    }.getOrNull()

    fun clear() { file.delete() }

    private companion object {
        const val RECORD_VERSION = "JN_FLASH_RETRY_1"
    }
}
