// Stand-in for Notifee's WorkDataEntity: the notification and trigger bundles, marshalled.
package notifications;

public class NotificationRecord {
  public byte[] modelData;
  public byte[] settingsData;
}
