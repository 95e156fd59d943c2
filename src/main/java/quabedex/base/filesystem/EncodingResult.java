package quabedex.base.filesystem;

// helper class used for offering a container for temporary results
public class EncodingResult {

	public static final int ENC_FILE = 1;
	public static final int ENC_DETECTED = 2;
	public static final int ENC_NONE = 3;

	public String encoding = null;
	public int type = ENC_NONE;

}
