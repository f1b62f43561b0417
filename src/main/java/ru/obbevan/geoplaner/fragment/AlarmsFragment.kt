/*
 * Shows the alarms of one tracker, picked by the "trackerId" argument, lets the user add, delete
 * and edit them, and sends them to the server. onActivityCreated loads the profile when needed,
 * copies the tracker's alarms into the mutable list `alarms` and binds that list to the
 * RecyclerView through AlarmItemAdapter, which also receives this fragment. The list is the shared
 * state: edits shown in row views reach it only through readAlarmsFromViews, which must run before
 * a removal or a save. A deletion is sent at once and the screen stays open; the save button sends
 * the list, reloads the profile and closes the screen.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.clans.fab.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.adapter.AlarmItemAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.AlarmItem
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO

import splitties.toast.toast

class AlarmsFragment : Fragment() {
	val log = AnkoLogger<AlarmsFragment>()

	val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }
	val apiClient: ApiClient by lazy { (requireActivity().application as Geoplaner).apiClient }

	/**
	 * Both stay null until the coroutine started in onActivityCreated sets them; the methods below
	 * dereference them with !!, so they must not run before that.
	 */
	var tracker: ProfileTrackerDTO? = null
	var alarms: MutableList<AlarmItem>? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_alarms, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		requireView().findViewById<FloatingActionButton>(R.id.alarms_add).setOnClickListener {
			addAlarm()
		}

		// The visible rows are copied into the list first, so the time and switch the user sees
		// are what gets sent.
		requireView().findViewById<FloatingActionButton>(R.id.alarms_save).setOnClickListener {
			readAlarmsFromViews()
			saveTrackerAlarms()
		}

		requireView().findViewById<ImageView>(R.id.alarms_bar_back).setOnClickListener {
			requireFragmentManager().popBackStack()
		}
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		GlobalScope.launch(Dispatchers.Main) {
			// The profile is fetched only when its trackers are null; the request runs on the IO
			// dispatcher and the result replaces userProfile back on the main thread.
			if (userContext.userProfile.trackers == null) {
				userContext.userProfile = withContext(Dispatchers.IO) {
					apiClient.getProfile(userContext.sessionId)
				}
			}

			tracker = userContext.userProfile.getTracker(requireArguments().getLong("trackerId"))
			// toMutableList makes a new list, so adds and removals here leave the profile's own
			// alarm list unchanged until the profile is reloaded.
			alarms = tracker?.alarms!!.toMutableList()

			// показать лейаут с кнопкой, если нет будильников
			if (alarms!!.isEmpty()) {
				val emptyLayout = requireView().findViewById<LinearLayout>(R.id.alarms_empty_layout)
				emptyLayout.visibility = View.VISIBLE
			}

			requireView().findViewById<RecyclerView>(R.id.alarms_recycler_view).layoutManager =
				LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
			requireView().findViewById<RecyclerView>(R.id.alarms_recycler_view).adapter =
				AlarmItemAdapter (alarms!!, requireActivity(), this@AlarmsFragment)
		}
	}

	/* Центр взаимодействия */

	fun deleteAlarm(position: Int) {
		// The rows are read while they still match the list; after the removal and data-set change
		// below no view holder is found and the edits would be lost.
		readAlarmsFromViews()
		// The removal is followed by notifyDataSetChanged, which rebinds every row from the
		// shortened list.
		alarms!!.removeAt(position)
		requireView().findViewById<RecyclerView>(R.id.alarms_recycler_view).adapter!!.notifyDataSetChanged()

		// показать или скрыть лейаут с кнопкой, если нет будильников
		if (alarms!!.isEmpty()) {
			val emptyLayout = requireView().findViewById<LinearLayout>(R.id.alarms_empty_layout)
			emptyLayout.visibility = View.VISIBLE
		} else {
			val emptyLayout = requireView().findViewById<LinearLayout>(R.id.alarms_empty_layout)
			emptyLayout.visibility = View.GONE
		}

		// The shortened list is sent to the server at once, without waiting for the save button.
		updateTrackerAlarms()
	}

	fun addAlarm() {
		// The new alarm is appended at the end and stays local until a save or a later deletion
		// sends the list.
		alarms!!.add(AlarmItem("08:00", "0111110", true))
		requireView().findViewById<RecyclerView>(R.id.alarms_recycler_view).adapter!!.notifyDataSetChanged()

		// показать или скрыть лейаут с кнопкой, если нет или есть будильники соответственно
		if (alarms!!.isEmpty()) {
			val emptyLayout = requireView().findViewById<LinearLayout>(R.id.alarms_empty_layout)
			emptyLayout.visibility = View.VISIBLE
		} else {
			val emptyLayout = requireView().findViewById<LinearLayout>(R.id.alarms_empty_layout)
			emptyLayout.visibility = View.GONE
		}
	}

	/* Вспомогательные методы */

	fun readAlarmsFromViews() {
		// Only positions that have a view holder, that is rows currently laid out, are read; the
		// rest keep their values in the list. With 10 alarms and rows 0 to 5 on screen, items 6 to
		// 9 are left as they are.
		val lastIndex = alarms!!.size - 1

		if (lastIndex < 0)
			return

		for (position in 0..lastIndex) {
			val recyclerView = requireView().findViewById<RecyclerView>(R.id.alarms_recycler_view)

			val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)

			if (viewHolder != null) {
				val timeTextView: TextView = viewHolder.itemView.findViewById(R.id.alarm_item_time)
				alarms!![position].time = timeTextView.text.toString()

				val isOnSwitchCompat: SwitchCompat = viewHolder.itemView.findViewById(R.id.alarm_item_state)
				alarms!![position].setIsOn(isOnSwitchCompat.isChecked)
			}
		}
	}

	fun saveTrackerAlarms() {
		// Network calls run on IO; the toast and the back-stack pop run on Main. On any exception
		// the screen stays open, the error is logged and an error toast is shown.
		GlobalScope.launch(Dispatchers.Main) {
			try {
				withContext(Dispatchers.IO) {
					val trackerId: Long = tracker!!.trackerId
					apiClient.saveProfileTrackerAlarms(userContext.sessionId, trackerId, alarms!!.toTypedArray())
					userContext.userProfile = apiClient.getProfile(userContext.sessionId)
				}

				toast("Будильники сохранены.")
				requireFragmentManager().popBackStack()
			} catch (e: Exception) {
				FirebaseCrashlytics.getInstance().log(e.toString())
				log.error(e.message)
				toast("Ошибка при обновлении данных. "
					+ "Пожалуйста, попробуйте снова через некоторое время или "
					+ "обратитесь в техническую поддержку."
				)
			}
		}
	}

	fun updateTrackerAlarms() {
		GlobalScope.launch(Dispatchers.Main) {
			try {
				withContext(Dispatchers.IO) {
					val trackerId: Long = tracker!!.trackerId
					apiClient.saveProfileTrackerAlarms(userContext.sessionId, trackerId, alarms!!.toTypedArray())
				}

				// The cast requires the host activity to be MapActivity; if it is not, the
				// ClassCastException is caught and logged below.
				userContext.userProfile = (activity as MapActivity).getUserProfile()
			} catch (e: Exception) {
				FirebaseCrashlytics.getInstance().log(e.toString())
				log.error(e.message)
			}
		}
	}

	/**
	 * Returning true reports the back key as handled after the screen is popped.
	 */
	fun onBackKey(): Boolean {
		requireFragmentManager().popBackStack()
		return true
	}
}
