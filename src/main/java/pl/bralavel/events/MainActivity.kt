/*
 * Hosts the app's navigation shell only after an installation authentication call succeeds.
 * onCreate registers fragment destinations and loads path configuration, then either shows a
 * centered spinner and starts authenticate, or goes straight to showRails on a recreation. The
 * ready flag and start URL are kept in the saved instance state, so a recreated activity skips
 * authentication and builds its navigator with the same URL. A failed authentication opens a
 * dialog that retries or closes the activity.
 */
package pl.bralavel.events

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import dev.fenlario.core.config.Fenlario
import dev.fenlario.core.turbo.config.PathConfiguration
import dev.fenlario.navigation.activities.FenlarioActivity
import dev.fenlario.navigation.config.defaultFragmentDestination
import dev.fenlario.navigation.config.registerFragmentDestinations
import dev.fenlario.navigation.fragments.FenlarioWebBottomSheetFragment
import dev.fenlario.navigation.navigator.NavigatorConfiguration
import dev.fenlario.navigation.util.applyDefaultImeWindowInsets

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

// The system property points runs and tests at another server.
private val RAILS_START_URL: String get() = System.getProperty("kuse.start_url") ?: "https://app.events.example"

class MainActivity : FenlarioActivity() {
    private var sessionReady = false
    private var initialDestination = RAILS_START_URL

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restored before super.onCreate, so anything the superclass asks of
        // navigatorConfigurations already sees the saved URL.
        initialDestination = savedInstanceState?.getString(INITIAL_DESTINATION_KEY) ?: RAILS_START_URL
        enableEdgeToEdge()
        // Destinations and path configuration are set before super.onCreate hands control to the
        // superclass.
        Fenlario.defaultFragmentDestination = InsetWebFragment::class
        Fenlario.registerFragmentDestinations(
            InsetWebFragment::class,
            GroupedWebFragment::class,
            MapFragment::class,
            FenlarioWebBottomSheetFragment::class,
        )
        Fenlario.loadPathConfiguration(
            context = this,
            location = PathConfiguration.Location(assetFilePath = "navigation.json"),
        )
        super.onCreate(savedInstanceState)
        // True only when a saved bundle holds true, so a fresh launch gives false and
        // authenticates.
        sessionReady = savedInstanceState?.getBoolean(SESSION_READY_KEY) == true
        if (sessionReady) {
            showRails()
        } else {
            // Temporary content with only a spinner, replaced by showRails once authentication
            // succeeds.
            setContentView(FrameLayout(this).apply {
                addView(
                    ProgressBar(context),
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER,
                    ),
                )
            })
            authenticate()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(SESSION_READY_KEY, sessionReady)
        outState.putString(INITIAL_DESTINATION_KEY, initialDestination)
        super.onSaveInstanceState(outState)
    }

    private fun authenticate() {
        lifecycleScope.launch {
            try {
                // The URL returned by authentication replaces the default start, and is set before
                // showRails inflates the navigation host.
                initialDestination = authenticateInstallation(applicationContext, RAILS_START_URL)
                sessionReady = true
                showRails()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Retry launches a fresh authenticate coroutine, while Cancel or dismissing the
                // dialog finishes the activity.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(R.string.native_session_error_title)
                    .setMessage(R.string.native_session_error_message)
                    .setPositiveButton(R.string.retry) { _, _ -> authenticate() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
                    .setOnCancelListener { finish() }
                    .show()
            }
        }
    }

    private fun showRails() {
        setContentView(R.layout.activity_main)
        // Edge-to-edge is enabled in onCreate, so the host applies the library's default keyboard
        // insets here.
        findViewById<View>(R.id.main_nav_host).applyDefaultImeWindowInsets()
    }

    /**
     * One navigator named main, starting at initialDestination inside the main_nav_host container.
     */
    override fun navigatorConfigurations() = listOf(
        NavigatorConfiguration(
            name = "main",
            startLocation = initialDestination,
            navigatorHostId = R.id.main_nav_host,
        ),
    )

    private companion object {
        // Bundle keys pairing onSaveInstanceState with the restore steps in onCreate.
        const val SESSION_READY_KEY = "native_session_ready"
        const val INITIAL_DESTINATION_KEY = "native_initial_destination"
    }
}
