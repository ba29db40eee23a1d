/*
 * Declares private integer constants: four distinct request codes and three upper limits.
 */
package com.brarerio.claudereader

private const val MIC_REQUEST = 7
private const val PICK_REQUEST = 8
private const val FILE_REQUEST = 9
private const val PHOTO_REQUEST = 10
private const val MAX_PICTURES = 4
private const val MAX_FILES = 4
private const val MAX_FILE_BYTES = 12_000_000
