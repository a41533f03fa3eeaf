/*
 * Wraps an optional TelephonyManager and reads the SIM's country and operator code, turning a
 * missing service or a missing value into an empty string.
 */
package app.deviceinfo

import android.content.Context
import android.telephony.TelephonyManager

/**
 * The SIM's carrier, read from TelephonyManager; empty when there is no SIM or no telephony.
 */
class CarrierInfo private constructor(private val telephony: TelephonyManager?) {

    /** The SIM's country as an upper-case ISO code, e.g. "TW". */
    fun carrierRegion(): String = telephony?.simCountryIso.orEmpty().uppercase()

    /** The SIM operator's MCC and MNC, e.g. "46692". */
    fun mccMnc(): String = telephony?.simOperator.orEmpty()

    companion object {
        // The nullable cast keeps a null system service as null, so both readers then return empty
        // strings.
        fun from(context: Context) =
            CarrierInfo(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)
    }
}
