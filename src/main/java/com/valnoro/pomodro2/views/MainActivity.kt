/*
 * Runs a repeating work/break countdown on one screen. The toggle button starts a work phase
 * through runTimer, and each phase's onFinish flips isWorkMode and starts the next phase, so
 * phases alternate until the user stops them. Phase lengths live in POMODRO_MILLI_SECONDS and
 * POMODRO_BREAK_MILLI_SECONDS; onCreate loads them from SharedPreferences, and the settings
 * dialog's spinners rewrite them. Each tick updates the donut's time label and percentage, and
 * phase changes are spoken through TTS. onCreate sets sharedPreferencesEditor and tts, so the
 * listeners and onDestroy need onCreate to have run first.
 */
package com.valnoro.pomodro2.views

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.github.lzyzsd.circleprogress.DonutProgress
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.valnoro.pomodro2.R

import kotlin.math.floor

class MainActivity : AppCompatActivity() {
    /**
     * Tracks whether the toggle button is in its stop state; only the toggle click handler changes
     * it, not phase changes.
     */
    private var POMODRO_RUNNING = false

    private lateinit var sharedPreferencesEditor: SharedPreferences.Editor

    /**
     * Holds the most recently started phase timer; runTimer replaces it each phase, so cancelling
     * it always stops the current phase.
     */
    private var timer: CountDownTimer? = null
    lateinit var tts: TTS
    /**
     * Default lengths: 1500 s is 25 minutes of work and 300 s is 5 minutes of break, used only
     * when no stored value exists.
     */
    private val POMODRO_SECONDS = 1500
    private val POMODRO_BREAK_SECONDS = 300
    /**
     * Current phase length in milliseconds; 0 until onCreate loads it.
     */
    var POMODRO_MILLI_SECONDS : Long = 0
    /**
     * True during a work phase; onFinish negates it to pick the next phase.
     */
    var isWorkMode = true
    var POMODRO_BREAK_MILLI_SECONDS : Long = 0
    private val POMODRO_TIMER_KEY = "POMODRO_TIME_VALUE"
    private val POMODRO_BREAK_KEY = "POMODRO_BREAK_VALUE"
    lateinit var context: Context

    /**
     * Reads from the package-named private preferences file, the same file sharedPreferencesEditor
     * writes to, and falls back to defaultValue when the key is absent.
     */
    fun getFromSharedPreferenceOrUseDefaultValue(key: String, defaultValue: Long): Long {
        val prefs = this.getSharedPreferences(
                this.getPackageName(), Context.MODE_PRIVATE
        )

        return prefs.getLong(key, defaultValue)
    }

    /**
     * Turns a spinner label into milliseconds: "5 minutes" becomes "5", then 5 × 60 × 1000 =
     * 300000, and "0.5 minutes" gives 30000. A label that is not numeric after stripping makes
     * toFloat throw NumberFormatException.
     */
    private fun calculateValueFromSpinnerString(string: String): Long {
        var newString = string
            .replace(" ", "")
            .toLowerCase()
            .replace("minutes", "")

        return (newString.toFloat() * 60 * 1000).toLong()
    }

    /**
     * Selects the item whose label matches the stored value written back as whole minutes, so
     * 300000 ms becomes "5 minutes". Integer division drops fractions, so 30000 ms looks for "0
     * minutes". If nothing matches, the first item is selected.
     */
    private fun setUpPersistenceForSpinner(spinner: Spinner, sharedPrefKeyName: String, defaultValue: Long) {
        val valueFromSharedPrefs: Long = this.getSharedPreferences(
            this.getPackageName(), Context.MODE_PRIVATE
        ).getLong(sharedPrefKeyName, defaultValue)
        val textValue = "${valueFromSharedPrefs / (60 * 1000)} minutes"

        for (i in 0 until spinner.adapter.count) {
            // Matching needs the exact text, including spacing and case.
            if(spinner.getItemAtPosition(i).toString() == textValue) {
                spinner.setSelection(i)
                return
            }
        }
        spinner.setSelection(0)
    }

    /**
     * A new dialog view is built on every open. Listeners are attached before the stored selection
     * is applied, so a selection event writes the chosen value straight back to the fields and
     * storage.
     */
    private fun showSettingsDialog() {
        val inflater: LayoutInflater = LayoutInflater.from(this)
        val view: View = inflater.inflate(R.layout.settings_alert, null)
        val pomodroBreakTimeSpinner: Spinner = view.findViewById(R.id.break_time_spinner);
        val pomodroTimerSpinner: Spinner = view.findViewById(R.id.pomodro_time_spinner);
        setUpOnChangeListenersForSpinner(pomodroBreakTimeSpinner, pomodroTimerSpinner)
        setUpPersistenceForSpinners(pomodroBreakTimeSpinner, pomodroTimerSpinner)
        // Close only dismisses the dialog; values are already saved as the spinners change.
        AlertDialog.Builder(this)
            .setView(view)
            .setNegativeButton("close"
            ) { _, _ ->
            }
            .show()
    }

    private fun setUpPersistenceForSpinners(break_spinner: Spinner, pomodro_spinner: Spinner) {
        // The fallback values are the in-memory lengths, which onCreate already loaded from these
        // same keys.
        setUpPersistenceForSpinner(break_spinner, POMODRO_BREAK_KEY, POMODRO_BREAK_MILLI_SECONDS)
        setUpPersistenceForSpinner(pomodro_spinner, POMODRO_TIMER_KEY, POMODRO_MILLI_SECONDS)
    }

    /**
     * Each listener updates the live length and persists it with apply. A running countdown keeps
     * the length it started with, because runTimer reads the field only when a phase begins.
     */
    private fun setUpOnChangeListenersForSpinner(break_spinner: Spinner, pomodro_spinner: Spinner) {
        break_spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                POMODRO_BREAK_MILLI_SECONDS = calculateValueFromSpinnerString(break_spinner.selectedItem.toString())
                sharedPreferencesEditor
                    .putLong(POMODRO_BREAK_KEY, calculateValueFromSpinnerString(break_spinner.selectedItem.toString()))
                    .apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        pomodro_spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                POMODRO_MILLI_SECONDS = calculateValueFromSpinnerString(pomodro_spinner.selectedItem.toString())
                sharedPreferencesEditor
                    .putLong(POMODRO_TIMER_KEY, calculateValueFromSpinnerString(pomodro_spinner.selectedItem.toString()))
                    .apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        supportActionBar?.hide()

        // Keeps the display awake while a countdown is showing.
        this.getWindow()
            .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID")
        this.tts = TTS(this, "", true)
        this.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        context = this

        // One editor is created here and reused by both spinner listeners for the activity's
        // lifetime.
        sharedPreferencesEditor = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE).edit()


        // Defaults are 1500 × 1000 = 1500000 ms and 300 × 1000 = 300000 ms.
        POMODRO_MILLI_SECONDS = getFromSharedPreferenceOrUseDefaultValue(POMODRO_TIMER_KEY, (POMODRO_SECONDS * 1000).toLong())
        POMODRO_BREAK_MILLI_SECONDS = getFromSharedPreferenceOrUseDefaultValue(POMODRO_BREAK_KEY, (POMODRO_BREAK_SECONDS * 1000).toLong());


        val adRequest: AdRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)

        findViewById<Button>(R.id.pomodro_toggle).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                val progress = findViewById<DonutProgress>(R.id.donut_progress)
                // The ring is zeroed before either branch runs, whether stopping or starting.
                progress.progress = 0F
                if (POMODRO_RUNNING) {
                    findViewById<Button>(R.id.pomodro_toggle).text = getString(R.string.start_pomodro)
                    // Cancelling prevents onFinish, so no further phase is scheduled.
                    timer?.cancel()
                    resetProgress()
                    POMODRO_RUNNING = false
                } else {
                    findViewById<DonutProgress>(R.id.donut_progress).setTextColor(ContextCompat.getColor(this@MainActivity, R.color.colorPomodro));
                    tts.speakOut(getString(R.string.keep_working))
                    findViewById<Button>(R.id.pomodro_toggle).text = getString(R.string.stop_pomodro)
                    findViewById<TextView>(R.id.pomodro_feedback).text = getString(R.string.keep_working)
                    // Starting always begins with work, whatever phase was showing when the user
                    // stopped.
                    isWorkMode = true
                    runTimer(POMODRO_MILLI_SECONDS)
                    POMODRO_RUNNING = true
                }
            }
        })

        setUpListenerForSettingsButton()
    }

    override fun onDestroy() {
        // The countdown is cancelled before the engine shuts down, so no later callback calls
        // speakOut on it.
        timer?.cancel()
        tts.shutdown()
        super.onDestroy()
    }

    private fun setUpListenerForSettingsButton() {
        findViewById<ImageView>(R.id.settings_image)
            .setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View) {
                    showSettingsDialog()
                }
            })
    }

    /**
     * The last onTick can fire before the countdown reaches zero, so the ring is set to full
     * explicitly at phase end.
     */
    fun fillProgressAtEnd() {
        findViewById<DonutProgress>(R.id.donut_progress).progress = 100F
    }

    // Runs one phase; when it ends, switches between work and break and starts the next phase.
    fun runTimer(maxMilliSeconds: Long) {
        // Ticks every 1000 ms. onTick captures maxMilliSeconds, so the percentage is relative to
        // this phase's length.
        this.timer = object : CountDownTimer(maxMilliSeconds, 1000) {
            override fun onFinish() {
                fillProgressAtEnd()
                // The flag is flipped before branching: finishing a work phase turns it false and
                // starts a break.
                isWorkMode = !isWorkMode

                if(isWorkMode) {
                    tts.speakOut(getString(R.string.keep_working))
                    findViewById<TextView>(R.id.pomodro_feedback).text = getString(R.string.keep_working)
                    findViewById<DonutProgress>(R.id.donut_progress).setTextColor(ContextCompat.getColor(context, R.color.colorPomodro))
                    findViewById<DonutProgress>(R.id.donut_progress).setFinishedStrokeColor(ContextCompat.getColor(context, R.color.colorPomodro))

                    // The next phase is scheduled from this phase's callback, so the cycle
                    // continues until the toggle cancels the current timer.
                    runTimer(POMODRO_MILLI_SECONDS)
                } else {
                    // A break starts by playing the ring sound; the spoken announcement waits for
                    // playback to complete, and then the player is released.
                    var mp = MediaPlayer.create(context, R.raw.ring)
                    mp.setOnCompletionListener(object: MediaPlayer.OnCompletionListener{
                        override fun onCompletion(mediaPlayer: MediaPlayer) {
                            tts.speakOut(getString(R.string.break_time))
                            mediaPlayer.release()
                        }
                    })
                    mp.start()
                    // Green marks a break phase, and colorPomodro marks work.
                    findViewById<DonutProgress>(R.id.donut_progress).setTextColor(Color.GREEN);
                    findViewById<TextView>(R.id.pomodro_feedback).text = getString(R.string.break_time)
                    findViewById<DonutProgress>(R.id.donut_progress).setFinishedStrokeColor(Color.GREEN)
                    runTimer(POMODRO_BREAK_MILLI_SECONDS)
                }

            }

            override fun onTick(millisUntilFinished: Long) {
                findViewById<DonutProgress>(R.id.donut_progress).setText(getTimeText(millisUntilFinished));

                val progress = calculateProgressByMaxAndCurrentTime(maxMilliSeconds, millisUntilFinished)

                // floor drops the fractional percent, so 33.3 shows as 33.
                findViewById<DonutProgress>(R.id.donut_progress).progress = floor(progress)
            }
        }.start()
    }

    /**
     * Splits milliseconds into whole minutes and seconds and pads each to two digits: 125999 ms is
     * 125 s, shown as "02:05". Minutes are not capped, so 6000000 ms gives "100:00".
     */
    fun getTimeText(milliseconds: Long): String {
        val seconds = (milliseconds / 1000) % 60;
        val minutes = (milliseconds / 1000) / 60;

        var secondsString = seconds.toString();
        var minutesString = minutes.toString();

        if(seconds < 10) {
            secondsString = secondsString.padStart(2, '0');
        }

        if(minutes < 10) {
            minutesString = minutesString.padStart(2, '0');
        }

        return "$minutesString:$secondsString"
    }

    /**
     * Returns the display to idle: the idle message, an empty ring and a blank label.
     */
    private fun resetProgress() {
        findViewById<TextView>(R.id.pomodro_feedback).text = getString(R.string.lets_rock)
        findViewById<DonutProgress>(R.id.donut_progress).progress = 0F
        findViewById<DonutProgress>(R.id.donut_progress).setText("")
    }

    /**
     * Gives elapsed time as a percent: with max 1500000 and 1125000 remaining, 375000 / 1500000 ×
     * 100 = 25. A maxMillis of 0 yields NaN from float division.
     */
    fun calculateProgressByMaxAndCurrentTime(maxMillis: Long, millisUntilFinished: Long): Float {
        return ((maxMillis.toFloat() - millisUntilFinished) / maxMillis.toFloat()) * 100
    }
}
