package link.roadio.cuetree

import java.io.Closeable
import link.roadio.cuegrain.MediaInput

/** One already-open media scope. */
public interface OpenMedia : MediaInput, Closeable
