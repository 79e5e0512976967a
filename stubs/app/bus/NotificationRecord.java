// Stand-in for Notifee's WorkDataEntity; storage.NotificationRecord is this class.
package app.bus;

public class NotificationRecord {
}
