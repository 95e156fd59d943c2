/*
 * Sends commands and files to an Android device over a socket tunnelled through adb, using Java
 * object serialization. getInstance first runs `adb forward` so local port 38300 reaches the same
 * port on the device. Each instance request then follows one pattern: register a shutdown hook,
 * open the shared socket, write an ADB_PROTOCOL_COMMAND enum plus any arguments, flush, read the
 * reply, close, and unregister the hook. The static helpers carry files as a run of byte[] objects
 * ended by an ACK or NACK code; sendCase and receiveCase use them to move whole cases. The socket
 * field is shared, so requests on one instance must not overlap.
 */
package quabedex.base.datatransfer.android.usb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.ADB_PROTOCOL_COMMAND;
import quabedex.base.enums.SU_RETURN_CODE;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.DatafileDescriptor;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StreamGobbler;

/**
 * Instances exist only after a successful port forward, so every request method can assume
 * localhost:38300 reaches the device.
 */
public class ADBRequest
{
	/**
	 * Replaced by each request; the shutdown hook closes whichever socket the field holds at exit
	 * time.
	 */
	private Socket socket;

	/**
	 * A new hook thread is created for each request; removeShutdownHook unregisters it so hooks do
	 * not pile up across requests.
	 */
	Thread closeSocketOnShutdown;


	/**
	 * Private so getInstance, which checks the forward first, is the only way to create an
	 * instance.
	 */
	private ADBRequest()
	{

	}

	/**
	 * Returns null when adb exits nonzero or the process cannot be run or waited on.
	 */
	public static ADBRequest getInstance(File adbExecutable)
	{
		return initAdb(adbExecutable) ? new ADBRequest() : null;
	}

	private static boolean initAdb(File adbExecutable)
	{
		int result = -1;
		Process process;
		try
		{
			// Forwards local TCP port 38300 to the device's port 38300, which openSocket connects
			// to.
			List<String> commands = Arrays.asList(adbExecutable.getAbsolutePath(), "forward", "tcp:38300", "tcp:38300");
			ProcessBuilder processBuilder = new ProcessBuilder(commands);

			process = processBuilder.start();
			// Both output streams are drained on their own threads so adb cannot block on a full
			// pipe while waitFor is waiting.
			StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
			errorGobbler.start();

			StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "ADB");
			outputGobbler.start();

			// Blocks until adb exits; only exit code 0 counts as success.
			result = process.waitFor();

		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
			return false;
		}

		return (result == 0);
	}



	/**
	 * Any exception, including a read timeout, leaves the result false.
	 */
	public boolean clearOwner() 
	{
		addShutdownHook();
		boolean value = false;
		try
		{
			socket = openSocket();
			// The output stream is created and flushed before the input stream, because the
			// ObjectInputStream constructor blocks until it reads the peer's stream header.
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(ADB_PROTOCOL_COMMAND.UNSET_DEVICE_OWNER);
			os.flush();

			ObjectInputStream is =  new ObjectInputStream(socket.getInputStream());
			// Reads a primitive boolean, whereas deleteSurvey reads a Boolean object; the device
			// side must write the matching form for each command.
			value = is.readBoolean();				
			socket.close(); 
		}
		catch (Exception e) 
		{
			//no action
		}
		// Also closes the socket, which covers exceptions that skipped the close above.
		removeShutdownHook();
		return value;
	} 


	/**
	 * Needs no forward or socket: runs `adb shell dpm set-device-owner` for a fixed admin receiver
	 * component and reports true only on exit code 0.
	 */
	public static boolean makeOwner(File adbExecutable)
	{
		int result = -1;
		Process process;
		try
		{
			List<String> commands = Arrays.asList(adbExecutable.getAbsolutePath(), "shell", 
					"dpm", "set-device-owner", "de.jalvivan.q.android/.AdminReceiver");
			ProcessBuilder processBuilder = new ProcessBuilder(commands);

			process = processBuilder.start();
			StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
			errorGobbler.start();

			StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "ADB");
			outputGobbler.start();

			result = process.waitFor();

		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}

		return (result == 0);
	}


	private void addShutdownHook()
	{
		// The lambda reads the socket field when the JVM shuts down, so it closes the current
		// connection and unblocks any read in progress.
		closeSocketOnShutdown = new Thread(() -> 
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			} 
		});
		Runtime.getRuntime().addShutdownHook(closeSocketOnShutdown); 
	}

	private Socket openSocket() throws IOException
	{
		Socket socket = new Socket("localhost", 38300); 
		// After 120 000 ms without data, a blocking read throws SocketTimeoutException; the
		// callers catch it and return their default result.
		socket.setSoTimeout(120 * 1000);
		return socket;
	}

	private void removeShutdownHook()
	{
		try
		{
			if(socket != null)
				socket.close();
		}
		catch (IOException e)
		{
			//nothing
		}
		if(closeSocketOnShutdown != null)  
			Runtime.getRuntime().removeShutdownHook(closeSocketOnShutdown);  
	}

	/**
	 * Receive side of one case: reads the case id, then the file chunks into imported_data.zip
	 * under the survey root, then unzips. It returns the id on success and null otherwise, and
	 * deletes a partly received zip.
	 */
	public static String receiveCase(String surveyName, ObjectInputStream is, IResourceAccess resourceAccess) throws Exception
	{
		String lfd = (String) is.readObject();
		File zipFile = FileAccess.getFileObject(resourceAccess.getSurveyRoot(), surveyName, "imported_data.zip");
		
		if(!receiveFile(is, zipFile, false))
		{
			if(zipFile.exists())
				zipFile.delete();			
			return null;
		}		
		
		if(resourceAccess.unzipCapiData(surveyName, null, lfd, zipFile).isSuccess())
			return lfd;
		else
			return null;
	}
	
	
	/**
	 * Send side of one case, matching receiveCase followed by importData's status read. The id is
	 * always written first, even without a zip, so the peer can pair the code that follows. Local
	 * files move only after the peer replies ACK.
	 */
	public static boolean sendCase(String surveyName, String lfd, ObjectOutputStream os, ObjectInputStream is, IResourceAccess resourceAccess, boolean wait) throws Exception
	{
		List<File> containedFiles = new LinkedList<>();
		File zip = resourceAccess.getDataZip(surveyName, lfd, containedFiles);
		
		os.writeObject(lfd);

		if(zip == null)
		{
			os.writeObject(SU_RETURN_CODE.TRANSFER_ERROR);
			// The peer's reply is read and discarded to keep both streams in step.
			is.readObject();
			return false;
		}

		boolean send = sendFile(zip, os);
		// The temporary zip is deleted whether the send succeeded or not.
		zip.delete();

		if(send)
		{
			// NEXT_CASE tells the receiving loop to expect another case; TRANSFER_FINISHED ends
			// it.
			if(wait)
				os.writeObject(SU_RETURN_CODE.NEXT_CASE);
			else
				os.writeObject(SU_RETURN_CODE.TRANSFER_FINISHED);
			
			Object code = is.readObject();//ACK

			if(code == SU_RETURN_CODE.ACK)
			{
				for(File f : containedFiles)
				{
					// Files directly inside a directory named log are treated as logs; all others
					// go to the data folder.
					if(f.getParentFile().getName().equals("log"))
						resourceAccess.moveLogs2sentdata(surveyName, lfd, f.getName());
					else
						resourceAccess.moveFileToDataFolder(surveyName, lfd, new DatafileDescriptor(f), true);	
				}
				return true;
			}
			return false;		
		}
		else
		{
			os.writeObject(SU_RETURN_CODE.TRANSFER_ERROR);
			is.readObject();
			return false;
		}		
	}


	/**
	 * Reads objects until the first one that is not a byte[], and returns true only if that
	 * terminator is ACK. For example, chunks of 1 MiB and 200 KiB followed by ACK give a 1.2 MiB
	 * file and true. With NACK the bytes stay written but the result is false.
	 */
	public static boolean receiveFile(ObjectInputStream is, File f, boolean bbackup)
	{
		FileOutputStream fout = null;
		if(f.exists())
		{		
			if(bbackup)
			{
				// The backup goes into a sibling backup directory with the current epoch
				// milliseconds appended, e.g. name.zip.<millis>.
				File backup = FileAccess.getFileObject(f.getParent(), "backup", f.getName() + "." + new Date().getTime());
				if(!backup.getParentFile().exists())
					backup.getParentFile().mkdirs();				
				try
				{
					FileTools.copyFile(f, backup);
				}
				catch(IOException e)
				{
					// A failed copy aborts before the original is deleted.
					return false;
				}
			}	
			f.delete();	
		}

		if(!f.getParentFile().exists())
		{
			if(!f.getParentFile().mkdirs())
				return false;
		}

		try
		{
			fout = new FileOutputStream(f);
			Object o;

			while((o = is.readObject()) instanceof byte[])
				fout.write((byte[]) o);

			fout.close();

			// Any terminator that is not an SU_RETURN_CODE is treated as NACK.
			SU_RETURN_CODE code = o instanceof SU_RETURN_CODE ? (SU_RETURN_CODE) o : SU_RETURN_CODE.NACK;

			return (code == SU_RETURN_CODE.ACK ? true : false);
		}
		catch(Exception e)
		{
			if(fout != null)
			{
				try
				{
					fout.close();
				}
				catch(IOException e2)
				{
					//nothing
				}
			}
			return false;
		}	
	}


	/**
	 * Sends the file in 1 MiB reads, each as an array of exactly the bytes read, then ACK. For
	 * example, a 2.5 MiB file goes as 1, 1 and 0.5 MiB chunks. On error it writes NACK so the
	 * receiver's loop ends with false.
	 */
	public static boolean sendFile(File f, ObjectOutputStream os)
	{
		try(BufferedInputStream is = new BufferedInputStream(Files.newInputStream(f.toPath())))
		{
			byte[] b = new byte[1024 * 1024];
			byte[] chunk = null;

			int readBytes;
			while((readBytes = is.read(b)) >- 1)
			{				
				// The array is sized exactly because receiveFile writes each received array whole.
				chunk = new byte[readBytes];
				System.arraycopy(b, 0, chunk, 0, readBytes);

				os.writeObject(chunk);
				// Resets the stream's handle table so it does not keep a reference to every chunk
				// sent.
				os.reset();
			}
			is.close();

			os.writeObject(SU_RETURN_CODE.ACK);
			os.flush();
			return true;
		}
		catch(Exception e)
		{
			try
			{
				os.writeObject(SU_RETURN_CODE.NACK);
				os.flush();
			}
			catch (IOException e1)
			{
				//nothing
			}
			
			return false;
		}
	}


	/**
	 * Sends the survey name after the command and reads a Boolean object as the answer; any
	 * failure gives false.
	 */
	public boolean deleteSurvey(String surveyName) 
	{
		addShutdownHook();

		Boolean result = false;

		try
		{
			socket = openSocket();
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(ADB_PROTOCOL_COMMAND.DELETE_SURVEY); 
			os.writeObject(surveyName);
			os.flush();

			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream()); 

			result = (Boolean)ois.readObject();
			socket.close();			
		}
		catch (Exception e) 
		{
			//nothing
		}

		removeShutdownHook();

		return result;
	}


	/**
	 * Takes no arguments; the device's Boolean reply is returned, or false on any failure.
	 */
	public boolean factoryReset() 
	{
		addShutdownHook();

		Boolean result = false;

		try 
		{
			socket = openSocket();
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(ADB_PROTOCOL_COMMAND.FACTORY_RESET); 
			os.flush();

			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream()); 

			result = (Boolean)ois.readObject();
			socket.close();	  
		}
		catch (Exception e) 
		{
			//no action, just return false
		}  

		removeShutdownHook();

		return result;
	}


	/**
	 * On any exception, even one from close after a successful read, the object that device holds
	 * is marked noDevice.
	 */
	public AndroidDevice getAndroidDevice()
	{
		addShutdownHook();
		AndroidDevice device = new AndroidDevice();

		try
		{
			socket = openSocket();
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(ADB_PROTOCOL_COMMAND.DEVICE_INFO); 
			os.flush();

			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream());
			device = (AndroidDevice) ois.readObject();

			socket.close();
		}
		catch (Exception e)
		{
			device.noDevice = true;
		}  
		removeShutdownHook();
		return device;
	}


	//import finished or unfinished data
	public int[] importData(String surveyName, boolean finished, IResourceAccess resourceAccess) 
	{
		// c[0] counts cases imported successfully and c[1] cases that failed.
		int[] c = new int[]{0, 0};
		ADB_PROTOCOL_COMMAND command;

		if(finished)
			command = ADB_PROTOCOL_COMMAND.IMPORT_COMPLETED;
		else
			command = ADB_PROTOCOL_COMMAND.IMPORT_CANCELLED;

		addShutdownHook();

		try
		{
			socket = openSocket();
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(command); 
			os.writeObject(surveyName);	
			os.flush();

			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream());
			SU_RETURN_CODE code =  SU_RETURN_CODE.NEXT_CASE;

			// Per case: receive it, read the status the sender writes next, then answer ACK or
			// NACK. For example, three cases where the second fails to unzip give {2, 1}. An
			// exception ends the loop with the counts so far.
			while(code == SU_RETURN_CODE.NEXT_CASE)
			{
				boolean import_ok = (receiveCase(surveyName, ois, resourceAccess) != null);
				code =  (SU_RETURN_CODE) ois.readObject();
				if(import_ok)
				{
					c[0]++;
					os.writeObject(SU_RETURN_CODE.ACK);
				}
				else
				{
					c[1]++;
					os.writeObject(SU_RETURN_CODE.NACK);
				}
			}// end while nextcase
			socket.close();
		}
		catch(Exception e) 
		{
			//no action
		}

		removeShutdownHook();
		return c;

	}


	/**
	 * Sends the license order string and returns the device's Boolean reply, or false on any
	 * failure.
	 */
	public boolean licenseApp(String licenseOrder) 
	{
		addShutdownHook();
		boolean result = false;

		try 
		{
			socket = openSocket();
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(ADB_PROTOCOL_COMMAND.LICENSE_APP); 
			os.writeObject(licenseOrder);
			os.flush();

			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream()); 
			result = (Boolean)ois.readObject();

			socket.close();
		}
		catch (Exception e) {
		}  
		removeShutdownHook();

		return result;
	}


	/**
	 * Returns the device's code, or NACK if the exchange fails.
	 */
	public SU_RETURN_CODE requestSurveyUpload(String surveyName) 
	{
		addShutdownHook();

		SU_RETURN_CODE result = SU_RETURN_CODE.NACK;

		try
		{
			socket = openSocket();
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(ADB_PROTOCOL_COMMAND.SURVEY_UPLOAD_REQUEST); 
			os.writeObject(surveyName);	
			os.flush();

			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream());
			result =  (SU_RETURN_CODE) ois.readObject();
			socket.close();
		}
		catch(Exception e) 
		{
			//nothing
		}

		removeShutdownHook();
		return result;
	}


	public boolean setAutostartAppBlock(boolean autostartappblock)
	{
		addShutdownHook();

		boolean result = false;

		try
		{
			socket = openSocket();
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(ADB_PROTOCOL_COMMAND.SET_AUTOSTART_APPBLOCK); 
			// Written as a primitive after the command object; the device must read it with
			// readBoolean.
			os.writeBoolean(autostartappblock);
			os.flush();

			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream());
			result = ois.readBoolean();

			socket.close();
		}
		catch(Exception e) 
		{
			//nothing
		}

		removeShutdownHook();
		return result;
	}

	
	public boolean setAutostartNetBlock(boolean autostartnetblock) 
	{
		addShutdownHook();

		boolean result = false;

		try
		{
			socket = openSocket();
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(ADB_PROTOCOL_COMMAND.SET_AUTOSTART_NETBLOCK); 
			os.writeBoolean(autostartnetblock);
			os.flush();

			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream());
			result = ois.readBoolean();

			socket.close();
		}
		catch(Exception e) 
		{
			//nothing
		}

		removeShutdownHook();
		return result;
	}


	/**
	 * Same request pattern with no argument; the result is the device's primitive boolean, or
	 * false on failure.
	 */
	public boolean startAppblock() 
	{
		addShutdownHook();

		boolean result = false;

		try 
		{
			socket = openSocket();
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(ADB_PROTOCOL_COMMAND.START_APPBLOCK); 
			os.flush();

			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream());
			result = ois.readBoolean();

			socket.close();
		}
		catch(Exception e) 
		{
			//nothing
		}
		removeShutdownHook();
		return result;
	}


	/**
	 * Same pattern as startAppblock, sending START_NETBLOCK.
	 */
	public boolean startNetblock()
	{
		addShutdownHook();

		boolean result = false;

		try
		{
			socket = openSocket();
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(ADB_PROTOCOL_COMMAND.START_NETBLOCK); 
			os.flush();

			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream());
			result = ois.readBoolean();

			socket.close();   		    
		}
		catch(Exception e) 
		{
			//nothing
		}

		removeShutdownHook();

		return result;	
	}


	/**
	 * Same pattern as startAppblock, sending STOP_APPBLOCK.
	 */
	public boolean stopAppblock() 
	{
		addShutdownHook();

		boolean result = false;

		try
		{
			socket = openSocket();
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(ADB_PROTOCOL_COMMAND.STOP_APPBLOCK); 
			os.flush();

			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream());
			result = ois.readBoolean();

			socket.close();		     
		}
		catch(Exception e) 
		{
			//nothing
		}

		removeShutdownHook();
		return result;
	}


	/**
	 * The only toggle request that closes its socket in a finally block, so the close also runs
	 * after an exception.
	 */
	public boolean stopNetblock() 
	{
		addShutdownHook();

		boolean result = false;
		try		
		{
			socket = openSocket();
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(ADB_PROTOCOL_COMMAND.STOP_NETBLOCK); 
			os.flush();

			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream());
			result = ois.readBoolean();
		}
		catch(Exception e) 
		{
			//nothing
		}
		finally
		{
			try 
			{
				if(socket != null)
					socket.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}		
		}

		removeShutdownHook();
		return result;
	}



	/**
	 * Streams the survey zip to the device and returns the device's final code. It returns NACK if
	 * any step throws.
	 */
	public SU_RETURN_CODE uploadSurvey(final Progress progress,final String surveyName,final File zip)
	{
		SU_RETURN_CODE result = SU_RETURN_CODE.NACK;
		addShutdownHook();
		
		try
		{
			socket = openSocket();
			 
			// The output is buffered, so the command and name go out together with the file
			// chunks; sendFile's final flush pushes everything.
			ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			os.writeObject(ADB_PROTOCOL_COMMAND.SURVEY_UPLOAD); 
			os.writeObject(surveyName);

			progress.setMessage(Resources.getResourceString("MSG_UPLOADING_FILE"));	
			sendFile(zip, os);
			progress.setMessage(Resources.getResourceString("SERVER_WAIT"));

			// Opened only after the upload has been flushed, because the constructor blocks until
			// the device sends its stream header.
			ObjectInputStream ois =  new ObjectInputStream(socket.getInputStream());
			result = (SU_RETURN_CODE) ois.readObject();
		}
		catch (Exception e) 
		{
			result = SU_RETURN_CODE.NACK;
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(socket != null)
					socket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}	
		}

		removeShutdownHook();
		return result;
	}
}
