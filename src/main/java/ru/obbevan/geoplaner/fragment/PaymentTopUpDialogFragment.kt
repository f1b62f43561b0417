/*
 * Builds the top-up dialog, where the user enters a whole-number sum and may turn on recurrent
 * payments before the parent PaymentFragment is asked to create the payment. The recurrent switch
 * is gated by a flag in the application's shared preferences. Until the flag is set, tapping the
 * switch opens PaymentLegalInfoFragment in agreement mode, which calls back
 * acceptRecurrentAgreement or declineRecurrentAgreement to store the flag and set the switch. Two
 * text links open the same legal dialog without buttons for agreeing. fragment must be set before
 * the proceed button is pressed.
 */
package ru.obbevan.geoplaner.fragment

import android.app.Dialog
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R

class PaymentTopUpDialogFragment : DialogFragment() {

    /**
     * The parent that performs the payment; the proceed handler dereferences it.
     */
    var fragment: PaymentFragment? = null
    /**
     * Held so the accept and decline callbacks can reach the switch; they fail if they are called
     * before onCreateDialog.
     */
    var inflatedView: View? = null
    /**
     * Resolved lazily because the activity is only available once the fragment is attached.
     */
    val sharedPreferences: SharedPreferences by lazy {
        (requireActivity().application as Geoplaner).sharedPreferences
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val mainView = requireActivity().layoutInflater.inflate(R.layout.fragment_payment_topup, null)
        inflatedView = mainView
        val topupSum = mainView.findViewById<AppCompatEditText>(R.id.payment_topup_sum)
        val recurrentSwitch = mainView.findViewById<Switch>(R.id.payment_topup_recurrent_switch)
        recurrentSwitch.setOnClickListener {
            // Nothing in this dialog clears the flag once it is set, so later taps toggle the
            // switch without showing the agreement again.
            if (!sharedPreferences.getBoolean("recurrent_agreement_accepted", false)) {
                // The switch has already toggled by the time its click listener runs; the legal
                // dialog's accept or cancel then forces it to true or false.
                PaymentLegalInfoFragment().apply {
                    initialLink = PaymentLegalInfoFragment.LegalInfoLinks.RECURRENT
                    fragment = this@PaymentTopUpDialogFragment
                    shouldAgree = true
                    show(this@PaymentTopUpDialogFragment.requireFragmentManager(), "legal")
                }
            }
        }
        mainView.findViewById<TextView>(R.id.payment_topup_telematics).setOnClickListener {
            PaymentLegalInfoFragment().apply {
                initialLink = PaymentLegalInfoFragment.LegalInfoLinks.TELEMATICS
                fragment = this@PaymentTopUpDialogFragment
                // Without shouldAgree the legal dialog shows only OK, so the switch is not
                // touched.
                show(this@PaymentTopUpDialogFragment.requireFragmentManager(), "legal")
            }
        }
        mainView.findViewById<TextView>(R.id.payment_topup_recurrent_agreement).setOnClickListener {
            PaymentLegalInfoFragment().apply {
                initialLink = PaymentLegalInfoFragment.LegalInfoLinks.RECURRENT
                fragment = this@PaymentTopUpDialogFragment
                show(this@PaymentTopUpDialogFragment.requireFragmentManager(), "legal")
            }
        }
        val button = mainView.findViewById<Button>(R.id.payment_topup_proceed)
        button.setOnClickListener {
            val sum = topupSum.text.toString()
            // Only non-empty strings of ASCII digits pass, so "250" becomes 250L, while "", "-5"
            // or "12.5" start no payment.
            val regex = Regex("^[0-9]+$")
            if (regex.matches(sum)) {
                // Runs createPayment in a coroutine on the main dispatcher, which starts after
                // this handler returns, so the switch is read after dismiss() below.
                GlobalScope.launch(Dispatchers.Main) {
                    if (recurrentSwitch.isChecked) {
                        fragment!!.createPayment(sum.toLong(), true)
                    } else {
                        fragment!!.createPayment(sum.toLong(), false)
                    }
                }
            }
            // The dialog closes whether or not the sum passed the check.
            dismiss()
        }
        topupSum.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                val regex = Regex("^[0-9]+$")
                // Keeps the proceed button in step with the same digits-only rule that the click
                // handler applies.
                button.isEnabled = regex.matches(p0!!.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        builder.setView(mainView)
        builder.setCancelable(false)
        builder.setNegativeButton("Отмена") { dialog, _ -> dialog.dismiss() }
        return builder.create()
    }

    fun acceptRecurrentAgreement() {
        // apply() writes to disk asynchronously but updates the in-memory value at once, so the
        // next switch tap already sees the flag.
        sharedPreferences.edit().putBoolean("recurrent_agreement_accepted", true).apply()
        inflatedView!!.findViewById<Switch>(R.id.payment_topup_recurrent_switch).isChecked = true
    }

    fun declineRecurrentAgreement() {
        // Undoes the toggle that the tap already made, which leaves recurrent payment off.
        inflatedView!!.findViewById<Switch>(R.id.payment_topup_recurrent_switch).isChecked = false
    }

}
