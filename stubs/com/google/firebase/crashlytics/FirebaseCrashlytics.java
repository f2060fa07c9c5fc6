// Stand-in for Firebase Crashlytics, which no registry here serves: the app only names the type.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private FirebaseCrashlytics() {
    }
}
