// Stand-in for React Native's JSRuntimeFactory: the JavaScript engine a host runs on.
package com.facebook.react.runtime;

public interface JSRuntimeFactory {}
