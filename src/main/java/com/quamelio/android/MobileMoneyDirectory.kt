/*
 * Maps country codes to mobile money settings: provider label, dialing prefix without a plus,
 * currency, method key and sample phone number; pinLabel keeps its default, so "KE" gets "M-Pesa
 * PIN".
 */
package com.quamelio.android

/**
 * Method keys and currencies repeat (SN and CI share XOF), so neither identifies a country; get on
 * an unlisted code returns null.
 */
object MobileMoneyDirectory {
    // Mobile money provider per ISO country code.
    val entries: Map<String, MobileMoneyEntry> = mapOf(
        "KE" to MobileMoneyEntry("M-Pesa", "254", "KES", "mpesa", "+254 712 345 678"),
        "TZ" to MobileMoneyEntry("M-Pesa", "255", "TZS", "mpesa", "+255 712 345 678"),
        "NG" to MobileMoneyEntry("MTN MoMo", "234", "NGN", "momo", "+234 801 234 5678"),
        "GH" to MobileMoneyEntry("MTN MoMo", "233", "GHS", "momo", "+233 24 000 0000"),
        "UG" to MobileMoneyEntry("Airtel Money", "256", "UGX", "airtel", "+256 700 000 000"),
        "RW" to MobileMoneyEntry("MTN MoMo", "250", "RWF", "momo", "+250 78 000 0000"),
        "ZM" to MobileMoneyEntry("Airtel Money", "260", "ZMW", "airtel", "+260 97 000 0000"),
        "MW" to MobileMoneyEntry("Airtel Money", "265", "MWK", "airtel", "+265 88 000 0000"),
        "SN" to MobileMoneyEntry("Orange Money", "221", "XOF", "orange", "+221 77 000 00 00"),
        "CI" to MobileMoneyEntry("Orange Money", "225", "XOF", "orange", "+225 07 00 00 0000"),
        "CM" to MobileMoneyEntry("MTN MoMo", "237", "XAF", "momo", "+237 6 00 00 00 00")
    )
}
