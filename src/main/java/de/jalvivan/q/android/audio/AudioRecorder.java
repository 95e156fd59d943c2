/*
 * Contract for a microphone recorder that writes to a file and reports its level and state.
 */
package de.jalvivan.q.android.audio;

import java.io.File;

public interface AudioRecorder {
	
	double getMicLevel();
	
	boolean isRecording();
	
	void startRecording(File outputFile) throws Exception;
	
	String stopRecording();
	
	boolean isInitialized();
}
