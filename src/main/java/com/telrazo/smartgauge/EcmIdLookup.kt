/*
 * Maps five-byte ECM IDs to model ID strings using two fixed tables, khEcmMap and shEcmMap, both
 * keyed by ten uppercase hex characters, and reports which table an ID belongs to as a protocol
 * string. Every byte-array entry point first renders the bytes with "%02X", so lookups depend on
 * that exact uppercase form. When an ID is not a key, recovery IDs (five bytes ending 00 00) are
 * matched by their first three bytes. isRecoveryId accepts such an ID if any key shares that
 * prefix, canonicalRecoveryHex resolves it only when exactly one key does, and recoveryProtocol
 * names a table only when just one table has the prefix. extractKnownWorkerId and
 * extractShindengenWorkerId scan raw response bytes for a five-byte window that passes these
 * checks.
 */
package com.telrazo.smartgauge

object EcmIdLookup {
    // Static map of Honda ECM ID (hex string of 5 bytes) -> Model ID.
    private val khEcmMap = mapOf(
        "0104080F01" to "38770-K2F-N01",
        "0102A40101" to "38770-MKK-D02",
        "0100F91103" to "38770-KVG-V42",
        "0101340F01" to "38770-K25-901",
        "0101A10F01" to "38770-K46-N01",
        "01018B0F01" to "38770-K41-N01",
        "01006A0101" to "38770-MFN-D01",
        "01006A0301" to "38770-MFN-F01",
        "0102F60102" to "38770-MKJ-D02",
        "0101390102" to "38770-MGC-D32",
        "01011B0F02" to "38770-K15-903",
        "0101DA0F01" to "38770-K15-921",
        "0103130F11" to "38770-K15-888",
        "0103130F01" to "38770-K15-601",
        "0102E70F01" to "38770-K18-961",
        "0102A22101" to "38770-K0A-R11",
        "0101080801" to "38770-KVK-B31",
        "0102B70401" to "38770-K0A-A01",
        "01004C0701" to "38770-MFM-651",
        "01004C0601" to "38770-MFM-702",
        "0101F20101" to "38770-MJW-D51",
        "0101F20F01" to "38770-MJW-N41",
        "0101F20801" to "38770-MJW-B41",
        "0101250101" to "38770-MGZ-D02",
        "0101250501" to "38770-MGZ-A03",
        "0101250B02" to "38770-MGZ-C03",
        "0101250B01" to "38770-MGZ-C02",
        "0101DE0101" to "38770-MJW-D91",
        "0101DE0F01" to "38770-MJW-961",
        "0102780F01" to "38770-MJW-NM1",
        "0102780D01" to "38770-MJW-???",
        "0100390101" to "38770-MFG-D02",
        "01019C0101" to "38770-MJE-D41",
        "01027D0D01" to "38770-MJE-TB1",
        "01014E1201" to "38770-MJE-G12",
        "01019C1201" to "38770-MJE-G52",
        "0103050101" to "38770-MKN-D51",
        "0103BF0E01" to "38770-MKN-HF2",
        "0100300101" to "38770-MFA-D03",
        "01000F0202" to "38770-MEL-613",
        "01000F0302" to "38770-MEL-622",
        "01000F0102" to "38770-MEL-643",
        "01001A0101" to "38770-MEL-D01",
        "01002B0401" to "38770-MEL-A21",
        "01002B0402" to "38770-MEL-A22",
        "01002B0301" to "38770-MEL-F21",
        "01002B0502" to "38770-MEL-L22",
        "01002B0101" to "38770-MEL-D21",
        "01005E0103" to "38770-MFL-644",
        "01005E0601" to "38770-MFL-702",
        "01005E0301" to "38770-MFL-622",
        "01005E0503" to "38770-MFL-773",
        "01005E0401" to "38770-MFL-671",
        "0100B00301" to "38770-MFL-741",
        "0100B00401" to "38770-MFL-691",
        "0100B00501" to "38770-MFL-861",
        "0100B00801" to "38770-MFL-871",
        "0100B00102" to "38770-MFL-761",
        "0100B00601" to "38770-MFL-J41",
        "0100B70601" to "38770-MFL-J21",
        "0100B70501" to "38770-MFL-L21",
        "0100B70301" to "38770-MFL-F21",
        "0100B70101" to "38770-MFL-D21",
        "0100B70401" to "38770-MFL-A21",
        "0100F30501" to "38770-MGP-L01",
        "0100F30301" to "38770-MGP-F01",
        "0100F30401" to "38770-MGP-A01",
        "0100F30601" to "38770-MGP-J01",
        "0100F30101" to "38770-MGP-D01",
        "0101830D01" to "38770-MGP-T42",
        "0101830401" to "38770-MGP-A92",
        "0101830302" to "38770-MGP-F63",
        "0101830101" to "38770-MGP-D62",
        "0102480401" to "38770-MKF-A22",
        "0102490E01" to "38770-MKF-H11",
        "0102490501" to "38770-MKF-L13",
        "0102490101" to "38770-MKF-D43",
        "0103380D01" to "38770-MKFA-A22",
        "0103380101" to "38770-MKFA-DK2",
        "01005EFD74" to "38770-NLR-B31",
        "0102850111" to "38770-MKFA-D72",
        "0102850101" to "38770-MKF-D72",
        "01028501FF" to "38770-NLS-000",
        "0100C60102" to "38770-KTY-H52",
        "0102A10101" to "38770-K98-E02",
        "0100FA1001" to "38770-KPP-N02",
        "0101110F01" to "38770-KPP-602",
        "0101B10F01" to "38770-K45-N01",
        "0102040F01" to "38770-K45-N42",
        "0102A00D01" to "38770-K94-T02",
        "0103250F01" to "38770-K45-NA1",
        "0103250F11" to "38770-K45-NA1",
        "0100C50D02" to "38770-KPP-T03",
        "0100B80502" to "38770-KYJ-922",
        "0100B80F01" to "38770-KYJ-971",
        "0101790F02" to "38770-K33-N03",
        "0101790101" to "38770-K33-D22",
        "0101320671" to "38770-KYJ-R11",
        "0101E40601" to "38770-K64-J01",
        "0101E40F03" to "38770-K64-N04",
        "0101E40F11" to "38770-K64-N01",
        "0103DC0F01" to "38770-K64-NB1",
        "0101740101" to "38770-K33-D02",
        "0102B70D02" to "38770-KOA-T11",
        "0101250701" to "38770-MGZ-U02",
        "0101DD0F01" to "38770-MJW-N11",
        "0101DD0D01" to "38770-MJW-T11",
        "0102F20511" to "38770-MJW-AQ1",
        "0102F20111" to "38770-MJW-DR1",
        "0100E00101" to "38770-MGM-D11",
        "0100020302" to "38770-MEE-622",
        "0100020202" to "38770-MEE-612",
        "0100020203" to "38770-MEE-613",
        "01001B0301" to "38770-MEE-F02",
        "01001B0101" to "38770-MEE-D01",
        "01001B0401" to "38770-MEE-A02",
        "0100330103" to "38770-MFJ-D04",
        "0100330302" to "38770-MFJ-F03",
        "01007C0102" to "38770-MFJ-D42",
        "0101420101" to "38770-MJC-D01",
        "0101420401" to "38770-MJC-A01",
        "0100330171" to "38770-N1A-D00",
        "0101420171" to "38770-N1A-D11",
        "01014E0401" to "38770-MJE-A02",
        "01014E0D03" to "38770-MJE-T15",
        "01019C0D02" to "38770-MJE-T52",
        "0102101011" to "38770-MJE-S11",
        "01027D0701" to "38770-MJE-VB1",
        "01027D0101" to "38770-MJE-BB1",
        "01027D0E02" to "38770-MJE-HB3",
        "01031A0101" to "38770-MKN-D11",
        "01031A1801" to "38770-MKN-U11",
        "01031A0D01" to "38770-MKN-T11",
        "0103BE0E01" to "38770-MKN-HB2",
        "01031A1201" to "38770-MKN-DB1",
        "01031A0501" to "38770-MKN-L32",
        "01025C0F01" to "38770-MKG-N52",
        "0102560101" to "38770-MJP-DA1",
        "0102DE0501" to "38770-KYK-D12",
        "0102DD0501" to "38770-K28-A62",
        "0102320F01" to "38770-K84-901",
        "0103160801" to "38770-K99-B02",
        "01011A0D01" to "38770-KZZ-902",
        "01011A0503" to "38770-KZZ-914",
        "0102360D01" to "38770-KZZ-J01",
        "0102360101" to "38770-KZZ-J81",
        "01015B0D01" to "38770-KZZ-A22",
        "0102890101" to "38770-K95-A41",
        "0102360F01" to "38770-KZZ-L41",
        "0104070D01" to "38770-K1T-T01",
        "0104070501" to "38770-K1T-A11",
        "0102E80501" to "38770-MKE-A71",
        "0103B60503" to "38770-MKE-AF3",
        "0102E90501" to "38770-MKE-A81",
        "0103261801" to "38770-K47-M01",
        "01009C0101" to "38770-MEW-D41",
        "01029E1801" to "38770-K76-M02",
        "0102B50D01" to "38770-K76-T62",
        "01008F0101" to "38770-MFT-642",
        "0100ED0101" to "38770-MGF-D12",
        "0100FB0E02" to "38770-KYZ-T03",
        "01010C1101" to "38770-KYZ-V21",
        "01015F1101" to "38770-KYZ-V71",
        "0103141101" to "38770-K73-V42",
        "0103110F01" to "30400-K0J-N01",
        "0101350501" to "38770-K26-911",
        "0101350101" to "38770-K26-931",
        "0102130501" to "38770-K26-B13",
        "0102570501" to "38770-K26-C31",
        "0101CA0F01" to "38770-K56-N11",
        "0103920F01" to "38770-K56-NJ1",
        "0801DF0101" to "38770-MKA-D71",
        "01006D1101" to "38770-GGE-941",
        "0100B41101" to "38770-GGE-901",
        "0101700F01" to "38770-KYE-942",
        "0102CA0501" to "38770-K0F-A01",
        "0101820101" to "38770-MJL-Y11",
        "0101220801" to "38770-MCG-602",
        "01025A0D01" to "38770-K87-T52",
        "0101870F02" to "38770-K03-N32",
        "0102E40F01" to "38770-K58-N41",
        "0102D71F01" to "38770-KPG-H01",
        "0101CD1801" to "38770-K56-M01",
        "0103931801" to "38770-K56-M91",
        "0D02FC0401" to "38770-HR6-MO2",
        "0104130F01" to "30400-K2F-N11",
        "01027F0F01" to "30400-K93-N01",
        "0102810D01" to "30400-K93-T01",
        "01006B0801" to "38770-GFM-601",
        "0100450103" to "38770-KTW-903",
        "0100530101" to "38770-KTW-B02",
        "0102B10101" to "38770-K53-DB2",
        "0101B80103" to "38770-K53-D03",
        "0101C90F01" to "38770-K56-N01",
        "0101021101" to "38770-KZL-E12",
        "01011E0F01" to "38770-KZL-C31",
        "01030E0501" to "38770-K0G-962",
        "0101BA0D01" to "38770-KZV-A61",
        "0100E80F02" to "38770-KYZ-713",
        "0801EB0502" to "38770-HL6-A05",
        "0101FA0F01" to "30400-K46-N21",
        "0101F80F01" to "30400-K46-N31",
        "0102F80F01" to "30400-K46-NA1",
        "0101200F01" to "38770-K18-902",
        "0101F30F01" to "38770-K18-941",
        "0100AA0301" to "38770-MGE-623",
        "0101030101" to "38770-MGE-D01",
        "0101030301" to "38770-MGE-F11",
        "0101190101" to "38770-MGE-D41",
        "0800AB0301" to "38770-MGE-F02",
        "0800AB0101" to "38770-MGE-D02",
        "0100FC0101" to "38770-MGH-641",
        "0801040101" to "38770-MGH-D21",
        "0801040301" to "38770-MGH-F21",
        "08017D0101" to "38770-MGH-N12",
        "08017D0301" to "38770-MGH-M12",
        "01007B0101" to "38770-MFR-642",
        "0100CE0D02" to "38770-KWW-643",
        "0101880D01" to "38770-K03-H01",
        "0102681101" to "38770-G90-V02",
        "01034C0D01" to "38770-K58-TC2",
        "0102B90D01" to "38770-K58-T81",
        "0102AD1801" to "38770-K73-M41",
        "0101CB1101" to "38770-K56-V01",
        "0103591101" to "38770-K56-V51",
        "08024C0101" to "38770-MKH-D01",
        "08024CFFFF" to "38770-MKH-D22",
        "0802E60E01" to "38770-MKH-C02",
        "0802E60E02" to "38770-MKH-C03",
        "0802E60102" to "38770-MKH-D23",
        "08024CFFFE" to "38770-MKH-D42",
        "0101310802" to "38770-KWT-703",
        "01033F1801" to "38770-K73-M62",
        "01047B0D01" to "38770-K3F-T01",
        "0106270D01" to "38770-K3F-T41",
        "0101B30D01" to "38770-KYZ-T41",
        "0102580D01" to "38770-K73-T32",
        "01033E0D01" to "38770-K73-T61",
        "01034F1801" to "38770-K73-TC2",
        "0105550D01" to "38770-K2J-TH1",
        "01040F0D01" to "38770-K2J-T01",
        "0103FA0D01" to "38770-K1M-T01",
        "0102130D01" to "38770-K26-B02",
        "0101350D01" to "38770-K26-901",
        "0100CE0D01" to "38770-KWW-642",
        "0101610D01" to "38770-K03-T61",
        "01010E0D01" to "38770-KYZ-T03",
    )

    /**
     * Second table, with the same key format as khEcmMap. The lookups try it after khEcmMap, while
     * counterProtocol and flashProtocol test it first, so the order matters only if a key appears
     * in both tables.
     */
    private val shEcmMap = mapOf(
        "0103D00D01" to "30400-K1ZF-T01 PCX160 NOABS",
        "0103CF0D01" to "30400-K1ZF-T11 PCX160ABS",
        "0105050D01" to "30400-K1ZP-T51 PCX160 NOABS",
        "0105040D01" to "30400-K1ZP-T71 PCX160 ABS",
        "0105B40D01" to "30400-K1ZT-TF1 PCX160 2025",
        "0105B00D02" to "30400-K1ZT-TC2 PCX160 2026",
        "0105B30D01" to "30400-K1ZT-TC1 PCX160 2025",
        "0105950D01" to "30400-K2TG-T21 LEAD125 4V 2025",
        "0106A70D01" to "30400-K3MH-T71 GIORNO+ 125",
        "0104780D01" to "30400-K2TA-T02 LEAD125 4V",
        "01037C0D01" to "30400-K0WF-T01 ADV150",
        "01048E0D01" to "30400-K0WM-TA1 ADV160",
        "01046D0D01" to "30400-K2SF-T01 CLICK160",
        "0104DC0D01" to "30400-K2VH-T11 CLICK125 2023",
        "01052A0D01" to "30400-K3MF-T01 GIORNO+ 125",
        "0101FF0D01" to "30400-K20J-T21 Zoomer-X",
        "0101990D01" to "30400-K36F-T01 PCX150",
        "0102180D01" to "30400-K36S-T31 PCX150",
        "0102990D01" to "30400-K97F-T01 PCX150",
        "0103070D01" to "30400-K59K-T11 Click150",
        "0101D00D01" to "30400-K60F-T01 Click125",
        "01030A0D01" to "30400-K60S-T71 Click125",
        "0106900D11" to "38770-K2TK-T51 LEAD 125 2026ABS",
    )

    /**
     * Looks up the model ID by checking against both Keihin and Shindengen maps.
     * @param hex The ECM ID as a hex string.
     * @return The model ID string or null if not found.
     */
    fun lookupExactModel(hex: String): String? {
        // Uppercasing lets lower-case input match the keys. There is no length check and no prefix
        // fallback here, so an ID ending 00 00 matches only if it is itself a key.
        var modelId = khEcmMap[hex.uppercase()]
        if (modelId == null) {
            modelId = shEcmMap[hex.uppercase()]
        }
        return modelId
    }

    fun lookupModel(ecmIdBytes: ByteArray): String? {
        // Shorter arrays are rejected. Longer ones pass this check, but the hex below covers every
        // byte, so only an array of exactly five bytes can match a ten-character key or reach the
        // recovery fallback.
        if (ecmIdBytes.size < 5) return null

        // Each byte becomes two uppercase hex digits, so bytes 01 03 D0 0D 01 give "0103D00D01",
        // the form the keys use.
        val hex = ecmIdBytes.joinToString("") { "%02X".format(it) }

        // Check Keihin map first
        val keihinModel = khEcmMap[hex]

        if (keihinModel != null) {
            return keihinModel
        }

        // Check Shindengen map second
        val shindengenModel = shEcmMap[hex]
        if (shindengenModel != null) {
            return shindengenModel
        }

        // Fall back to the single known ID sharing the recovery ID's 3-byte prefix.
        val canonical = canonicalRecoveryHex(ecmIdBytes) ?: return null
        // canonicalRecoveryHex returns null unless the bytes end 00 00 and exactly one key shares
        // their first three bytes. For example, 01 03 D0 00 00 resolves to "0103D00D01" and its
        // shEcmMap model, while 01 01 E4 00 00 matches three khEcmMap keys and returns null.
        return khEcmMap[canonical] ?: shEcmMap[canonical]
    }

    fun lookupModel(ecmIdHex: String): String? {
        // Follows the same order as the byte-array overload: an exact key in khEcmMap, then
        // shEcmMap, then the recovery fallback.
        val hex = ecmIdHex.uppercase()
        // Bytes are built only when the text splits into five two-character chunks; otherwise
        // bytes is null and the recovery fallback is skipped. For "0103d00000" this gives 01 03 D0
        // 00 00.
        val bytes = hex.chunked(2).takeIf { it.size == 5 }?.mapNotNull { it.toIntOrNull(16)?.toByte() }?.toByteArray()

        khEcmMap[hex]?.let { return it }
        shEcmMap[hex]?.let { return it }
        // A direct key hit has already returned above, so this point is reached only for IDs found
        // in neither table.
        val proprietaryRecoveryId = bytes ?: return null
        // Resolves the single key that shares the first three bytes, as in the byte-array
        // overload; "0103d00000" ends up returning the shEcmMap value for "0103D00D01".
        val canonical = canonicalRecoveryHex(proprietaryRecoveryId) ?: return null
        return khEcmMap[canonical] ?: shEcmMap[canonical]
    }

    /**
     * Identifies which protocol the given ECM ID belongs to.
     * @param ecmIdBytes The 5-byte ECM ID.
     * @return "shindengen" if the ID is found in the Shindengen map, "keihin" if found in Keihin map, otherwise null.
     */
    fun counterProtocol(ecmIdBytes: ByteArray): String? {
        // Unlike flashProtocol, only exactly five bytes are accepted and there is no recovery
        // fallback, so an ID ending 00 00 that is not itself a key yields null.
        if (ecmIdBytes.size != 5) return null
        val hex = ecmIdBytes.joinToString("") { "%02X".format(it) }
        return when {
            // shEcmMap is tested before khEcmMap here, the reverse of the lookup methods.
            shEcmMap.containsKey(hex) -> "shindengen"
            khEcmMap.containsKey(hex) -> "keihin"
            else -> null
        }
    }

    /**
     * Identifies the protocol used for flash operations from the first 5 bytes of the ID,
     * falling back to the recovery-ID family when the ID is not known exactly.
     */
    fun flashProtocol(ecmIdBytes: ByteArray): String? {
        if (ecmIdBytes.size < 5) return null
        // take(5) lets a longer array be classified by its first five bytes; the remaining bytes
        // are ignored.
        val hex = ecmIdBytes.take(5).joinToString("") { "%02X".format(it) }
        // An unknown ID falls through to recoveryProtocol, which returns null unless the five
        // bytes end 00 00 and their prefix is found in only one table.
        return when {
            shEcmMap.containsKey(hex) -> "shindengen"
            khEcmMap.containsKey(hex) -> "keihin"
            else -> recoveryProtocol(ecmIdBytes.take(5).toByteArray())
        }
    }

    /**
     * Returns the first five-byte window of a response that is a key of either table or passes
     * isRecoveryId. It returns null when no window does, or when the response is null or shorter
     * than five bytes.
     */
    fun extractKnownWorkerId(response: ByteArray?): ByteArray? {
        if (response == null || response.size < 5) return null

        // Preferred offsets first, then every 5-byte window of the response.
        val windows = mutableListOf<ByteArray>()
        // The window at offset 5 is tried before the one at offset 4 and before the plain scan
        // from offset 0, so a match there wins over an earlier match elsewhere in the response.
        if (response.size >= 10) windows += response.copyOfRange(5, 10)
        if (response.size >= 9) windows += response.copyOfRange(4, 9)
        // Scans every offset from 0 to size - 5; a five-byte response gives just one window, the
        // whole array.
        for (offset in 0..(response.size - 5)) {
            windows += response.copyOfRange(offset, offset + 5)
        }

        // distinctBy keeps the first occurrence of each hex form, so the preferred windows keep
        // their place and a repeat from the scan is not tested twice. For example, a 10-byte
        // response yields windows at offsets 5, 4, 0, 1, 2 and 3, with the scan's windows at 4 and
        // 5 dropped.
        return windows.distinctBy { it.joinToString("") { byte -> "%02X".format(byte) } }.firstNotNullOfOrNull { candidate ->
            candidate.takeIf {
                val keihinId = khEcmMap.containsKey(it.joinToString("") { byte ->
                    "%02X".format(byte)
                })
                val shindengenId = shEcmMap.containsKey(it.joinToString("") { byte ->
                    "%02X".format(byte)
                })
                // A recovery window such as 01 03 D0 00 00 counts even though it is not itself a
                // key; a caller can resolve it with canonicalRecoveryHex.
                keihinId ||
                        shindengenId ||
                        isRecoveryId(it)
            }
        }
    }

    /**
     * Identifies a Shindengen worker ID within a response, trying known IDs first and
     * then any 5-byte window with the Honda Shindengen layout 01 xx yy 0D nn.
     */
    fun extractShindengenWorkerId(response: ByteArray?): ByteArray? {
        // A window recognised by extractKnownWorkerId takes precedence, even if it comes from
        // khEcmMap or is a recovery ID. The layout check below runs only when no such window is
        // found.
        extractKnownWorkerId(response)?.let { return it }
        if (response == null || response.size < 5) return null

        val candidates = mutableListOf<ByteArray>()
        // Candidates are tried at offset 8, then 5, then 4, then every offset from 0. Duplicates
        // are not removed, which only repeats a check and does not change which candidate is
        // returned first.
        if (response.size >= 13) candidates += response.copyOfRange(8, 13)
        if (response.size >= 10) candidates += response.copyOfRange(5, 10)
        if (response.size >= 9) candidates += response.copyOfRange(4, 9)
        for (offset in 0..(response.size - 5)) {
            candidates += response.copyOfRange(offset, offset + 5)
        }

        // Returns the first candidate that matches the layout, or null. An ID of that shape is
        // accepted even if neither table lists it.
        return candidates.firstOrNull { candidate -> isHondaShindengenId(candidate) }
    }

    // Layout 01 xx yy 0D nn, where xx, yy and nn are neither 00 nor FF.
    private fun isHondaShindengenId(candidate: ByteArray): Boolean {
        // In each byte test the infix and binds tighter than !in, so the byte is masked to 0..255
        // before the set check. For example, 01 03 D0 0D 01 passes, while 01 00 02 0D 01 fails on
        // its second byte and 01 03 D0 0D FF fails on its last.
        return candidate.size == 5 &&
                candidate[0] == 0x01.toByte() &&
                candidate[3] == 0x0D.toByte() &&
                candidate[1].toInt() and 0xFF !in setOf(0x00, 0xFF) &&
                candidate[2].toInt() and 0xFF !in setOf(0x00, 0xFF) &&
                candidate[4].toInt() and 0xFF !in setOf(0x00, 0xFF)
    }

    private fun isShindengenRecoveryId(candidate: ByteArray): Boolean {
        if (candidate.size != 5 ||
            candidate[3] != 0x00.toByte() ||
            candidate[4] != 0x00.toByte()
        ) return false
        val prefix = candidate.take(3).joinToString("") { "%02X".format(it) }
        return shEcmMap.keys.any { it.startsWith(prefix) }
    }

    /**
     * Identifies the protocol of a recovery ID: a 5-byte ID ending in 00 00 whose
     * 3-byte prefix belongs to a known firmware family.
     */
    fun recoveryProtocol(candidate: ByteArray): String? {
        // Only five-byte IDs whose last two bytes are 00 qualify; anything else returns null
        // before any table is searched.
        if (candidate.size != 5 || candidate[3] != 0x00.toByte() || candidate[4] != 0x00.toByte()) {
            return null
        }
        val hex = candidate.joinToString("") { "%02X".format(it) }
        // This exact ID gets the khEcmMap protocol string directly, without the prefix test.
        if (hex == "0100DF0000") return "keihin"

        // Only treat the prefix as a family signal when one of the two firmware
        // families contains candidates and the other has none.
        val prefix = hex.take(6)
        // The prefix is the first six hex characters, that is, the first three bytes; both tables
        // are scanned in full for keys starting with it.
        val hasShindengenFamily = shEcmMap.keys.any { it.startsWith(prefix) }
        val hasKeihinFamily = khEcmMap.keys.any { it.startsWith(prefix) }
        // 01 03 D0 00 00 has the prefix "0103D0", found only in shEcmMap, so that table's protocol
        // string is returned; 01 01 E4 00 00 is found only in khEcmMap. A prefix found in both
        // tables or in neither gives null.
        return when {
            hasShindengenFamily && !hasKeihinFamily -> "shindengen"
            hasKeihinFamily && !hasShindengenFamily -> "keihin"
            else -> null
        }
    }

    /**
     * Accepts the same 00 00-ending shape as recoveryProtocol, but needs only that some key in
     * either table shares the first three bytes, not that the prefix belongs to just one table.
     */
    fun isRecoveryId(candidate: ByteArray): Boolean {
        if (candidate.size != 5 ||
            candidate[3] != 0x00.toByte() ||
            candidate[4] != 0x00.toByte()
        ) return false
        val hex = candidate.joinToString("") { "%02X".format(it) }
        // This one ID is accepted outright, without a prefix match.
        if (hex == "0100DF0000") return true
        val prefix = hex.take(6)
        // Concatenating the two key sets yields a list; any duplicates make no difference to
        // any().
        return (khEcmMap.keys + shEcmMap.keys).any { it.startsWith(prefix) }
    }

    /**
     * Returns the one key that a recovery ID stands for, or null when the bytes are not a recovery
     * ID or their prefix is shared by several keys.
     */
    fun canonicalRecoveryHex(candidate: ByteArray): String? {
        if (!isRecoveryId(candidate)) return null
        val prefix = candidate.take(3).joinToString("") { "%02X".format(it) }
        // distinct removes a key listed in both tables so it is not counted twice, and
        // singleOrNull then returns null for zero or several matches. For 01 03 D0 00 00 only
        // "0103D00D01" remains; for 01 02 85 00 00 the keys "0102850111", "0102850101" and
        // "01028501FF" give null.
        return (khEcmMap.keys + shEcmMap.keys)
            .distinct()
            .filter { it.startsWith(prefix) }
            .singleOrNull()
    }
}
