/*
 * Collects strings into two public StringList buffers, data and open; the package-private
 * constructor limits creation to this package.
 */
package quabedex.base.filesystem;

import quabedex.base.StringList;

public class StringListDataReceiver {
    public StringList data = new StringList();
    public StringList open = new StringList();

    StringListDataReceiver() {  
    }

    public void addOpen(String s) {
        open.add(s);
    }

    public void addData(String s) {
        data.add(s);
    }

    
}
