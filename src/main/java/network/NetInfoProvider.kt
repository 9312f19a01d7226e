/*
 * Builds a snapshot of the device's network state for an event record: the carrier name, the
 * transport type of the active network, and whether that network runs over a VPN. Each of the
 * three private probes queries a system service on its own and turns any exception into a fallback
 * value, so the probes never throw. getNetInfo calls them in order and packs the results into
 * EventData.NetInfo.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

import com.solviria.mid.elk.model.EventData

class NetInfoProvider(private val context: Context) {
    // Get operator name
    private fun getOperatorName(): String {
        try {
            // A null operator name becomes an empty string, and any exception, such as a null
            // service failing the cast, also gives an empty string.
            return (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                    .networkOperatorName ?: ""
        } catch (e: Exception) {
            return ""
        }
    }

    // Get network type
    private fun getNetworkType(): String {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Having no active network or no capabilities gives the same "UNKNOWN" as an exception
            // does.
            val activeNetwork = connectivityManager.activeNetwork ?: return "UNKNOWN"
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return "UNKNOWN"

            // Order decides ties, so a network that reports both Wi-Fi and cellular transports
            // yields "WIFI"; one with only other transports, such as VPN, yields "UNKNOWN".
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                else -> "UNKNOWN"
            }
        } catch (e: Exception) {
            return "UNKNOWN"
        }
    }

    // Check if VPN is active
    private fun isVpnActive(): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

            // Only the active network is checked: true when its capabilities include the VPN
            // transport.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The VPN flag is passed as an Int, with 1 meaning active and 0 meaning inactive or unknown.
     */
    fun getNetInfo(): EventData.NetInfo = EventData.NetInfo(
        getOperatorName(),
        getNetworkType(),
        if (isVpnActive()) 1 else 0
    )
}
