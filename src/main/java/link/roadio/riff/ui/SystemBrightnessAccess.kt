/*
 * Abstracts reading and writing system brightness, plus storing and clearing the saved
 * BrightnessLease.
 */
package link.roadio.riff.ui

interface SystemBrightnessAccess {
    fun canWrite(): Boolean
    fun read(): Int?
    fun write(value: Int): Boolean
    fun savedLease(): BrightnessLease?
    fun saveLease(value: BrightnessLease)
    fun clearLease()
}
