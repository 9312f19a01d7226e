package com.solviria.app.core.utils

import com.solviria.app.core.extensions.toFiniteDoubleOrNull

object PriceUtils {

    /**
     * Format currency code + price, e.g. "USD 9.99".
     * Returns an empty string when either value is blank or the price can't be parsed.
     */
    fun formatPrice(price: String?, priceUnit: String?): String {
        if (price.isNullOrBlank() || priceUnit.isNullOrBlank()) return ""
        // Non-finite values such as NaN or Infinity are rejected as well as unparsable text.
        val numeric = price.toFiniteDoubleOrNull() ?: return ""
        // Two decimals with the default locale, so 9.5 becomes "USD 9.50", though some locales use
        // a comma.
        return "$priceUnit ${"%.2f".format(numeric)}"
    }
}
