/*
 * Pairs a byte array with a timeUs value; data-class equality compares the array by reference.
 */
package com.caldalix.app

data class CompressedAudioFrame(val data: ByteArray, val timeUs: Long)
