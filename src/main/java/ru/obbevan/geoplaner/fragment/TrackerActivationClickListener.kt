/*
 * Handles taps on the tracker's activation control. A set contract id means the service is active,
 * so the tap asks for confirmation through an alert set up by the settings fragment. Otherwise it
 * opens the activation screen over the map container.
 */
package ru.obbevan.geoplaner.fragment

import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import org.jetbrains.anko.alert
import ru.obbevan.geoplaner.R

/**
 * Проксирует клик
 * 1. Если транслятор не активирован, то запускает процесс
 * 2. Если активирован, показывает подтверждение деактивации
 *
 */
internal class TrackerActivationClickListener(private val settingsFragment: TrackerSettingsFragment) : View.OnClickListener {
	override fun onClick(view: View) {
		// Null and zero both count as not activated.
		if (settingsFragment.tracker.isppContractId != null && settingsFragment.tracker.isppContractId != 0L) {
			settingsFragment.requireActivity().alert(
					"Вы действительно хотите деактивировать услугу «Москвёнок»?",
					title = null,
					init = settingsFragment.MoskvDeactivationAlert()
			).show()
		} else {
			Log.i("MOSKVENOKFIX", "============ACTIVATING============")
			Log.i("MOSKVENOKFIX", settingsFragment.tracker.toString() + "; " + settingsFragment.tracker.isppContractId)
			val fragment = Fragment.instantiate(
					settingsFragment.requireContext(),
					MoskvActivationFragment::class.java.name
			) as MoskvActivationFragment
			// A non-empty profile token tells the activation screen to skip registration.
			if (settingsFragment.userContext.userProfile.isppToken != null && settingsFragment.userContext.userProfile.isppToken != "")
				fragment.withoutIsppRegistration = true
			fragment.tracker = settingsFragment.tracker
			fragment.callerFragment = settingsFragment

			val ft = settingsFragment.requireFragmentManager().beginTransaction()
			// Using add rather than replace keeps the settings fragment underneath.
			ft.add(R.id.map_fragment_container, fragment)
			// Pressing back undoes this transaction and returns to settings.
			ft.addToBackStack(null)
			ft.commit()
		}
	}

}
