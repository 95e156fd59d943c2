package quabedex.base;

import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import quabedex.Utils;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

/**
 * Class for reading/writing preloads and fixed entities
 */
public class PredefManager {
	private final String surveyRoot;
	private final IResourceAccess ra;
	private final QPrintStream log;
	
	/**
	 * Constructor
	 * @param surveyRoot
	 * @param ra
	 * @param log
	 */
	public PredefManager(String surveyRoot, IResourceAccess ra, QPrintStream log) {
		this.surveyRoot = surveyRoot;
		this.ra = ra;
		this.log = log;
	}
	
	/**
	 * Adds preloads
	 * @param surveyName
	 * @param header
	 * @param preloads
	 * @param length	index of the first value column to write after the primary key
	 * @return
	 */
	public synchronized IDUploadResult addPreloads(String surveyName, String[] header, Map<String, String[]> preloads, int length) {
		IDUploadResult ret = new IDUploadResult();
		if(header == null || preloads == null || preloads.isEmpty())
			return ret;	//nothing to do
		
		//check if preloads already exist for this survey, if not create a new preloads file
		File fPreloads = FileAccess.getFileObject(this.surveyRoot, surveyName, "preloads.csv");
		boolean bPreloads = false;
		if(!fPreloads.exists()) {
			// If the empty file cannot be created, the result comes back with no merged ids, no
			// added ids and no error entry.
			bPreloads = FileTools.createEmptyUTF8file(fPreloads);
			if(!bPreloads)
				return ret;
		}
		
		int num = 0;
		
		//create temp file for preloads
		File fPreloadsTemp;
		// Picks the first unused name among preloads.csv1, preloads.csv2 and so on. For example,
		// if preloads.csv1 exists, the temp file is preloads.csv2.
		do {
			fPreloadsTemp = FileAccess.getFileObject(this.surveyRoot, surveyName, "preloads.csv" + ++num);
		}while(fPreloadsTemp.exists());
		
		try (OutputStreamWriter osw = FileTools.getUTF8FileOutputStreamWriter(fPreloadsTemp, false);
			BufferedReader br = FileTools.getUTF8BufferedReader(fPreloads)) {
			
			String line;
			boolean isHeaderLine = true;
			while ((line = br.readLine()) != null) {
				// The existing header line is copied verbatim. The passed header is only written
				// when the file has no lines at all.
				if(isHeaderLine) {
					osw.write(line + "\r\n");
					isHeaderLine = false;
					continue;
				}
				
				String[] arr = StringTools.fromCSV(line);
				if(arr != null) {
					// A matching row is replaced at its old position and its key is removed from
					// the caller's map, so the loop below appends only keys not yet in the file.
					// Rows whose key maps to null are kept unchanged.
					if(preloads.containsKey(arr[0]) && preloads.get(arr[0]) != null) {
						//the studyID exists and is overwritten (replaced by new preloads)
						this.writeCSVPreload(osw, preloads.get(arr[0]), length);
						ret.getPreloadsMerged().add(arr[0]);
						preloads.remove(arr[0]);	//so that only new preloads are added to the file afterwards
					}else {
						//the studyID doesn't exist or it has no preload in this entry -> keep the old Preload
						osw.write(line + "\r\n");
					}
					isHeaderLine = false;	//always false when array not null!!
				}
			}
			
			//if the preloads file was empty and without any values we handle the header as a preload as well
			if(isHeaderLine) {
				this.writeCSVPreload(osw, header, length);
			}
			
			//write new preloads
			for(String key : preloads.keySet()) {
				String[] arr = preloads.get(key);
				if(arr != null) {
					this.writeCSVPreload(osw, arr, length);
					ret.getPreloadsAdded().add(key);
				}
			}
			
		}catch (Exception e) {
			e.printStackTrace();
			fPreloadsTemp.delete();
			IDUploadResult err = new IDUploadResult();
			err.getErrLog().add(Resources.texts.get("ERR_PRELOADS_BUSY"));
			return err;
		}
		
		//now replace preloads with the temp file
		if(!fPreloads.delete() || !fPreloadsTemp.renameTo(fPreloads))
			ret.getErrLog().add(Resources.texts.get("ERR_PRELOADS_BUSY"));
		return ret;
	}//addPreloads
	
	/**
	 * Change a preload and write all entries to a new preloads file.
	 * @param surveyName
	 * @param preload <id, <column, newValue>>
	 * @return
	 */
	public synchronized boolean changePreloads(String surveyName, Map<String, Map<String, String>> preloads) {
		if(preloads == null || preloads.isEmpty())
			return true;	//nothing to do
		
		boolean nothingWasChanged = true;
		
		File fPreloads = FileAccess.getFileObject(this.surveyRoot, surveyName, "preloads.csv");
		if(!fPreloads.exists())
			return false;
		
		int num = 0;
		
		//create temp file
		File fPreloadsTemp;
		do {
			fPreloadsTemp = FileAccess.getFileObject(this.surveyRoot, surveyName, "preloads.csv" + ++num);
		}while(fPreloadsTemp.exists());
		
		try (OutputStreamWriter osw = FileTools.getUTF8FileOutputStreamWriter(fPreloadsTemp, false);
				BufferedReader br = FileTools.getUTF8BufferedReader(fPreloads)) {
			
			Map<String, Integer> headerMap = new HashMap<String, Integer>();
			String line;
			while((line = br.readLine()) != null) {
				String[] arr = StringTools.fromCSV(line);
				if(arr == null) {
					osw.write(line + "\r\n");
					continue;
				}
				String id = arr[0];
				//first line always is the header
				if(headerMap.isEmpty()) {
					for(int i = 0; i < arr.length; i++)
						headerMap.put(arr[i], i);
					osw.write(line + "\r\n");
					continue;
				}
				
				//else write all other lines of the file
				if(!preloads.containsKey(id)) {
					osw.write(line + "\r\n");
				}else {
					Map<String, String> map = preloads.get(id);
					Iterator<String> iter = map.keySet().iterator();
					String header;
					boolean rowModified = false;
					while(iter.hasNext()) {
						header = iter.next();
						String value = map.get(header);
						Integer col = headerMap.get(header);//column index in the header
						// Column names not in the header are skipped silently. Only a row where no
						// name matched gets a warning.
						if(col == null)
							continue;	//this column is unknown
						arr[col] = value;
						rowModified = true;
						nothingWasChanged = false;
					}//iteration over preloads of a primary key
					
					// Length 1 writes every column, so the changed row is re-quoted in full.
					this.writeCSVPreload(osw, arr, 1);	//skip primary key
					
					if(!rowModified)
						this.ra.addSurveyLog(LOGLEVEL.WARNING, surveyName, "nothing to change in preloads for respid: " + id);
										
				}//else: the id is in the preloads
			}//iteration over each line of preloads.csv
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		//now replace preloads with the temp file
		if(nothingWasChanged) {
			if(!fPreloadsTemp.delete())
				this.ra.addSurveyLog(LOGLEVEL.WARNING, surveyName, "Couldn't delete file while changing preloads: " + fPreloadsTemp.getAbsolutePath());
			return true;
		}
		// false is returned only when the original cannot be replaced by the temp file.
		if(!fPreloads.delete() || !fPreloadsTemp.renameTo(fPreloads)) {
			this.ra.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Couldn't change preloads. File busy: " + fPreloads.getAbsolutePath());
			return false;
		}
		
		return true;
	}//changePreloads
	
	/**
	 * Completely delete the preloads file for a survey.
	 * @param surveyName
	 */
	public synchronized void clearPreloads(String surveyName) {
		File fPreloads = FileAccess.getFileObject(this.surveyRoot, surveyName, "preloads.csv");
		if(fPreloads.exists()) fPreloads.delete();
	}
	
	/**
	 * Delete preloads entries for passed IDs
	 * @param surveyName
	 * @param primaryKeys
	 * @return false: main file (preloads.csv) is busy; true: every other case
	 */
	public synchronized boolean removePreloads(String surveyName, Set<String> primaryKeys) {
		if(primaryKeys == null || primaryKeys.isEmpty())
			return true;	//nothing to do
		
		File fPreloads = FileAccess.getFileObject(this.surveyRoot, surveyName, "preloads.csv");
		// No file means there is nothing to delete, which counts as success.
		if(!fPreloads.exists())
			return true;
		
		int num = 0;
		
		//create temp file
		File fPreloadsTemp;
		do {
			fPreloadsTemp = FileAccess.getFileObject(this.surveyRoot, surveyName, "preloads.csv" + ++num);
		}while(fPreloadsTemp.exists());
		
		try (OutputStreamWriter osw = FileTools.getUTF8FileOutputStreamWriter(fPreloadsTemp, false);
			BufferedReader br = FileTools.getUTF8BufferedReader(fPreloads)) {
			
			String line;
			//all lines go into tmp file, except for the ones that should be deleted
			boolean isHeaderLine = true;
			while ((line = br.readLine()) != null) {
				// The header is always kept, even if its first field is one of the keys.
				if(isHeaderLine) {	//first line: header
					osw.write(line + "\r\n");
					isHeaderLine = false;
					continue;
				}
				//else all other lines
				String[] arr = StringTools.fromCSV(line);
				//check if the line should be kept (or deleted)
				if(arr != null && !primaryKeys.contains(arr[0])) {
					osw.write(line + "\r\n");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			fPreloadsTemp.delete();
			return false;
		}
		
		//now replace preloads with the temp file
		if(!fPreloads.delete() || !fPreloadsTemp.renameTo(fPreloads))
			return false;
		
		return true;
	}//removePreloads
	
	/**
	 * Writes column 0, then the columns from length onward, skipping 1 to length-1. For example,
	 * length 3 and {id,a,b,c} give "id";"c". Every field is quoted with inner quotes doubled,
	 * fields are separated by ';' and the line ends with CRLF. No element may be null.
	 */
	private void writeCSVPreload(OutputStreamWriter osw, String[] preload, int length) throws IOException {
		osw.write("\"" + preload[0].replaceAll("\"", "\"\"") + "\"");
		for (int i = length; i < preload.length; i++) {
			osw.write(";\"" + preload[i].replaceAll("\"", "\"\"") + "\"");
		}
		osw.write("\r\n");
	}//writeCSVPreload
	
	/**
	 * Returns name of primary key plus value names
	 * @param surveyName
	 * @return null on error, otherwise preload names
	 */
	public synchronized String[] getPreloadHeader(String surveyName) {
		File fPreloads = FileAccess.getFileObject(this.surveyRoot, surveyName, "preloads.csv");
		if(!fPreloads.exists())
			return null;

		try (CSVReader in = Utils.getDefaultCSVRReader(FileTools.getUTF8BufferedReader(fPreloads))) {
			// Returns the first record, or null for an empty file or a read error.
			return in.readNext();	//header
		} catch (Exception e) {
			this.log.println(e);
		}

		return null;
	}
	
	/**
	 * Returns the preload for a specific respondent
	 * @param surveyName
	 * @param id	Primary key
	 * @return map <variable, value> or empty map when no preload for id exists
	 */
	public synchronized Map<String, String> getPreload(String surveyName, String id) {
		Map<String, String> preload = new HashMap<String, String>();
		File fPreloads = FileAccess.getFileObject(this.surveyRoot, surveyName, "preloads.csv");
		if(!fPreloads.exists())
			return preload;

		try (CSVReader in = Utils.getDefaultCSVRReader(FileTools.getUTF8BufferedReader(fPreloads))) {
			String[] header = in.readNext();
			// A header with only the key column yields no values, so the map stays empty.
			if(header == null || header.length <= 1)
				return preload;
			
			String[] arr;
			while((arr = in.readNext()) != null) {
				// Rows whose field count differs from the header are skipped. The first row with
				// the id wins.
				if(header.length != arr.length)
					continue;	//this line does not work
				
				if(!id.equals(arr[0]))
					continue;	//skip primary keys != id
				
				for(int i = 1; i < header.length; i++) {
					preload.put(header[i], arr[i]);
				}
				break;	//we're finished as soon as we've reached the right line
			}//parses each line of the file
		} catch (Exception e) {
			this.log.println(e);
		}

		return preload;
	}//getPreload
	
	/**
	 * Returns the preload for multiple respondents
	 * @param surveyName
	 * @param keys	List of primary keys
	 * @return maps <ID, map <variable, value>>
	 */
	public synchronized Map<String, Map<String, String>> getPreloads(String surveyName, Set<String> keys) {
		Map<String, Map<String, String>> preloads = new HashMap<String, Map<String, String>>();
		File fPreloads = FileAccess.getFileObject(this.surveyRoot, surveyName, "preloads.csv");
		// keys must be modifiable. Found ids are removed during the scan, and the scan stops early
		// once all of them are found.
		if(!fPreloads.exists() || keys == null || keys.isEmpty())
			return preloads;

		try (CSVReader in = Utils.getDefaultCSVRReader(FileTools.getUTF8BufferedReader(fPreloads))) {
			String[] header = in.readNext();
			if(header != null && header.length > 1) {
				String[] arr;
				//go through each line in the file and check if it's in the preloads list
				while ((arr = in.readNext()) != null && !keys.isEmpty()) {
					if(header.length != arr.length || !keys.contains(arr[0]))
						continue;	//this line does not work
					String id = arr[0];
					Map<String, String> preload = new HashMap<String, String>();
					for(int i = 1; i < header.length; i++)
						preload.put(header[i], arr[i]);
					preloads.put(id, preload);
					keys.remove(id);	//thus we know which not to find at the end
				}//parses each line of the file
			}
		} catch (Exception e) {
			this.log.println(e);
		}
		
		//add the remaining keys (not found) to the preload map (with empty maps/no preload)
		for(String key : keys)
			preloads.put(key, new HashMap<String, String>());
		keys.clear();
		keys.addAll(preloads.keySet());
		
		return preloads;
	}
	
	/**
	 * Returns all Preload IDs for a specific survey
	 * @param surveyName
	 * @return
	 */
	public synchronized Set<String> getPreloadIds(String surveyName) {
		Set<String> ret = new HashSet<String>();
		File fPreloads = FileAccess.getFileObject(this.surveyRoot, surveyName, "preloads.csv");
		if(!fPreloads.exists())
			return ret;

		try (CSVReader in = Utils.getDefaultCSVRReader(FileTools.getUTF8BufferedReader(fPreloads))) {
			String[] arr = in.readNext();	//header
			if(arr == null)
				return ret;
			//get all IDs
			while ((arr = in.readNext()) != null)
				ret.add(arr[0]);
		} catch (Exception e) {
			this.log.println(e);
		}

		return ret;
	}//getPreloadIds
	
	
	/**
	 * returns a map of entities from a given part of code.
	 * @param entities
	 * @param consumer	may be null
	 * @param lineNo
	 * @return
	 */
	private Map<String, String> getDataEntities(Token[] entities, ApplicationContext consumer, int lineNo) {
		Map<String, String> map = new HashMap<String, String>();
		// Each entity must be a TokenConductor with exactly two parts, name and value. Others are
		// reported when consumer is set, then skipped. A repeated name keeps the last value.
		for(Token token : entities) {
			if(!(token instanceof TokenConductor)) {
				if(consumer != null)
					consumer.syntaxError(String.format("ReadDataFile: Bad syntax line %d", lineNo));
				continue;
			}
		
			Token entity[] = ((TokenConductor)token).getTokenArray();
			if(entity.length != 2) {
				if(consumer != null)
					consumer.syntaxError(String.format("ReadDataFile: Bad syntax line %d", lineNo));
				continue;
			}
			map.put(entity[0].getText(), entity[1].getText());
		}//parses each entity of a line
		return map;
	}//getDataEntities
	
	/**
	 * Checks in debug mode if all variables in the fixed entities file really exist.
	 * If not, a syntax error is reported.
	 * @param doc
	 * @param path
	 * @param fileName
	 */
	public synchronized void checkFile(InterviewDocument doc, String path, String fileName) {
		if(doc == null)
			return;
		ApplicationContext consumer = doc.getApplicationContext();
		// The check runs only in debug mode; otherwise nothing is read.
		if(!consumer.debug())
			return;
		File f = FileAccess.getFileObject(this.surveyRoot, path, "text", fileName);
		if(!f.exists()) {
			consumer.syntaxError(String.format("ReadDataFile: %s doesn't exist", fileName));
			return;
		}
		
		// Falls back to UTF-8 when the encoding cannot be guessed.
		String encoding = FileTools.guessFileEncoding(f);
		if(encoding == null)
			encoding = "utf-8";
		consumer.println(String.format("ReadDataFile: Estimated file encoding for %s is %s", fileName, encoding));
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), encoding))){
			String line;
			int lineno = 0;
			while ((line=br.readLine()) != null) {
				lineno++;
				Token[] code = Token.split(line);
				//expecting just <var>=<value>
				if(code.length != 2 || !(code[1] instanceof TokenConductor)) {
					consumer.syntaxError(String.format("ReadDataFile: Bad syntax line %d", lineno));
					continue;
				}
				Map<String, String> map = this.getDataEntities(((TokenConductor)code[1]).getTokenArray(), consumer, lineno);
				for(String key : map.keySet()) {
					if(!doc.hasVariable(key))
						consumer.syntaxError(String.format("ReadDataFile: Unknown variable %s in line %d", key, lineno));
				}
			}
		} catch (Exception e) {
			this.log.println(e);
		}
	}//checkFile
	
	/**
	 * reads fixed entities out of a given text file
	 * @param survey
	 * @param id
	 * @param fileName
	 * @param path
	 * @return
	 */
	public synchronized Map<String, String> getEntry(String survey, String id, String fileName, String path) {
		Map<String, String> map = new HashMap<String, String>();
		File f;
		// With no path, the file is looked up directly in the survey folder.
		if(StringTools.nullOrEmpty(path))
			f = FileAccess.getFileObject(this.surveyRoot, survey, fileName);
		else
			f = FileAccess.getFileObject(this.surveyRoot, survey, path, fileName);
		if(!f.exists())
			return map;
		
		String encoding = FileTools.guessFileEncoding(f);
		if(encoding == null)
			encoding = "utf-8";
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), encoding))){
			String line;
			while ((line=br.readLine()) != null) {
				Token[] code = Token.split(line);
				//expecting <id>;<entity> -> length of code has to be 2
				if(code.length != 2)
					continue;
				if(!id.equals(code[0].getText()))
					continue;
				
				// consumer is null, so syntax errors in the entities are not reported.
				map = this.getDataEntities(((TokenConductor)code[1]).getTokenArray(), null, 0);
				break;	//no need to check if there's another line using id
			}
		} catch (Exception e) {
			this.log.println(e);
		}
		
		return map;
	}//getEntry
}
