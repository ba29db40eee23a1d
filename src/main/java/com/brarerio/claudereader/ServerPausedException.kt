/*
 * A separate IllegalStateException subtype carrying only a message, so handlers can catch it
 * apart.
 */
package com.brarerio.claudereader

class ServerPausedException(message: String) : IllegalStateException(message)
