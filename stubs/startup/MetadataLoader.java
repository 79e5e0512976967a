// Stand-in for EmojiCompat's MetadataRepoLoader.
package startup;

import com.google.android.gms.internal.mlkit_vision_face_bundled.G5_2;

public interface MetadataLoader {
  void startInit(G5_2 callback);
}
