// Stand-in for Firebase's FirebaseInstallations; d is one of its posted lambdas.
package com.google.firebase.installations;

public class FirebaseInstallations {
    public static void d(FirebaseInstallations installations) {
    }
}
