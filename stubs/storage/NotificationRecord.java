// Stand-in for Notifee's WorkDataEntity (the same class as app.bus.NotificationRecord;
// notifications.NotificationRecord is this class): the notification and trigger bundles,
// marshalled, which modelData and settingsData also name.
package storage;

public class NotificationRecord extends app.bus.NotificationRecord {
    public byte[] notificationBytes;
    public byte[] extrasBytes;

    public byte[] getModelData() {
        return notificationBytes;
    }

    public void setModelData(byte[] modelData) {
        notificationBytes = modelData;
    }

    public byte[] getSettingsData() {
        return extrasBytes;
    }

    public void setSettingsData(byte[] settingsData) {
        extrasBytes = settingsData;
    }
}
