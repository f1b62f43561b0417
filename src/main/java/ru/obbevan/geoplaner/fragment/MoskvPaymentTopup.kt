/*
 * Shows how to top up a tracker's contract account. The account number comes from the parent
 * fragment's tracker, can be copied to the clipboard, and bank rows open the matching banking app.
 * The lazy properties read shared objects from the application class on first use, so they must
 * not be read before the fragment is attached to an activity. onViewCreated wires every click
 * handler after onCreateView has inflated the layout, and the back icon pops the fragment back
 * stack.
 */
package ru.obbevan.geoplaner.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.indeterminateProgressDialog

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.utils.Utils

class MoskvPaymentTopup : Fragment() {

    val log = AnkoLogger(MoskvPaymentTopup::class.java)

    val userContext: UserContext by lazy {
        (requireActivity().application as Geoplaner).userContext
    }
    val apiClient: ApiClient by lazy {
        (requireActivity().application as Geoplaner).apiClient
    }
    val utils: Utils by lazy {
        (requireActivity().application as Geoplaner).utils
    }

    var tracker: ProfileTrackerDTO? = null

    val loadingDialog by lazy {
        requireActivity().indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_moskv_payment_topup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast assumes this fragment is a child of MoskvInfoFragment; a different or missing
        // parent makes it throw.
        tracker = (parentFragment as MoskvInfoFragment).tracker

        val contractIdView = requireView().findViewById<TextView>(R.id.moskv_payment_topup_contactId)
        // The parent's tracker must already be set, because the !! throws if it is null.
        contractIdView.text = tracker!!.isppContractId.toString()
        val copyContractId = requireView().findViewById<ImageView>(R.id.moskv_payment_topup_copy)
        copyContractId.setOnClickListener {
            val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The copied text is read again from tracker when the icon is tapped, not from the
            // TextView.
            val clipInfo = ClipData.newPlainText("OBBEVAN phone number", tracker!!.isppContractId.toString())
            clipboard.setPrimaryClip(clipInfo)

            Toast.makeText(
                requireActivity(),
                "Номер лицевого счёта был скопирован в буффер обмена",
                Toast.LENGTH_SHORT
            ).show()
        }

        val mosPortalLayout = requireView().findViewById<RelativeLayout>(R.id.moskv_payment_topup_mos_portal)
        mosPortalLayout.setOnClickListener {

        }

        val sberBankLayout = requireView().findViewById<RelativeLayout>(R.id.moskv_payment_topup_sberbank)
        sberBankLayout.setOnClickListener {
            // Only the package name matters here; startActivity below falls back to the store page
            // when this app is absent.
            startActivity(requireActivity().applicationContext, "ru.sberbankmobile")
        }

        val vtbBankLayout = requireView().findViewById<RelativeLayout>(R.id.moskv_payment_topup_vtb)
        vtbBankLayout.setOnClickListener {
            startActivity(requireActivity().applicationContext, "ru.vtb24.mobilebanking.android")
        }

        val barBackBtn = requireView().findViewById<ImageView>(R.id.moskv_payment_topup_bar_back)
        // popBackStackImmediate pops at once, returning to the previous fragment before the click
        // handler ends.
        barBackBtn.setOnClickListener { requireFragmentManager().popBackStackImmediate() }
    }

    // Launches the installed app, or opens its store page when it is not installed
    fun startActivity(context: Context, packageName: String) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, which selects the market URI branch.
        var launchIntent = requireContext().packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent == null) {
            launchIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=${packageName}")
            }
        }
        // Added for both the launch and the store intent. The parameter context is ignored; the
        // fragment's own context starts the activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        requireContext().startActivity(launchIntent)
    }

}
