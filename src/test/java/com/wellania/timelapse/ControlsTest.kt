/*
 * Checks that each manual camera control updates its label and changes the repeating capture
 * request: ISO, shutter speed, exposure compensation, white balance, focus distance and the AE/AWB
 * lock, plus the shutter speed formatter. req() prints the chosen request keys as a list, so "[0,
 * 400, 50000000]" reads as AE mode, sensitivity and exposure time in nanoseconds.
 */
package com.wellania.timelapse

import android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest as Q
import android.util.Range
import android.view.View
import android.widget.TextView
import com.google.android.material.slider.Slider
import com.shawnlin.numberpicker.NumberPicker
import host.Host
import host.HostCamera
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog

class ControlsTest : AppTest() {
    private lateinit var c: ActivityController<CameraActivity>
    private val b get() = c.camera.getBinding()

    private fun start() { c = Host.launchToCamera() }
    @After fun end() { if (::c.isInitialized) c.pause().stop().destroy() }

    private fun req(vararg k: Q.Key<*>, r: Q = HostCamera.repeating!!) = k.map { r.get(it) }.toString()
    private fun <T : View> inDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<T>(id)!!
    /**
     * Waits up to 3 s for the text and then asserts, so a mismatch fails showing both strings
     * rather than as a bare timeout.
     */
    private fun TextView?.shows(s: String) { Host.idle(3000) { this!!.text.toString() == s }; assertEquals(s, this!!.text.toString()) }

    /** What a swipe on the picker does: moves it to [v] and notifies its listener */
    private fun NumberPicker.pick(v: String) = NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
        .apply { isAccessible = true }.invoke(this, displayedValues.indexOf(v) + 1, true)

    @Test fun isoPickerSetsManualIsoAndAutoReturnsToAe() {
        start()
        // Executor threads get default names starting with "pool-", so comparing the set before
        // and after shows whether picking left any running.
        fun pools() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("pool-") }.toSet()
        val threads = pools()
        b.isoButton!!.performClick()
        val p = inDialog<NumberPicker>(R.id.isoPicker)
        assertEquals(listOf("AUTO") + (100..3200 step 100).map { "$it" }, p.displayedValues.toList())
        p.pick("400")
        b.isoText.shows("ISO: 400")
        b.shutterSpeedText.shows("SS: 1/20")
        // Manual ISO 400 turns AE off (mode 0) and pairs it with 1/20 s, which is 50,000,000 ns.
        assertEquals("[0, 400, 50000000]", req(Q.CONTROL_AE_MODE, Q.SENSOR_SENSITIVITY, Q.SENSOR_EXPOSURE_TIME))
        p.pick("AUTO")
        b.isoText.shows("ISO: AUTO")
        b.shutterSpeedText.shows("SS: AUTO")
        assertEquals("[1]", req(Q.CONTROL_AE_MODE))
        // The picker's changes leave no threads behind
        assertEquals(threads, pools())
    }

    @Test fun shutterPickerOffersSensorRangeAndSetsExposureWithIso100() {
        val chars = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java).getCameraCharacteristics(HostCamera.ID)
        // Set on the characteristics before start, so the picker is built from a 0.1 ms to 60 ms
        // exposure range.
        Shadow.extract<ShadowCameraCharacteristics>(chars).set(SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 60_000_000L))
        start()
        b.shutterSpeedButton!!.performClick()
        val p = inDialog<NumberPicker>(R.id.ssPicker)
        // The list starts at 1/20 (50 ms), the longest step under the 60 ms limit, and ends at
        // 1/10000, which equals the 100,000 ns lower bound.
        assertEquals("AUTO 1/20 1/25 1/50 1/80 1/125 1/160 1/250 1/400 1/800 1/1250 1/2000 1/3200 1/5000 1/6400 1/8000 1/10000",
            p.displayedValues.joinToString(" "))
        p.pick("1/125")
        b.shutterSpeedText.shows("SS: 1/125")
        b.isoText.shows("ISO: 100")
        assertEquals("[0, 100, 8000000]", req(Q.CONTROL_AE_MODE, Q.SENSOR_SENSITIVITY, Q.SENSOR_EXPOSURE_TIME))
    }

    @Test fun evSliderSetsCompensationWithAe() {
        start()
        b.exposureButton!!.performClick()
        val s = inDialog<Slider>(R.id.ev_seekbar)
        // Slider positions count steps from 12, six to an EV: 18 gives +6 and +1.0 EV, 9 gives -3
        // and -0.5 EV, and 12 leaves the compensation key unset, which prints as null.
        for ((v, ev, label) in listOf(Triple(18f, 6, "EV\n+1.0"), Triple(9f, -3, "EV\n-0.5"), Triple(12f, null, "EV\n±0"))) {
            s.value = v
            b.exposureButton.shows(label)
            assertEquals("[1, $ev]", req(Q.CONTROL_AE_MODE, Q.CONTROL_AE_EXPOSURE_COMPENSATION))
        }
    }

    @Test fun whiteBalanceSliderSetsGainsAndAutoReturnsToAwb() {
        start()
        b.whiteBalanceButton!!.performClick()
        inDialog<Slider>(R.id.wb_seekbar).value = 40f
        b.whiteBalanceText.shows("WB: 4000K")
        // Position 40 maps to 4000K; manual white balance turns AWB off and sets color correction
        // mode 0 with explicit gains.
        assertEquals("[0, 0]", req(Q.CONTROL_AWB_MODE, Q.COLOR_CORRECTION_MODE))
        val g = HostCamera.repeating!!.get(Q.COLOR_CORRECTION_GAINS)!!
        assertArrayEquals(floatArrayOf(2.0933f, 1f, 1f, 1.7272f), floatArrayOf(g.red, g.greenEven, g.greenOdd, g.blue), 1e-4f)
        inDialog<View>(R.id.wb_auto_button).performClick()
        b.whiteBalanceText.shows("WB: AUTO")
        assertEquals("[1]", req(Q.CONTROL_AWB_MODE))
    }

    @Test fun focusSeekBarSetsManualDistance() {
        start()
        b.focusSeekBar.progress = 30
        assertEquals("[0, 3.0]", req(Q.CONTROL_AF_MODE, Q.LENS_FOCUS_DISTANCE))
    }

    @Test fun lockKeepsConvergedExposureForStillsUntilUnticked() {
        start()
        val box = b.lockCheckBox!!
        box.performClick()
        assertEquals("[true, true]", req(Q.CONTROL_AE_LOCK, Q.CONTROL_AWB_LOCK))
        b.whiteBalanceText.shows("WB: Lock")
        assertEquals(listOf("ISO: 400", "SS: 1/60"), listOf(b.isoText!!.text.toString(), b.shutterSpeedText!!.text.toString()))
        var shot: Result<Unit>? = null
        // Captured on another thread so that the test thread stays free to idle the main looper
        // while the capture waits; runCatching carries any failure back to getOrThrow.
        thread { shot = runCatching { runBlocking { c.camera.captureFrame() }.close() } }
        Host.idle(5000) { shot != null }
        shot!!.getOrThrow()
        // The still is manual with the converged values: AE off, ISO 400 and 16,666,667 ns, about
        // 1/60 s, matching the labels shown while locked.
        assertEquals("[0, 400, 16666667]", req(Q.CONTROL_AE_MODE, Q.SENSOR_SENSITIVITY, Q.SENSOR_EXPOSURE_TIME, r = HostCamera.stills.last()))
        box.performClick()
        box.performClick()
        assertFalse(box.isChecked)
        assertEquals("[1, false, false]", req(Q.CONTROL_AE_MODE, Q.CONTROL_AE_LOCK, Q.CONTROL_AWB_LOCK))
        b.isoText.shows("ISO: AUTO")
        b.shutterSpeedText.shows("SS: AUTO")
        b.whiteBalanceText.shows("WB: AUTO")
    }

    @Test fun formatShutterSpeedShowsFractionsBelowFourTenths() {
        start()
        // Values below 0.4 s print as a fraction, with 0.008 shown as 1/125; 0.4 and above print
        // as decimals; a negative value keeps its sign.
        assertEquals(listOf("1/20", "1/125", "1/4", "0.4", "1.5", "-1/20"),
            listOf(0.05, 0.008, 0.25, 0.4, 1.5, -0.05).map(c.camera::formatShutterSpeed))
    }
}
