// Stand-in for a network callback that keeps the capabilities of one network.
package app.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkMonitor {
    public NetworkCapabilities capabilities;
    public ConnectivityManager connectivityManager;
    public Network network;

    public void notifyChanged() {
    }
}
