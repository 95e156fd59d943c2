/*
 * Implements the platform tools with ImageIO for reading and re-encoding images, Rhino for running
 * survey JavaScript and copying its results into interview variables, java.util.Base64, the system
 * desktop for opening files, JPA for the translation database, and OSHI plus the environment for
 * host identity. Script checking and script running share one private helper that evaluates the
 * script and then calls its global run function, so a script without run fails in both paths. The
 * fingerprint method reuses getComputername for its first part.
 */
package quabedex.base.misc;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.spi.PersistenceUnitTransactionType;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.tools.shell.Global;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.UsbDevice;

import quabedex.base.ApplicationContext;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.html.server.SurveyServer;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qactions.QNodeJS;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.CVarArrayAccessNode;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

public class CawiPlatformSpecTools implements PlatformSpecTools {

	
	/**
	 * Returns {width, height}, or null when the file is missing, no ImageIO reader accepts it, or
	 * reading fails.
	 */
	@Override
	public int[] getImageDimension(File imgFile) {
		if (!imgFile.exists()) {
			return  null;	
		}
		try {
			BufferedImage bimg = ImageIO.read(imgFile);
			if (bimg == null) {
				return null;
			}
			int width          = bimg.getWidth(null);
			int height         = bimg.getHeight(null);
			return new int[]{width,height};
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Any failure while evaluating the script or calling run, including a missing run function, is
	 * reported to the application context as a syntax error prefixed "SCRIPT: ".
	 */
	@Override
	public void checkJSScript(TextEntity page, ApplicationContext appCtx, QNodeJS nodeJS) {
		String script = page.getText(false);
		try {
			runJs(script, nodeJS);
		} catch (Exception e) {
			appCtx.syntaxError("SCRIPT: " + e.getMessage());
		}
	}

	/**
	 * Enters a Rhino context for the current thread and exits it in finally so each call leaves no
	 * context attached; level -1 runs the script interpreted. The QNodeJS object is visible to the
	 * script as global Q, and after evaluation the global function run is called with no arguments
	 * and its raw return value is handed back.
	 */
	@SuppressWarnings("deprecation")
	private static Object runJs(String script, QNodeJS nodeJS) {
		  Context ctx = Context.enter();
		  try {
		    ctx.setOptimizationLevel(-1);
		    Global global = new Global(ctx);
		    ctx.initSafeStandardObjects(global);
		    // map Java to JS
		    ScriptableObject.putProperty(global, "Q", Context.javaToJS(nodeJS, global));
		    ctx.evaluateString(global, script, "script.js", 0, null);
		    Function run;
		    run = (Function) global.get("run", global);
		    return run.call(ctx, global, global, new Object[0]);
		  } finally {
		    Context.exit();
		  }
	}
	

	/**
	 * Expects run to return a JS object whose keys are variable expressions and whose values
	 * become their new contents; any other result, or a script error, which is only printed,
	 * leaves the document unchanged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void runJsScript(InterviewDocument idoc, TextEntity jsScriptVar, QNodeJS nodeJS) {
		Object result = null;
		String script = jsScriptVar.getText(false);
		try {
			result = runJs(script, nodeJS);
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		
		if (!(result instanceof NativeObject)) {
			return;
		}
		
		NativeObject nativeObject = (NativeObject)result;
		
		for (Object key : nativeObject.keySet()) {
			Object value = nativeObject.get(key);
			// Each key is tokenized and resolved like a computed expression, so an array access
			// key resolves to a node that is unwrapped below to the variable it indexes; names
			// that do not resolve are reported and skipped.
			Token[] splitVarName = Token.split(key.toString());
			Variable variable = ComputeParser.parse(splitVarName, idoc);
			if (variable == null) {
				String msg = "Error saving data: " + key + " is not defined.";
				System.err.println(msg);
				idoc.getApplicationContext().syntaxErrorOnDebug(msg);
				continue;
			}
			if (variable instanceof CVarArrayAccessNode) {
				variable = ((CVarArrayAccessNode)variable).getVariable();
			}
			// Integer, Double and Long become a double for scalar assignment; a String is stored
			// as the variable's text instead, and other values set nothing here.
			Double newValue = null;
			if (value instanceof Integer) {
				newValue = (double)(Integer)value;
			} else if (value instanceof Double) {
				newValue = (Double)value;
			} else if (value instanceof Long) {
				newValue = (double)(Long)value; 
			} else if (value instanceof String) {
				variable.setText((String)value);
			}
			
			// Numeric values reach only variables that are not arrays and are assignable.
			if (newValue != null && variable != null && !Variable.isArray(variable) && Variable.isAssignableVar(variable)) {
				variable.setValueHolder(new ValueHolder(newValue));
			}
			// A JS array replaces the whole QArray contents; only Integer and Double elements are
			// kept, so [1, 2.5, "x"] leaves the array holding 1.0 and 2.5.
			if (value instanceof NativeArray && variable != null && variable.isArray()) {
				NativeArray nativeArray = (NativeArray)value;
				QArray qArray = (QArray)variable;
				qArray.clear();
				for (Object currentValue : nativeArray) {
					newValue = null;
					if (currentValue instanceof Integer) {
						newValue = (double)(Integer)currentValue;
					} else if (currentValue instanceof Double) {
						newValue = (Double)currentValue;
					}
					if (newValue != null) {
						qArray.addValue(new ValueHolder(newValue));
					}
				}
			}
			
		}
		
		
	}

	/**
	 * öffnet das übergebene File mit der systemeigenen App
	 *  
	 * @param f
	 * @throws IOException
	 */
	@Override
	public void openByDesktop(File f) throws IOException {
		Desktop.getDesktop().open(f);
	}

	@Override
	public byte[] b64encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	@Override
	public byte[] b64decode(String data) {
		return Base64.getDecoder().decode(data);
	}

	@Override
	public byte[] b64decode(byte[] data) {
		return Base64.getDecoder().decode(data);
	}
	
	/**
	 * Builds a resource-local JPA factory for the persistence unit name. With HSQLDB the file
	 * database lives under the server's storage path, so a storage path "/data/" gives the
	 * driver's base URL followed by "/data/hsqldb/translation/translation;shutdown=true"; every
	 * other driver uses PostgreSQL at the server's database URL plus "/translation". EclipseLink
	 * creates or extends tables directly in the database and runs with no target server.
	 */
	public static EntityManagerFactory getEntityManagerFactory(SurveyServer server,String name) {
		Map<String, String> persistenceProperties = new HashMap<>();
		persistenceProperties.put("javax.persistence.transactionType", PersistenceUnitTransactionType.RESOURCE_LOCAL.name());

		// Unterscheidung nach Datenbanktyp:
		// derzeit unterstützt: HSQLDB und PostgreSQL

		JDBC_DRIVER jdbcDriver = server.getJdbcDriver();

		switch (jdbcDriver) {
		case HSQLDB:
			String hsqlURL = jdbcDriver.getBaseURL() + server.getStoragePath() +jdbcDriver.name().toLowerCase() + "/translation/translation;shutdown=true";

			// HSQLDB
			persistenceProperties.put("javax.persistence.jdbc.driver", jdbcDriver.getDriver());
			persistenceProperties.put("javax.persistence.jdbc.url", hsqlURL);
			break;

		case PostgreSQL:
		default:
			persistenceProperties.put("javax.persistence.jdbc.driver", JDBC_DRIVER.PostgreSQL.getDriver());
			persistenceProperties.put("javax.persistence.jdbc.url", SurveyServer.getDbUrl() + "/translation");
			break;
		}
		persistenceProperties.put("javax.persistence.jdbc.user", server.getJdbcUser());
		persistenceProperties.put("javax.persistence.jdbc.password", server.getJdbcPassword());

		persistenceProperties.put("eclipselink.ddl-generation", "create-or-extend-tables");
		persistenceProperties.put("eclipselink.ddl-generation.output-mode", "database");
		persistenceProperties.put("eclipselink.target-server", "None");

		return Persistence.createEntityManagerFactory(name,
				persistenceProperties);
	}
	
	/**
	 * Re-encodes any image ImageIO can read as PNG into the stream, which this method does not
	 * close; returns false when the file cannot be read or the write fails.
	 */
	@Override
	public boolean streamImage(File file, OutputStream outputStream) {
		BufferedImage img = null;
		try {
			img = ImageIO.read(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (img == null) {
			return false;
		}
		try {
			ImageIO.write(img, "PNG", outputStream);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * This implementation opens no apps, so callers get false whatever the arguments.
	 */
	@Override
	public boolean openApp(String app, Map<String, String> props) {
		return false;
	}
	
	/**
	 * liefert die MAC-Adresse der Netzwerkschnittstelle des lokalen Hosts
	 */
	@Override
	public String getNetworkMAC() {
		try {
		    InetAddress ip = InetAddress.getLocalHost();
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);
			byte[] mac = network.getHardwareAddress();
			// Each byte becomes two uppercase hex digits joined by hyphens, so bytes 0x0A and 0xFF
			// give "0A-FF"; any exception, such as no interface for the local address, makes the
			// method return null.
			StringBuilder sb = new StringBuilder();
		    for (int i = 0; i < mac.length; i++) {
		    		sb.append(String.format("%02X%s", mac[i],
		    				(i < mac.length - 1) ? "-" : ""
		    				));		
		    }
		    return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Concatenates tagged parts in a fixed order: "[PCNAME]" with the computer name, "[CPU]" with
	 * the processor ID, then "[HDD]" with each disk serial; empty parts are left out, so the
	 * result can be an empty string.
	 */
	@Override
	public String getOsHiFingerprint() {
		StringBuilder sb = new StringBuilder();
	    SystemInfo systemInfo = new SystemInfo();
	    HardwareAbstractionLayer hardware = systemInfo.getHardware();
	    CentralProcessor processor = hardware.getProcessor();
	    List<HWDiskStore> diskStores = hardware.getDiskStores();
	    List<UsbDevice> disks = hardware.getUsbDevices(false);
	    // USB serials are collected first so the disk loop below can tell them apart.
	    java.util.Set<String> dset = new HashSet<String>();
	    for (UsbDevice ud : disks) {
	    	String sn = ud.getSerialNumber();
	    	if (sn!=null && !sn.isEmpty()) {
	    		dset.add(sn);
	    	}
	    }
	    String hostname = getComputername();
	    if (StringTools.notNullOrEmpty(hostname)) {
	    		sb.append("[PCNAME]").append(hostname);
	    }
	    String cpu = processor.getProcessorIdentifier().getProcessorID();
	    if (StringTools.notNullOrEmpty(cpu)) {
	    		sb.append("[CPU]").append(cpu);
	    }	    	
	    // A disk whose serial matches a USB device serial is skipped, which keeps external drives
	    // out of the fingerprint.
	    for (HWDiskStore hd : diskStores) {
	    		String serial = hd.getSerial();
	    		if (StringTools.notNullOrEmpty(serial)) {
	    			// externe HDD ausschließen
	    			if (dset.contains(serial)) {
	    				continue;
	    			}
		    		sb.append("[HDD]").append(serial);
	    		}
	    }
		return sb.toString();
	}

	/**
	 * Prefers the COMPUTERNAME environment variable, then HOSTNAME, then the local host's resolved
	 * name, and returns null if that last lookup fails.
	 */
	@Override
	public String getComputername() {
		Map<String, String> env = System.getenv();
		// Computername ermitteln
		String host = null;
		if (env.containsKey("COMPUTERNAME")) {
		    host = env.get("COMPUTERNAME");		    
		} else if (env.containsKey("HOSTNAME")) {
		    host = env.get("HOSTNAME");
		} else {
		    try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				host = null;
			}
		}		
		return host;
	}



}
