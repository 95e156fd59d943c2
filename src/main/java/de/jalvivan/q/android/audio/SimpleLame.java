package de.jalvivan.q.android.audio;

/**
 * None of the methods take an encoder handle, so init, encode, flush and close all act on one
 * shared native encoder. Call init first (encode returns -3 otherwise), then encode repeatedly.
 * Call flush once so the last partial frame is padded and written out, and close at the end. Each
 * mp3buf needs at least 7200 bytes.
 */
public class SimpleLame {

	/**
	 * encode PCM data
	 * 
	 * @param buffer_l
	 *            PCM data in left channel
	 * @param buffer_r
	 *            PCM data in right channel <li>if buffer_l equals buffer_r, the
	 *            output will be mono channel</li>
	 * @param samples
	 *            number of samples per channel
	 * @param mp3buf
	 *            result encoded MP3 stream. You must specified at least 7200
	 *            bytes.
	 * @return number of bytes output in mp3buf. Can be 0.
	 *         <p>
	 *         -1: mp3buf was too small
	 *         <p>
	 *         -2: malloc() problem
	 *         <p>
	 *         -3: lame_init_params() not called
	 *         <p>
	 *         -4: psycho acoustic problems
	 */
	public native static int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

	/**
	 * Flush LAME buffer.
	 * <p>
	 * REQUIRED:
	 * lame_encode_flush will flush the intenal PCM buffers, padding with
	 * 0's to make sure the final frame is complete, and then flush
	 * the internal MP3 buffers, and thus may return a
	 * final few mp3 frames.  'mp3buf' should be at least 7200 bytes long
	 * to hold all possible emitted data.
	 * <p>
	 * will also write id3v1 tags (if any) into the bitstream
	 * 
	 * @param mp3buf
	 *            result encoded MP3 stream. You must specified at least 7200
	 *            bytes.
	 * @return number of bytes output to mp3buf. Can be 0.
	 */
	public native static int flush(byte[] mp3buf);

	/**
	 * Close LAME.
	 */
	public native static void close();

	/**
	 * initializes LAME with quality 3
	 * <p>
	 * 
	 * @param inSampleRate
	 *            input sample rate in Hz.
	 * @param outChannel
	 *            number of channels in input stream.
	 * @param outSampleRate
	 *            output sample rate in Hz.
	 * @param outBitrate
	 *            MP3 output bit rate in kbps.
	 */
	public static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
		// Quality 3 sits between 2 (near-best, not too slow) and 5 (good, fast).
		init(inSampleRate, outChannel, outSampleRate, outBitrate, 3);
	}

	/**
	 * initializes LAME
	 * <p>
	 * 
	 * @param inSampleRate
	 *            input sample rate in Hz.
	 * @param outChannel
	 *            number of channels in input stream.
	 * @param outSampleRate
	 *            output sample rate in Hz.
	 * @param outBitrate
	 *            MP3 output bit rate in kbps.
	 * @param quality
	 *            int 2=near-best quality, not too slow 5=good quality, fast 7=ok
	 *            quality, really fast
	 */
	public native static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality);
}
