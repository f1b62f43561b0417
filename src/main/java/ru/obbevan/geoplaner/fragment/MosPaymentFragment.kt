/*
 * Shows a web sign-in page inside a fragment, with a progress dialog covering the first load.
 * onViewCreated shows the dialog, sets up the WebView and its client, then starts loading; the
 * client's onPageFinished hides the dialog. onBackKey lets the host activity send back presses
 * into the WebView's history before its own handling.
 */
package ru.obbevan.geoplaner.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import org.jetbrains.anko.indeterminateProgressDialog
import ru.obbevan.geoplaner.R

class MosPaymentFragment : Fragment() {

    /**
     * Lazy, so requireActivity is only called after the fragment is attached; the same dialog
     * instance is both shown and dismissed.
     */
    val loadingDialog by lazy { requireActivity().indeterminateProgressDialog("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435", "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430") }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mos_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shown before loadUrl so it covers the whole first page load.
        loadingDialog.show()

        requireView().findViewById<WebView>(R.id.mos_payment_fragment_webview).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true

            // A value of 1 lets pages render text at whatever small size they ask for.
            settings.minimumFontSize = 1
            settings.minimumLogicalFontSize = 1

            webViewClient = object : WebViewClient() {
                // Only pages on the mos.ru host are loaded in the WebView; other navigations are blocked
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
                ): Boolean {

                    // The host must equal the string exactly: returning false lets the WebView
                    // load the URL, and returning true cancels the navigation.
                    return when (Uri.parse(url!!).host) {
                        "mos.ru" -> false
                        else -> true
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Runs for every finished page, not only the first, so each later load also
                    // calls dismiss.
                    loadingDialog.dismiss()
                }
            }
        }.loadUrl("https://www.mos.ru/api/oauth20/v1/frontend/json/ru/process/enter?redirect=https%3A%2F%2Fwww.mos.ru")

    }

    /**
     * Returns true when the press was used to go back in the WebView history; false tells the
     * caller to handle it, for example when there is no history.
     */
    fun onBackKey(): Boolean {
        val webView = requireView().findViewById<WebView>(R.id.mos_payment_fragment_webview)

        if (webView != null && webView.canGoBack()) {
            webView.goBack()

            return true
        }

        return false
    }
}
