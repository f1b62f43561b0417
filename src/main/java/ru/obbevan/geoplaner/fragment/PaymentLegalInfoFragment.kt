/*
 * Shows a legal text page from the app's assets in a non-cancelable dialog that holds a
 * JavaScript-enabled web view. The caller sets initialLink before show(), and for an agreement
 * also sets shouldAgree and fragment; onCreateDialog reads all of these when it builds the dialog.
 * With shouldAgree, the accept and cancel buttons report the choice back to the top-up dialog
 * through fragment; otherwise a single OK button just closes the dialog.
 */
package ru.obbevan.geoplaner.fragment

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.jetbrains.anko.indeterminateProgressDialog
import ru.obbevan.geoplaner.R

class PaymentLegalInfoFragment : DialogFragment() {

    /**
     * Receives the accept or decline result and must be non-null when shouldAgree is true, because
     * both button handlers dereference it.
     */
    var fragment: PaymentTopUpDialogFragment? = null
    /**
     * Kept so onBackKey can find the web view after the dialog is built; it is null until
     * onCreateDialog runs.
     */
    var inflatedView: View? = null
    /**
     * Must be set before the dialog is created, because loadUrl dereferences it.
     */
    var initialLink: LegalInfoLinks? = null
    /**
     * Chooses between the accept and cancel button pair and the single OK button.
     */
    var shouldAgree = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        // Inflated with a null parent because the AlertDialog attaches the view through setView.
        val mainView = requireActivity().layoutInflater.inflate(R.layout.fragment_payment_legal_info, null)
        inflatedView = mainView
        mainView.findViewById<WebView>(R.id.payment_legal_info_webview).run {
            settings.run {
                javaScriptEnabled = true
            }

            webViewClient = object : WebViewClient() {
                // Only local file pages are loaded inside the web view
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?) =
                    !url!!.startsWith("file")

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                }
            }
            loadUrl(initialLink!!.url)
        }
        builder.setView(mainView)
        // Not cancelable, so with shouldAgree the user must press accept or cancel and the switch
        // state is always settled. The dialog fragment sets the dialog's flag from its own.
        builder.setCancelable(false)
        isCancelable = false
        if (shouldAgree) {
            builder.setPositiveButton("Принимаю") { dialog, _ ->
                fragment!!.acceptRecurrentAgreement()
                dialog.dismiss()
            }
            builder.setNegativeButton("Отмена") { dialog, _ ->
                fragment!!.declineRecurrentAgreement()
                dialog.dismiss()
            }
        } else builder.setPositiveButton("Ок") { dialog, _ -> dialog.dismiss() }
        return builder.create()
    }

    // Navigates back inside the web view; returns true if the key was handled
    fun onBackKey(): Boolean {
        // Returns false when the view is not inflated yet or the web view has no earlier page,
        // which leaves the key to the caller.
        val webView = inflatedView?.findViewById<WebView>(R.id.payment_legal_info_webview)
        webView?.run {
            if (canGoBack()) {
                goBack()
                return true
            }
            return false
        }
        return false
    }

    /**
     * Created from the hosting activity on first access only.
     */
    val loadingDialog: ProgressDialog by lazy {
        requireActivity().indeterminateProgressDialog(
            "Пожалуйста, подождите", "Загрузка")
    }

    /**
     * Each constant points to a bundled HTML page, so the file-scheme check in the web view client
     * lets it load in place.
     */
    enum class LegalInfoLinks (val url: String) {
        RECURRENT("file:///android_asset/html/recurrentPayments.html"),
        TELEMATICS("file:///android_asset/html/telematic.html"),
    }

}
