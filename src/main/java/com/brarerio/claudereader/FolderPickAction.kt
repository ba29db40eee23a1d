/*
 * Wraps a folder-picker confirm as a no-argument function: it keeps the picker's views, folder
 * list, parent path, shared choice holder and typed reply, and hands them all to
 * MainActivity.confirmFolderPick when invoked.
 */
package com.brarerio.claudereader

import android.widget.EditText
import android.widget.Spinner
import kotlin.jvm.internal.Ref

/** Confirm action for a picker built from a spinner and text fields;
 *  the work is done by the activity. */
class FolderPickAction(
    private val folderInput: EditText,
    private val folders: List<String>,
    private val spinner: Spinner,
    private val nameInput: EditText,
    private val promptInput: EditText,
    private val activity: MainActivity,
    private val parentPath: String,
    private val choice: Ref.ObjectRef<String?>,
    private val typedReply: String
) : () -> Unit {
    /**
     * The activity is passed both as the receiver and again as an argument.
     */
    override fun invoke() {
        activity.confirmFolderPick(folderInput, folders, spinner, nameInput, promptInput, activity, parentPath, choice, typedReply)
    }
}
