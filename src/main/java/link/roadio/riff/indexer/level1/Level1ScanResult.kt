/*
 * Wraps a Level1 outcome as either a value or one of two failure kinds.
 */
package link.roadio.riff.indexer.level1

/** Result of a Level1 content operation. */
sealed interface Level1ScanResult<out T> {
    data class Success<T>(val value: T) : Level1ScanResult<T>
    data object SourceUnavailable : Level1ScanResult<Nothing>
    data object ContentScanFailed : Level1ScanResult<Nothing>
}
