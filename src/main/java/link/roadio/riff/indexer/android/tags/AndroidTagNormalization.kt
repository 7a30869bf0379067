/*
 * Each call builds a new TagNormalizer from the ICU platform and the native XXH3 function.
 */
package link.roadio.riff.indexer.android.tags

import link.roadio.riff.indexer.core.tags.normalization.TagNormalizer
import link.roadio.riff.indexer.core.tags.normalization.TagXxh3
import link.roadio.riff.storage.hash.nativeXxh3

/**
 * Binds the Android platform pieces to the shared tag normalizer.
 */
object AndroidTagNormalization {
    fun tags(): TagNormalizer = TagNormalizer(
        AndroidIcuTagUnicodePlatform,
        TagXxh3(::nativeXxh3),
    )
}
