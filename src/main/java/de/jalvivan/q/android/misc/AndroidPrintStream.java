/*
 * Redirects println output into the StringList given by the caller, one entry per call, so printed
 * text is collected instead of written to a stream.
 */
package de.jalvivan.q.android.misc;

import quabedex.base.QPrintStream;
import quabedex.base.StringList;

public class AndroidPrintStream extends QPrintStream {
    private StringList list;

    public AndroidPrintStream(StringList list) {
        this.list = list;
    }

    @Override
    public void println(String str) {
        list.add(str);
    }

    @Override
    public void println(Object obj) {
        list.add(obj.toString());
    }
}
