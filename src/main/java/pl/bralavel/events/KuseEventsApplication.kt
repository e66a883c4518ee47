/*
 * Sets the app-wide night mode to follow the system setting once, when the application process
 * starts.
 */
package pl.bralavel.events

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

class KuseEventsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
