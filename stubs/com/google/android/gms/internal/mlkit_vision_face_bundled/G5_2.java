// Stand-in for EmojiCompat's MetadataRepoLoaderCallback under its shrunk name.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

public abstract class G5_2 {
  public abstract void b(Object metadataRepo);

  public abstract void a(Throwable throwable);
}
