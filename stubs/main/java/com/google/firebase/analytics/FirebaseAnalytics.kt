// Stand-in for Firebase Analytics' FirebaseAnalytics: writes each event to android.util.Log instead of sending it.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics()
    }

    @Suppress("DEPRECATION")
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name ${params?.keySet()?.associateWith { params.get(it) } ?: "{}"}")
    }
}
