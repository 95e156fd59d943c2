/*
 * Base checked exception that keeps its message in its own field rather than in Exception, and
 * returns it through getQErrorMessage.
 */
package quabedex.base.exceptions;

import java.util.LinkedList;
import java.util.List;

public class QException extends Exception {
    private static final long serialVersionUID = 8560375626847248293L;
    private String msg;


    public QException(String msg) {
		super();
		this.msg=msg;
	}

    public List<String> getQErrorMessage(){
		// Each call builds a new mutable list, so subclasses can append entries of their own.
		List<String> list=new LinkedList<>();
		list.add(msg);
		return list;
	}
}
