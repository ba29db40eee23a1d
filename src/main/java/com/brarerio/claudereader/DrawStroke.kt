package com.brarerio.claudereader

import android.graphics.Path

/** A single drawn stroke; colour is fixed when the stroke starts. */
class DrawStroke(val colour: Int, val path: Path)
