/*
 * Reads and extracts zip archives with java.util.zip. unzip walks all entries in order and hands
 * each to extractEntry with the running byte count, so an optional Progress shows one percentage
 * for the whole archive. getSurveynameByQP and listFiles only inspect entry names. Each public
 * operation prints IOExceptions and returns a fallback (null, false or the names gathered so far)
 * instead of throwing.
 */
package quabedex.base.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import quabedex.base.json.model.Progress;

public class ZipTools
{
    /**
     * Returns the first top-level name that is not media, ignoring case. For entries media/a.png
     * then abc/text/x.lrs it returns abc, and an entry without a slash counts as its own name.
     * Returns null if no entry qualifies or the archive cannot be read.
     */
    public static String getSurveynameByQP(File qpFile)
    {
        try
        {
            ZipFile zipFile = new ZipFile(qpFile);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements())
            {
                String firstLevelEntry = entries.nextElement().getName();
                int idx = firstLevelEntry.indexOf("/");
                if (idx > 0)
                {
                    firstLevelEntry = firstLevelEntry.substring(0, idx);
                }
                if (!firstLevelEntry.equalsIgnoreCase("media"))
                {
                    zipFile.close();
                    return firstLevelEntry;
                }
            }
            zipFile.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public static boolean unzip(String srcZip, String targetPath)
    {
        return unzip(srcZip, targetPath, null);
    }

    public static boolean unzip(String srcZip, String targetPath, Progress progress)
    {
        final File targetDir = new File(targetPath);
        if (!targetDir.exists())
        {
            targetDir.mkdirs();
        }
        boolean r = false;
        try (ZipFile zipFile = new ZipFile(srcZip))
        {
            List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
            // The total is summed only when progress is reported, because it serves solely as the
            // percentage denominator.
            long overAllSize = 0;
            if (progress != null)
            {
                for (ZipEntry e : entries)
                {
                    overAllSize += e.getSize();
                }
            }
            long copiedBytes = 0;
            for (ZipEntry e : entries)
            {
                // Passing the bytes copied so far lets each entry report progress relative to the
                // whole archive.
                copiedBytes += extractEntry(zipFile, e, targetPath, progress, copiedBytes, overAllSize);
            }
            zipFile.close();
            r = true;
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        return r;
    }

    /**
     * Returns the number of bytes written for this entry. Directories and entries resolving
     * outside target count as 0.
     */
    private static long extractEntry(ZipFile zipFile, ZipEntry e, String target, Progress progress, long copiedBytesSoFar, long totalSize) throws IOException
    {
        byte[] buffer = new byte[65535];
        long copiedBytes = 0;
        File file = new File(target, e.getName());

        // skip entries that would be written outside the target directory
        String targetCanonical = new File(target).getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(targetCanonical))
        {
            return copiedBytes;
        }

        if (e.isDirectory())
        {
            file.mkdirs();
        }
        else
        {
            // Parent folders are created first because an archive need not contain separate
            // directory entries.
            new File(file.getParent()).mkdirs();

            try (InputStream input = zipFile.getInputStream(e); OutputStream output = Files.newOutputStream(file.toPath());)
            {
                int length;
                while ((length = input.read(buffer)) != -1)
                {
                    copiedBytes += length;
                    output.write(buffer, 0, length);
                    if (progress != null)
                    {
                        // Rounds to the nearest percent. With 500 bytes from earlier entries, 250
                        // from this one and a total of 1000, 750*100/1000 + 0.5 = 75.5, which
                        // truncates to 75.
                        progress.setPercent((int) ((copiedBytesSoFar + copiedBytes) * 100.0 / totalSize + 0.5));
                    }
                }
            }
        }
        return copiedBytes;
    }

    /**
     * Lists entry names, directories included, in archive order. On a read error, the names
     * gathered so far are returned.
     */
    public static List<String> listFiles(String zipName)
    {
        List<String> list = new LinkedList<String>();
        try
        {
            ZipFile zF = new ZipFile(zipName);
            List<? extends ZipEntry> entries = Collections.list(zF.entries());
            for (ZipEntry e : entries)
            {
                list.add(e.getName());
            }
            zF.close();
        }
        catch(IOException x)
        {
            x.printStackTrace();
        }
        return list;
    }
}
