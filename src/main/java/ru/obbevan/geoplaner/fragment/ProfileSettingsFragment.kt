/*
 * Shows and edits the user's profile settings: name, phone, email, time zone, diary region, map
 * provider, password, passport page and auto-login. Once the activity exists, it either draws the
 * cached profile at once or, while no time zone is cached, calls loadProfile first. updateData
 * fills each view from userContext.userProfile and shared preferences, and wires one click
 * listener per row, each given this fragment. The save methods reject blank input with a toast and
 * then launch a main-dispatcher coroutine in GlobalScope, which is not tied to this fragment's
 * lifecycle.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.i18n.phonenumbers.PhoneNumberUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.selector

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.Dnevnik
import ru.obbevan.geoplaner.net.entity.TimeZone
import ru.obbevan.geoplaner.utils.TileProviders

import splitties.toast.toast

/**
 * When isFromDnevnik is true, every updateData call opens the region selector straight away, and
 * picking a region closes this screen.
 */
class ProfileSettingsFragment(val isFromDnevnik: Boolean = false) : Fragment() {
    val log = AnkoLogger(ProfileSettingsFragment::class.java)
    /**
     * These lazy properties cast the application to Geoplaner on first access, so that access
     * needs an attached activity; requireActivity throws otherwise.
     */
    val userContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val apiClient by lazy { (requireActivity().application as Geoplaner).apiClient }
    val sharedPreferences by lazy { (requireActivity().application as Geoplaner).sharedPreferences }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val version = requireView().findViewById<TextView>(R.id.profile_settings_version)
        version.text = "Версия: 4.3.23"

        requireView().findViewById<ImageView>(R.id.profile_bar_back).setOnClickListener {
            // The back arrow pops this fragment synchronously, returning to whatever was
            // underneath.
            requireFragmentManager().popBackStackImmediate()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A null time zone is taken as "profile not loaded yet"; updateData dereferences it with
        // !!, so it only runs here once the time zone is set.
        if (userContext.userProfile.timeZone == null) {
            loadProfile()
        } else {
            updateData()
        }
    }

    fun loadProfile() {
        GlobalScope.launch(Dispatchers.Main) { loadProfileAsync() }
    }

    fun updateData() {
        val name = requireView().findViewById<TextView>(R.id.profile_settings_name)
        name.text = userContext.userProfile.fio
        requireView().findViewById<RelativeLayout>(R.id.profile_settings_name_layout).setOnClickListener(NameClickListener(this))

        val phoneNumber = requireView().findViewById<TextView>(R.id.profile_settings_phone_number)
        // The stored number is parsed with "+" prepended and RU as the fallback region. For
        // example, "7" followed by ten digits comes out as "+7" with grouped digits. A null number
        // becomes "+null", which fails to parse, so the catch shows "".
        phoneNumber.text = PhoneNumberUtil.getInstance().run {
            try {
                format(parse("+"+userContext.userProfile.phoneNumber, "RU"), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
            } catch (e: Exception) {
                userContext.userProfile.phoneNumber ?: ""
            }
        }

        val email = requireView().findViewById<TextView>(R.id.profile_settings_email)
        email.text = userContext.userProfile.email
        requireView().findViewById<LinearLayout>(R.id.profile_settings_email_layout).setOnClickListener(EmailClickListener(this))

        val timezone = requireView().findViewById<TextView>(R.id.profile_settings_timezone)
        timezone.text = userContext.userProfile.timeZone!!.displayName
        requireView().findViewById<LinearLayout>(R.id.profile_settings_timezone_layout).setOnClickListener(TimezoneClickListener(this))

        // Negative stored ids fall back to the first region
        val dnevnikId = sharedPreferences.getInt("dnevnikId", 0).coerceAtLeast(0)

        // Only the lower bound is clamped, so the stored id must be below the number of Dnevnik
        // entries. The safe call skips the label if the layout lacks this view.
        requireView().findViewById<TextView>(R.id.profile_settings_dnevnik)?.text = Dnevnik.values()[dnevnikId].displayName
        requireView().findViewById<LinearLayout>(R.id.profile_settings_dnevnik_layout).setOnClickListener(DnevnikClickListener(this))
        // The chosen index is saved as dnevnikId in the same Dnevnik.values() order that is read
        // back above.
        if(isFromDnevnik){
            requireActivity().selector(
                "Выберите новый регион для дневника",
                Dnevnik.values().map { it.displayName }){_, index ->
                sharedPreferences.edit().putInt("dnevnikId", index).apply()
                requireView().findViewById<TextView>(R.id.profile_settings_dnevnik)?.text = Dnevnik.values()[index].displayName
                requireFragmentManager().popBackStackImmediate()
            }
        }
        // A missing map_type reads as "default" and shows Google Maps. Any unrecognised value
        // shows an empty label.
        requireView().findViewById<TextView>(R.id.profile_settings_maps).text = when (sharedPreferences.getString("map_type", "default")) {
            "default" -> "Google Maps"
            "2gis" -> TileProviders.DOUBLEGIS_TILES.providerName
            "osm" -> TileProviders.OSM_TILES.providerName
            else -> ""
        }
        requireView().findViewById<LinearLayout>(R.id.profile_settings_maps_layout).setOnClickListener(MapTypeClickListener(this))

        requireView().findViewById<RelativeLayout>(R.id.profile_settings_change_password).setOnClickListener(PasswordChangeClickListener(this))

        requireView().findViewById<RelativeLayout>(R.id.profile_settings_passport_layout).setOnClickListener{
            // The passport screen is added on top of map_fragment_container rather than replacing
            // it, and it goes on the back stack so that Back returns here.
            val fragment = Fragment.instantiate(requireContext(), PassportFragment::class.java.name)
            requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.map_fragment_container, fragment)
                .addToBackStack(null).commit()
        }

        // A non-empty saved password means auto-login credentials exist. Only then is the disable
        // row shown; tapping it blanks both stored keys and hides the row again.
        val loginPassword = sharedPreferences.getString("login-password", "")!!
        if(loginPassword.isNotEmpty()){
            requireView().findViewById<RelativeLayout>(R.id.profile_settings_disable_autologin).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.profile_settings_disable_autologin).setOnClickListener {
                sharedPreferences.edit().putString("login-phonenumber", "").putString("login-password","").apply()
                toast("Автовход выключен")
                requireView().findViewById<RelativeLayout>(R.id.profile_settings_disable_autologin).visibility = View.GONE
            }
        }
    }

    fun saveFio(fio: String) {
        // isBlank also rejects whitespace-only names, so "   " gets the toast and is not sent.
        if (fio.isBlank()) {
            toast("Пожалуйста, введите ФИО")
            return
        }

        GlobalScope.launch(Dispatchers.Main) { saveFioAsync(fio) }
    }

    fun savePhoneNumber(number: String) {
        if (number.isBlank()) {
            toast("Пожалуйста, введите новый номер телефона")
            return
        }

        GlobalScope.launch(Dispatchers.Main) { savePhoneNumberAsync(number) }
    }

    fun saveEmail(email: String) {
        if (email.isBlank()) {
            toast("Пожалуйста, введите новый email")
            return
        }

        GlobalScope.launch(Dispatchers.Main) { saveEmailAsync(email) }
    }

    /**
     * Unlike the other save methods, the time zone is passed on without any check.
     */
    fun saveTimezone(tz: TimeZone) {
        GlobalScope.launch(Dispatchers.Main) { saveTimezoneAsync(tz) }
    }

    fun setNewPassword(oldPassword: String, newPassword: String, newPasswordRepeat: String) {
        // The checks run in order and stop at the first failure, so only one toast is shown. The
        // repeat must equal the new password exactly, including case.
        if (oldPassword.isBlank()) {
            toast( "Пожалуйста, введите старый пароль")
            return
        }
        if (newPassword.isBlank()) {
            toast( "Пожалуйста, введите новый пароль")
            return
        }
        if (newPasswordRepeat.isBlank()) {
            toast( "Пожалуйста, повторите новый пароль")
            return
        }
        if (newPassword != newPasswordRepeat) {
            toast( "Новые пароли не совпадают")
            return
        }

        // This calls the two-argument setNewPassword overload, not this method again, since the
        // argument counts differ.
        GlobalScope.launch(Dispatchers.Main) { setNewPassword(oldPassword, newPassword) }
    }
}
