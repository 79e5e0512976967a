// Stand-in for React Native's Fabric ComponentFactory. No renderer runs here.
package com.facebook.react.fabric;

public class ComponentFactory {
  public boolean registered;
}
