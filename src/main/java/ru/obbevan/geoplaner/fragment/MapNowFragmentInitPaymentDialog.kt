/*
 * Fills an Anko alert with two buttons that reach the host MapActivity through the holder's
 * fragment; both set shownBalance, so the prompt counts as seen.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import ru.obbevan.geoplaner.activity.MapActivity

class MapNowFragmentInitPaymentDialog(private val outer: MapNowFragmentHolder) :
    Function1<AlertBuilder<out DialogInterface>, Unit> {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // The flag is set before openPayment, so it stays recorded even if that call throws.
        builder.positiveButton("Оплатить сейчас") {
            (outer.fragment.activity as MapActivity).shownBalance = true
            (outer.fragment.activity as MapActivity).openPayment()
        }
        builder.negativeButton("Позже") {
            (outer.fragment.activity as MapActivity).shownBalance = true
        }
    }
}
