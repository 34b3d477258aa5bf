/*
 * Drives the app's launcher activity under Robolectric and checks the pomodoro screen through its
 * views, stored preferences, spoken text and toasts. Each test starts from launch, which tells the
 * media shadow how long the ring sound is before the activity is built, so playback has known
 * media. Time moves only when a test idles the main looper. tap idles before and after the click,
 * and pass moves the looper clock by whole seconds, which fires the activity's posted countdown
 * steps. Settings are checked both in the dialog's spinners and in the private shared preferences
 * named after the package.
 */
package com.valnoro.pomodro2.views

import android.content.Context
import android.os.Looper.getMainLooper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.Spinner
import android.widget.TextView
import com.github.lzyzsd.circleprogress.DonutProgress
import com.valnoro.pomodro2.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Looked up on each use, so after launch() runs again the getter reads the new activity's
     * ring.
     */
    private val ring get() = activity.findViewById<DonutProgress>(R.id.donut_progress)
    /**
     * The settings test reads POMODRO_TIME_VALUE and POMODRO_BREAK_VALUE here, in milliseconds.
     */
    private val prefs get() = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)

    // Starts the manifest's launcher activity, as a phone's launcher does. Like a phone, the host
    // knows the ring sound's media: one second long.
    @Before
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val ringSound = DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.ring}")
        ShadowMediaPlayer.addMediaInfo(ringSound, ShadowMediaPlayer.MediaInfo(1000, 0))
        // The !! fails setup if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        // setup() runs create, start, post-create, resume and visible, so every view exists before
        // a test reads it.
        controller = Robolectric.buildActivity(launcher, intent).setup()
        activity = controller.get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun string(id: Int) = activity.getString(id)

    /**
     * Reads the last TextToSpeech the app created, which the tests compare with the phase
     * messages.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    // Lets the screen settle (a closing dialog moves the clock) before the tap.
    private fun tap(id: Int) {
        shadowOf(getMainLooper()).idle()
        activity.findViewById<View>(id).performClick()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Runs every task due within the given time. For example, pass(750) reaches halfway through
     * the 1500-second work phase.
     */
    private fun pass(seconds: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun openSettings(): Pair<Spinner, Spinner> {
        tap(R.id.settings_image)
        // Takes the newest dialog Robolectric saw, so the dialog just opened by the tap is the one
        // read.
        val dialog = ShadowDialog.getLatestDialog()
        return Pair(dialog.findViewById(R.id.pomodro_time_spinner), dialog.findViewById(R.id.break_time_spinner))
    }

    @Test
    fun launchShowsTheStartScreenFullScreenAndAwake() {
        assertEquals(string(R.string.start_pomodro), text(R.id.pomodro_toggle))
        assertEquals(string(R.string.lets_rock), text(R.id.pomodro_feedback))
        val flags = FLAG_KEEP_SCREEN_ON or FLAG_FULLSCREEN
        // Masking with both flags checks that each is set, whatever other window flags are
        // present.
        assertEquals(flags, activity.window.attributes.flags and flags)
        assertFalse(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun startCountsTheWorkPhaseDown() {
        tap(R.id.pomodro_toggle)
        assertEquals(string(R.string.stop_pomodro), text(R.id.pomodro_toggle))
        assertEquals(string(R.string.keep_working), text(R.id.pomodro_feedback))
        assertEquals(string(R.string.keep_working), spoken())
        assertEquals("25:00", ring.getText())
        assertEquals(0F, ring.progress)
        pass(750)
        // After 750 of 1500 seconds, 12:30 is left and progress is 50, so progress counts the
        // finished share.
        assertEquals("12:30", ring.getText())
        assertEquals(50F, ring.progress)
        // A closed screen stops its timer.
        val closedRing = ring
        // Destroying the activity must cancel its pending countdown, or the detached ring would
        // still change after pass(1).
        controller.pause().stop().destroy()
        pass(1)
        assertEquals("12:30", closedRing.getText())
    }

    @Test
    fun secondTapStopsAndResets() {
        tap(R.id.pomodro_toggle)
        pass(60)
        tap(R.id.pomodro_toggle)
        pass(60)
        assertEquals(string(R.string.start_pomodro), text(R.id.pomodro_toggle))
        assertEquals(string(R.string.lets_rock), text(R.id.pomodro_feedback))
        // The 60 seconds passed after the stop must change nothing, and an empty ring text shows
        // that no timer is running.
        assertEquals("", ring.getText())
        assertEquals(0F, ring.progress)
    }

    @Test
    fun workAndBreakAlternateAndEachStartBeginsWork() {
        tap(R.id.pomodro_toggle)
        pass(1500)
        assertEquals(string(R.string.break_time), text(R.id.pomodro_feedback))
        assertEquals("05:00", ring.getText())
        // At the switch the last spoken text is still the work message, because the break message
        // is spoken one second later.
        assertEquals(string(R.string.keep_working), spoken())
        pass(1)
        assertEquals(string(R.string.break_time), spoken())
        // 299 more seconds end the 300-second break, and work begins again at 25:00.
        pass(299)
        assertEquals(string(R.string.keep_working), spoken())
        assertEquals(string(R.string.keep_working), text(R.id.pomodro_feedback))
        assertEquals("25:00", ring.getText())
        // Stopped during a break, the next start still runs work, then a break.
        pass(1500)
        // The second work phase has just ended, so this stop comes during a break, and the restart
        // must still begin with 1500 seconds of work.
        tap(R.id.pomodro_toggle)
        tap(R.id.pomodro_toggle)
        pass(1500)
        assertEquals(string(R.string.break_time), text(R.id.pomodro_feedback))
    }

    @Test
    fun settingsStoreTheChosenLengthsForTheNextPhase() {
        openSettings().let { (work, rest) ->
            assertEquals("25 minutes", work.selectedItem)
            assertEquals("5 minutes", rest.selectedItem)
            // Index 1 is the 15-minute work entry and the 2-minute break entry, as the checks
            // below read back.
            work.setSelection(1)
            rest.setSelection(1)
        }
        // Lets the spinners' selection listeners run and store the choices, for example 15 × 60000
        // ms.
        shadowOf(getMainLooper()).idle()
        assertEquals(15 * 60000L, prefs.getLong("POMODRO_TIME_VALUE", 0))
        assertEquals(2 * 60000L, prefs.getLong("POMODRO_BREAK_VALUE", 0))
        ShadowDialog.getLatestDialog().dismiss()
        openSettings().let { (work, rest) ->
            assertEquals("15 minutes", work.selectedItem)
            assertEquals("2 minutes", rest.selectedItem)
        }
        ShadowDialog.getLatestDialog().dismiss()
        tap(R.id.pomodro_toggle)
        assertEquals("15:00", ring.getText())
        // 900 seconds end the 15-minute work phase, so the ring shows the 2-minute break.
        pass(900)
        assertEquals("02:00", ring.getText())
    }

    @Test
    fun storedLengthWithNoEntrySelectsTheFirst() {
        // Seven minutes matches no spinner entry.
        prefs.edit().putLong("POMODRO_TIME_VALUE", 7 * 60000L).commit()
        // Relaunching builds a new activity that reads the stored value.
        launch()
        assertEquals("25 minutes", openSettings().first.selectedItem)
        ShadowDialog.getLatestDialog().dismiss()
        tap(R.id.pomodro_toggle)
        // The run uses the first entry's 25 minutes, not the stored 7.
        assertEquals("25:00", ring.getText())
    }

    @Test
    fun timeTextPadsToTwoDigitsAndKeepsLongMinutes() {
        // 65000 ms is 1 minute 5 seconds, and minutes are not capped at two digits, so 6000000 ms
        // gives 100:00.
        assertEquals("01:05", activity.getTimeText(65000))
        assertEquals("100:00", activity.getTimeText(6000000))
    }

    @Test
    fun failedSpeechStartShowsAToast() {
        // Calls the app's init listener with ERROR directly, as if the speech engine had failed to
        // start.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.ERROR)
        assertEquals("Initilization Failed!", ShadowToast.getTextOfLatestToast())
    }
}
