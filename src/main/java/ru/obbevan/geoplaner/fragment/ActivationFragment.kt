/*
 * Inflates the activation layout and binds its four buttons to navigation methods of the hosting
 * ActivationActivity. Each click listener casts the host activity, so the fragment must be
 * attached to an ActivationActivity or the cast throws when a button is pressed.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.ActivationActivity

class ActivationFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_activation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is non-null here because onCreateView has already returned the inflated layout.
        this.view!!.findViewById<Button>(R.id.activation_obbevan).setOnClickListener {
            (activity as ActivationActivity).toObbevanActivation()
        }
        this.view!!.findViewById<Button>(R.id.activation_bracket).setOnClickListener {
            (activity as ActivationActivity).toBracketActivation()
        }
        this.view!!.findViewById<Button>(R.id.activation_other).setOnClickListener {
            (activity as ActivationActivity).toOtherTrackerActivation()
        }
        this.view!!.findViewById<Button>(R.id.activation_buy).setOnClickListener {
            (activity as ActivationActivity).openBrowserShop()
        }
    }
}
