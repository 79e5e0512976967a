// Stand-in for react-native-video's ReactExoplayerView PiP state: context, params builder and player view.
package video;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.view.View;

public class PipController {
    public Context context;
    public PictureInPictureParams.Builder builder;
    public View playerView;
}
