/*
 * Builds the bytes an id is derived from. Every value is written with its type's fixed width or
 * a length prefix, and optional values with a presence flag, so different inputs give different
 * bytes.
 */
package link.roadio.cuetree

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

class IdentityMaterial {
    private val buffer = ByteArrayOutputStream()
    private val out = DataOutputStream(buffer)

    fun bool(value: Boolean) = apply { out.writeBoolean(value) }

    fun int(value: Int) = apply { out.writeInt(value) }

    fun text(value: String) = apply {
        val bytes = value.toByteArray(Charsets.UTF_8)
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    fun media(id: MediaId) = apply { out.writeLong(id.hi); optional(id.lo) }

    fun optional(value: Long?) = apply { bool(value != null); value?.let(out::writeLong) }

    fun optionalText(value: String?) = apply { bool(value != null); value?.let(::text) }

    /** Keys in sorted order, each with its values in order. */
    fun attributes(attributes: Map<String, List<String>>) = apply {
        int(attributes.size)
        attributes.toSortedMap().forEach { (key, values) ->
            text(key).int(values.size)
            values.forEach(::text)
        }
    }

    fun bytes(): ByteArray = buffer.toByteArray()
}
