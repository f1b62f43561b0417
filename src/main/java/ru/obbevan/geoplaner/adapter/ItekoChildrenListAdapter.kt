/*
 * Lists ItekoChild entries with their name, group and an optional activation label. The label
 * appears only when the child's first card is in an active state and a tracker in the fragment's
 * user profile has a deviceId equal to that card's printed number. Tapping a row stores the child
 * in the fragment's selectedChild and then asks the fragment to register a smart watch for its
 * contractID. This adapter reads and writes MoskvActivationFragment state directly, so that
 * fragment must expose userContext and selectedChild.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.MoskvActivationFragment
import ru.obbevan.geoplaner.net.entity.ItekoChild

class ItekoChildrenListAdapter(val children: List<ItekoChild>,
                               val fragment: MoskvActivationFragment)
    : RecyclerView.Adapter<ItekoChildrenListAdapter.ItekoChildrenListViewHolder>() {

    class ItekoChildrenListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItekoChildrenListViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.moskv_child_list_item, parent, false)
        return ItekoChildrenListViewHolder(view)
    }

    override fun getItemCount() = children.size

    override fun onBindViewHolder(holder: ItekoChildrenListViewHolder, position: Int) {
        holder.itemView.apply {
            findViewById<TextView>(R.id.moskv_child_list_item_name).apply {
                text = "${children[position].firsName} ${children[position].secondName}"
            }

            // The label is hidden first so a recycled row never shows another child's activation.
            // It becomes visible again only when every check below passes.
            findViewById<TextView>(R.id.moskv_child_activation_status).visibility = View.GONE
            // Only the first card is examined. An empty card list leaves the label hidden.
            if(children[position].cardInfo.isNotEmpty()) {
                val card = children[position].cardInfo[0]
                // The state check is a substring match, so any state text containing this word
                // counts as active.
                if(card.state.contains("активна")) {
                    // The tracker registered with this card's printed number, if any
                    val watch = fragment.userContext.userProfile.trackers.firstOrNull { watch ->
                        watch.deviceId == card.cardPrintedNo
                    }

                    // An active card with no matching tracker still leaves the label hidden.
                    if(watch != null) {
                        findViewById<TextView>(R.id.moskv_child_activation_status).apply {
                            visibility = View.VISIBLE
                            text = "Активирован у ${watch.name}"
                        }
                    }
                }
            }

            findViewById<TextView>(R.id.moskv_child_list_item_class).apply {
                text = children[position].groupName
            }

            findViewById<RelativeLayout>(R.id.moskv_child_list_item_layout).apply {
                setOnClickListener {
                    // selectedChild is assigned before registerSmartWatch runs, so the fragment
                    // can read the child while handling the registration.
                    fragment.selectedChild = children[position]
                    fragment.registerSmartWatch(children[position].contractID)
                }
            }
        }
    }
}
