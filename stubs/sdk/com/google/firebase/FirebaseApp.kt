// Stand-in for Firebase's FirebaseApp, which is not served here: no app is configured until a
// caller (a test) calls initializeApp.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private val apps = ArrayList<FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { ArrayList(apps) }

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = synchronized(apps) {
            apps.firstOrNull() ?: FirebaseApp().also { apps.add(it) }
        }
    }
}
