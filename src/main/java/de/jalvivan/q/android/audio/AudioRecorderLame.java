/*
 * Holds at most one RecMicToMp3 at a time: startRecording creates and starts it for the output
 * file's path, and stopRecording stops it, drops it and clears the initialized flag. While no
 * instance exists, the mic level reads 0 and isRecording is false.
 */
package de.jalvivan.q.android.audio;

import android.util.Log;

import java.io.File;

/**
 * Records the microphone into an MP3 file using {@link RecMicToMp3}.
 */
public class AudioRecorderLame implements AudioRecorder {
	private RecMicToMp3 mRecMicToMp3;
	private String LOG_TAG = "AudioRecorder";
	
	private boolean inBackground;
	private boolean initialized;

	private String nameOfOpenq;

	public AudioRecorderLame (String nameOfOpenq, boolean inBackground) {
		this.inBackground = inBackground;
		this.nameOfOpenq = nameOfOpenq;
	}
	
	@Override
	public double getMicLevel() {
		return mRecMicToMp3 == null ? 0 : mRecMicToMp3.getCurrentMicLevel();
	}

	@Override
	public boolean isRecording() {
		return mRecMicToMp3 != null && mRecMicToMp3.isRecording();
	}

	@Override
	public void startRecording(File outputFile) throws Exception {
	    // A second start while an instance exists is ignored, so stopRecording must come before
	    // the next start.
	    if (mRecMicToMp3 != null) {
	      Log.d(LOG_TAG, "Skipping start recording request because recorder is still running.");
	    } else {
    		if( !outputFile.getParentFile().exists() )
    			outputFile.getParentFile().mkdirs();

			mRecMicToMp3 = new RecMicToMp3(outputFile.getAbsolutePath(), 11025);

			// Starts recording into the MP3 file
			Log.d(LOG_TAG, "Start recording.");
			mRecMicToMp3.start();
			initialized =  true;
	    }
	}

	@Override
	public String stopRecording() {
	    String qname = null;
	    
	    if (mRecMicToMp3 == null) {
	      Log.d(LOG_TAG, "Can't stop AudioRecorder because it is not running.");
	    } else {
	    	Log.d(LOG_TAG, "Stop recording.");
	    	mRecMicToMp3.stop();
	    	mRecMicToMp3 = null;
	    	initialized = false;
	    	// Only a recorder built with inBackground false returns the name given at
	    	// construction; a background recorder, or a stop with nothing running, returns null.
	    	if(inBackground == false) {
	    		qname = nameOfOpenq;
	    	}
	    }
	    return qname;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}
}
