/*
 * Lists the choices the storage-waiting dialog sends back through its dispatch callback.
 */
package link.roadio.riff.ui

internal enum class StorageStartupAction {
    REQUEST_RESET,
    AUTHORIZE_RECOVERY,
    CONFIRM_RESET,
    CANCEL_RESET,
}
