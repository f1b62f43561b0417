// Small replacement for phonematter's PhoneFormat (com.terrakok.phonematter), which is not served
// on the registry here: formats a phone number as typed, handing on to libphonenumber's
// AsYouTypeFormatter. The app also passes a nullable Context and a nullable number, so both are
// accepted.
package com.terrakok.phonematter

import android.content.Context
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * [region] is the ISO country whose national format applies to numbers typed without "+".
 * The Context is only part of the signature the app calls.
 */
class PhoneFormat(region: String, @Suppress("UNUSED_PARAMETER") context: Context?) {

    constructor(context: Context?) : this(DEFAULT_REGION, context)

    private val formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(region)

    /**
     * Feeds the digits of [phone] (and a "+" if it comes first) to the formatter. Anything else is
     * dropped, so formatting already formatted text gives the same text back.
     */
    fun format(phone: String?): String {
        formatter.clear()
        var result = ""
        var fed = false
        for (c in phone.orEmpty()) {
            if (c.isDigit() || (c == '+' && !fed)) {
                result = formatter.inputDigit(c)
                fed = true
            }
        }
        return result
    }

    private companion object {
        const val DEFAULT_REGION = "RU"
    }
}
