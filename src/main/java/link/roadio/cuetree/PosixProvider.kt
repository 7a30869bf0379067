/*
 * Serves files under one local directory root and refuses symbolic links anywhere between a handle
 * and that root. root fixes a real-path boundary that every handle carries. checked re-validates
 * it before any stat, listing or open, so child handles are validated on use rather than at
 * creation. open returns a positional reader over a FileChannel, which the caller must close.
 */
package link.roadio.cuetree

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes

internal class PosixProvider : SourceProvider {
    private data class Handle(val boundary: Path, val path: Path) : SourceHandle
    override val id: String = "posix"

    override fun root(locator: String): SourceHandle {
        val requested = Path.of(locator).toAbsolutePath().normalize()
        if (Files.isSymbolicLink(requested)) throw IOException("Symbolic root is not supported")
        // The real path becomes both the boundary and the first handle, so later paths are built
        // from it and prefix comparisons line up.
        val resolved = requested.toRealPath()
        return Handle(resolved, resolved)
    }

    private fun checked(handle: SourceHandle): Path {
        val bind = handle as? Handle ?: throw IOException("Foreign provider handle")
        var current = bind.path
        // Walk upward to the boundary, failing on any component that lies outside it or is a
        // symbolic link.
        while (true) {
            if (!current.startsWith(bind.boundary)) throw IOException("Outside root")
            if (Files.isSymbolicLink(current)) throw IOException("Symbolic links are not followed")
            if (current == bind.boundary) break
            current = current.parent ?: throw IOException("Outside root")
        }
        // A second check on the resolved path; toRealPath also fails if the file no longer exists.
        if (!bind.path.toRealPath().startsWith(bind.boundary)) throw IOException("Outside root")
        return bind.path
    }

    override fun stat(handle: SourceHandle): SourceStat {
        val path = checked(handle)
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        if (!attributes.isDirectory && !attributes.isRegularFile) throw IOException("Unsupported file kind")
        return SourceStat(
            attributes.isDirectory,
            Stamp(attributes.lastModifiedTime().toMillis(), attributes.size()),
        )
    }

    override fun children(directory: SourceHandle): List<Child> {
        val bind = directory as? Handle ?: throw IOException("Foreign provider handle")
        return Files.newDirectoryStream(checked(bind)).use { stream ->
            stream.asSequence()
                .filter { !Files.isSymbolicLink(it) }
                .map { Child(it.fileName.toString(), Handle(bind.boundary, it)) }
                .sortedBy(Child::name)
                .toList()
        }
    }

    override fun bindingId(handle: SourceHandle): Long? =
        (handle as? Handle ?: throw IOException("Foreign provider handle"))
            .path.toAbsolutePath().normalize().toString().toByteArray().let {
                Xxh3.backend.hash(it)
            }

    override fun open(media: SourceHandle): OpenMedia {
        val path = checked(media)
        val channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
        return object : OpenMedia {
            override val id = path.fileName.toString()
            override val length = channel.size()
            override fun read(offset: Long, count: Int): ByteArray {
                // The range check avoids overflow: with length 100, offset 90 and count 20, 20
                // exceeds 100 minus 90, so the read is refused.
                if (offset < 0L || count < 0 || offset > length || count > length - offset) {
                    throw IOException("Read outside input")
                }
                val bytes = ByteArray(count)
                val buffer = ByteBuffer.wrap(bytes)
                while (buffer.hasRemaining()) {
                    val read = channel.read(buffer, offset + buffer.position())
                    // A read that returns no bytes fails instead of looping forever.
                    if (read <= 0) throw IOException("Short read")
                }
                return bytes
            }
            override fun close() = channel.close()
        }
    }
}
