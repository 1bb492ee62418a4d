package com.alvalix.sundry_market_clock

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alvalix.sundry_market_clock.data.local.prefs.AppPreference
import com.alvalix.sundry_market_clock.data.remote.ApiService
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import standin.AttendanceBackend

/**
 * Runs the app under Robolectric with the backend stand-in listening where R.string.host points.
 * Robolectric is the host: the test plays its parts (permissions, WorkManager's start-up provider,
 * media, the location provider, the network state and the camera app).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected lateinit var backend: AttendanceBackend
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected val preferences get() = AppPreference(app)
    protected val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun startHost() {
        // A fresh backend for each test, so records and clock-in state never carry over between
        // tests.
        backend = AttendanceBackend().apply { start() }
        // Granted up front so location and camera checks pass unless a test turns something off.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA
        )
        // Work runs at once on the calling thread, so queued attendance finishes inside the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Every sound lasts 200 ms with no preparation delay, so the shutter sound plays without a
        // real media file.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        setLocationEnabled(true)
        // ViewModelProviders keeps the first test's Application in a static factory: one per test here
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopHost() {
        // Stopped after every test so the next test's backend can listen on the same host.
        backend.stop()
    }

    protected fun setLocationEnabled(enabled: Boolean) {
        val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        location.setLocationEnabled(enabled)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled)
    }

    protected fun setNetworkConnected(connected: Boolean) {
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(
            if (connected) ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED) else null
        )
    }

    /** Runs the main thread until the condition holds, while the stand-in answers on its own. */
    protected fun waitFor(what: String = "condition", condition: () -> Boolean) {
        // Gives up after 10 s (10_000 ms). Each pass idles the main looper to deliver posted
        // results, then sleeps 10 ms so the backend's threads can answer.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    protected fun <T> await(liveData: LiveData<T>): T {
        // Returns the first non-null value. A LiveData that starts at false returns at once, so
        // such flags need waitFor instead.
        waitFor("an answer") { liveData.value != null }
        return liveData.value!!
    }

    /** A device that logged in with the company's access code and that the administrator approved. */
    protected fun registerDevice(deviceId: String = "kiosk-1") {
        preferences.saveDeviceIdentification(deviceId)
        val apiService = ApiService(app)
        // The order matters: log in, then approve on the server, then verify, so the device
        // reaches home as approved.
        await(apiService.login("sundryfo", "Front kiosk", "Main Street Store"))
        backend.approveDevice(deviceId)
        await(apiService.verifyLogin(preferences.loginInformation()!!))
    }

    protected lateinit var controller: ActivityController<MainActivity>

    /**
     * The controller is kept so rotate() can recreate the same activity.
     */
    protected fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()

    /** The device is rotated: the activity and its fragments are built again from their saved state. */
    protected fun rotate(): MainActivity = controller.recreate().get()

    protected fun launchHome(): MainActivity {
        registerDevice()
        // Home is reached asynchronously after launch, so callers get the activity only once it is
        // there.
        return launch().also { activity -> waitFor("home") { destination(activity) == R.id.nav_home } }
    }

    protected fun navHost(activity: Activity) =
        (activity as MainActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    protected fun destination(activity: Activity) = navHost(activity).navController.currentDestination?.id

    /** The screen the graph shows, once its view is up. */
    protected inline fun <reified F : Fragment> screen(activity: Activity): F {
        // Waits for the view as well as the fragment, because a fragment is attached before its
        // view exists.
        waitFor(F::class.java.simpleName) { navHost(activity).childFragmentManager.fragments.any { it is F && it.view != null } }
        return navHost(activity).childFragmentManager.fragments.first { it is F } as F
    }

    /** A sheet or dialog fragment shown by [parent], once its view is up. */
    protected inline fun <reified F : Fragment> sheet(parent: Fragment): F {
        // Same wait as screen(), but searches the parent's own manager, where sheets are shown.
        waitFor(F::class.java.simpleName) { parent.childFragmentManager.fragments.any { it is F && it.view != null } }
        return parent.childFragmentManager.fragments.first { it is F } as F
    }

    /**
     * !! makes a missing id fail the test at the lookup.
     */
    protected fun <V : View> View.find(id: Int): V = findViewById<V>(id)!!

    protected fun View.type(id: Int, text: String) = find<TextView>(id).setText(text)

    protected fun View.click(id: Int) {
        find<View>(id).performClick()
        // Idles the main looper so work posted by the click runs before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every text a view tree shows. */
    protected fun texts(view: View): List<String> = when {
        // A hidden view contributes nothing, and neither do its children.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Plays the camera app: answers the capture request with a photo. Returns the request. */
    protected fun answerCamera(activity: Activity, photo: Boolean = true): Intent {
        val shadow = shadowOf(activity)
        // The capture request may be started from posted work, so the test waits for it.
        waitFor("the camera request") { shadow.peekNextStartedActivityForResult() != null }
        val request = shadow.nextStartedActivityForResult.intent
        // A 32x32 bitmap goes back even on cancel, so only the result code decides whether a photo
        // was taken.
        val result = Intent().putExtra("data", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888))
        shadow.receiveResult(request, if (photo) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        return request
    }
}
