/*
 * Keeps a DrawView, index, layout, int array and scale, so that a click can pass them to
 * Images.onClickLambda together with the clicked view.
 */
package com.brarerio.claudereader

import android.view.View
import android.widget.LinearLayout

// Click listener that forwards its captured values to the Images handler.
internal class ImagesExternalSyntheticLambda8(
    val drawView: DrawView,
    val index: Int,
    val layout: LinearLayout,
    val values: IntArray,
    val scale: Float
) : View.OnClickListener {

    override fun onClick(view: View) {
        Images.onClickLambda(drawView, index, layout, values, scale, view)
    }
}
