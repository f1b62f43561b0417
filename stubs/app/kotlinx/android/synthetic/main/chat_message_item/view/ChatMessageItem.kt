// Stub: stands in for the Kotlin Android Extensions synthetic accessors of layout chat_message_item
// on a View (kotlinx.android.synthetic.main.chat_message_item.view.*). The old compiler plugin that
// generated them does not exist for Kotlin 2, so each view the app uses by its bare id is a View
// extension property calling findViewById.
package kotlinx.android.synthetic.main.chat_message_item.view

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import ru.obbevan.geoplaner.R

/**
 * A missing id throws here, since each type is non-null; the plugin gave null.
 */
val View.chat_message_item_layout: View get() = findViewById<View>(R.id.chat_message_item_layout)
val View.chat_voice_message_layout: View get() = findViewById<View>(R.id.chat_voice_message_layout)
val View.chat_photo_message_layout: View get() = findViewById<View>(R.id.chat_photo_message_layout)
val View.chat_text_message_layout: View get() = findViewById<View>(R.id.chat_text_message_layout)
val View.chat_voice_message_play_stop: ImageButton get() = findViewById<ImageButton>(R.id.chat_voice_message_play_stop)
val View.chat_voice_message_timestamp: TextView get() = findViewById<TextView>(R.id.chat_voice_message_timestamp)
val View.chat_voice_message_tracker_name: TextView get() = findViewById<TextView>(R.id.chat_voice_message_tracker_name)
val View.chat_voice_message_length: TextView get() = findViewById<TextView>(R.id.chat_voice_message_length)
val View.chat_photo_message_timestamp: TextView get() = findViewById<TextView>(R.id.chat_photo_message_timestamp)
val View.chat_text_message_text: TextView get() = findViewById<TextView>(R.id.chat_text_message_text)
val View.chat_text_message_timestamp: TextView get() = findViewById<TextView>(R.id.chat_text_message_timestamp)
