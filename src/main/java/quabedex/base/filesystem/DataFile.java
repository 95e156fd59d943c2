package quabedex.base.filesystem;

public class DataFile {
	
	public String content;	// file content
	public String name;	// file name
}
