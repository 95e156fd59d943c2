package quabedex.base.linesources;

/**
 * Allows a generalized line based read access to file/string etc.
 */
public abstract class LineSource {

    /**
     * return next line from source (or null if there is none)
     * @return next line as String
     */
    public abstract String next() throws Exception;

}
