// Stand-in for react-native-image-crop-picker's PickerModule: the module under its name, its
// result collector and the video frame it loads to check a picked video.
package com.reactnative.ivpusic.imagepicker;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class PickerModule extends ReactContextBaseJavaModule {
  public ResultCollector result;

  public PickerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNCImageCropPicker";
  }

  public Bitmap loadBitmap(Uri uri) throws Exception {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    retriever.setDataSource(uri.getPath());
    Bitmap frame = retriever.getFrameAtTime();
    if (frame == null) {
      throw new Exception("Cannot retrieve video data");
    }
    return frame;
  }
}
