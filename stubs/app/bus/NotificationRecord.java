// Stand-in for Notifee's WorkDataEntity; storage.NotificationRecord and notifications.NotificationRecord are this class.
package app.bus;

public class NotificationRecord {
}
