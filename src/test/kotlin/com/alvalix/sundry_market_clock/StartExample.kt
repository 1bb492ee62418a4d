package com.alvalix.sundry_market_clock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Spinner
import com.alvalix.sundry_market_clock.ui.registration.DeviceRegistrationFragment
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, run the way its host runs it: MainActivity with the backend stand-in listening.
 * Prints what the screen shows and writes target/start.png. Run: mvn test -Dtest=StartExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample : AppTest() {

    @Test
    fun start() {
        val activity = launch()
        val screen = screen<DeviceRegistrationFragment>(activity).requireView()
        val locations = screen.find<Spinner>(R.id.job_location_spinner)
        // Entry 0 is a prompt, so more than one entry means the locations have arrived.
        waitFor("the job locations") { (locations.adapter?.count ?: 0) > 1 }

        println("Screen: " + texts(activity.window.decorView).filter { it.isNotBlank() })
        // Skips the prompt at 0.
        println("Job locations: " + (1 until locations.adapter.count).map { locations.adapter.getItem(it) })
        val root = activity.window.decorView
        // The NATIVE graphics mode above is what makes draw render real pixels here.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // PNG is lossless, so the quality of 100 is ignored.
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
