/*
 * Shows Wi-Fi scan results as cards labelled with their SSID. Tapping a card passes that
 * ScanResult to the dialog fragment's saveWifiPoint. Every bind also writes the scan result to the
 * log.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.net.wifi.ScanResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.PlacesWiFiListDialogFragment

class PlacesWiFiListAdapter(val scanResults: List<ScanResult>, val fragment: PlacesWiFiListDialogFragment) :
        RecyclerView.Adapter<PlacesWiFiListAdapter.PlacesWiFiListViewHolder>() {

    /**
     * The AnkoLogger is built from this class, so log lines are tagged with the adapter's class
     * name.
     */
    val log: AnkoLogger = AnkoLogger(PlacesWiFiListAdapter::class.java)

    override fun getItemCount(): Int {
        return scanResults.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlacesWiFiListViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.places_wifi_list_item, parent, false)
        return PlacesWiFiListViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlacesWiFiListViewHolder, position: Int) {
        val ssid = holder.itemView.findViewById<TextView>(R.id.places_wifi_list_item_ssid)
        // Networks with a hidden SSID show whatever empty or blank value the scan reports.
        ssid.text = scanResults[position].SSID

        holder.itemView.findViewById<CardView>(R.id.places_wifi_list_item_card).setOnClickListener {
            // The ScanResult is looked up again when clicked, using the position captured at bind
            // time.
            fragment.saveWifiPoint(scanResults[position])
        }
        // This runs on every bind, including rebinds while scrolling, so one network can be logged
        // many times.
        log.info {scanResults[position].toString()}
    }

    class PlacesWiFiListViewHolder(item: View) : RecyclerView.ViewHolder(item)
}
