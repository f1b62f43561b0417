/*
 * Shows nearby Wi-Fi networks from the last scan in a dialog so one can be linked to a place being
 * edited, then hands that place back to the editor fragment. The caller has to set fragment,
 * newPlace, zoneLatitude and zoneLongitude before the user acts, because every path dereferences
 * them with !!. There are two paths. The negative button sends the place straight away.
 * saveWifiPoint first posts the chosen network with the zone coordinates and only then sends the
 * place.
 */
package ru.obbevan.geoplaner.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.PlacesWiFiListAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.HomeWifiStationsDTO
import ru.obbevan.geoplaner.net.entity.WalkRuleDTO

class PlacesWiFiListDialogFragment : DialogFragment() {
    val log = AnkoLogger<PlacesWiFiListDialogFragment>()

    /**
     * Lazy, so the Activity is looked up on first use inside the coroutine rather than at
     * construction, when none is attached yet.
     */
    val apiClient: ApiClient by lazy {
        (requireActivity().application as Geoplaner).apiClient
    }
    val userContext: UserContext by lazy {
        (requireActivity().application as Geoplaner).userContext
    }

    var fragment: PlaceEditorFragment? = null
    var newPlace: WalkRuleDTO? = null
    var zoneLatitude: Double? = null
    var zoneLongitude: Double? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val wifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        val builder = AlertDialog.Builder(context)

        val inflater = requireActivity().layoutInflater
        val view: View = inflater.inflate(R.layout.fragment_places_wifi_list, null)

        val recyclerView: RecyclerView = view.findViewById(R.id.places_wifi_list_recycler)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // scanResults returns the results of the last completed scan; nothing here starts a new
        // scan, so the list can be stale or empty.
        val list = wifiManager.scanResults
        // The check is strict, so only signals above -60 dBm pass: -55 is kept, while -60 and -72
        // are dropped.
        val filteredList = list.filter {
            it.level > -60
        }
        recyclerView.adapter = PlacesWiFiListAdapter(filteredList, this@PlacesWiFiListDialogFragment)

        // Declining still forwards the place, so it only skips the Wi-Fi link. A null fragment or
        // newPlace here throws outside any try.
        builder.setView(view)
            .setNegativeButton("Нет, спасибо") { dialog, id ->
                // Save changes
                fragment!!.sendPlace(newPlace!!)
            }

        return builder
            .create()
    }

    /**
     * Runs on the main dispatcher and moves only the network call to IO. It then resumes on Main
     * for sendPlace and for the Toast.
     */
    fun saveWifiPoint(scanResult: ScanResult) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val stationsDTO = HomeWifiStationsDTO()
                stationsDTO.name = scanResult.SSID
                stationsDTO.wifiId = scanResult.BSSID
                // A null coordinate throws inside the try, so it ends in the error toast rather
                // than a crash.
                stationsDTO.gpsLatitude = zoneLatitude!!
                stationsDTO.gpsLongitude = zoneLongitude!!

                withContext(Dispatchers.IO) {
                    apiClient.linkHomeWifi(userContext.sessionId, stationsDTO)
                }

                // Reached only if linkHomeWifi returned without throwing, so a failed link never
                // sends the place.
                fragment!!.sendPlace(newPlace!!)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                Toast.makeText(
                    requireActivity(),
                    "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

}
