/*
 * Connectivity checks through ConnectivityManager. isNetworkAvailable uses the deprecated active
 * NetworkInfo, while hasAnyTransport and hasWifiOrEthernet inspect the transports in the active
 * network's capabilities. Each returns false when there is no active network.
 */
package app.prefs2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public final class NetworkUtils
{
    /**
     * Determines if the device is connected to a network. This check is deprecated.
     *
     * @param context Application context.
     *
     * @return True if connected to network, false otherwise.
     */
    @SuppressWarnings("deprecation")
    public static Boolean isNetworkAvailable(Context context)
    {
        // getSystemService may return null; the method then falls through to false.
        final ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            // Only availability is tested here; the connected state of the NetworkInfo is not
            // checked.
            if (networkInfo != null && networkInfo.isAvailable()) return true;
        }

        return false;
    }

    /**
     * True when the active network reports Wi-Fi, cellular or Ethernet; a network that has only
     * some other transport gives false.
     */
    public static Boolean hasAnyTransport(Context applicationContext) {
        ConnectivityManager cm =
                (ConnectivityManager) applicationContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network == null)
        {
            return false;
        }

        // Capabilities can be null if the network is lost between the two calls, which yields
        // false.
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Same check as hasAnyTransport but without cellular, so a network that is cellular only gives
     * false.
     */
    public static boolean hasWifiOrEthernet(Context applicationContext) {
        ConnectivityManager cm =
                (ConnectivityManager) applicationContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null &&
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }
}
