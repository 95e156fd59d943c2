/*
 * Pairs an encoding name with how it was obtained; ENC_NONE by default.
 */
package quabedex.base;

public class EncodingResult {
	public final static int ENC_FILE = 1;
	public final static int ENC_DETECTED = 2;
	public final static int ENC_NONE = 3;
	
	public String encoding = null;
	public int type = ENC_NONE;
}
