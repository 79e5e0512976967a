// Stand-in for CameraX's DeviceQuirks: the quirks of this device, none here.
package app.quirks;

public class DeviceQuirks {
    public static DeviceQuirks instance = new DeviceQuirks();

    public Object get(Class quirk) {
        return null;
    }
}
