/*
 * Signals, as an IOException, that the IPC endpoint's session changed.
 */
package link.roadio.riff.indexer.core.ipc.reliable

import java.io.IOException

class IpcSessionChanged : IOException("IPC endpoint session changed")
