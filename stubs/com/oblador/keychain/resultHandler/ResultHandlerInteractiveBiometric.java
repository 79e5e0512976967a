// Stand-in for react-native-keychain's ResultHandlerInteractiveBiometric; a is its posted prompt lambda.
package com.oblador.keychain.resultHandler;

public class ResultHandlerInteractiveBiometric {
    public static void a(ResultHandlerInteractiveBiometric handler) {
    }
}
