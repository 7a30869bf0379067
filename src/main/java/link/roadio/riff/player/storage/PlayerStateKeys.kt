/*
 * Converts between text keys of the form type:hex and the user-state key models. Media ids are
 * written as 16 or 32 hex digits.
 */
package link.roadio.riff.player.storage

import link.roadio.riff.indexer.core.media.MediaId
import link.roadio.riff.userstate.model.MediaKeyModel
import link.roadio.riff.userstate.model.ObjectKeyModel

internal fun titleIdFromKey(key: String): Long? {
  if (!key.startsWith("album:")) return null
  // The hex is parsed as unsigned and then reinterpreted, so ids with the high bit set round-trip
  // through albumKey. For example, "album:ff" gives 255.
  return key.substringAfter(':').toULongOrNull(16)?.toLong()
}

internal fun albumKey(id: Long): String = "album:${id.toULong().toString(16)}"

private val objectTypes = listOf("track", "album", "artist", "genre", "folder")

internal fun objectKey(text: String): ObjectKeyModel {
  val type = text.substringBefore(':')
  val value = text.substringAfter(':')
  if (type == "track") return ObjectKeyModel(mediaId = parseMedia(value).key())
  val kind = objectTypes.indexOf(type)
  // Index 0 is track, which is handled above, and unknown types give -1, so both fail here.
  require(kind in 1..4)
  return ObjectKeyModel(
      kind = kind,
      objectId = value.toULong(16).toLong(),
  )
}

internal fun textKey(key: ObjectKeyModel): String =
    if (key.kind == 0) "track:${checkNotNull(key.mediaId).media().hex()}"
    else "${objectTypes[key.kind]}:${checkNotNull(key.objectId).toULong().toString(16)}"

internal fun parseMedia(text: String): MediaId {
  // 16 digits fill only the high half and mark no low part; 32 digits fill both halves.
  require(text.length == 16 || text.length == 32)
  return MediaId(
      text.take(16).toULong(16).toLong(),
      if (text.length == 32) text.takeLast(16).toULong(16).toLong() else 0L,
      text.length == 32,
  )
}

internal fun MediaId.key(): MediaKeyModel = MediaKeyModel(high, if (lowPresent) low else 0L, lowPresent)

internal fun MediaKeyModel.media(): MediaId = MediaId(hi, lo, loPresent)
