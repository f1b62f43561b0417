/*
 * Confirmation dialog for deleting a chat message: yes removes it from the list and cache, then
 * deletes it remotely or refreshes; no does nothing.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

import ru.obbevan.geoplaner.utils.TrackerMessage

internal class DeleteMessageDialog(private val fragment: ChatFragment,
                          private val message: TrackerMessage) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("Да") {
            fragment.messages.remove(message)
            fragment.removeFromCache(message)
            when (message.type) {
                // Tracker messages must carry a non-null trackerMessage, whose id is passed on for
                // deletion.
                TrackerMessage.MessageType.TRACKER -> fragment.deleteVoiceMessage(message.trackerMessage!!.id)
                else -> fragment.updateData()
            }
        }
        builder.negativeButton("Нет") {}
    }
}
