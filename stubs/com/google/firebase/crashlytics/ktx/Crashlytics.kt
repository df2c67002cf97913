// Stand-in for firebase-crashlytics-ktx (not served): the one extension the app calls, handing on
// to the served firebase-crashlytics.
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
