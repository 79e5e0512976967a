// Stand-in for react-native-video's ReactExoplayerViewManager: the player view manager under its
// name, made with the player configuration; no view is made here.
package com.brentvatne.exoplayer;

import com.facebook.react.uimanager.ViewManager;
import playerconfig.PlayerConfig;

public class ReactExoplayerViewManager extends ViewManager<Object, Object> {
  public final PlayerConfig config;

  public ReactExoplayerViewManager(PlayerConfig config) {
    this.config = config;
  }

  @Override
  public String getName() {
    return "RCTVideo";
  }
}
