/*
 * Wraps a StringBuffer with appending and in-place overwriting of characters.
 */
package quabedex.base;

public class GStringBuffer {

	GStringBuffer() {
		buffer = new StringBuffer();
	}
	
	GStringBuffer(String s) {
		buffer = new StringBuffer(s);
	}

	public int length() {
		return buffer.length();
	}

	/**
	 * Overwrites s.length() characters from pos without changing the length; positions past the
	 * end throw.
	 */
	public void replace(int pos, int len, String s) {
		int i = s.length();
		int k;
		for (k = 0; k < i; k++) {
			buffer.setCharAt(pos + k, s.charAt(k));
		}
	}

	public void append(String s) {
		buffer.append(s);
	}
	
	public String toString() {
		return buffer.toString();
	}
	
	private StringBuffer buffer;		
}
