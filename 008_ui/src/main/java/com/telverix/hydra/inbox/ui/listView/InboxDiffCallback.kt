/*
 * Compares old and new inbox lists for DiffUtil: rows match by messageId, and matched rows are
 * rebound unless equal.
 */
package com.telverix.hydra.inbox.ui.listView

import androidx.recyclerview.widget.DiffUtil
import com.telverix.hydra.inbox.core.model.InboxMessage

class InboxDiffCallback(
    private val oldList: List<InboxMessage>,
    private val newList: List<InboxMessage>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].messageId == newList[newItemPosition].messageId

    /**
     * Depends on InboxMessage.equals to decide which field differences count as a change.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition] == newList[newItemPosition]
}
