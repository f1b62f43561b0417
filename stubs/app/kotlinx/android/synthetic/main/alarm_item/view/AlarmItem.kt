// Stub: stands in for the Kotlin Android Extensions synthetic accessors of layout alarm_item on a
// View (kotlinx.android.synthetic.main.alarm_item.view.*). The old compiler plugin that generated
// them does not exist for Kotlin 2, so each view the app uses by its bare id is a View extension
// property calling findViewById.
package kotlinx.android.synthetic.main.alarm_item.view

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import ru.obbevan.geoplaner.R

/**
 * Throws at once if the view is missing.
 */
val View.alarm_item_time: TextView get() = findViewById<TextView>(R.id.alarm_item_time)
val View.alarm_item_state: SwitchCompat get() = findViewById<SwitchCompat>(R.id.alarm_item_state)
val View.alarm_item_delete: View get() = findViewById<View>(R.id.alarm_item_delete)
