/*
 * Tests the offline attendance path. With no network, clocking in from home goes through a
 * confirmation dialog to the offline capture screen, and the clock-in is saved as WorkManager work
 * that runs once the network is back. queuedWork finds that work by the worker's class name used
 * as a tag. networkBack reconnects and marks the work's constraints met. The third test also runs
 * the worker directly with a request type it does not handle.
 */
package com.alvalix.sundry_market_clock

import android.content.DialogInterface
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.alvalix.sundry_market_clock.data.remote.ApiService
import com.alvalix.sundry_market_clock.ui.attendance.AttendanceCaptureOfflineFragment
import com.alvalix.sundry_market_clock.ui.attendance.AttendanceViewModel
import com.alvalix.sundry_market_clock.ui.home.HomeFragment
import com.alvalix.sundry_market_clock.work.AttendanceWorker
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class OfflineClockInTest : AppTest() {

    /**
     * get() blocks on WorkManager's future, and single() fails unless exactly one job carries the
     * tag, so each test may queue only one.
     */
    private fun queuedWork(): WorkInfo =
        WorkManager.getInstance(app).getWorkInfosByTag(AttendanceWorker::class.java.name).get().single()

    /** The network is back: WorkManager's constraint is met and the queued work runs. */
    private fun networkBack(work: WorkInfo) {
        setNetworkConnected(true)
        // In tests, reconnecting alone does not start the work: the test driver must be told that
        // this work id's constraints are met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    }

    private fun offlineScreen(activity: MainActivity): AttendanceCaptureOfflineFragment {
        // The network is cut before tapping clock in, and the dialog's positive button leads on to
        // the offline screen that screen() returns.
        setNetworkConnected(false)
        screen<HomeFragment>(activity).requireView().click(R.id.clock_in_btn)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return screen(activity)
    }

    @Test
    fun queuesAClockInWhileOfflineAndSendsItWhenTheNetworkIsBack() {
        val activity = launchHome()
        val offline = offlineScreen(activity).requireView()
        offline.type(R.id.staff_code_et, "SUN001")
        offline.click(R.id.continue_btn)
        answerCamera(activity)
        waitFor("home") { destination(activity) == R.id.nav_home }
        // The clock-in is stored but not sent: the toast reports it saved, the work waits
        // ENQUEUED, and the backend has no offline clock-in yet.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Clock-in saved"))
        val work = queuedWork()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(backend.records("offline/clockin").isEmpty())

        networkBack(work)
        // Once run, the work posts to offline/clockin. actualTimeIn must look like 2026-12-12
        // 08:00:00, the image URL must end in .jpg, and the access code must be sundryfo.
        waitFor("the offline clock-in") { backend.isClockedIn("SUN001") }
        val record = backend.records("offline/clockin").single()
        assertEquals("SUN001", record["staffCode"])
        assertTrue(record["actualTimeIn"]!!.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))
        assertTrue(record["imageUrl"]!!.endsWith(".jpg"))
        assertEquals("sundryfo", record["companyAccessCode"])
    }

    @Test
    fun refusesAShortStaffCode() {
        val activity = launchHome()
        val offline = offlineScreen(activity).requireView()
        // "S1" is refused on the field, and no activity was started for a result, so no camera
        // request was made.
        offline.type(R.id.staff_code_et, "S1")
        offline.click(R.id.continue_btn)
        assertEquals("Enter a valid staff Code", offline.find<TextView>(R.id.staff_code_et).error)
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun workerSendsAQueuedClockOutAndSkipsARequestTypeItDoesNotKnow() {
        // The device is registered and SUN002 is clocked in online first, so the queued clock-out
        // has a clock-in to close.
        registerDevice()
        assertTrue(await(ApiService(app).clockInWithStaffCode("SUN002", "http://images/in.jpg")).second!!.success)
        // The clock-out is queued straight from the view model, not through the screen. The time
        // given here is what the backend must record as actualTimeOut.
        AttendanceViewModel(app).offlineClockOut("SUN002", "2026-12-12 17:30:00", "6.5", "3.3", "Harbour Road")
        networkBack(queuedWork())
        waitFor("the offline clock-out") { !backend.isClockedIn("SUN002") }
        assertEquals("2026-12-12 17:30:00", backend.records("offline/clockout").single()["actualTimeOut"])
        // a second one is refused, and the refusal's status is handed back
        assertEquals(409, await(ApiService(app).clockOutOffline("SUN002", "2026-12-12 17:31:00")))

        // The request type is neither clock-in nor clock-out. doWork still reports success, and no
        // new record follows: there are still two clock-outs (the sent one and the refused one)
        // and no clock-in.
        val unknown = TestWorkerBuilder<AttendanceWorker>(ApplicationProvider.getApplicationContext(), Executors.newSingleThreadExecutor())
            .setInputData(workDataOf("work_key_request_type" to "lunchBreak", "work_key_staffcode" to "SUN002")).build()
        assertEquals(ListenableWorker.Result.success(), unknown.doWork())
        // The pause leaves time for any request the worker might have started in the background to
        // arrive before the records are counted.
        Thread.sleep(200)
        assertEquals(2, backend.records("offline/clockout").size)
        assertTrue(backend.records("offline/clockin").isEmpty())
    }
}
