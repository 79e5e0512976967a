// Stand-in for React Native Firebase's NativeEvent.
package io.invertase.firebase.interfaces;

public interface NativeEvent {}
