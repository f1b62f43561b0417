package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import ru.obbevan.geoplaner.R

/**
 * The shop inside the app: one WebView over the screen below it. Back pops it (it is added with
 * a back-stack entry). The argument "url" shows another page in it (the FAQ).
 */
class ShopBrowserFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shop_browser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // No page state is saved; each new view loads the url from the start.
        view.findViewById<WebView>(R.id.shop_browser_webview).apply {
            settings.javaScriptEnabled = true
            // Links open in this view, not in an outside browser.
            webViewClient = WebViewClient()
            // With no arguments or no "url" argument, the shop page is opened.
            loadUrl(arguments?.getString("url") ?: SHOP_URL)
        }
    }

    companion object {
        /** Placeholder: the shop address is not in the code. */
        const val SHOP_URL = "https://app.example/shop/"

        /** Placeholder: the FAQ address is not in the code. */
        const val FAQ_URL = "https://app.example/faq/"
    }
}
