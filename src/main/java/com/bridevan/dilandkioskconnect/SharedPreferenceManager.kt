/*
 * Stores one boolean app setting, whether the multi-photo selection info dialog stays hidden, in
 * the private APP_SHARED_PREFERENCES file. getInstance creates a single instance on first use, and
 * that instance holds the application context. The getter and the setter each fetch the
 * preferences again, and a value that was never set reads as false.
 */
package com.bridevan.dilandkioskconnect

import android.content.Context

class SharedPreferenceManager private constructor(ctx: Context) {

    private val context: Context = ctx.applicationContext

    companion object {

        private const val APP_SHARED_PREFERENCES = "APP_SHARED_PREFERENCES"

        private const val MULTI_PHOTO_SELECTION_INFO_DONT_SHOW_AGAIN = "MULTI_PHOTO_SELECTION_INFO_DONT_SHOW_AGAIN"

        private var instance: SharedPreferenceManager? = null

        fun getInstance(ctx: Context): SharedPreferenceManager {
            if (instance == null) {
                instance = SharedPreferenceManager(ctx)
            }
            return instance!!
        }
    }

    val multiPhotoDialogDontShowAgain: Boolean
        get() = context.getSharedPreferences(APP_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(
            MULTI_PHOTO_SELECTION_INFO_DONT_SHOW_AGAIN, false
        )

    fun setMultiPhotoDialogDontShowAgain(dontShowAgain: Boolean) {
        with(
            context.getSharedPreferences(APP_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
        ) {
            putBoolean(MULTI_PHOTO_SELECTION_INFO_DONT_SHOW_AGAIN, dontShowAgain)
            // apply writes to disk in the background, but the getter sees the new value at once.
            apply()
        }
    }
}
