package link.roadio.riff.playback

/** Marker set as Format.customData on MP4 Opus formats whose edit-list trim is applied by OpusMp4GaplessTrack. */
internal object Mp4OpusEditTrim
