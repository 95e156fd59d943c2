/*
 * Records the last-modified time of a file, or of every ".q" file and "template.html" under a
 * folder, at construction, so that changed() can later tell whether any of them was modified or
 * removed. Files added after the snapshot are not noticed.
 */
package quabedex.base.misc;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class FolderSnapshot extends HashMap<File, Long>
{
    private static final long serialVersionUID = -3801374648966554793L;
    private File parent;

    public FolderSnapshot(File parent)
    {
        this.parent = parent;
        init();
    }

    private void init()
    {
        if (!this.parent.exists())
        {
            return;
        }
        // A single file is recorded whatever its name; the name filter applies only inside
        // folders.
        if (this.parent.isFile())
        {
            put(this.parent, this.parent.lastModified());
            return;
        }
        if (this.parent.isDirectory())
        {
            addDir(this.parent);
        }
    }

    private void addDir(File dir)
    {
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (child.isDirectory())
            {
                addDir(child);
            }
            if (child.isFile() && (FilenameUtils.isExtension(child.getName(), "q")
                    || child.getName().equals("template.html")))
            {
                put(child, child.lastModified());
            }
        }
    }

    public boolean changed()
    {
        for (File f : keySet())
        {
            // Comparing against the recorded time catches edits in either direction, including a
            // file restored with an older time.
            if (!f.exists() || f.lastModified() != get(f))
            {
                return true;
            }
        }
        return false;
    }
}
