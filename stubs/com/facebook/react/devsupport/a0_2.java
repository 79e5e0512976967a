// Stand-in for React Native's StackFrame under its shrunk name.
package com.facebook.react.devsupport;

public class a0_2 {}
