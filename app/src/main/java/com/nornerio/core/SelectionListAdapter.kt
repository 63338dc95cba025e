/*
 * Keeps a map of selected ids beside a ListAdapter's list and reports the selected count to one
 * external callback. Subclasses map positions to ids through getSelectionId. Taps go through
 * updateSelection, which toggles the id and redraws that row. Both deleteAllSelected and canGoBack
 * clear the selection.
 */
package com.nornerio.core

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

abstract class SelectionListAdapter<T : Any, VH : RecyclerView.ViewHolder>(
    diffCallback: DiffUtil.ItemCallback<T>
) : ListAdapter<T, VH>(diffCallback) {

    var externalCallback: ((Int) -> Unit)? = null
    val selectionStates = HashMap<Int, Boolean>()

    /**
     * For example, states {3 true, 5 false, 7 true} return ids 3 and 7 in map order, set both to
     * false and call updateState for each; the external count is not refreshed here.
     */
    fun deleteAllSelected(): ArrayList<Int> {
        val ids = ArrayList<Int>()
        for (key in selectionStates.keys) {
            if (selectionStates[key] == true) {
                ids.add(key)
                selectionStates[key] = false
                updateState(key)
            }
        }
        return ids
    }

    /**
     * Returns true only when nothing was selected; otherwise it clears every selection, redraws
     * and returns false, so the caller can treat back as consumed.
     */
    fun canGoBack(): Boolean {
        var selectionReset = true
        for (key in selectionStates.keys) {
            if (selectionStates[key] == true) {
                selectionStates[key] = false
                selectionReset = false
            }
        }
        if (!selectionReset) {
            notifyDataSetChanged()
            updateExternalUi()
        }
        return selectionReset
    }

    fun updateExternalUi() {
        externalCallback?.invoke(if (selectionStates.isEmpty()) 0 else selectionStates.count { it.value })
    }

    fun setExternalUiCallback(callback: ((Int) -> Unit)) {
        externalCallback = callback
    }

    abstract fun getSelectionId(adapterPosition: Int): Int

    fun updateSelection(adapterPosition: Int) {
        val id = getSelectionId(adapterPosition)
        // an unknown id counts as unselected, so it becomes selected
        selectionStates[id] = selectionStates[id] != true
        notifyItemChanged(adapterPosition)
        updateExternalUi()
    }

    open fun updateState(id: Int) = Unit
}
