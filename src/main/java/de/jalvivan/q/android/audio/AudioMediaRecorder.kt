/*
 * Records microphone audio to a file with MediaRecorder, setting the recorder up on a background
 * thread so the caller is not blocked. startRecording and stopRecording both lock on the instance
 * and share stopRequested, so a stop that gets the lock before the worker thread cancels the
 * start. The atomic started flag decides whether a mic level is reported and whether stop() is
 * called before release.
 */
package de.jalvivan.q.android.audio

import android.media.MediaRecorder
import android.os.Build
import android.util.Log

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

class AudioMediaRecorder(private val openQName: String, private val inBackground: Boolean = true) : AudioRecorder {

    private var mediaRecorder: MediaRecorder? = null
    private var started = AtomicBoolean(false)
    private var stopRequested = false

    override fun isInitialized() = true

    /**
     * The level is maxAmplitude divided by 27, so a peak of 2700 reads as 100.0; it is 0.0
     * whenever recording has not started or no recorder exists.
     */
    override fun getMicLevel(): Double = if (started.get()) mediaRecorder?.let { it.maxAmplitude / 27.0 } ?: 0.0 else 0.0

    override fun isRecording() = started.get()

    override fun startRecording(audioFile: File?) {
        synchronized(this) { stopRequested = false }
        thread(start = true) {
            synchronized(this@AudioMediaRecorder) {
                // A stopRecording that took the lock first means no recorder is ever created.
                if (stopRequested) return@thread
                mediaRecorder = MediaRecorder().apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setOutputFile(audioFile)
                    }else{
                        setOutputFile(audioFile?.path);
                    }
                    // If prepare throws, the recorder is released and started stays false, so the
                    // reference is cleared just below.
                    try {
                        prepare()
                        start()
                        started.set(true)
                    } catch (e: IOException) {
                        Log.e("MEDIAPLAYER", "Audio recording failed to initialize")
                        release()
                    }
                }
                if (!started.get()) mediaRecorder = null
            }
        }
    }

    override fun stopRecording(): String? {
        synchronized(this) {
            stopRequested = true
            // getAndSet reads and clears the flag in one step, so stop() is only called on a
            // recorder that really started.
            val wasStarted = started.getAndSet(false)
            mediaRecorder?.apply {
                if (wasStarted) stop()
                release()
            }
            mediaRecorder = null
        }
        // Only foreground recordings hand back openQName; background ones return null.
        return if (!inBackground) openQName else null
    }

}
