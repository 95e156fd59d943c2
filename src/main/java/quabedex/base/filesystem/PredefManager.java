/*
 * Keeps a per-survey preloads.csv, whose first line is a header and whose first column is a record
 * id, and lets callers add, change, remove or read records by id; it also reads line-based text
 * data files and checks their variable names. Every change to preloads.csv copies the file line by
 * line into a temp file in the same survey folder, edits the stream on the way, and then moves the
 * temp file over the original. Write methods take the exclusive write lock and readers the shared
 * read lock, so within one instance no reader overlaps a rewrite and no two rewrites interleave.
 * Records written here are semicolon-separated with every field quoted.
 */
package quabedex.base.filesystem;

import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import quabedex.base.ApplicationContext;
import quabedex.base.QPrintStream;
import quabedex.base.Resources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.IDUploadResult;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.base.misc.Utils;
import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;

public class PredefManager {
	//*************************************************************************************************
	// all write access to files must be serialized. Introduce a Read/Write lock
	//*************************************************************************************************
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	
	/**
	 * Both locks come from the one rwLock: any number of readers may hold the read lock together,
	 * while the write lock excludes readers and other writers.
	 */
	private final Lock readLock  = rwLock.readLock();
	private final Lock writeLock = rwLock.writeLock();
	//*************************************************************************************************
	private final String 		 surveyRoot;
	/**
	 * Used only to write warnings and errors into the survey log while changing preloads.
	 */
	private final IResourceAccess ra;
	/**
	 * Receives exceptions from the read methods, which swallow them and return empty or null
	 * results instead.
	 */
	private final QPrintStream 	 log;

	/**
	 * No argument is checked; surveyRoot and a surveyId are passed to FileAccess.getFileObject to
	 * locate each survey's files.
	 */
	public PredefManager(String surveyRoot, IResourceAccess ra, QPrintStream log) {
		this.surveyRoot = surveyRoot;
		this.ra         = ra;
		this.log        = log;
	}
	//*******************************************************************************************************
	//********************************** add/change/remove preloads *****************************************
	//*******************************************************************************************************
	
	public IDUploadResult addPreloads(String surveyId, String[] header, Map<String, String[]> preloads, int preloadStart) {
		// Merges uploaded rows by id: ids already in the file are rewritten in place, the rest are
		// appended, and the result lists which ids were merged and which were added. The preloads
		// map is consumed, because merged ids are removed from it. When the file is new,
		// preloadStart also trims the header; when it exists, its old header stays and the given
		// header is ignored. Null header, null preloads or empty preloads return an empty result
		// without touching the file.
		try {
			writeLock.lock();
			
			IDUploadResult retval = new IDUploadResult();
			
			if((header == null) || (preloads == null) || preloads.isEmpty()) {
				return retval;
			}

			File preloadsFile = FileAccess.getFileObject(surveyRoot, surveyId, "preloads.csv");		
			boolean fileCreated = false;
			
			if(!preloadsFile.exists()) {
				fileCreated = FileTools.createEmptyUTF8file(preloadsFile);
				
				// A file that cannot be created gives an empty result with no error message.
				if(!fileCreated) return retval;
			}

			// The temp name is preloads.csv followed by the current epoch time in milliseconds;
			// the write lock keeps calls through this instance from using the temp file at the
			// same time.
			File existingDataTemp = FileAccess.getFileObject(surveyRoot, surveyId, "preloads.csv" + new Date().getTime());

			try(OutputStreamWriter osw = FileTools.getUTF8FileOutputStreamWriter(existingDataTemp, false);
				BufferedReader br = FileTools.getUTF8BufferedReader(preloadsFile)) {
				
				if(fileCreated) {
					// Like every data row, the header drops columns 1 to preloadStart-1.
					writeCSVPreload(osw, header, preloadStart);
				}
				else {
					// Must run before addNewEntries, because it removes each merged id from
					// preloads and so keeps addNewEntries from writing that id a second time.
					updateOrCopyEntries(preloads, preloadStart, retval, osw, br);
				}
				addNewEntries(preloads, preloadStart, retval, osw);
			}
			catch(Exception e) {
				// Any read or write failure deletes the partial temp file before the move, so
				// preloads.csv keeps its content from before the call; the error is reported as
				// ERR_PRELOADS_BUSY whatever its cause.
				e.printStackTrace();
				existingDataTemp.delete();
				retval.getErrLog().add(Resources.getResourceString("ERR_PRELOADS_BUSY"));
				return retval;
			}

			// The temp file replaces the original in one move. If the move fails, the original
			// stays and the caller gets ERR_PRELOADS_BUSY.
			try {
				Files.move(existingDataTemp.toPath(), preloadsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch(IOException e) {
				existingDataTemp.delete();
				retval.getErrLog().add(Resources.getResourceString("ERR_PRELOADS_BUSY"));
			}
			
			return retval;
		}
		finally {
			writeLock.unlock();
		}
	}

	/**
	 * Copies the header line as is, then looks up each data row's id (its first CSV field) in
	 * preloads. A match is written from the uploaded row, recorded as merged and removed from the
	 * map; other rows are copied verbatim. If the file holds an id twice, only the first row is
	 * replaced, since the id has left the map when the second arrives.
	 */
	private void updateOrCopyEntries(Map<String, String[]> preloads, int preloadStart, IDUploadResult retval, OutputStreamWriter osw, BufferedReader br) throws IOException {
		String inputLine;
		boolean headerChecked = false;
		String[] entry;
		
		while ((inputLine = br.readLine()) != null) {
			
			if(!headerChecked) {
				osw.write(inputLine + "\r\n");
				headerChecked = true;
			}
			else {
				entry = StringTools.fromCSV(inputLine);
				
				// Lines that StringTools.fromCSV cannot parse are dropped from the new file, not
				// copied.
				if(entry == null) continue;
				String id = entry[0];

				String[] nextEntry = preloads.get(id);
				if(nextEntry != null) {
					writeCSVPreload(osw, nextEntry, preloadStart);
					
					retval.getPreloadsMerged().add(id);
					preloads.remove(id);
				}
				else {
					osw.write(inputLine + "\r\n");
				}
			}
		}
	}

	/**
	 * Writes what is left in preloads after merging, in the map's iteration order, so the order of
	 * appended rows follows the Map implementation the caller passed. Entries with a null row are
	 * skipped and not reported as added.
	 */
	private void addNewEntries(Map<String, String[]> preloads, int preloadStart, IDUploadResult retval, OutputStreamWriter osw) throws IOException {
		for(Map.Entry<String, String[]> entry : preloads.entrySet()) {
			String[] nextEntry = entry.getValue();

			if(nextEntry != null) {
				writeCSVPreload(osw, nextEntry, preloadStart);
				retval.getPreloadsAdded().add(entry.getKey());
			}
		}
	}
	//******************** data modifications ******************************************************
	public boolean changePreloads(String surveyId, Map<String, Map<String, String>> preloads) {
		// Applies per-id field updates, where each inner map goes from header column name to new
		// value; names that are not in the header are ignored. Returns true for a null or empty
		// map and when nothing matched, and false if preloads.csv is missing, the copy fails or
		// the final move fails.
		try {
			writeLock.lock();
			
			if((preloads == null) || preloads.isEmpty()) {
				return true;
			}
			
			File preloadsFile = FileAccess.getFileObject(surveyRoot, surveyId, "preloads.csv");		
			
			if(!preloadsFile.exists()) {
				return false;
			}
	
			File existingDataTemp;
			int idx = 0;
			
			// Probes preloads.csv1, preloads.csv2 and so on, and takes the first name that does
			// not exist yet as the temp file.
			while((existingDataTemp = FileAccess.getFileObject(surveyRoot, surveyId, "preloads.csv" + ++idx)) != null) {
				if(!existingDataTemp.exists()) break;
			}
			
			// Stays true until some field is actually set; while true, the copy is discarded and
			// the original kept, so a request matching no column leaves the file unchanged.
			boolean deleteTempFile = true;
			
			try(OutputStreamWriter osw = FileTools.getUTF8FileOutputStreamWriter(existingDataTemp, false);
				BufferedReader br = FileTools.getUTF8BufferedReader(preloadsFile)) {
				
				String inputLine;
				String id;
				String[] entry;
				
				Map<String, Integer> fields = new HashMap<>();
				Iterator<Map.Entry<String, String>> iter;
				
				Map<String, String> newEntry;
				Integer fieldIdx;
				String fieldValue;
								
				while ((inputLine = br.readLine()) != null) {
					
					entry = StringTools.fromCSV(inputLine);
					// Unparseable lines are copied unchanged here, unlike in addPreloads and
					// removePreloads, which drop them.
					if(entry == null) { osw.write(inputLine + "\r\n"); continue; }
					id = entry[0];
					
					// The first parsed line is the header and maps each column name to its index;
					// for example, id;age;city gives age to 1 and city to 2. If two columns share
					// a name, the later index wins.
					if(fields.isEmpty()) {
						for(int i=0; i < entry.length; i++) {
							fields.put(entry[i], i);
						}
						osw.write(inputLine + "\r\n");	
						continue;
					}

					if(!preloads.containsKey(id)) {		//no changes for this record
						osw.write(inputLine + "\r\n");
						continue;
					}
					
					newEntry = preloads.get(id);
					iter = newEntry.entrySet().iterator();
					boolean noChange = true;
					
					while(iter.hasNext()) {
						Map.Entry<String, String> e = iter.next();
						
						String keyNew = e.getKey();
						fieldValue = e.getValue();
						
						fieldIdx = fields.get(keyNew);
						
						if(fieldIdx != null) {
							// With that example header, an update {city: Berlin} sets entry[2],
							// while an update for zip finds no index and is skipped.
							entry[fieldIdx] = fieldValue;
							noChange = false;
							deleteTempFile = false;
						}
					}
					
					// A startIdx of 1 writes every column, so the row keeps its full width, but it
					// is re-quoted and may differ in text from the original line even in unchanged
					// fields.
					writeCSVPreload(osw, entry, 1);					
					if(noChange) {
						// Logged for a record when none of its keys named a known column; the row
						// is still rewritten.
						ra.addSurveyLog(LOGLEVEL.WARNING, surveyId, "nothing to change in preloads for respid: " + id);
					}
				}
				
			}
			catch(Exception e) {
				e.printStackTrace();
				existingDataTemp.delete();
				return false;
			}

			if(deleteTempFile) {
				if(!existingDataTemp.delete()) {
					ra.addSurveyLog(LOGLEVEL.WARNING, surveyId, "Couldn't delete file while changing preloads: " + existingDataTemp.getAbsolutePath());
				}
			}
			else {
				try {
					Files.move(existingDataTemp.toPath(), preloadsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				catch(IOException e) {
					existingDataTemp.delete();
					ra.addSurveyLog(LOGLEVEL.ERROR, surveyId, "Couldn't change preloads. File busy: " + preloadsFile.getAbsolutePath());
					return false;
				}
			}
			
			return true;
		}
		finally {
			writeLock.unlock();
		}
	}
	
	//********************************** delete entire file *************************************************
	public void clearPreloads(String surveyId) {
		// Deletes the survey's whole preloads.csv under the write lock; the result of delete is
		// not checked, and a missing file is not an error.
		try {
			writeLock.lock();
			
			File preloadsFile = FileAccess.getFileObject(surveyRoot, surveyId, "preloads.csv");
			
			if(preloadsFile.exists()) {
				preloadsFile.delete();
			}
		}
		finally {
			writeLock.unlock();
		}
	}
	
	//***************************** delete preload entries ***************************************************	
	public boolean removePreloads(String surveyId, Set<String> ids) {
		// Returns true when ids is null or empty or when preloads.csv does not exist, since there
		// is nothing to remove; returns false only when the copy or the move fails.
		try {
			writeLock.lock();
			
			if((ids == null) || ids.isEmpty()) {
				return true;
			}
			
			boolean result = true;
			
			File preloadsFile = FileAccess.getFileObject(surveyRoot, surveyId, "preloads.csv");
			
			if(preloadsFile.exists()) {
			
				File existingDataTemp;
				int idx = 0;
				
				while((existingDataTemp = FileAccess.getFileObject(surveyRoot, surveyId, "preloads.csv" + ++idx)) != null) {
					if(!existingDataTemp.exists()) break;
				}
	
				try(OutputStreamWriter osw = FileTools.getUTF8FileOutputStreamWriter(existingDataTemp, false);
					BufferedReader br = FileTools.getUTF8BufferedReader(preloadsFile)) {
					
					String inputLine;
					String[] entry;
					boolean firstLine = true;
					
					while ((inputLine = br.readLine()) != null) {
						if(firstLine) {
							osw.write(inputLine + "\r\n");
							firstLine = false;
							continue;
						}
						
						entry = StringTools.fromCSV(inputLine);
						// Unparseable lines are dropped along with the removed ids.
						if(entry == null) continue;
						
						String id = entry[0];
	
						// Every row whose id is in ids is left out, duplicates included.
						if(!ids.contains(id)) {
							osw.write(inputLine + "\r\n");
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					existingDataTemp.delete();
					return false;
				}
	
				try {
					Files.move(existingDataTemp.toPath(), preloadsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				catch(IOException e) {
					existingDataTemp.delete();
					result = false;
				}
			}
			return result;
		}
		finally {
			writeLock.unlock();
		}
	}
	
	//***************************************** helper ***************************************************
	// writes the first field, then the fields from startIdx on
	private void writeCSVPreload(OutputStreamWriter osw, String[] nextEntry, int startIdx) throws IOException {
		// Field 0 is always written. For example, {"r1","x","a\"b"} with startIdx 2 gives
		// "r1";"a""b" followed by CRLF, with field 1 skipped and the inner quote doubled.
		osw.write("\"" + nextEntry[0].replace("\"", "\"\"") + "\"");
		
		for(int i=startIdx; i < nextEntry.length; i++) {
			osw.write(";\"" + nextEntry[i].replace("\"", "\"\"") + "\"");
		}
		
		osw.write("\r\n");		
	}
	//*******************************************************************************************************
	//********************************** read out preloads **************************************************
	//*******************************************************************************************************
	
	public String[] getPreloadHeader(String surveyId) {
		// Returns the first record of preloads.csv as parsed by the default CSV reader, or null
		// when the file is missing, empty or unreadable.
		try {
			readLock.lock();
			
			File preloadsFile = FileAccess.getFileObject(surveyRoot, surveyId, "preloads.csv");
			
			if(preloadsFile.exists()) {
				try(CSVReader reader = Utils.getDefaultCSVRReader(FileTools.getUTF8BufferedReader(preloadsFile))) {
					return reader.readNext();
				}
				catch(Exception e) {
					log.println(e);
				}
			}
		}
		finally {
			readLock.unlock();
		}
		return null;		
	}
	
	/**
	 * Scans for the first row whose id equals idValue and maps each header name from column 1 on
	 * to that row's value, so the id column is left out. Rows whose field count differs from the
	 * header are skipped. A header of one column or none, a missing file or a read error yields an
	 * empty map.
	 */
	public Map<String, String> getPreload(String surveyId, String  idValue) {
		try {
			readLock.lock();
			
			Map<String, String> result = new HashMap<>();
			
			File preloadsFile = FileAccess.getFileObject(surveyRoot, surveyId, "preloads.csv");
			
			if(preloadsFile.exists()) {
				try(CSVReader reader = Utils.getDefaultCSVRReader(FileTools.getUTF8BufferedReader(preloadsFile))) {
		
					String[] line = reader.readNext(); 				//read header data
					
					if((line == null) || (line.length <= 1)) return result;
	
					String[] header = line;
					String keyVal;
					
					while((line = reader.readNext()) != null) {
						if(header.length != line.length) continue;
						
						keyVal = line[0];
						
						if(!idValue.equals(keyVal)) continue;
	
						for(int i=1; i < header.length; i++) {
							result.put(header[i], line[i]);
						}
						
						break;
					}
				}
				catch(Exception e) {
					log.println(e);
				}
			}
			
			return result;
		}
		finally {
			readLock.unlock();
		}
	}
	
	/**
	 * Looks up many ids in one pass and returns a map from id to a column map built as in
	 * getPreload. ids must be mutable: found ids are removed during the scan, which lets the loop
	 * stop early and skips later duplicate rows. Every requested id ends up as a key, with an
	 * empty map when no row matched, and ids is then refilled with those keys. Example: ids {a,b}
	 * with only a in the file gives {a: {...}, b: {}}, and ids is {a,b} again.
	 */
	public Map<String, Map<String, String>> getPreloads(String surveyId, Set<String> ids) {
		try {
			readLock.lock();
			
			Map<String, Map<String, String>> result = new HashMap<>();
			
			File preloadsFile = FileAccess.getFileObject(surveyRoot, surveyId, "preloads.csv");
			
			if(preloadsFile.exists() && ids != null && !ids.isEmpty()) {
				try(CSVReader reader = Utils.getDefaultCSVRReader(FileTools.getUTF8BufferedReader(preloadsFile))) {
		
					String[] line = reader.readNext(); 				//read header data
					
					if((line != null) && (line.length > 1)) {
	
						String[] header = line;
						String keyVal;
						
						while((line = reader.readNext()) != null) {
							if(ids.isEmpty()) break;
							if(header.length != line.length) continue;
							
							keyVal = line[0];
							
							if(!ids.contains(keyVal)) continue;
							
							String idVal = keyVal;
							Map<String, String> newEntry = new HashMap<>(); 
							
							for(int i=1; i < header.length; i++) {
								newEntry.put(header[i], line[i]);
							}
							
							result.put(idVal, newEntry);
							
							ids.remove(idVal);
						}
					}
				}
				catch(Exception e) {
					log.println(e);
				}
				
				// Runs even after a read error, so ids that were not found still get empty maps.
				for(String id : ids) {
					result.put(id, new HashMap<>());
				}
				
				ids.clear();
				ids.addAll(result.keySet());
			}
			
			return result;
		}
		finally {
			readLock.unlock();
		}
	}
	
	/**
	 * Turns each token into one key-value pair. A token counts only if it is an ITokenConductor
	 * with exactly two sub-tokens, whose texts become the key and the value. Any other token is
	 * skipped and, when context is not null, reported as a syntax error at nodeLineNumber. A
	 * repeated key keeps its last value.
	 */
	private Map<String, String>getDataEntities(Token[] tokens, ApplicationContext context, int nodeLineNumber) {
		Map<String, String> retval = new HashMap<>();
		
		for(Token token : tokens) {
			if(token instanceof ITokenConductor) {
				Token[] subTokens = token.toArray();
				
				if(subTokens.length == 2) {
					retval.put(subTokens[0].getText(), subTokens[1].getText());
				}
				else {
					if(context != null) context.syntaxError(String.format("ReadDataFile: Bad syntax line %d", nodeLineNumber));
				}
			}
			else {
				if(context != null) context.syntaxError(String.format("ReadDataFile: Bad syntax line %d", nodeLineNumber));
			}
		}
		
		return retval;
	}
	
	/**
	 * Validates a data file in the survey's text folder, but only in debug mode. Each line must
	 * split into exactly two tokens, and every key in the second token's pairs must be a variable
	 * known to the document. Problems go to context.syntaxError with 1-based line numbers; I/O
	 * errors go only to the log.
	 */
	public void checkFile(InterviewDocument document, String surveyId, String textFileName) {
		try {
			readLock.lock();
			
			if(document == null) return;

			ApplicationContext context = document.getApplicationContext();
			
			if(!context.debug()) return; 
			
			File dataFile = FileAccess.getFileObject(surveyRoot, surveyId, "text", textFileName);
			
			if(!dataFile.exists()) {
				context.syntaxError(String.format("ReadDataFile: %s doesn't exist", textFileName));
				return;
			}

			// Falls back to UTF-8 when no encoding can be guessed; the chosen encoding is printed
			// to the context.
			String encoding = FileTools.guessFileEncoding(dataFile);
		
			if(encoding == null) {
				encoding = "utf-8";
			}
			
			context.println(String.format("ReadDataFile: Estimated file encoding for %s is %s",  textFileName, encoding));
			
			try(BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(dataFile.toPath()), encoding))) {
				String inputLine;
				int lineNumber = 0;
				
				while ((inputLine = br.readLine()) != null) {
					++lineNumber; 
					Token[] tokens = Token.split(inputLine);
					
					if(tokens.length == 2) {
						
						// tokens[0] is the record key and is not checked here; only the pairs
						// inside tokens[1] are.
						Map<String, String> entities = getDataEntities(tokens[1].toArray(), context, lineNumber);
						
						for(String key : entities.keySet()) {
							if(!document.hasVariable(key)) {
								context.syntaxError(String.format("ReadDataFile: Unknown variable %s in line %d", key, lineNumber));
							}
						}
					}
					else {
						context.syntaxError(String.format("ReadDataFile: Bad syntax line %d", lineNumber));
					}
				}
			}
			catch(Exception e) {
				log.println(e);
			}
		}
		finally {
			readLock.unlock();
		}
	}

	/**
	 * Reads a data file at surveyRoot/surveyId/textFileName, or inside subfolder when
	 * StringTools.nullOrEmpty rejects it as empty, and returns the pairs of the first line whose
	 * first token text equals idValue. Because getDataEntities gets no context, malformed pairs
	 * are dropped silently. A missing file, no matching line or a read error gives an empty map.
	 */
	public Map<String, String> getEntry(String surveyId, String  idValue, String textFileName, String subfolder) {
		try {
			readLock.lock();
			
			Map<String, String> result = new HashMap<>();
			
			File dataFile;
			
			if(StringTools.nullOrEmpty(subfolder)) {
				dataFile = FileAccess.getFileObject(surveyRoot, surveyId, textFileName);
			}
			else {
				dataFile = FileAccess.getFileObject(surveyRoot, surveyId, subfolder, textFileName);
			}

			if(dataFile.exists()) {
				String encoding = FileTools.guessFileEncoding(dataFile);
				
				if(encoding == null) encoding = "utf-8";
				
				try(BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(dataFile.toPath()), encoding))) {
					String inputLine;
					
					while ((inputLine = br.readLine()) != null) {
						Token[] tokens = Token.split(inputLine);
						
						if(tokens.length == 2 && idValue.equals(tokens[0].getText())) {
							result = getDataEntities(tokens[1].toArray(), null, 0);
							break;
						}
					}
				}
				catch(Exception e) {
					log.println(e);
				}
			}
			
			return result;
		}
		finally {
			readLock.unlock();
		}
	}
}
