package de.jalvivan.q.android.misc

/**
 * Generic server reply: a success flag plus an optional error, parsed from JSON.
 */
data class DefaultResponse(val success: Boolean, val error: Error?)
