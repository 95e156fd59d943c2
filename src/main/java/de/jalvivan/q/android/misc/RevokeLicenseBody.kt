package de.jalvivan.q.android.misc

/**
 * JSON payload for the revoke call, serialized by Gson as key and uuid.
 */
data class RevokeLicenseBody(val key: String, val uuid: String)
