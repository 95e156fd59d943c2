package de.jalvivan.q.android.misc

/**
 * Holds the error message from a server reply; the text may be null.
 */
data class Error(val errorText: String?)
