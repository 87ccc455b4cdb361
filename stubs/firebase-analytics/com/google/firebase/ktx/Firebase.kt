// Stand-in for Firebase's entry point (not served here); see FirebaseAnalytics.
package com.google.firebase.ktx

object Firebase
