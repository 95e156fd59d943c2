/*
 * Static helpers for files and folders: zipping a folder tree, copying and transcoding files,
 * writing and rolling UTF-8 text files, recursive listing and deletion, Java serialization,
 * Gson-based JSON files with optional AES through EncryptUtils, and bounded stream-to-file copies.
 * addFileToZip and addFolderToZip recurse into each other, building entry names from the path
 * prefix passed down the recursion. The UTF-8 writers put a byte order mark at the start of new
 * files, and the UTF-8 readers strip it again through BOMInputStream. Most readJsonFile overloads
 * funnel into the five-argument form, and nothing here keeps state between calls.
 */
package quabedex.base.misc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

import quabedex.base.StringList;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.filesystem.filefilter.AllFileFilter;
import quabedex.base.interfaces.IResourceAccess;

public class FileTools
{
    /**
     * Private so the class is used only through its static methods.
     */
    private FileTools()
    {
    }

    /**
     * With flag true, only a directory entry (name ending in "/") is written, which is how empty
     * folders survive in the archive. With flag false, a directory recurses through addFolderToZip
     * and a file is copied in 1 MiB chunks under path + "/" + name, or under its bare name when
     * path is null or empty. The caller owns zip and must close it.
     */
    public static void addFileToZip(String path, String srcFile, ZipOutputStream zip,
            boolean flag, FilenameFilter filter) throws Exception
    {
        File folder = new File(srcFile);
        if (flag)
        {
            // The trailing slash marks the entry as a directory in the zip format.
            zip.putNextEntry(new ZipEntry((path != null && !path.isEmpty() ? path + "/" : "")
                    + folder.getName() + "/"));
        } else
        {
            if (folder.isDirectory())
            {
                addFolderToZip(path, srcFile, zip, filter);
            } else
            {
                byte[] buf = new byte[1024 * 1024];
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(
                        srcFile)))
                {
                    if (path != null && !path.isEmpty())
                    {
                        zip.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
                    } else
                    {
                        zip.putNextEntry(new ZipEntry(folder.getName()));
                    }
                    int len;
                    while ((len = in.read(buf)) > 0)
                    {
                        zip.write(buf, 0, len);
                    }
                }
            }
        }
    }

    /**
     * Entry names carry the folder's own name, so zipping "/tmp/data" with path "" yields
     * "data/a.txt", and its subfolder "sub" yields "data/sub/x.txt" because the recursion passes
     * "data" down as the prefix.
     */
    public static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip,
            FilenameFilter filter) throws Exception
    {
        File folder = new File(srcFolder);
        // Emptiness is judged on the unfiltered listing; if the filter alone hides every child,
        // the folder is skipped below and gets no entry at all.
        String[] t = folder.list();
        if (t != null && t.length == 0)
        {
            addFileToZip(path, srcFolder, zip, true, filter);
        } else
        {
            // Without a filter, AllFileFilter is used for the listing.
            String[] children = folder
                    .list(filter != null ? filter : new AllFileFilter());
            if (children == null || children.length == 0)
            {
                return;
            }
            for (String child : children)
            {
                if (path.equals(""))
                {
                    addFileToZip(folder.getName(), srcFolder + "/" + child, zip, false,
                            filter);
                } else
                {
                    addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + child,
                            zip, false, filter);
                }
            }
        }
    }

    /**
     * Writes the strings back to back with no line breaks added; the caller must include any
     * separators. IO failures are reported only as a message in errors, when errors is given.
     */
    public static void append2UTF8File(File file, List<String> thestuff4file,
            List<String> errors)
    {
        if (file == null || thestuff4file == null || thestuff4file.isEmpty())
        {
            return;
        }
        try (BufferedWriter writer = new BufferedWriter(
                getUTF8FileOutputStreamWriter(file, true));)
        {
            for (String s : thestuff4file)
            {
                writer.write(s);
            }
        } catch (IOException e)
        {
            if (errors != null)
            {
                errors.add("IO Error writing " + file.getName());
            }
        }
    }

    public static OutputStreamWriter getUTF8FileOutputStreamWriter(File file,
            boolean append) throws IOException
    {
        return getFileOutputStreamWriter(file, append, "UTF-8");
    }

    /**
     * With append false and UTF-8 encoding, the stream starts with U+FEFF, the byte order mark
     * that getUTF8BufferedReader skips. The encoding match ignores case, so "utf-8" also gets the
     * mark.
     */
    public static OutputStreamWriter getFileOutputStreamWriter(File file, boolean append,
            String encoding) throws IOException
    {
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, append),
                encoding);
        if (encoding.equalsIgnoreCase("UTF-8") && (!append || !file.exists()))
        {
            out.write("\ufeff");
        }
        return out;
    }

    public static String getExtension(String filename)
    {
        // The last dot-separated piece becomes the lowercased extension, so "Archive.TAR.Gz" gives
        // ".gz".
        String[] split = filename.toLowerCase().split("\\.");
        return split.length > 0 ? "." + split[split.length - 1] : "";
    }

    public static boolean compare(File file1, File file2)
    {
        // Different lengths return false before any byte is read, which makes the content
        // comparison below run only for same-sized files.
        if (file1 == null
                || file2 == null
                || file1.length() != file2.length()
                || !file1.exists()
                || !file2.exists())
        {
            return false;
        }
        try (BufferedInputStream in1 = new BufferedInputStream(
                Files.newInputStream(file1.toPath()));
                BufferedInputStream in2 = new BufferedInputStream(
                        Files.newInputStream(file2.toPath()));)
        {
            // Compares byte by byte; any IOException falls through to false.
            return IOUtils.contentEquals(in1, in2);
        } catch (IOException e)
        {
        }
        return false;
    }

    public static void copyDir(File sourceDir, File targetDir) throws IOException
    {
        copyDir(sourceDir, targetDir, new StringList());
    }

    /**
     * Names in excluded are matched against bare child names at every depth, since the same list
     * is passed into each recursive call. The target folder is made with mkdir, so its parent must
     * already exist.
     */
    public static void copyDir(File sourceDir, File targetDir, StringList excluded)
            throws IOException
    {
        if (sourceDir.exists())
        {
            if (!targetDir.exists())
            {
                targetDir.mkdir();
            }
            String sourcePath = sourceDir.getAbsolutePath();
            String targetPath = targetDir.getAbsolutePath();
            String[] children = sourceDir.list();
            if (children == null)
            {
                return;
            }
            for (String child : children)
            {
                if (excluded.contains(child))
                {
                    continue;
                }
                // The child name is appended to both paths for this round and then reset at the
                // end of the loop, so names from earlier siblings don't pile up.
                sourcePath += "/";
                targetPath += "/";
                sourcePath += child;
                targetPath += child;
                File sourceFile = new File(sourcePath);
                if (sourceFile.isDirectory())
                {
                    copyDir(sourceFile, new File(targetPath), excluded);
                } else
                {
                    copyFile(sourcePath, targetPath);
                }
                sourcePath = sourceDir.getAbsolutePath();
                targetPath = targetDir.getAbsolutePath();
            }
        }
    }

    public static void copyFile(File sourceFile, File targetFile) throws IOException
    {
        copyFile(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
    }

    /**
     * Missing parent folders are created first; if that fails the message is printed and the
     * FileOutputStream below throws. An existing target is overwritten.
     */
    public static void copyFile(String sourcePath, String targetPath) throws IOException
    {
        File targetFile = new File(targetPath);
        File outDir = targetFile.getParentFile();
        if (outDir != null && !outDir.exists() && !outDir.mkdirs())
        {
            System.out.println("Couldn't create directory: " + outDir);
        }
        try (BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(
                sourcePath));
                BufferedOutputStream outStream = new BufferedOutputStream(
                        new FileOutputStream(targetPath)))
        {
            byte[] buf = new byte[1024 * 1024];
            int res;
            while ((res = inStream.read(buf)) != -1)
            {
                outStream.write(buf, 0, res);
            }
        }
    }

    /**
     * roll file if necessary
     * 
     * @param file
     *            - log file
     * @param nMegaBytes
     *            - size in megabytes from which on the file is rolled
     */
    public static void rollUTF8File(File file, int nMegaBytes, int keepMegaBytes)
    {
        // The cast to long keeps nMegaBytes * 1024 * 1024 from overflowing int for large sizes.
        if (file == null || !file.exists() || file.length() < nMegaBytes * (long) 1024
                * 1024)
        {
            return;
        }
        long droppedBytes = 0L;
        long size2Keep = keepMegaBytes * (long) 1024 * 1024;
        // Example: file 12 MiB, nMegaBytes 10, keepMegaBytes 5 gives size2Drop 7 MiB, so about the
        // first 7 MiB of lines are dropped. If keepMegaBytes exceeds the file size, size2Drop is
        // negative and every line is kept.
        long size2Drop = file.length() - size2Keep;
        // The kept lines go to a sibling ".tmp" file, which then replaces the original; on a read
        // or write error the temp file is removed and the original is left as it was.
        File temp = new File(file.getAbsolutePath() + ".tmp");
        try (BufferedReader reader = getUTF8BufferedReader(file);
                BufferedWriter writer = new BufferedWriter(
                        getUTF8FileOutputStreamWriter(temp, false));)
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Drops lines from the start until the counted size reaches the file size minus
                // keepMegaBytes, then copies every later line to the temp file. The count is
                // characters plus one per line break, not encoded bytes.
                if (droppedBytes < size2Drop)
                {
                    droppedBytes += line.length() + 1;
                    continue;
                }
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            temp.delete();
            return;
        }
        // The original must be deleted first so the rename can take its name.
        if (!file.delete())
        {
            System.out.println("Couldn't delete " + file.getAbsolutePath());
        }
        if (!temp.renameTo(file))
        {
            System.out.println("Couldn't write " + file.getAbsolutePath());
        }
    }

    /**
     * Opens a UTF-8 reader on the file that skips a leading BOM.
     * 
     * @throws NullPointerException
     * @throws IOException
     */
    public static BufferedReader getUTF8BufferedReader(File file)
            throws NullPointerException, IOException
    {
        BOMInputStream bomIn = new BOMInputStream(Files.newInputStream(file.toPath()));
        return new BufferedReader(new InputStreamReader(bomIn,
                StandardCharsets.UTF_8));
    }

    /**
     * Transcodes by decoding with encodingSource and re-encoding with encodingTarget in 16K-char
     * chunks; the target is overwritten.
     */
    public static void copyFile(File sourceFile, String encodingSource, File targetFile,
            String encodingTarget) throws IOException
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Files.newInputStream(sourceFile.toPath()), encodingSource));
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                        Files.newOutputStream(targetFile.toPath()), encodingTarget));)
        {
            int res;
            char[] buf = new char[1024 * 16];
            while ((res = in.read(buf)) != -1)
            {
                out.write(buf, 0, res);
            }
        }
    }

    public static BufferedReader getUTF8BufferedReader(InputStream inStream)
            throws NullPointerException, IOException
    {
        // Reading UTF8 data without BOM
        BOMInputStream bomIn = new BOMInputStream(inStream);
        return new BufferedReader(new InputStreamReader(bomIn,
                StandardCharsets.UTF_8));
    }

    /**
     * Returns false when the file already exists or the write fails; on success the file holds
     * only the byte order mark.
     */
    public static boolean createEmptyUTF8file(File file)
    {
        if (file.exists())
        {
            return false;
        }
        try (OutputStreamWriter stream = new OutputStreamWriter(
                Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8);)
        {
            stream.write("\ufeff");
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    public static void deleteRecursively(File file)
    {
        rmdir(file);
    }

    public static void rmdir(String path)
    {
        rmdir(new File(path));
    }

    /**
     * Deletes depth-first, because File.delete fails on a folder that still has entries. For a
     * plain file listFiles gives null, so it is deleted directly. Failures are printed, not
     * thrown.
     */
    public static void rmdir(File file)
    {
        File[] list = file.listFiles();
        if (list != null)
        {
            for (File f : list)
            {
                rmdir(f);
            }
        }
        if (!file.delete())
        {
            System.out.println("Could not delete file " + file.getName());
        }
    }

    /**
     * Returns null when the file is missing or reading fails for any reason, including a class
     * that can't be found or a stream that isn't Java serialization.
     */
    public static Object deserializeObject(File file)
    {
        if (!file.exists())
        {
            return null;
        }
        Object result = null;
        try (ObjectInputStream oin = new ObjectInputStream(
                Files.newInputStream(file.toPath()));)
        {
            result = oin.readObject();
        } catch (Exception e)
        {
            System.err.println(e);
        }
        return result;
    }

    /**
     * Example: photo, "s1", "ctx", "v" gives "ctx-s1-v.jpg". A null type, or a type other than
     * audio and photo, gives no suffix; any null id or name returns null.
     */
    public static String getMediaFilename(MEDIA_TYPE type, String surveyid,
            String variablecontext, String varname)
    {
        if (surveyid != null && variablecontext != null && varname != null)
        {
            String suffix = "";
            if (type != null)
            {
                switch (type)
                {
                    case audio:
                        suffix = ".mp3";
                        break;
                    case photo:
                        suffix = ".jpg";
                        break;
                }
            }
            return String.format("%s-%s-%s%s", variablecontext, surveyid, varname, suffix);
        }
        return null;
    }

    /**
     * Returns only regular files, collected depth-first through all subfolders. A file argument,
     * or a folder that can't be listed, gives an empty list.
     */
    public static List<File> listFiles(File dir)
    {
        List<File> files = new LinkedList<>();
        if (dir.isFile())
        {
            return files;
        }
        File[] children = dir.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                if (child.isFile())
                {
                    files.add(child);
                }
                if (child.isDirectory())
                {
                    files.addAll(listFiles(child));
                }
            }
        }
        return files;
    }

    /**
     * The old file is removed first; true is returned only when writeObject finished without an
     * IOException.
     */
    public static boolean serializeObject(Object o, File file)
    {
        deleteIfExist(file);
        boolean result = false;
        try (OutputStream fileout = Files.newOutputStream(file.toPath());
                ObjectOutputStream oout = new ObjectOutputStream(fileout);)
        {
            oout.writeObject(o);
            result = true;
        } catch (IOException ioe)
        {
            System.err.println(ioe);
            result = false;
        }
        return result;
    }

    /**
     * Returns false both when the file was missing and when deleting failed.
     */
    public static boolean deleteIfExist(File file)
    {
        if (file.exists())
        {
            return file.delete();
        }
        return false;
    }

    public static <T> T readFromJsonFile(File file, Class<T> claes, String encoding)
            throws IOException
    {
        return readFromJsonFile(file, claes, null, encoding, false);
    }

    /**
     * Lines are joined with no separator, which leaves JSON tokens intact since line breaks are
     * only whitespace between them. Decryption works on the joined text, before parsing. Each
     * deserializer is registered for its exact class key. A null encoding means UTF-8.
     */
    public static <T> T readFromJsonFile(File file, Class<T> claes,
            Map<Class<?>, JsonDeserializer<?>> typeDeserializers, String encoding,
            boolean decrypt) throws IOException
    {
        final String realEncoding = encoding == null ? "UTF-8" : encoding;
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()),
                realEncoding));)
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
        }
        String s = sb.toString();
        if (decrypt) s = EncryptUtils.aesDecrypt(s);

        GsonBuilder gsonBuilder = new GsonBuilder();
        if (typeDeserializers != null)
        {
            for (Map.Entry<Class<?>, JsonDeserializer<?>> entry : typeDeserializers.entrySet())
            {
                gsonBuilder.registerTypeAdapter(entry.getKey(), entry.getValue());
            }
        }
        Gson gson = gsonBuilder.create();
        return gson.fromJson(s, claes);
    }

    public static <T> T readFromJsonFile(File file, Class<T> type, String encoding,
            boolean decrypt) throws IOException
    {
        return readFromJsonFile(file, type, null, encoding, decrypt);
    }

    public static <T> T readFromJsonFile(File file, Class<T> type,
            Map<Class<?>, JsonDeserializer<?>> typeDeserializers, String encoding)
            throws IOException
    {
        return readFromJsonFile(file, type, typeDeserializers, encoding, false);
    }

    /**
     * Takes a reflective Type, as needed for generic targets such as a list of a given class; no
     * decryption or custom deserializers apply here.
     */
    public static <T> T readFromJsonFile(File file, Type type, String encoding)
            throws IOException
    {
        final String realEncoding = encoding == null ? "UTF-8" : encoding;
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()),
                realEncoding));)
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
        }
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(sb.toString(), type);
    }

    public static void writeJsonToFile(File jsonFile, Object gsonObject, String encoding)
            throws IOException
    {
        writeJsonToFile(jsonFile, gsonObject, encoding, false);
    }

    /**
     * Parent folders are created first; an existing file is overwritten. When encrypt is set, the
     * encrypted text is what gets written, in the given encoding or UTF-8 when it is null, with no
     * byte order mark.
     */
    public static void writeJsonToFile(File jsonFile, Object gsonObject, String encoding,
            boolean encrypt) throws IOException
    {
        File dir = jsonFile.getParentFile();
        if (dir != null && !dir.exists())
        {
            dir.mkdirs();
        }
        String json = StringTools.toJson(gsonObject, true);
        if (encrypt)
        {
            json = EncryptUtils.aesEncrypt(json);
        }
        final String realEncoding = encoding == null ? StandardCharsets.UTF_8.toString()
                : encoding;
        try (OutputStreamWriter writer = new OutputStreamWriter(
                Files.newOutputStream(jsonFile.toPath()), realEncoding);)
        {
            writer.append(json);
        }
    }

    public static boolean writeToFile(File file, InputStream inputStream)
    {
        return writeToFile(file, inputStream, null);
    }

    /**
     * Copies the stream into file and returns true if the file exists afterwards. The input stream
     * is not closed here. The size check runs on the running total before each chunk is written:
     * with maxSize 10000 and full 8192-byte reads, the second read makes 16384 > 10000, so the
     * partial file is deleted and false returned.
     */
    public static boolean writeToFile(File file, InputStream inputStream, Long maxSize)
    {
        if (file == null || inputStream == null)
        {
            return false;
        }
        deleteIfExist(file);
        try (FileOutputStream fos = new FileOutputStream(file);)
        {
            int read;
            byte[] buf = new byte[8 * 1024];
            long fileSize = 0L;
            while ((read = inputStream.read(buf)) > 0)
            {
                if (maxSize != null && (fileSize += read) > maxSize)
                {
                    deleteIfExist(file);
                    return false;
                }
                fos.write(buf, 0, read);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            deleteIfExist(file);
            return false;
        }
        return file.exists();
    }

    /**
     * A missing path or a plain file counts as not empty.
     */
    public static boolean isEmpty(Path directory) throws IOException
    {
        if (Files.isDirectory(directory))
        {
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory);)
            {
                return !dirStream.iterator().hasNext();
            }
        }
        return false;
    }

    /**
     * Uses ICU's CharsetDetector and accepts its best match only at confidence 10 or more on its 0
     * to 100 scale; otherwise, or when the path is not an existing file, returns null.
     */
    public static String guessFileEncoding(File file)
    {
        String encoding = null;
        if (file.isFile() && file.exists())
        {
            CharsetDetector detector = new CharsetDetector();
            CharsetMatch charsetMatch = null;
            try (BufferedInputStream in = new BufferedInputStream(
                    Files.newInputStream(file.toPath())))
            {
                detector.setText(in);
                charsetMatch = detector.detect();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            if (charsetMatch != null && charsetMatch.getConfidence() >= 10)
            {
                encoding = charsetMatch.getName();
            }
        }
        return encoding;
    }

    /**
     * A file that was already missing also returns false and is logged, because the one-argument
     * form reports false in that case too.
     */
    public static boolean deleteIfExist(File file, IResourceAccess resourceAccess,
            String survey)
    {
        if (!deleteIfExist(file))
        {
            resourceAccess.addSurveyLog(LOGLEVEL.ERROR, survey,
                    "Couldn't delete file: " + file.getAbsolutePath());
            return false;
        }
        return true;
    }
}
