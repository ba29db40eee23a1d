/*
 * Keeps a DrawView, index, swatch row, colours and density, so that a click can pass them to
 * Images.pickSwatch together with the clicked view.
 */
package com.brarerio.claudereader

import android.view.View
import android.widget.LinearLayout

// Click listener that forwards its captured values to the Images handler.
internal class SwatchClickListener(
    val drawView: DrawView,
    val index: Int,
    val swatches: LinearLayout,
    val colours: IntArray,
    val density: Float
) : View.OnClickListener {

    override fun onClick(view: View) {
        Images.pickSwatch(drawView, index, swatches, colours, density, view)
    }
}
