// Stand-in for react-native-webview's RNCWebChromeClient permission state.
package webview;

import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import java.util.ArrayList;
import java.util.List;

public class PermissionChromeClient {
    public List<String> pendingPermissions = new ArrayList<>();
    public boolean permissionsRequestShown;
    public GeolocationPermissions.Callback geolocationCallback;
    public String geolocationOrigin;
    public List<String> grantedPermissions;
    public PermissionRequest permissionRequest;

    /**
     * Empty here; react-native-webview requests these Android permissions through the activity.
     */
    public void requestPermissions(List<String> permissions) {
    }
}
