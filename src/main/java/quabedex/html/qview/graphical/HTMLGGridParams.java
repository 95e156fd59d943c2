package quabedex.html.qview.graphical;

import java.util.HashMap;

import quabedex.html.qview.GridParams;

/**
 * this is a convenience class to save additional necessary data besides those in {@link quabedex.html.qview.GridParams}.
 * It contains field that are used by HTMLG* grids
 *
 */
public class HTMLGGridParams  extends GridParams {

    /**
     * Both maps are keyed by Integer. Nothing here initialises them, so they stay null until
     * assigned.
     */
    public HashMap<Integer, String> cimage;
    public HashMap<Integer, String> image;
    /**
     * the media path to load images from.
     */
    public String mediaPath;
}
