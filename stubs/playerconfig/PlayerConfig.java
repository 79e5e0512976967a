// Stand-in for react-native-video's DefaultReactExoplayerConfig (under the name the package
// uses): the player configuration made from the React context.
package playerconfig;

import com.facebook.react.bridge.ReactApplicationContext;

public class PlayerConfig {
  public PlayerConfig(ReactApplicationContext reactContext) {}
}
