/*
 * Declares the user-state record layouts as a table keyed by shape name, each shape holding a
 * number and an ordered list of fields, and each field a number, a type string and a flag. A type
 * string is a scalar name such as ulong, uint, ubyte, float, double, bool or string, an enum:
 * prefix followed by values, the name of another shape, or such a name in square brackets. Every
 * shape name used in a type string is also a key of this map, so every reference resolves within
 * it. UserStateCommand, StateManifest, StatePointer and ListeningHistory are named by no other
 * shape.
 */
package link.roadio.riff.userstate

/**
 * Built once, on first access to the object, and shared afterwards. mapOf keeps insertion order,
 * so iterating shapes gives them in the order written here, and a repeated key would keep only its
 * last shape; every key here is distinct. References nest deeply: UserStateCommand lists
 * [UserStateWrite], whose ProfileState holds QueueState, whose QueueRevision lists [QueueItem],
 * each holding a MediaKey. A change to MediaKey therefore reaches six shapes, from QueueItem up to
 * UserStateCommand, and also ObjectKey, which is used by Reaction and ClassificationOverride.
 */
internal object UserStateWireTypes {
    /**
     * Two kinds of shape appear. HistoryEntry, MediaKey, WriteReceipt and FileHeader carry a
     * nonzero first number, and their field numbers step by the width of the field before. In
     * FileHeader, a ulong sits at 0, the WriteReceipt at 8 (its own number is 16), then a uint at
     * 24 and a ubyte at 28, all below 32. These four contain only scalars and each other, never a
     * string, enum or bracketed name. Every other shape has 0 and numbers its fields 0, 1, 2 and
     * so on without gaps. The flag belongs to the field, not the type: string is true in QueueItem
     * but false in QueueState.
     */
    val shapes: Map<String, WireShape> = mapOf(
        "InstallationState" to WireShape(
            0,
            listOf(
                WireField(0, "FileHeader", true),
                WireField(1, "ubyte", false),
                WireField(2, "ubyte", false),
                WireField(3, "enum:0,1,2", false),
                WireField(4, "float", false),
                WireField(5, "float", false),
                WireField(6, "enum:0,1,2,3", false),
                WireField(7, "enum:0,1,2", false),
                WireField(8, "enum:0,16,18,23", false),
            ),
        ),
        "HistoryEntry" to WireShape(
            32,
            listOf(
                WireField(0, "ulong", false),
                WireField(8, "long", false),
                WireField(16, "long", false),
                WireField(24, "ulong", false),
            ),
        ),
        "ListeningHistory" to WireShape(
            0,
            listOf(
                WireField(0, "FileHeader", true),
                WireField(1, "[HistoryEntry]", true),
            ),
        ),
        "ProfileSettings" to WireShape(
            0,
            listOf(
                WireField(0, "enum:0,1,2", false),
                WireField(1, "bool", false),
                WireField(2, "bool", false),
                WireField(3, "bool", false),
                WireField(4, "enum:0,1", false),
                WireField(5, "ubyte", false),
                WireField(6, "ubyte", false),
                WireField(7, "ubyte", false),
                WireField(8, "double", false),
                WireField(9, "double", false),
            ),
        ),
        "Reaction" to WireShape(
            0,
            listOf(
                WireField(0, "ObjectKey", true),
                WireField(1, "enum:0,1,2", false),
                WireField(2, "bool", false),
            ),
        ),
        "ClassificationOverride" to WireShape(
            0,
            listOf(
                WireField(0, "ObjectKey", true),
                WireField(1, "enum:0,1", false),
            ),
        ),
        "QueueItem" to WireShape(
            0,
            listOf(
                WireField(0, "ulong", false),
                WireField(1, "MediaKey", true),
                WireField(2, "string", true),
                WireField(3, "long", false),
            ),
        ),
        "QueueRevision" to WireShape(
            0,
            listOf(
                WireField(0, "ulong", false),
                WireField(1, "[QueueItem]", true),
                WireField(2, "[uint]", false),
            ),
        ),
        "Checkpoint" to WireShape(
            0,
            listOf(
                WireField(0, "ulong", false),
                WireField(1, "ulong", false),
                WireField(2, "long", false),
                WireField(3, "bool", false),
                WireField(4, "bool", false),
                WireField(5, "bool", false),
                WireField(6, "[ulong]", true),
                WireField(7, "ulong", false),
                WireField(8, "bool", false),
                WireField(9, "ulong", false),
                WireField(10, "bool", false),
                WireField(11, "[uint]", false),
            ),
        ),
        "Bookmark" to WireShape(
            0,
            listOf(
                WireField(0, "ulong", false),
                WireField(1, "ulong", false),
                WireField(2, "long", false),
                WireField(3, "string", true),
            ),
        ),
        "QueueState" to WireShape(
            0,
            listOf(
                WireField(0, "ulong", false),
                WireField(1, "ulong", false),
                WireField(2, "enum:0,1", false),
                WireField(3, "string", false),
                WireField(4, "ulong", false),
                WireField(5, "QueueRevision", true),
                WireField(6, "QueueRevision", true),
                WireField(7, "Checkpoint", true),
                WireField(8, "[Bookmark]", true),
            ),
        ),
        "ProfileState" to WireShape(
            0,
            listOf(
                WireField(0, "FileHeader", true),
                WireField(1, "ProfileSettings", true),
                WireField(2, "[Reaction]", true),
                WireField(3, "[ClassificationOverride]", true),
                WireField(4, "QueueState", true),
                WireField(5, "[QueueState]", true),
                WireField(6, "QueueRef", false),
            ),
        ),
        "MediaKey" to WireShape(
            24,
            listOf(
                WireField(0, "long", false),
                WireField(8, "long", false),
                WireField(16, "bool", false),
            ),
        ),
        "WriteReceipt" to WireShape(
            16,
            listOf(
                WireField(0, "ulong", false),
                WireField(8, "ulong", false),
            ),
        ),
        "FileHeader" to WireShape(
            32,
            listOf(
                WireField(0, "ulong", false),
                WireField(8, "WriteReceipt", false),
                WireField(24, "uint", false),
                WireField(28, "ubyte", false),
            ),
        ),
        "ObjectKey" to WireShape(
            0,
            listOf(
                WireField(0, "enum:0,1,2,3,4", false),
                WireField(1, "ulong", false),
                WireField(2, "MediaKey", false),
            ),
        ),
        "QueueRef" to WireShape(
            0,
            listOf(
                WireField(0, "ulong", false),
            ),
        ),
        "FileRef" to WireShape(
            0,
            listOf(
                WireField(0, "enum:0,1,2", false),
                WireField(1, "ubyte", false),
                WireField(2, "ulong", false),
                WireField(3, "ulong", false),
                WireField(4, "ulong", false),
                WireField(5, "string", true),
            ),
        ),
        "StateManifest" to WireShape(
            0,
            listOf(
                WireField(0, "uint", false),
                WireField(1, "ulong", false),
                WireField(2, "[FileRef]", true),
            ),
        ),
        "StatePointer" to WireShape(
            0,
            listOf(
                WireField(0, "uint", false),
                WireField(1, "ulong", false),
                WireField(2, "ulong", false),
                WireField(3, "string", true),
            ),
        ),
        "UserStateWrite" to WireShape(
            0,
            listOf(
                WireField(0, "enum:0,1", false),
                WireField(1, "ubyte", false),
                WireField(2, "ulong", false),
                WireField(3, "ProfileState", false),
                WireField(4, "InstallationState", false),
                WireField(5, "MediaKey", false),
            ),
        ),
        "UserStateCommand" to WireShape(
            0,
            listOf(
                WireField(0, "uint", false),
                WireField(1, "ulong", false),
                WireField(2, "ulong", false),
                WireField(3, "[UserStateWrite]", true),
            ),
        ),
    )
}
