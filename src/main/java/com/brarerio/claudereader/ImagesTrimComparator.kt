/*
 * Lets File lists be sorted by their lastModified times.
 */
package com.brarerio.claudereader

import java.io.File
import kotlin.comparisons.compareValues

// Orders files oldest first by last modification time.
internal class ImagesTrimComparator : Comparator<File> {

    override fun compare(a: File, b: File): Int {
        // Equal times compare as 0, so a stable sort keeps such files in their input order.
        return compareValues(a.lastModified(), b.lastModified())
    }
}
