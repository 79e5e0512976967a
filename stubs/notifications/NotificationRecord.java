// Stand-in for Notifee's WorkDataEntity (the same class as storage.NotificationRecord).
package notifications;

public class NotificationRecord extends storage.NotificationRecord {
}
