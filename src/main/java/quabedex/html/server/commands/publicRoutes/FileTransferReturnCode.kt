/*
 * Messages and numeric codes for the two errors that make FileTransfer suppress its JSON reply.
 */
package quabedex.html.server.commands.publicRoutes

enum class FileTransferReturnCode(val msg:String, val code:Int) {
    UNKNOWN_ROUTE("Unknown request type", 1),
    MISSING_PARAMS("Missing request parameters", 2)
}
