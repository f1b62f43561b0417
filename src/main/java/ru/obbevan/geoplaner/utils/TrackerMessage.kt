/*
 * Holds one message with its timestamp, kind and tracker id; the three nullable payload fields
 * start null and are set after construction.
 */
package ru.obbevan.geoplaner.utils

import ru.obbevan.geoplaner.net.entity.TrackerAnyMessageDTO
import ru.obbevan.geoplaner.net.entity.TrackerAudioMessageDTO

class TrackerMessage(val timestamp: Long, val type: MessageType, val trackerId: Long) {

    var textMessage: String? = null
    var userMessage: TrackerAudioMessageDTO? = null
    var trackerMessage: TrackerAnyMessageDTO? = null

    enum class MessageType {
        USER,
        TRACKER,
        TEXT
    }
}
