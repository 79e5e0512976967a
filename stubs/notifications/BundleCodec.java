// Stand-in for Notifee's ObjectUtils (the same class as storage.BundleCodec, whose statics it serves).
package notifications;

public final class BundleCodec extends storage.BundleCodec {
  private BundleCodec() {}
}
