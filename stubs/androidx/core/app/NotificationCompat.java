// Stand-in for androidx.core.app.NotificationCompat: the Builder builds a real
// android.app.Notification through android.app.Notification.Builder; MessagingStyle and CallStyle
// are applied as the platform's styles, and a posted MessagingStyle is read back from its extras.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;

public class NotificationCompat {
  public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
  public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;
  public static final String CATEGORY_CALL = Notification.CATEGORY_CALL;
  public static final String CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE;
  public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;
  public static final int GROUP_ALERT_CHILDREN = Notification.GROUP_ALERT_CHILDREN;
  public static final int DEFAULT_SOUND = Notification.DEFAULT_SOUND;
  public static final int DEFAULT_VIBRATE = Notification.DEFAULT_VIBRATE;
  public static final int FOREGROUND_SERVICE_IMMEDIATE = Notification.FOREGROUND_SERVICE_IMMEDIATE;

  public static class Builder {
    private final Notification.Builder platform;

    public Builder(Context context, String channelId) {
      platform = new Notification.Builder(context, channelId);
    }

    /** A builder holding everything the given notification was built with. */
    public Builder(Context context, Notification notification) {
      platform = Notification.Builder.recoverBuilder(context, notification);
    }

    public Builder setSmallIcon(int icon) { platform.setSmallIcon(icon); return this; }

    public Builder setContentTitle(CharSequence title) { platform.setContentTitle(title); return this; }

    public Builder setContentText(CharSequence text) { platform.setContentText(text); return this; }

    public Builder setOngoing(boolean ongoing) { platform.setOngoing(ongoing); return this; }

    public Builder setAutoCancel(boolean autoCancel) { platform.setAutoCancel(autoCancel); return this; }

    public Builder setContentIntent(PendingIntent intent) { platform.setContentIntent(intent); return this; }

    public Builder setFullScreenIntent(PendingIntent intent, boolean highPriority) {
      platform.setFullScreenIntent(intent, highPriority);
      return this;
    }

    public Builder setForegroundServiceBehavior(int behavior) {
      platform.setForegroundServiceBehavior(behavior);
      return this;
    }

    public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
      platform.addAction(new Notification.Action.Builder(icon, title, intent).build());
      return this;
    }

    public Builder setCategory(String category) { platform.setCategory(category); return this; }

    public Builder setPriority(int priority) { platform.setPriority(priority); return this; }

    public Builder setVisibility(int visibility) { platform.setVisibility(visibility); return this; }

    public Builder setDefaults(int defaults) { platform.setDefaults(defaults); return this; }

    public Builder setVibrate(long[] pattern) { platform.setVibrate(pattern); return this; }

    public Builder setSound(Uri sound) { platform.setSound(sound); return this; }

    public Builder setGroup(String groupKey) { platform.setGroup(groupKey); return this; }

    public Builder setGroupSummary(boolean isGroupSummary) { platform.setGroupSummary(isGroupSummary); return this; }

    public Builder setGroupAlertBehavior(int behavior) { platform.setGroupAlertBehavior(behavior); return this; }

    public Builder setOnlyAlertOnce(boolean onlyAlertOnce) { platform.setOnlyAlertOnce(onlyAlertOnce); return this; }

    public Builder addExtras(Bundle extras) { platform.addExtras(extras); return this; }

    public Builder setStyle(Style style) {
      // A null style throws NullPointerException here, while androidx's Builder takes null and
      // clears the style.
      platform.setStyle(style.toPlatformStyle());
      return this;
    }

    public Notification build() {
      return platform.build();
    }
  }

  public abstract static class Style {
    abstract Notification.Style toPlatformStyle();
  }

  public static class MessagingStyle extends Style {
    private final Person user;
    private final List<Message> messages = new ArrayList<>();

    public MessagingStyle(Person user) {
      // No check on the name here; androidx's MessagingStyle throws IllegalArgumentException for a
      // user whose name is empty.
      this.user = user;
    }

    public MessagingStyle addMessage(Message message) {
      messages.add(message);
      return this;
    }

    public List<Message> getMessages() {
      return messages;
    }

    /** The MessagingStyle of a built notification, read back from its extras; null if it has none. */
    public static MessagingStyle extractMessagingStyleFromNotification(Notification notification) {
      // Only the user and each message's text, time and sender come back; androidx's extraction
      // also restores the conversation title, group flag and historic messages.
      Bundle extras = notification.extras;
      if (extras == null
          || !Notification.MessagingStyle.class.getName().equals(extras.getString(Notification.EXTRA_TEMPLATE))) {
        return null;
      }
      android.app.Person user = extras.getParcelable(Notification.EXTRA_MESSAGING_PERSON, android.app.Person.class);
      MessagingStyle style = new MessagingStyle(
          user != null ? Person.fromAndroidPerson(user) : new Person.Builder().build());
      Parcelable[] bundles = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
      if (bundles != null) {
        for (Parcelable p : bundles) {
          if (!(p instanceof Bundle)) continue;
          Bundle b = (Bundle) p;
          android.app.Person sender = b.getParcelable("sender_person", android.app.Person.class);
          style.addMessage(new Message(
              b.getCharSequence("text"),
              b.getLong("time"),
              sender != null ? Person.fromAndroidPerson(sender) : null));
        }
      }
      return style;
    }

    @Override
    Notification.Style toPlatformStyle() {
      Notification.MessagingStyle platform = new Notification.MessagingStyle(user.toAndroidPerson());
      for (Message m : messages) {
        platform.addMessage(new Notification.MessagingStyle.Message(
            m.text, m.timestamp, m.person != null ? m.person.toAndroidPerson() : null));
      }
      return platform;
    }

    public static class Message {
      private final CharSequence text;
      private final long timestamp;
      private final Person person;

      public Message(CharSequence text, long timestamp, Person person) {
        this.text = text;
        this.timestamp = timestamp;
        this.person = person;
      }

      public CharSequence getText() { return text; }

      public long getTimestamp() { return timestamp; }

      public Person getPerson() { return person; }
    }
  }

  public static class CallStyle extends Style {
    private final Person person;
    private final PendingIntent declineIntent;
    private final PendingIntent answerIntent;

    private CallStyle(Person person, PendingIntent declineIntent, PendingIntent answerIntent) {
      this.person = person;
      this.declineIntent = declineIntent;
      this.answerIntent = answerIntent;
    }

    public static CallStyle forIncomingCall(Person person, PendingIntent declineIntent, PendingIntent answerIntent) {
      // androidx's CallStyle throws IllegalArgumentException here for a person with an empty name;
      // this stub checks nothing when built.
      return new CallStyle(person, declineIntent, answerIntent);
    }

    @Override
    Notification.Style toPlatformStyle() {
      return Notification.CallStyle.forIncomingCall(person.toAndroidPerson(), declineIntent, answerIntent);
    }
  }
}
