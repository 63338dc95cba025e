/*
 * Shows the alarm screen for a due reminder. onCreate reads the title and time_before extras from
 * the launching intent, fills the two text views, then starts sound or vibration depending on the
 * ringer mode. The OK button calls finish, and onDestroy stops whatever onCreate started, so
 * mediaPlayer and vibrator are the state the two share.
 */
package com.nornerio.reminders

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.nornerio.R
import com.nornerio.core.BaseActivity

class AlarmActivity : BaseActivity(), View.OnClickListener {
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.alarm)

        val theTitleText = intent.getStringExtra("title")
        // A missing extra reads as 0L, which selects the "now" message below.
        val theTimeBefore = intent.getLongExtra("time_before", 0L)

        val theTitle = findViewById<MaterialTextView>(R.id.alarmTitle)
        theTitle.text = theTitleText

        val theOkBtn = findViewById<MaterialButton>(R.id.okBtn)

        theOkBtn.setOnClickListener(this)

        val theText = findViewById<MaterialTextView>(R.id.alarmText)

        if(theTimeBefore == 0L) {
            theText.text =  getString(R.string.you_have_app_now)
        } else {
            theText.text = getString(R.string.you_have_app_after, getTimeBefore(theTimeBefore))
        }

        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Silent mode gets neither sound nor vibration. At most one of mediaPlayer or vibrator is
        // set, which is why onDestroy checks mediaPlayer first.
        when (am.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> {

            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Timings alternate off and on from index 0: no delay, buzz 1 s, pause 1 s,
                    // buzz 2 s. Repeat index 2 then loops the pause and the 2 s buzz until
                    // onDestroy calls cancel.
                    val pattern = longArrayOf(0, 1000, 1000, 2000)
                    val effect: VibrationEffect =
                        VibrationEffect.createWaveform(pattern, 2) //-1 will play once
                    vibrator?.apply {
                        vibrate(effect)
                    }
                } else {

                    vibrator?.apply {
                        val pattern = longArrayOf(0, 1000, 1000, 2000)
                        vibrate(pattern, 2)
                    }
                }

            }
            AudioManager.RINGER_MODE_NORMAL -> {

                // The sound plays once because looping is never turned on. If create returns null,
                // nothing plays and onDestroy has nothing to stop.
                mediaPlayer = MediaPlayer.create(this, R.raw.flourish)
                mediaPlayer?.start()
            }
        }
    }

    /**
     * Formats a lead time in milliseconds using integer division, so 5400000 gives "1 Hours 30
     * Minutes". Exactly 3600000 is not above the limit and gives "60 Minutes", and anything under
     * 60000 gives "0 Minutes".
     */
    private fun getTimeBefore(timeBefore: Long): String {
        if(timeBefore > 3600000L) {
            return "${timeBefore.toInt()/3600000} Hours ${(timeBefore % 3600000) / 60000} Minutes"
        } else {
            return "${(timeBefore.toInt() / 60000)} Minutes"

        }
    }

    override fun onDestroy() {

        // Stops whichever output onCreate started, so it ends when the screen closes, and releases
        // the player.
        if(mediaPlayer!=null) {
            mediaPlayer?.apply {
                stop()
                release()
            }
        } else {
            vibrator?.apply {
                cancel()
            }
        }

        super.onDestroy()
    }

    /**
     * Only the OK button uses this listener, and finishing leads to onDestroy, which silences the
     * alarm.
     */
    override fun onClick(v: View) {
        finish()
    }

}
