/*
 * Turns a FLAC stream into Source records by walking its metadata blocks from byte 4 until a block
 * carries the last-block flag. Each block body is range-checked against the input before it is
 * read, and block types not listed are skipped. STREAMINFO's sample rate and total are held in
 * locals so that a later CUESHEET block can turn sample offsets into times, so STREAMINFO must
 * come before it. Vorbis comment and picture bodies go to Vorbis, and the block counter keeps
 * their ids distinct.
 */
package link.roadio.cuegrain

class FlacReader : FormatReader {
    override val name = "flac"
    override fun matches(header: ByteArray, hint: String?) = header.take(4).toByteArray().toString(Charsets.US_ASCII) == "fLaC"
    override fun read(context: ParseContext): List<Source> {
        val out = ArrayList<Source>(); var off = 4L; var last = false; var sr = 0L; var total = 0L; var index = 0
        while (!last) {
            // The top bit of the first header byte marks the final block; the low seven bits give
            // the block type.
            context.check(); val hdr = Cursor(context.read(off, 4)); val b = hdr.u8(); last = b and 0x80 != 0; val type = b and 0x7f
            // The next three bytes form a big-endian body length, so a block body holds at most
            // 0xFFFFFF bytes.
            val len = (hdr.u8() shl 16) or (hdr.u8() shl 8) or hdr.u8(); val body = off + 4; checkRange(body, len, context.input.length)
            when (type) {
                // After 10 skipped bytes, the 64-bit word packs from the top 20 bits of sample
                // rate, 3 bits of channels minus one, 5 bits of bits per sample minus one and 36
                // bits of total samples.
                0 -> { require(len == 34); val cur = Cursor(context.read(body, len)); cur.skip(10); val v = cur.i64(); sr = (v ushr 44) and 0xFFFFFL; total = v and 0xFFFFFFFFFL; require(sr > 0); out += Source("flac", "${context.input.id}#streaminfo", context.input.id, attributes = mapOf("sampleRate" to sr.toString(), "totalSamples" to total.toString(), "channels" to (((v ushr 41) and 7L) + 1).toString(), "bitsPerSample" to (((v ushr 36) and 31L) + 1).toString())) }
                4 -> out += Vorbis.comments(context.read(body, len), context, "${context.input.id}#vorbis/$index")
                5 -> out += cuesheet(context.read(body, len), context, sr, total, index)
                // The picture reader gets a callback that reads from the input relative to this
                // block's body start.
                6 -> out += Source("flac.picture", "${context.input.id}#picture/$index", context.input.id, artwork = listOf(Vorbis.picture(context.read(body, len), context, "flac/picture/$index") { offset, count -> context.input.read(body+offset,count) }))
            }
            off = body + len; index++
        }
        return out
    }
    private fun cuesheet(block: ByteArray, c: ParseContext, rate: Long, total: Long, n: Int): Source {
        require(rate > 0) { "CUESHEET requires STREAMINFO" }
        val x = Cursor(block); val catalog = x.latin(128).trimEnd('\u0000'); val lead = x.i64(); require(lead >= 0)
        // The flag byte's top bit marks CD layout, which caps the record count at 100.
        val isCd = x.u8() and 128 != 0; x.skip(258); val count = x.u8(); require(count >= 1 && (!isCd||count<=100))
        val tracks = ArrayList<Entry>(); val nums = LinkedHashSet<Int>(); var lastOffset = -1L; var leadOffset:Long?=null
        repeat(count) { i ->
            c.check(); val off = x.i64(); require(off >= 0); val number = x.u8(); val isrc = x.latin(12).trimEnd('\u0000')
            require(number!=0 && nums.add(number)) { "Invalid/duplicate CUESHEET track number" }; require(off >= lastOffset) { "Decreasing CUESHEET track offsets" }
            val flags=x.u8(); x.skip(13); val idxCount=x.u8(); val idx=ArrayList<CueIndex>(idxCount)
            // Index times are absolute: the track offset plus the index offset, with addExact
            // throwing on overflow instead of wrapping.
            repeat(idxCount){ val rel=x.i64(); require(rel>=0); val idxNo=x.u8(); x.skip(3); idx+=CueIndex(idxNo,Position(c.input.id,MediaTime(Math.addExact(off,rel),rate))) }
            // Every record but the last needs indexes numbered consecutively from 0 or 1 with
            // non-decreasing times; a missing INDEX 01 only raises a diagnostic and leaves the
            // entry's start null.
            if (i != count-1) { require(idxCount>0 && (!isCd||number in 1..99)); require(idx.first().number in 0..1 && idx.zipWithNext().all{(a,b)->b.number==a.number+1&&b.position.time>=a.position.time}) { "Invalid CUESHEET index ordering" }; if (idx.none{it.number==1}) c.diagnostic("FLAC_INDEX01_MISSING","Track has no INDEX 01",severity="error")
                tracks += Entry("flac/$n/track/$number", number, if(flags and 128 != 0)"data"else"track", idx.firstOrNull{it.number==1}?.position, tags = if(isrc.isEmpty()) emptyList() else listOf(Tag("ISRC",isrc)), indexes = idx, attributes = mapOf("preEmphasis" to (flags and 64 != 0).toString(), "trackOffsetSamples" to off.toString()))
            } else { require(idxCount==0 && number==if(isCd)170 else 255) { "Invalid CUESHEET lead-out" }; leadOffset=off }
            lastOffset=off
        }
        // The whole block must be consumed, so trailing bytes fail the parse.
        require(x.remaining==0)
        // Each track ends at the next track's first index; the last one ends at the lead-out.
        val done=tracks.mapIndexed{current,entry-> val end=tracks.getOrNull(current+1)?.indexes?.firstOrNull()?.position ?: if(current==tracks.lastIndex) leadOffset?.let{Position(c.input.id,MediaTime(it,rate))} else null
            // Out-of-range starts are reported but the track is still kept.
            if(total>0) entry.start?.time?.let{ if(it.ticks>=total) c.diagnostic("FLAC_CUE_RANGE","Track is outside stream duration",severity="error") }
            entry.copy(end=end, endReason=if(end!=null) (if(current==tracks.lastIndex)"lead-out" else "next-index") else null)}
        return Source("flac.cuesheet", "${c.input.id}#cuesheet/$n", c.input.id, if(catalog.isEmpty()) emptyList() else listOf(Tag("CATALOG",catalog)), done, attributes=mapOf("isCd" to isCd.toString(), "leadInSamples" to lead.toString()))
    }
}
