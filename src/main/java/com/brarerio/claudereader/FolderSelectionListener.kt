/*
 * Reacts to spinner selection by comparing the position with the folder count.
 */
package com.brarerio.claudereader

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

/** Shows the folder-name field only for the entries after the folder list. */
class FolderSelectionListener(
    private val folderInput: EditText,
    private val folders: List<String>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(adapter: AdapterView<*>, view: View?, position: Int, id: Long) {
        // With 3 folders, positions 0–2 hide the field, position 3 shows it with the new-folder
        // hint, and 4 or more show it with the name-or-path hint.
        folderInput.visibility = if (position >= folders.size) View.VISIBLE else View.GONE
        folderInput.hint = if (position == folders.size) "Name for the new folder"
        else "Folder name or full path on the PC"
    }

    override fun onNothingSelected(adapter: AdapterView<*>?) {}
}
