package com.brarerio.claudereader

// A named, saved set of pins for one chat.
class PinSet(val name: String, val at: Long, val pins: List<Pin>)
