/*
 * Wraps an Android TextToSpeech engine, which starts initializing on construction. onInit sets the
 * default locale or shows a failure toast.
 */
package com.valnoro.pomodro2.views

import android.app.Activity
import android.speech.tts.TextToSpeech
import android.widget.Toast

import java.util.Locale

class TTS(private val activity: Activity, private val message: String, private val br: Boolean) : TextToSpeech.OnInitListener {
    private val tts = TextToSpeech(activity, this)


    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts.language = Locale.getDefault()
        } else {
            Toast.makeText(activity, "Initilization Failed!", Toast.LENGTH_SHORT).show()
        }
    }

    fun speakOut(message: String) {
        // QUEUE_FLUSH drops any speech still pending, so the newest message plays at once.
        tts.speak(message, TextToSpeech.QUEUE_FLUSH, null,"abc")

    }

    fun shutdown() {
        tts.shutdown()
    }
}
