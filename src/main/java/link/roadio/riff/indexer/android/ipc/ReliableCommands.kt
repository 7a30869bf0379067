/*
 * Integer command codes used as the type of reliable packets sent with request and received
 * through receivePacket.
 */
package link.roadio.riff.indexer.android.ipc

/**
 * Codes are grouped by hundreds (100s, 200s, 300s). Each must stay distinct, because a packet
 * carries only this number as its type.
 */
object ReliableCommands {
    const val READ = 100; const val RESCAN = 101; const val QUIESCE_SAF = 102
    const val RESUME_SAF = 103; const val REBUILD = 104; const val QUIESCE_MIGRATION = 106
    const val ACTIVATE_STORAGE = 107; const val USER_STATE = 108
    const val STATUS = 200; const val SAF_LISTING = 201; const val ARTIFACT = 202
    const val RESULT = 203; const val USER_SAVED = 204
    const val BEGIN_SCAN = 300; const val END_SCAN = 301; const val RECOVER_SCAN = 302
    const val CLEAR_SCAN = 303; const val GET_DECODER_PLAN = 304
    const val SET_DECODER_PLAN = 305
    const val BEGIN_DECODER = 306; const val END_DECODER = 307
    const val FINISH_DECODER_RUN = 308; const val ADMIT_DECODER_BATCH = 309
    const val DECODER_WINDOW_COMPLETED = 310; const val DECODER_SAMPLE = 311
}
