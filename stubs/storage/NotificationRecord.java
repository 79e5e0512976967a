// Stand-in for Notifee's WorkDataEntity (the same class as app.bus.NotificationRecord).
package storage;

public class NotificationRecord extends app.bus.NotificationRecord {
    public byte[] notificationBytes;
    public byte[] extrasBytes;
}
