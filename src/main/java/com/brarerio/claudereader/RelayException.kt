package com.brarerio.claudereader

/** A failed relay request, with a human-readable message. */
class RelayException(message: String) : Exception(message)
