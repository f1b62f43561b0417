/*
 * Shows a fixed array of phonebook slots as editable cards, where the first three rows get a red
 * "SOS 1" to "SOS 3" label. Each phone field has its own TextWatcher that reformats it on every
 * edit. Each row's popup menu can clear the card, or open the contact picker through the fragment,
 * using the row position as the request code. Cards for empty slots are hidden. Once the last slot
 * is filled, the fragment's "add" row is hidden too.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.terrakok.phonematter.PhoneFormat

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.PhonebookFragment
import ru.obbevan.geoplaner.net.entity.PhoneBookItem

class PhonebookItemAdapter(val numbers: Array<PhoneBookItem?>, val fragment: PhonebookFragment) :
    RecyclerView.Adapter<PhonebookItemAdapter.PhonebookItemHolder>() {

    class PhonebookItemHolder(var view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return numbers.size
    }

    /**
     * Returning the position gives every row its own view type. RecyclerView only hands a pooled
     * holder back for the same type, so a holder built for one slot is never bound to another.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhonebookItemHolder {
        val inflater:LayoutInflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.phonebook_item, parent, false)
        return PhonebookItemHolder(view)
    }

    override fun onBindViewHolder(holder: PhonebookItemHolder, position: Int) {
        // onBindViewHolder adds a new TextWatcher and new click listeners on every call. Keeping
        // the holder out of the recycle pool stops these from piling up on a reused view.
        holder.setIsRecyclable(false)
        val id = holder.view.findViewById<TextView>(R.id.phonebook_item_id)
        // Only positions 0, 1 and 2 are labelled, as "SOS 1" to "SOS 3". At position 3 and beyond,
        // the label view is removed from the layout.
        if (position < 0 || position > 2) {
            id.visibility = View.GONE
        } else {
            id.text = "SOS ${position + 1}"
            id.setBackgroundResource(R.color.red)
        }

        val name = holder.view.findViewById<AppCompatEditText>(R.id.phonebook_item_name)
        name.setText(numbers[position]?.name)

        val number = holder.view.findViewById<AppCompatEditText>(R.id.phonebook_item_phone_number)
        // A null entry or a null phone leaves the field with whatever text the layout gives it.
        if (numbers[position] != null && numbers[position]?.phone != null) {
            number.setText(PhoneFormat(fragment.context).format(numbers[position]?.phone))
        }
        // Keeps the number formatted and starting with "+7"
        number.addTextChangedListener(object : TextWatcher {
            // The formatter and flag belong to this watcher only, so each row tracks its own
            // replacement state.
            var formatter = PhoneFormat(fragment.context)
            var alreadyReplaced = false

            override fun afterTextChanged(s: Editable?) {
                val formattedNumber = formatter.format(s.toString())
                // Editing the Editable inside afterTextChanged calls this watcher again. This
                // comparison ends the recursion once the text already equals its formatted form.
                if (s.toString() != formattedNumber) {
                    s!!.replace(0, s.length, formattedNumber)
                }
                // A lone character without a plus gets one in front, e.g. "9" becomes "+9". That
                // new length of 2 can then trigger the 7 insertion below.
                if (s!!.isNotEmpty() && s[0] != '+' && s.length <= 1) {
                    s.insert(0, "+")
                }
                // With two characters and no 7 after the "+", a 7 is inserted once and the
                // formatter switches to the "RU" region; "+9" becomes "+79". Later hits only
                // restore the default formatter, until the field is emptied.
                if (s.isEmpty()) alreadyReplaced = false
                if (s.isNotEmpty() && s.length == 2 && s[1] != '7') {
                    if (!alreadyReplaced) {
                        s.insert(1, "7")
                        formatter = PhoneFormat("RU", fragment.context)
                        alreadyReplaced = true
                    } else {
                        formatter = PhoneFormat(fragment.context)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        val menu = holder.view.findViewById<ImageView>(R.id.phonebook_item_menu)
        menu.setOnClickListener { it ->
            val popup = PopupMenu(fragment.context, menu)
            popup.setOnMenuItemClickListener {
                when(it.itemId) {
                    R.id.phonebook_item_delete -> {
                        // Clearing the fields runs the watcher on empty text, which resets
                        // alreadyReplaced for the next entry.
                        name.setText("")
                        number.setText("")
                        // The first card stays visible after deletion, so at least one slot is
                        // always on screen.
                        if (position != 0) {
                            val card = holder.view.findViewById<CardView>(R.id.phonebook_item_card)
                            card.visibility = View.GONE
                        }
                        true
                    }
                    R.id.phonebook_item_from_phone -> {
                        val contactPickerIntent = Intent(Intent.ACTION_PICK,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                        // The fragment receives the picked contact with requestCode equal to this
                        // row's position, which tells it which slot to fill.
                        fragment.startActivityForResult(contactPickerIntent, position)
                        true
                    }
                    else -> false
                }
            }
            popup.inflate(R.menu.phonebook_item_menu)
            popup.show()
        }

        val card = holder.view.findViewById<CardView>(R.id.phonebook_item_card)
        // && binds tighter than ||, so the card is hidden when the entry is null, or when both its
        // name and phone are null or empty.
        if (numbers[position] == null || numbers[position]?.name.isNullOrEmpty() &&
            numbers[position]?.phone.isNullOrEmpty()) {
            card.visibility = View.GONE
        } else if (position == numbers.size - 1) {
            val button = fragment.view?.findViewById<LinearLayout>(R.id.phonebook_add)
            button?.visibility = View.GONE
        }
    }
}
