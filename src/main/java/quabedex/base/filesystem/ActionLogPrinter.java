/*
 * Appends lines to a survey's actionlog.txt, resolved through FileAccess from the root and survey
 * id; writes are synchronized per instance, and an IOException is reported to the survey log
 * instead of thrown.
 */
package quabedex.base.filesystem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;

class ActionLogPrinter
{
private final String root;
private final IResourceAccess ra;

ActionLogPrinter(String root, IResourceAccess ra)
	{
	this.root=root;
	this.ra=ra;
	}

public synchronized void print(String survey, String s)
	{
	File f=FileAccess.getFileObject(root, survey,"text", "actionlog.txt");
	try(FileWriter wr=new FileWriter(f,true))
		{
		wr.write(s);
		wr.write("\n");
		}
	catch(IOException ioe) {ioe.printStackTrace();ra.addSurveyLog(LOGLEVEL.ERROR,survey,"Error executing print() command: "+ioe.getMessage());}
	}
}
