/*
 * Shows payment options for one contract number taken from the launching intent. The number can be
 * copied to the clipboard. Three rows open either a web portal in the browser or one of two
 * banking apps. The banking rows go through startActivity(Context, String), which falls back to
 * the store page. On Back, a MosPaymentFragment in the container gets the first chance to handle
 * the key. If it declines, the back stack is cleared and the container is hidden. With no such
 * fragment, the activity finishes.
 */
package ru.obbevan.geoplaner.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.MosPaymentFragment

import splitties.toast.createToast

class MoskvPaymentActivity : AppCompatActivity() {

    /**
     * This placeholder is shown when the intent carries no extras at all.
     */
    var contractId: String = "--"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moskv_payment)

        intent.extras?.let {
            // This line runs only when extras exist, and then "contractId" must be present; if it
            // is missing, the !! throws.
            contractId = getIntent().getStringExtra("contractId")!!
        }

        val idTextView = findViewById<TextView>(R.id.moskv_payment_activity_contactId)
        idTextView.text = contractId

        val copyImageView = findViewById<ImageView>(R.id.moskv_payment_activity_copy)
        copyImageView.setOnClickListener {
            val clipboard =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Contract Id", contractId)
            clipboard.setPrimaryClip(clip)
            createToast("Номер лицевого счёта был скопирован в буффер обмена", Toast.LENGTH_SHORT)
                .show()
        }

        val mosPortalRelLayout =
            findViewById<RelativeLayout>(R.id.moskv_payment_activity_mos_portal)
        mosPortalRelLayout.setOnClickListener {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://www.mos.ru/api/oauth20/v1/frontend/json/ru/process/enter?redirect=https%3A%2F%2Fwww.mos.ru"))
            )
        }

        val sberbankRelLayout = findViewById<RelativeLayout>(R.id.moskv_payment_activity_sberbank)
        sberbankRelLayout.setOnClickListener {
            startActivity(this, "ru.sberbankmobile")
        }

        val vtbRelLayout = findViewById<RelativeLayout>(R.id.moskv_payment_activity_vtb)
        vtbRelLayout.setOnClickListener {
            startActivity(this, "ru.vtb24.mobilebanking.android")
        }

        val backBarImageView = findViewById<ImageView>(R.id.moskv_payment_activity_bar_back)
        backBarImageView.setOnClickListener {
            finish()
        }
    }

    // Opens the app with the given package, or its store page if it isn't installed
    fun startActivity(context: Context, packageName: String) {
        var intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=$packageName")
        }
        // This flag starts the target in its own task rather than on top of this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var handled = false

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val fragment = supportFragmentManager.findFragmentById(R.id.map_fragment_container)
            if (fragment is MosPaymentFragment) {
                handled = true

                // true means the fragment handled Back itself. false means it has nothing left to
                // go back to, so every back-stack entry is popped and the container is hidden.
                if (!fragment.onBackKey()) {
                    fragment.requireFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    val frameLayout = findViewById<FrameLayout>(R.id.moskv_payment_activity_container)
                    frameLayout.visibility = View.GONE
                }
            } else
                finish()
        }

        // Only the fragment branch sets handled. After finish() it stays false, so super.onKeyDown
        // also receives that Back key, as it does every non-Back key.
        return if (handled) handled else super.onKeyDown(keyCode, event)

    }
}
