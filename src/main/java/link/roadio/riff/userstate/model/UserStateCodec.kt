/*
 * Converts the user-state models (profile state, listening history, installation state, state
 * manifest, state pointer and user-state commands) to and from FlatBuffers bytes. Each public
 * encode builds the model tree from the bottom up with private put helpers. It then finishes the
 * buffer with a four-character file identifier and returns the sized bytes. Each read function
 * takes a read-only buffer, runs UserStateWireVerifier on it, checks the identifier, and walks the
 * root through private read extensions back into models. Strings, child tables and vectors are
 * always created before the table that refers to them is started, while structs are written inline
 * inside the open table or vector. Null model fields become omitted FlatBuffers fields, and every
 * vector length read from the wire passes through count first.
 */
package link.roadio.riff.userstate.model

import com.google.flatbuffers.kotlin.FlatBufferBuilder
import com.google.flatbuffers.kotlin.Offset
import com.google.flatbuffers.kotlin.ReadWriteBuffer
import java.nio.ByteBuffer
import link.roadio.riff.indexer.storage.flatbuffers.ReadOnlyByteBuffer
import link.roadio.riff.state.fbs.Bookmark
import link.roadio.riff.state.fbs.Checkpoint
import link.roadio.riff.state.fbs.ClassificationOverride
import link.roadio.riff.state.fbs.ContentKind
import link.roadio.riff.state.fbs.DiagonalMode
import link.roadio.riff.state.fbs.DimBacklight
import link.roadio.riff.state.fbs.FileHeader
import link.roadio.riff.state.fbs.FileKind
import link.roadio.riff.state.fbs.FileRef
import link.roadio.riff.state.fbs.HistoryEntry
import link.roadio.riff.state.fbs.InstallationState
import link.roadio.riff.state.fbs.ListeningHistory
import link.roadio.riff.state.fbs.MediaKey
import link.roadio.riff.state.fbs.ObjectKey
import link.roadio.riff.state.fbs.ObjectKind
import link.roadio.riff.state.fbs.Preference
import link.roadio.riff.state.fbs.ProfileSettings
import link.roadio.riff.state.fbs.ProfileState
import link.roadio.riff.state.fbs.QueueItem
import link.roadio.riff.state.fbs.QueueRef
import link.roadio.riff.state.fbs.QueueRevision
import link.roadio.riff.state.fbs.QueueState
import link.roadio.riff.state.fbs.Reaction
import link.roadio.riff.state.fbs.ReplayGainMode
import link.roadio.riff.state.fbs.ReplayGainTarget
import link.roadio.riff.state.fbs.StateManifest
import link.roadio.riff.state.fbs.StatePointer
import link.roadio.riff.state.fbs.Theme
import link.roadio.riff.state.fbs.UserStateCommand
import link.roadio.riff.state.fbs.UserStateWrite
import link.roadio.riff.state.fbs.UserStateWriteKind
import link.roadio.riff.state.fbs.WriteReceipt
import link.roadio.riff.userstate.BoundedReadList
import link.roadio.riff.userstate.UserStateWireVerifier
import link.roadio.riff.userstate.sortedOrdinals

/**
 * Holds no state: every encode makes its own FlatBufferBuilder and every read works on its own
 * read-only view, so calls do not share anything through this object.
 */
object UserStateCodec {

    private fun putProfileSettings(
        builder: FlatBufferBuilder,
        value: ProfileSettingsModel,
    ): Offset<ProfileSettings> {
        // ProfileSettings holds only scalars and enum bytes, so the table can be opened at once
        // with nothing built beforehand.
        ProfileSettings.startProfileSettings(builder)
        ProfileSettings.addAiValence(builder, value.aiValence)
        ProfileSettings.addAiArousal(builder, value.aiArousal)
        // Int fields pass through toUByte, which keeps only the low 8 bits: 300 is stored as 44
        // and reads back as 44, so these settings round-trip only within 0..255.
        ProfileSettings.addAiPteBands(builder, value.aiPteBands.toUByte())
        ProfileSettings.addAiQueueSize(builder, value.aiQueueSize.toUByte())
        ProfileSettings.addAudiobookSpeedTenths(
            builder,
            value.audiobookSpeedTenths.toUByte(),
        )
        // ContentKind wraps the raw byte; readProfileSettings unwraps it with value.toInt(), so
        // the stored byte comes back as an Int in 0..255.
        ProfileSettings.addContentMode(
            builder,
            ContentKind(value.contentMode.toUByte()),
        )
        ProfileSettings.addIgnoreLeadingArticles(builder, value.ignoreLeadingArticles)
        ProfileSettings.addAutoSearch(builder, value.autoSearch)
        ProfileSettings.addLongPressStartsPlayback(builder, value.longPressStartsPlayback)
        ProfileSettings.addTheme(
            builder,
            Theme(value.theme.toUByte()),
        )
        return ProfileSettings.endProfileSettings(builder)
    }

    /**
     * Uses named arguments, so the order here does not need to match the add calls in
     * putProfileSettings.
     */
    private fun ProfileSettings.readProfileSettings(): ProfileSettingsModel =
        ProfileSettingsModel(
            theme = theme.value.toInt(),
            longPressStartsPlayback = longPressStartsPlayback,
            autoSearch = autoSearch,
            ignoreLeadingArticles = ignoreLeadingArticles,
            contentMode = contentMode.value.toInt(),
            audiobookSpeedTenths = audiobookSpeedTenths.toInt(),
            aiQueueSize = aiQueueSize.toInt(),
            aiPteBands = aiPteBands.toInt(),
            aiArousal = aiArousal,
            aiValence = aiValence,
        )

    private fun putReaction(
        builder: FlatBufferBuilder,
        value: ReactionModel,
    ): Offset<Reaction> {
        // The target ObjectKey is a table, so it has to be finished before startReaction;
        // FlatBuffers does not allow building a nested object while another table is open.
        val target = putObjectKey(builder, value.target)
        Reaction.startReaction(builder)
        Reaction.addBanned(builder, value.banned)
        Reaction.addPreference(
            builder,
            Preference(value.preference.toUByte()),
        )
        Reaction.addTarget(builder, target)
        return Reaction.endReaction(builder)
    }

    /**
     * target is required: a buffer without it makes checkNotNull throw IllegalStateException,
     * while preference and banned fall back to the accessors' schema defaults when absent.
     */
    private fun Reaction.readReaction(): ReactionModel =
        ReactionModel(
            target = checkNotNull(target).readObjectKey(),
            preference = preference.value.toInt(),
            banned = banned,
        )

    private fun putClassificationOverride(
        builder: FlatBufferBuilder,
        value: ClassificationOverrideModel,
    ): Offset<ClassificationOverride> {
        // Same order as putReaction: the ObjectKey table first, then the override table that
        // points at it.
        val target = putObjectKey(builder, value.target)
        ClassificationOverride.startClassificationOverride(builder)
        ClassificationOverride.addKind(
            builder,
            ContentKind(value.kind.toUByte()),
        )
        ClassificationOverride.addTarget(builder, target)
        return ClassificationOverride.endClassificationOverride(builder)
    }

    private fun ClassificationOverride.readClassificationOverride():
        ClassificationOverrideModel =
        ClassificationOverrideModel(
            target = checkNotNull(target).readObjectKey(),
            kind = kind.value.toInt(),
        )

    private fun putQueueItem(
        builder: FlatBufferBuilder,
        value: QueueItemModel,
    ): Offset<QueueItem> {
        // The label string must exist before startQueueItem, the reverse of the media key struct,
        // which can only be written while the table is open.
        val label = builder.createString(value.label)
        QueueItem.startQueueItem(builder)
        QueueItem.addKnownDurationUs(builder, value.knownDurationUs)
        QueueItem.addLabel(builder, label)
        // Structs are written inline, inside the table being built.
        QueueItem.addMediaId(builder, putMediaKey(builder, value.mediaId))
        // A null occurrenceId leaves the field out. toULong reinterprets the bits, so -1L is
        // stored as 18446744073709551615 and toLong in readQueueItem turns it back into -1L.
        value.occurrenceId?.let { QueueItem.addOccurrenceId(builder, it.toULong()) }
        return QueueItem.endQueueItem(builder)
    }

    /**
     * mediaId and label are required and throw IllegalStateException when missing; occurrenceId
     * stays nullable, so an omitted field decodes as null.
     */
    private fun QueueItem.readQueueItem(): QueueItemModel =
        QueueItemModel(
            occurrenceId = occurrenceId?.toLong(),
            mediaId = checkNotNull(mediaId).readMediaKey(),
            label = checkNotNull(label),
            knownDurationUs = knownDurationUs,
        )

    private fun putQueueRevision(
        builder: FlatBufferBuilder,
        value: QueueRevisionModel,
    ): Offset<QueueRevision> {
        // Every item table is finished before createVectorOfTables collects their offsets in list
        // order, so items[0] stays first on read.
        val items = value.items.map { putQueueItem(builder, it) }.toTypedArray()
        val nativeItems = builder.createVectorOfTables(items)
        // A non-empty lookup from the model is written exactly as given; only an empty one is
        // recomputed with sortedOrdinals, keyed by each item's occurrenceId. In that case any item
        // without an occurrenceId makes checkNotNull throw IllegalStateException.
        val lookup = value.occurrenceLookup.ifEmpty {
            sortedOrdinals(value.items.size) {
                checkNotNull(value.items[it].occurrenceId)
            }
        }
        // FlatBuffers vectors are filled back to front.
        builder.startVector(4, lookup.size, 4)
        // Reversed iteration puts lookup[0] at vector index 0. Each ordinal is stored as a 4-byte
        // UInt, and toInt on read restores the same Int, negatives included.
        for (ordinal in lookup.asReversed()) {
            builder.add(ordinal.toUInt())
        }
        // The vector must be closed before startQueueRevision, because a vector and a table cannot
        // be under construction at the same time.
        val nativeLookup = builder.endVector<UInt>()
        QueueRevision.startQueueRevision(builder)
        QueueRevision.addOccurrenceLookup(builder, nativeLookup)
        QueueRevision.addItems(builder, nativeItems)
        value.id?.let { QueueRevision.addId(builder, it.toULong()) }
        return QueueRevision.endQueueRevision(builder)
    }

    /**
     * Both lists are sized from wire lengths that count has bounded to 0..1,000,000; a null item
     * at a valid index throws IllegalStateException.
     */
    private fun QueueRevision.readQueueRevision(): QueueRevisionModel =
        QueueRevisionModel(
            id = id?.toLong(),
            items = BoundedReadList(itemsLength.count()) { index ->
                checkNotNull(items(index)).readQueueItem()
            },
            occurrenceLookup = BoundedReadList(occurrenceLookupLength.count()) {
                // The lookup is read back as stored, so a decoded revision with a non-empty lookup
                // re-encodes with that same lookup rather than a recomputed one.
                occurrenceLookup(it).toInt()
            },
        )

    /**
     * Both vectors are built before startCheckpoint: shuffleOrder with 8-byte elements and 8-byte
     * alignment, the lookup with 4-byte elements.
     */
    private fun putCheckpoint(
        builder: FlatBufferBuilder,
        value: CheckpointModel,
    ): Offset<Checkpoint> {
        builder.startVector(8, value.shuffleOrder.size, 8)
        // Reversed so shuffleOrder[0] stays first; each Long goes through toULong here and toLong
        // in readCheckpoint, so negative entries survive.
        for (entry in value.shuffleOrder.asReversed()) {
            builder.add(entry.toULong())
        }
        val shuffleOrder = builder.endVector<ULong>()
        // Only an empty shuffleLookup is derived, keyed by the shuffleOrder values rather than by
        // occurrence ids; a supplied one is written verbatim, and its length is not compared with
        // shuffleOrder here.
        val lookup = value.shuffleLookup.ifEmpty {
            sortedOrdinals(value.shuffleOrder.size) { value.shuffleOrder[it] }
        }
        builder.startVector(4, lookup.size, 4)
        for (ordinal in lookup.asReversed()) {
            builder.add(ordinal.toUInt())
        }
        val shuffleLookup = builder.endVector<UInt>()
        // Every offset now exists, so the table only records them plus scalars; each null id is
        // skipped and reads back as null.
        Checkpoint.startCheckpoint(builder)
        Checkpoint.addShuffleLookup(builder, shuffleLookup)
        Checkpoint.addHistoryRecorded(builder, value.historyRecorded)
        value.attemptId?.let { Checkpoint.addAttemptId(builder, it.toULong()) }
        Checkpoint.addCompleted(builder, value.completed)
        value.preferredBindingKey?.let {
            Checkpoint.addPreferredBindingKey(builder, it.toULong())
        }
        Checkpoint.addShuffleOrder(builder, shuffleOrder)
        Checkpoint.addShuffleEnabled(builder, value.shuffleEnabled)
        Checkpoint.addRepeatEnabled(builder, value.repeatEnabled)
        Checkpoint.addPlayRequested(builder, value.playRequested)
        Checkpoint.addPositionUs(builder, value.positionUs)
        value.occurrenceId?.let { Checkpoint.addOccurrenceId(builder, it.toULong()) }
        value.revisionId?.let { Checkpoint.addRevisionId(builder, it.toULong()) }
        return Checkpoint.endCheckpoint(builder)
    }

    /**
     * Mirrors putCheckpoint: optional ids stay nullable, and both vectors are bounded by count
     * before their lists are built.
     */
    private fun Checkpoint.readCheckpoint(): CheckpointModel =
        CheckpointModel(
            revisionId = revisionId?.toLong(),
            occurrenceId = occurrenceId?.toLong(),
            positionUs = positionUs,
            playRequested = playRequested,
            repeatEnabled = repeatEnabled,
            shuffleEnabled = shuffleEnabled,
            shuffleOrder = BoundedReadList(shuffleOrderLength.count()) {
                shuffleOrder(it).toLong()
            },
            preferredBindingKey = preferredBindingKey?.toLong(),
            completed = completed,
            attemptId = attemptId?.toLong(),
            historyRecorded = historyRecorded,
            shuffleLookup = BoundedReadList(shuffleLookupLength.count()) {
                shuffleLookup(it).toInt()
            },
        )

    private fun putBookmark(
        builder: FlatBufferBuilder,
        value: BookmarkModel,
    ): Offset<Bookmark> {
        // The label string is created before startBookmark, for the same nesting reason as in
        // putQueueItem.
        val label = builder.createString(value.label)
        Bookmark.startBookmark(builder)
        Bookmark.addLabel(builder, label)
        Bookmark.addPositionUs(builder, value.positionUs)
        value.occurrenceId?.let { Bookmark.addOccurrenceId(builder, it.toULong()) }
        value.id?.let { Bookmark.addId(builder, it.toULong()) }
        return Bookmark.endBookmark(builder)
    }

    /**
     * label is required and throws IllegalStateException when missing; id and occurrenceId decode
     * as null when omitted.
     */
    private fun Bookmark.readBookmark(): BookmarkModel =
        BookmarkModel(
            id = id?.toLong(),
            occurrenceId = occurrenceId?.toLong(),
            positionUs = positionUs,
            label = checkNotNull(label),
        )

    /**
     * Builds every child first: the optional name string, the definition and execution revisions,
     * the checkpoint and the bookmark vector. Only then does it open the QueueState table to link
     * them.
     */
    private fun putQueueState(
        builder: FlatBufferBuilder,
        value: QueueStateModel,
    ): Offset<QueueState> {
        // A null name creates no string, so the field is omitted and readQueueState gets null
        // back.
        val name = value.name?.let { builder.createString(it) }
        // definition and execution are encoded independently with the same helper, so each gets
        // its own item and lookup vectors even when both revisions hold equal data.
        val definition = putQueueRevision(builder, value.definition)
        val execution = putQueueRevision(builder, value.execution)
        val checkpoint = putCheckpoint(builder, value.checkpoint)
        val bookmarks = value.bookmarks.map {
            putBookmark(builder, it)
        }.toTypedArray().let { builder.createVectorOfTables(it) }
        QueueState.startQueueState(builder)
        QueueState.addBookmarks(builder, bookmarks)
        QueueState.addCheckpoint(builder, checkpoint)
        QueueState.addExecution(builder, execution)
        QueueState.addDefinition(builder, definition)
        value.titleId?.let { QueueState.addTitleId(builder, it.toULong()) }
        name?.let { QueueState.addName(builder, it) }
        QueueState.addKind(builder, ContentKind(value.kind.toUByte()))
        value.creationId?.let { QueueState.addCreationId(builder, it.toULong()) }
        value.id?.let { QueueState.addId(builder, it.toULong()) }
        return QueueState.endQueueState(builder)
    }

    /**
     * definition, execution and checkpoint are mandatory: a buffer missing any of them throws
     * IllegalStateException from checkNotNull, while name and the ids may be absent.
     */
    private fun QueueState.readQueueState(): QueueStateModel =
        QueueStateModel(
            id = id?.toLong(),
            creationId = creationId?.toLong(),
            kind = kind.value.toInt(),
            name = name,
            titleId = titleId?.toLong(),
            definition = checkNotNull(definition).readQueueRevision(),
            execution = checkNotNull(execution).readQueueRevision(),
            checkpoint = checkNotNull(checkpoint).readCheckpoint(),
            bookmarks = BoundedReadList(bookmarksLength.count()) { index ->
                checkNotNull(bookmarks(index)).readBookmark()
            },
        )

    /**
     * Children are built one after another before startProfileState: settings, reactions,
     * classifications, the dynamic queue, the saved queues and the optional last-queue reference.
     * The header struct is the only part written while the table is open.
     */
    private fun putProfileState(
        builder: FlatBufferBuilder,
        value: ProfileStateModel,
    ): Offset<ProfileState> {
        val settings = putProfileSettings(builder, value.settings)
        val reactions = value.reactions.map {
            putReaction(builder, it)
        }.toTypedArray().let { builder.createVectorOfTables(it) }
        val classifications = value.classifications.map {
            putClassificationOverride(builder, it)
        }.toTypedArray().let { builder.createVectorOfTables(it) }
        val dynamic = putQueueState(builder, value.dynamicQueue)
        val saved = value.savedQueues.map {
            putQueueState(builder, it)
        }.toTypedArray().let { builder.createVectorOfTables(it) }
        // A null lastQueue writes no QueueRef at all and reads back as null. A QueueRefModel whose
        // id is null still writes an empty QueueRef table, which reads back as QueueRefModel(id =
        // null), not as null.
        val last = value.lastQueue?.let { putQueueRef(builder, it) }
        ProfileState.startProfileState(builder)
        last?.let { ProfileState.addLastQueue(builder, it) }
        ProfileState.addSavedQueues(builder, saved)
        ProfileState.addDynamicQueue(builder, dynamic)
        ProfileState.addClassifications(builder, classifications)
        ProfileState.addReactions(builder, reactions)
        ProfileState.addSettings(builder, settings)
        // putFileHeader runs inside the open table, placing the header struct in position just
        // before addHeader records it.
        ProfileState.addHeader(builder, putFileHeader(builder, value.header))
        return ProfileState.endProfileState(builder)
    }

    /**
     * header, settings and dynamicQueue are required; each list element is fetched by index and
     * any null element throws IllegalStateException.
     */
    private fun ProfileState.readProfileState(): ProfileStateModel =
        ProfileStateModel(
            header = checkNotNull(header).readFileHeader(),
            settings = checkNotNull(settings).readProfileSettings(),
            reactions = BoundedReadList(reactionsLength.count()) { index ->
                checkNotNull(reactions(index)).readReaction()
            },
            classifications = BoundedReadList(
                classificationsLength.count(),
            ) { index ->
                checkNotNull(classifications(index))
                    .readClassificationOverride()
            },
            dynamicQueue = checkNotNull(dynamicQueue).readQueueState(),
            savedQueues = BoundedReadList(savedQueuesLength.count()) { index ->
                checkNotNull(savedQueues(index)).readQueueState()
            },
            lastQueue = lastQueue?.readQueueRef(),
        )

    /**
     * Starts from a 1024-byte builder that grows as needed. finish writes the root offset plus the
     * identifier that readProfileState later checks, and sizedByteArray returns only the used
     * bytes.
     */
    fun encode(value: ProfileStateModel): ByteArray =
        FlatBufferBuilder(1024).apply {
            finish(putProfileState(this, value), "PFST")
        }.sizedByteArray()

    /**
     * Copies the array before wrapping, so the buffer that is verified and read never shares
     * storage with the caller's array; asReadOnlyBuffer satisfies readProfileState's precondition.
     */
    fun decodeProfileState(bytes: ByteArray): ProfileStateModel =
        readProfileState(ByteBuffer.wrap(bytes.copyOf()).asReadOnlyBuffer())

    /**
     * Public buffer overload; the readProfileState called on ProfileState.asRoot below resolves to
     * the private extension, not back to this function.
     */
    fun readProfileState(bytes: ByteBuffer): ProfileStateModel {
        // A writable buffer is rejected with IllegalArgumentException.
        require(bytes.isReadOnly)
        // slice makes the buffer's current position offset 0 of the FlatBuffer: a message starting
        // at position 16 of a larger buffer is read from there. The caller's position is left
        // unchanged.
        val immutable = bytes.slice().asReadOnlyBuffer()
        // Verification runs on the raw view before any generated accessor reads from it.
        UserStateWireVerifier.verify(immutable, "ProfileState")
        val buffer: ReadWriteBuffer = ReadOnlyByteBuffer(immutable)
        // A buffer that passes verification but was finished under a different identifier, such as
        // one from encode(InstallationStateModel), fails this require.
        require(ProfileState.ProfileStateBufferHasIdentifier(buffer))
        return ProfileState.asRoot(buffer).readProfileState()
    }

    private fun putWriteReceipt(
        builder: FlatBufferBuilder,
        value: WriteReceiptModel,
    ): Offset<WriteReceipt> =
        WriteReceipt.createWriteReceipt(
            builder,
            value.writerId.toULong(),
            value.sequence.toULong(),
        )

    /**
     * Converts the receipt's unsigned fields back to Long, restoring any negative Long that was
     * written with toULong.
     */
    private fun WriteReceipt.readWriteReceipt(): WriteReceiptModel =
        WriteReceiptModel(writerId = writerId.toLong(), sequence = sequence.toLong())

    /**
     * FileHeader is a struct with the receipt nested inside it, so the receipt's writerId and
     * sequence are passed as flattened arguments. The call writes in place and so must be made
     * while the enclosing table is open.
     */
    private fun putFileHeader(
        builder: FlatBufferBuilder,
        value: FileHeaderModel,
    ): Offset<FileHeader> =
        FileHeader.createFileHeader(
            builder,
            value.generation.toULong(),
            value.receipt.writerId.toULong(),
            value.receipt.sequence.toULong(),
            value.formatVersion.toUInt(),
            value.profileSlot.toUByte(),
        )

    /**
     * receipt comes through a nullable accessor, so checkNotNull guards it; formatVersion and
     * profileSlot widen back to Int.
     */
    private fun FileHeader.readFileHeader(): FileHeaderModel =
        FileHeaderModel(
            generation = generation.toLong(),
            receipt = checkNotNull(receipt).readWriteReceipt(),
            formatVersion = formatVersion.toInt(),
            profileSlot = profileSlot.toInt(),
        )

    /**
     * Writes the struct at the builder's current position, so callers use it only as the argument
     * of an add call inside an open table.
     */
    private fun putMediaKey(
        builder: FlatBufferBuilder,
        value: MediaKeyModel,
    ): Offset<MediaKey> =
        MediaKey.createMediaKey(
            builder,
            value.hi,
            value.lo,
            value.loPresent,
        )

    private fun MediaKey.readMediaKey(): MediaKeyModel =
        MediaKeyModel(hi = hi, lo = lo, loPresent = loPresent)

    /**
     * ObjectKey has no strings or child tables, so the table opens at once and the optional media
     * key struct is written inline.
     */
    private fun putObjectKey(
        builder: FlatBufferBuilder,
        value: ObjectKeyModel,
    ): Offset<ObjectKey> {
        ObjectKey.startObjectKey(builder)
        // With a null mediaId nothing is written, and readObjectKey returns mediaId = null;
        // objectId behaves the same way.
        value.mediaId?.let { ObjectKey.addMediaId(builder, putMediaKey(builder, it)) }
        value.objectId?.let { ObjectKey.addObjectId(builder, it.toULong()) }
        ObjectKey.addKind(builder, ObjectKind(value.kind.toUByte()))
        return ObjectKey.endObjectKey(builder)
    }

    private fun ObjectKey.readObjectKey(): ObjectKeyModel =
        ObjectKeyModel(
            kind = kind.value.toInt(),
            objectId = objectId?.toLong(),
            mediaId = mediaId?.readMediaKey(),
        )

    private fun putQueueRef(
        builder: FlatBufferBuilder,
        value: QueueRefModel,
    ): Offset<QueueRef> {
        // The table is always written, even with no id; whether a QueueRef exists at all is
        // decided by the caller.
        QueueRef.startQueueRef(builder)
        value.id?.let { QueueRef.addId(builder, it.toULong()) }
        return QueueRef.endQueueRef(builder)
    }

    private fun QueueRef.readQueueRef(): QueueRefModel =
        QueueRefModel(id = id?.toLong())

    private fun putFileRef(
        builder: FlatBufferBuilder,
        value: FileRefModel,
    ): Offset<FileRef> {
        // The xxh364 string is created before startFileRef and stored exactly as given, with no
        // length or format check here.
        val digest = builder.createString(value.xxh364)
        FileRef.startFileRef(builder)
        FileRef.addXxh364(builder, digest)
        // byteLength and generation are Longs stored as unsigned 64-bit values and read back bit
        // for bit.
        FileRef.addByteLength(builder, value.byteLength.toULong())
        value.objectId?.let { FileRef.addObjectId(builder, it.toULong()) }
        FileRef.addGeneration(builder, value.generation.toULong())
        // profileSlot and kind keep only their low 8 bits, so they round-trip only within 0..255.
        FileRef.addProfileSlot(builder, value.profileSlot.toUByte())
        FileRef.addKind(builder, FileKind(value.kind.toUByte()))
        return FileRef.endFileRef(builder)
    }

    /**
     * xxh364 is required and throws IllegalStateException when absent; objectId decodes as null
     * when omitted.
     */
    private fun FileRef.readFileRef(): FileRefModel =
        FileRefModel(
            kind = kind.value.toInt(),
            profileSlot = profileSlot.toInt(),
            generation = generation.toLong(),
            objectId = objectId?.toLong(),
            byteLength = byteLength.toLong(),
            xxh364 = checkNotNull(xxh364),
        )

    private fun putStateManifest(
        builder: FlatBufferBuilder,
        value: StateManifestModel,
    ): Offset<StateManifest> {
        // All FileRef tables and their vector are finished before the manifest table is opened.
        val files = value.files.map {
            putFileRef(builder, it)
        }.toTypedArray().let { builder.createVectorOfTables(it) }
        StateManifest.startStateManifest(builder)
        StateManifest.addFiles(builder, files)
        value.rootId?.let { StateManifest.addRootId(builder, it.toULong()) }
        // formatVersion goes through toUInt: -1 is stored as 4294967295 and readStateManifest
        // turns it back into -1.
        StateManifest.addFormatVersion(builder, value.formatVersion.toUInt())
        return StateManifest.endStateManifest(builder)
    }

    private fun StateManifest.readStateManifest(): StateManifestModel =
        StateManifestModel(
            formatVersion = formatVersion.toInt(),
            rootId = rootId?.toLong(),
            files = BoundedReadList(filesLength.count()) { index ->
                checkNotNull(files(index)).readFileRef()
            },
        )

    private fun putStatePointer(
        builder: FlatBufferBuilder,
        value: StatePointerModel,
    ): Offset<StatePointer> {
        // Same ordering as putFileRef: the xxh364 string first, then a table holding the byte
        // length, the optional manifest id and the format version.
        val xxh = builder.createString(value.xxh364)
        StatePointer.startStatePointer(builder)
        StatePointer.addXxh364(builder, xxh)
        StatePointer.addByteLength(builder, value.byteLength.toULong())
        value.manifestId?.let { StatePointer.addManifestId(builder, it.toULong()) }
        StatePointer.addFormatVersion(builder, value.formatVersion.toUInt())
        return StatePointer.endStatePointer(builder)
    }

    /**
     * xxh364 is required; manifestId decodes as null when it was omitted.
     */
    private fun StatePointer.readStatePointer(): StatePointerModel =
        StatePointerModel(
            formatVersion = formatVersion.toInt(),
            manifestId = manifestId?.toLong(),
            byteLength = byteLength.toLong(),
            xxh364 = checkNotNull(xxh364),
        )

    private fun putUserStateWrite(
        builder: FlatBufferBuilder,
        value: UserStateWriteModel,
    ): Offset<UserStateWrite> {
        // profile and installation are full tables, so they are built before startUserStateWrite;
        // either may be null and is then left out.
        val profile = value.profile?.let { putProfileState(builder, it) }
        val installation = value.installation?.let {
            putInstallationState(builder, it)
        }
        UserStateWrite.startUserStateWrite(builder)
        // start is a MediaKey struct, so it is written inline inside the open table, and only when
        // non-null.
        value.start?.let { UserStateWrite.addStart(builder, putMediaKey(builder, it)) }
        installation?.let { UserStateWrite.addInstallation(builder, it) }
        profile?.let { UserStateWrite.addProfile(builder, it) }
        UserStateWrite.addSequence(builder, value.sequence.toULong())
        UserStateWrite.addProfileSlot(builder, value.profileSlot.toUByte())
        UserStateWrite.addKind(
            builder,
            UserStateWriteKind(value.kind.toUByte()),
        )
        return UserStateWrite.endUserStateWrite(builder)
    }

    /**
     * Every payload comes back as stored: profile, installation and start are each null when
     * absent, whatever kind holds.
     */
    private fun UserStateWrite.readUserStateWrite(): UserStateWriteModel =
        UserStateWriteModel(
            kind = kind.value.toInt(),
            profileSlot = profileSlot.toInt(),
            sequence = sequence.toLong(),
            profile = profile?.readProfileState(),
            installation = installation?.readInstallationState(),
            start = start?.readMediaKey(),
        )

    private fun putUserStateCommand(
        builder: FlatBufferBuilder,
        value: UserStateCommandModel,
    ): Offset<UserStateCommand> {
        // Every write is finished, including its nested profile or installation tree, before the
        // writes vector and the command table are built.
        val writes = value.writes.map {
            putUserStateWrite(builder, it)
        }.toTypedArray().let { builder.createVectorOfTables(it) }
        UserStateCommand.startUserStateCommand(builder)
        UserStateCommand.addWrites(builder, writes)
        value.writerId?.let { UserStateCommand.addWriterId(builder, it.toULong()) }
        value.rootId?.let { UserStateCommand.addRootId(builder, it.toULong()) }
        UserStateCommand.addProtocolVersion(builder, value.protocolVersion.toUInt())
        return UserStateCommand.endUserStateCommand(builder)
    }

    /**
     * writerId and rootId decode as null when omitted; the writes vector is bounded by count.
     */
    private fun UserStateCommand.readUserStateCommand(): UserStateCommandModel =
        UserStateCommandModel(
            protocolVersion = protocolVersion.toInt(),
            rootId = rootId?.toLong(),
            writerId = writerId?.toLong(),
            writes = BoundedReadList(writesLength.count()) { index ->
                checkNotNull(writes(index)).readUserStateWrite()
            },
        )

    /**
     * Uses its own identifier, so only readListeningHistory accepts these bytes.
     */
    fun encode(value: ListeningHistoryModel): ByteArray =
        FlatBufferBuilder(1024).apply {
            finish(
                putListeningHistory(this, value),
                "PHST",
            )
        }.sizedByteArray()

    /**
     * Copies the caller's array before wrapping it read-only, as decodeProfileState does.
     */
    fun decodeListeningHistory(bytes: ByteArray): ListeningHistoryModel =
        readListeningHistory(ByteBuffer.wrap(bytes.copyOf()).asReadOnlyBuffer())

    /**
     * Follows the same steps as readProfileState (read-only check, slice, verify, identifier), but
     * converts the root table in place.
     */
    fun readListeningHistory(bytes: ByteBuffer): ListeningHistoryModel {
        require(bytes.isReadOnly)
        val immutable = bytes.slice().asReadOnlyBuffer()
        UserStateWireVerifier.verify(immutable, "ListeningHistory")
        val buffer: ReadWriteBuffer = ReadOnlyByteBuffer(immutable)
        require(ListeningHistory.ListeningHistoryBufferHasIdentifier(buffer))
        val value = ListeningHistory.asRoot(buffer)
        // header is required; each entry is a struct read by index, with a null entry throwing
        // IllegalStateException.
        return ListeningHistoryModel(
            header = checkNotNull(value.header).readFileHeader(),
            entries = BoundedReadList(value.entriesLength.count()) { index ->
                checkNotNull(value.entries(index)).readHistoryEntry()
            },
        )
    }

    /**
     * The entries vector is finished before the ListeningHistory table opens, and the header
     * struct is written inline during addHeader.
     */
    private fun putListeningHistory(
        builder: FlatBufferBuilder,
        value: ListeningHistoryModel,
    ): Offset<ListeningHistory> {
        // History entries are 32-byte structs, written inline back to front.
        builder.startVector(32, value.entries.size, 8)
        // Each putHistoryEntry call writes one struct straight into the open vector; reversed
        // iteration keeps entries[0] first on read.
        for (entry in value.entries.asReversed()) {
            putHistoryEntry(builder, entry)
        }
        // Closing the vector returns its offset, which addEntries then records.
        val entries = builder.endVector<HistoryEntry>()
        ListeningHistory.startListeningHistory(builder)
        ListeningHistory.addEntries(builder, entries)
        ListeningHistory.addHeader(builder, putFileHeader(builder, value.header))
        return ListeningHistory.endListeningHistory(builder)
    }

    /**
     * generation and flagsData are unsigned on the wire and widen back to Long bit for bit; the
     * media halves pass through unchanged.
     */
    private fun HistoryEntry.readHistoryEntry(): HistoryEntryModel =
        HistoryEntryModel(
            generation = generation.toLong(),
            mediaHi = mediaHi,
            mediaLo = mediaLo,
            flagsData = flagsData.toLong(),
        )

    /**
     * Valid only while the 32-byte entry vector is open; putListeningHistory ignores the offset it
     * returns.
     */
    private fun putHistoryEntry(
        builder: FlatBufferBuilder,
        value: HistoryEntryModel,
    ): Offset<HistoryEntry> =
        HistoryEntry.createHistoryEntry(
            builder,
            value.generation.toULong(),
            value.mediaHi,
            value.mediaLo,
            value.flagsData.toULong(),
        )

    // Rejects negative or oversized vector lengths read from the wire.
    private fun Int.count(): Int {
        // Runs on every vector length before a list is sized: 0 and 1,000,000 pass, while
        // 1,000,001 or -1 throw IllegalArgumentException.
        require(this in 0..1_000_000)
        return this
    }

    /**
     * Finishes with its own identifier, which readInstallationState requires.
     */
    fun encode(value: InstallationStateModel): ByteArray =
        FlatBufferBuilder(1024).apply {
            finish(
                putInstallationState(this, value),
                "INST",
            )
        }.sizedByteArray()

    /**
     * Copies the caller's array before wrapping it read-only.
     */
    fun decodeInstallationState(bytes: ByteArray): InstallationStateModel =
        readInstallationState(ByteBuffer.wrap(bytes.copyOf()).asReadOnlyBuffer())

    /**
     * The same read-only, slice, verify and identifier steps as the other read functions, under
     * the InstallationState root name.
     */
    fun readInstallationState(bytes: ByteBuffer): InstallationStateModel {
        require(bytes.isReadOnly)
        val immutable = bytes.slice().asReadOnlyBuffer()
        UserStateWireVerifier.verify(immutable, "InstallationState")
        val buffer: ReadWriteBuffer = ReadOnlyByteBuffer(immutable)
        require(InstallationState.InstallationStateBufferHasIdentifier(buffer))
        return InstallationState.asRoot(buffer).readInstallationState()
    }

    private fun putInstallationState(
        builder: FlatBufferBuilder,
        value: InstallationStateModel,
    ): Offset<InstallationState> {
        // InstallationState holds only scalars, enum bytes and the header struct, so nothing has
        // to be built before the table opens.
        InstallationState.startInstallationState(builder)
        InstallationState.addReplayGainTarget(builder, ReplayGainTarget(value.replayGainTarget.toUByte()))
        InstallationState.addReplayGainMode(builder, ReplayGainMode(value.replayGainMode.toUByte()))
        InstallationState.addDimBacklight(builder, DimBacklight(value.dimBacklight.toUByte()))
        // The calibration values are optional: a null leaves the field out, and
        // readInstallationState yields null.
        value.calibrationPpiY?.let { InstallationState.addCalibrationPpiY(builder, it) }
        value.calibrationPpiX?.let { InstallationState.addCalibrationPpiX(builder, it) }
        InstallationState.addDiagonalMode(builder, DiagonalMode(value.diagonalMode.toUByte()))
        // Both profile slots keep only their low 8 bits, so 256 is stored as 0.
        InstallationState.addPlaybackProfileSlot(builder, value.playbackProfileSlot.toUByte())
        InstallationState.addActiveProfileSlot(builder, value.activeProfileSlot.toUByte())
        InstallationState.addHeader(builder, putFileHeader(builder, value.header))
        return InstallationState.endInstallationState(builder)
    }

    /**
     * header is required; the enum-backed fields come back as their raw byte values widened to
     * Int.
     */
    private fun InstallationState.readInstallationState(): InstallationStateModel {
        return InstallationStateModel(
            header = checkNotNull(header).readFileHeader(),
            activeProfileSlot = activeProfileSlot.toInt(),
            playbackProfileSlot = playbackProfileSlot.toInt(),
            diagonalMode = diagonalMode.value.toInt(),
            calibrationPpiX = calibrationPpiX,
            calibrationPpiY = calibrationPpiY,
            dimBacklight = dimBacklight.value.toInt(),
            replayGainMode = replayGainMode.value.toInt(),
            replayGainTarget = replayGainTarget.value.toInt(),
        )
    }

    /**
     * Finishes with the manifest identifier checked by readStateManifest.
     */
    fun encode(value: StateManifestModel): ByteArray =
        FlatBufferBuilder(1024).apply {
            finish(
                putStateManifest(this, value),
                "SMNF",
            )
        }.sizedByteArray()

    /**
     * Copies the caller's array before wrapping it read-only.
     */
    fun decodeStateManifest(bytes: ByteArray): StateManifestModel =
        readStateManifest(ByteBuffer.wrap(bytes.copyOf()).asReadOnlyBuffer())

    /**
     * Rejects writable buffers, verifies the StateManifest root and checks its identifier before
     * any field is read.
     */
    fun readStateManifest(bytes: ByteBuffer): StateManifestModel {
        require(bytes.isReadOnly)
        val immutable = bytes.slice().asReadOnlyBuffer()
        UserStateWireVerifier.verify(immutable, "StateManifest")
        val buffer: ReadWriteBuffer = ReadOnlyByteBuffer(immutable)
        require(StateManifest.StateManifestBufferHasIdentifier(buffer))
        return StateManifest.asRoot(buffer).readStateManifest()
    }

    /**
     * Finishes with the pointer identifier checked by readStatePointer.
     */
    fun encode(value: StatePointerModel): ByteArray =
        FlatBufferBuilder(1024).apply {
            finish(
                putStatePointer(this, value),
                "SPTR",
            )
        }.sizedByteArray()

    /**
     * Copies the caller's array before wrapping it read-only.
     */
    fun decodeStatePointer(bytes: ByteArray): StatePointerModel =
        readStatePointer(ByteBuffer.wrap(bytes.copyOf()).asReadOnlyBuffer())

    /**
     * Rejects writable buffers, verifies the StatePointer root and checks its identifier before
     * conversion.
     */
    fun readStatePointer(bytes: ByteBuffer): StatePointerModel {
        require(bytes.isReadOnly)
        val immutable = bytes.slice().asReadOnlyBuffer()
        UserStateWireVerifier.verify(immutable, "StatePointer")
        val buffer: ReadWriteBuffer = ReadOnlyByteBuffer(immutable)
        require(StatePointer.StatePointerBufferHasIdentifier(buffer))
        return StatePointer.asRoot(buffer).readStatePointer()
    }

    /**
     * Finishes with the command identifier checked by readUserStateCommand.
     */
    fun encode(value: UserStateCommandModel): ByteArray =
        FlatBufferBuilder(1024).apply {
            finish(
                putUserStateCommand(this, value),
                "UCMD",
            )
        }.sizedByteArray()

    /**
     * Copies the caller's array before wrapping it read-only.
     */
    fun decodeUserStateCommand(bytes: ByteArray): UserStateCommandModel =
        readUserStateCommand(ByteBuffer.wrap(bytes.copyOf()).asReadOnlyBuffer())

    /**
     * The command is verified as a whole, including any nested profile and installation tables,
     * before the identifier check and conversion.
     */
    fun readUserStateCommand(bytes: ByteBuffer): UserStateCommandModel {
        require(bytes.isReadOnly)
        val immutable = bytes.slice().asReadOnlyBuffer()
        UserStateWireVerifier.verify(
            immutable,
            "UserStateCommand",
        )
        val buffer: ReadWriteBuffer = ReadOnlyByteBuffer(immutable)
        require(UserStateCommand.UserStateCommandBufferHasIdentifier(buffer))
        return UserStateCommand.asRoot(buffer).readUserStateCommand()
    }

}
