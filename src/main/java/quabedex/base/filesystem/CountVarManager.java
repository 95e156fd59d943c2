/*
 * Checks and advances named counters kept in <surveyRoot>/<survey>/countvars.lst, one name and
 * integer per line. checkCountValue only reports a status code, while getCountValue increments the
 * value and rewrites the file. Both are synchronized on the instance, so their read and rewrite
 * don't interleave through one manager.
 */
package quabedex.base.filesystem;

import java.io.File;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.tokenizer.tokens.Token;

public class CountVarManager {

	private final String surveyRoot;

	public CountVarManager(String surveyRoot) {
		super();
		this.surveyRoot=surveyRoot;
	}
	
	/**
	 * Returns 0 when the file is missing or reading fails, 1 when the first line for varname holds
	 * a valid integer, -2 when it doesn't, and -1 when the name is absent.
	 */
	public synchronized int checkCountValue(String varname, String survey){
		int rv=0;
		try {
			String path = surveyRoot+"/"+survey+"/countvars.lst";
			if(new File(path).exists()){
				StringList data=new StringList();
				data.loadFromFile(path,null);
				data.reset();
				boolean vnameAvailable=true;
				while(rv==0 && data.hasNext()){
					Token[] tokens=Token.split(data.next());
					if(tokens.length==2 && tokens[0].getText().equals(varname)){
						vnameAvailable=false;
						if(ParserTools.isValidInt(tokens[1].getText())){
							rv=1;
						} else {
							rv=-2;
						}
					}
				}
				if(vnameAvailable) rv=-1;
			} 
		} catch (Exception ex){ ex.printStackTrace(); }
		return rv;
	}
	
	/**
	 * Returns the stored value plus one and writes it back: count 4 becomes count 5, and 5 is
	 * returned. It returns -1 when the file or name is missing. Lines without exactly two tokens
	 * are dropped on rewrite.
	 */
	public synchronized int getCountValue(String varname, String survey){
		int rv=-1;
		try {
			String path = surveyRoot+"/"+survey+"/countvars.lst";
			if(new File(path).exists()){
				StringList result=new StringList();
				StringList data=new StringList();
				data.loadFromFile(path,null);
				data.reset();
				while(data.hasNext()){
					String line=data.next();
					Token[] tokens=Token.split(line);
					if(tokens.length==2){
						if(tokens[0].getText().equals(varname)){
							String valString=tokens[1].getText();
							if(ParserTools.isValidInt(valString)){
								int value=Integer.parseInt(valString);
								rv=value+1;
							}
							// A non-integer value is rewritten with the current rv, which is -1
							// unless an earlier line matched.
							result.add(varname+" "+rv);
						} else {
							result.add(line);
						}
					} 
				}
				result.writeToFile(path);
			}
		} catch (Exception ex){ ex.printStackTrace(); }
		return rv;
	}
	
}
