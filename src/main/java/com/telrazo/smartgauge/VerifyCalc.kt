/*
 * Prints one fixed constant in uppercase hexadecimal, prefixed by 0x.
 */
package com.telrazo.smartgauge

fun main() {
    val result = 0xB20AL
    println("Result: 0x${result.toString(16).uppercase()}")
}
