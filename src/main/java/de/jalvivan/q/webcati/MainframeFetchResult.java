/*
 * Holds the result of fetching an HTML main frame: the frame plus error messages, in a list that
 * starts empty.
 */
package de.jalvivan.q.webcati;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import quabedex.html.qview.HTMLMainFrame;

class MainframeFetchResult implements Serializable {
	
	public HTMLMainFrame	m;		// HTML MainFrame object
	public List<String>	err = new ArrayList<String>();
	
	public MainframeFetchResult(){}
	
}
