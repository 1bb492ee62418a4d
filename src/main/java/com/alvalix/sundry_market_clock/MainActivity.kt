/*
 * Single activity that ties the toolbar to the navigation graph in nav_host_fragment, so the title
 * and the Up arrow follow the current destination. Menu taps navigate to the destination whose id
 * matches the item. On Android 8.0 and later, each creation also registers the high-importance
 * notification channel.
 */
package com.alvalix.sundry_market_clock

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.onNavDestinationSelected
import androidx.navigation.ui.setupActionBarWithNavController

/**
 * Hosts the navigation graph under the toolbar; its menu opens Enrollment, Settings and About.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Looked up again on every read, so it must not be read before setContentView has added the
     * host fragment, or the cast fails.
     */
    private val navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Registration and home are top-level, so they show no Up arrow; every other destination
        // shows one.
        setupActionBarWithNavController(navController, AppBarConfiguration(setOf(R.id.nav_registration, R.id.nav_home)))

        // The channel that NotificationUtils posts attendance results on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel id that already exists is not added twice, so this can run on every
            // creation.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    getString(R.string.notification_channel_default_id),
                    getString(R.string.notification_channel_default_name),
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * False from onNavDestinationSelected, when no destination has the item's id, passes the item
     * on to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        item.onNavDestinationSelected(navController) || super.onOptionsItemSelected(item)

    override fun onSupportNavigateUp(): Boolean = navController.navigateUp() || super.onSupportNavigateUp()
}
