package quabedex.base.misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the output (or error) stream of a started process to its end, so that the process does not
 * block on a full pipe, and prints each line with the tag in front.
 */
public class StreamGobbler extends Thread {

	private final InputStream is;
	private final String type;

	public StreamGobbler(InputStream is, String type) {
		this.is = is;
		this.type = type;
	}

	@Override
	public void run() {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			String line;
			while ((line = br.readLine()) != null)
				System.out.println(type + ">" + line);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
