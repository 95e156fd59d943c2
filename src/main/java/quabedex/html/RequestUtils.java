/*
 * Static helpers for servlet requests and responses. They look up a case cookie, collect uploaded
 * parts named file-0, file-1 and so on, rebuild the full request URL, stream a file or stream back
 * as a download, report the client address and agent, and load a key/value data file into an
 * interview document. The methods share no state. getMultipartFile builds on getMultipartFiles,
 * and the two streamFileTo overloads set the same download headers before copying bytes in
 * 4096-byte chunks.
 */
package quabedex.html;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.json.model.CaseCookie;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.RequestParams;

public class RequestUtils
{

  /**
   * Returns the parsed cookie for the first cookie with the fixed name, or null when the request
   * carries no cookies or none matches.
   */
  public static CaseCookie getCaseCookie(HttpServletRequest request)
  {
    Cookie[] cookies = request.getCookies();

    if (cookies == null)
      return null;

    for (Cookie cookie : cookies)
    {
      if (cookie.getName().equals("GESSQ_CASE_COOKIE"))
        return CaseCookie.getInstance(cookie);
    }

    return null;
  }

  public static String getFileName(Part part) {
      String contentDisp = part.getHeader("content-disposition");
      String[] items = contentDisp.split(";");
      String fileName = null;
      // the last filename entry wins
      for (String s : items) {
          if (s.trim().startsWith("filename")) {
              // Keeps the text after the first '=', trimmed and with quotes removed, so `
              // filename="a b.txt"` gives `a b.txt`; the result stays null when no part starts
              // with filename.
              fileName = s.substring(s.indexOf('=') + 1).trim().replace("\"", "");
          }
      }
      return fileName;
  }
  
  public static String getFullURL(HttpServletRequest request)
  {
    StringBuffer buf = request.getRequestURL();
    String queryString = request.getQueryString();
    
    if (queryString == null)
      return buf.toString();

    return buf.append('?').append(queryString).toString();
  }
  
  /**
   * Returns every value of the define parameter as an array, or null when the parameter is absent.
   */
  public static String[] getStartDefines(RequestParams requestParams)
  {
    StringList defs = requestParams.getValueList("define");
    if (defs != null)
      return defs.getStrings();
    return null;
  }

  /**
   * The first element is always the part named file-0, since collection starts there.
   */
  public static Part getMultipartFile(HttpServletRequest request)
  {
    List<Part> parts = getMultipartFiles(request);
    if (parts.isEmpty())
      return null;

    return parts.get(0);
  }

  public static List<Part> getMultipartFiles(HttpServletRequest request)
  {
    // A null request yields an empty list, never null, so callers can test isEmpty directly.
    List<Part> result = new LinkedList<Part>();
    if (request == null)
      return result;
    int count = 0;
    try
    {
      Part part;
      do
      {
        // The post-increment builds the name from the old count, and the loop stops at the first
        // missing index, so with parts file-0 and file-2 only file-0 is returned.
        if ((part = request.getPart("file-" + count++)) != null)
          result.add(part);
      } while (part != null);
    }
    catch (IOException e)
    {
      // On failure the timestamp and stack trace are printed and the parts gathered so far are
      // still returned.
      System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
      e.printStackTrace();
    }
    catch (ServletException e)
    {
      System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
      e.printStackTrace();
    }
    return result;
  }

  public static boolean isMultipart(HttpServletRequest request)
  {
    if (request == null)
      return false;
    String contentType = request.getContentType();
    // Lowercasing makes the match case-insensitive, and contains also accepts values such as
    // multipart/form-data; boundary=xyz.
    return contentType != null && contentType.toLowerCase().contains("multipart/form-data");
  }

  public static void streamFileTo(HttpServletResponse resp, File file, String filename) throws IOException
  {
    // A null file sets status 500 and writes no body.
    if (file == null)
    {
      resp.setStatus(500);
      return;
    }
    // Headers are set before getOutputStream, because they must go out ahead of any body bytes.
    resp.setHeader("Content-Length", String.valueOf(file.length()));
    resp.setContentType("application/octet-stream");
    resp.setHeader("Content-Disposition", "attachment; filename=" + filename);

    OutputStream resp_out = resp.getOutputStream();

    InputStream file_in = new FileInputStream(file);
    try
    {
      byte[] buf = new byte[4096];

      int len;

      while ((len = file_in.read(buf)) > 0)
        resp_out.write(buf, 0, len);

      resp_out.flush();
    }
    finally
    {
      // Only the file input is closed; the response stream is left to the container.
      file_in.close();
    }
  }

  public static void streamFileTo(HttpServletResponse resp, InputStream is, String filename) throws IOException
  {
    // Content-Length is the count that is.available() reports as readable without blocking.
    resp.setHeader("Content-Length", String.valueOf(is.available()));
    resp.setContentType("application/octet-stream");
    resp.setHeader("Content-Disposition", "attachment; filename=" + filename);

    OutputStream resp_out = resp.getOutputStream();

    byte[] buf = new byte[4096];

    int len;

    while ((len = is.read(buf)) > 0)
      resp_out.write(buf, 0, len);

    resp_out.flush();
    // The caller's stream is closed here after the copy.
    is.close();
  }

  public static String getIPAddress(HttpServletRequest request)
  {
    // The forwarded header wins over the socket address, and the result is "" rather than null
    // when neither is set.
    String ip = request.getHeader("HTTP_X_FORWARDED_FOR");
    if (ip == null)
      ip = request.getRemoteAddr();
    return ip == null ? "" : ip;
  }

  public static String getUserAgent(HttpServletRequest request)
  {
    String ua = request.getHeader("User-Agent");
    return ua == null ? "" : ua;
  }

  /**
   * Resolves the datafile parameter under path and returns quietly when the parameter is missing,
   * the file does not exist, or its canonical path lies outside the canonical base.
   */
  public static void readDataFile(RequestParams requestParams, HTMLMainFrame docView, String path) throws Exception
  {
    String datafile = requestParams.getValue("datafile");
    if (datafile == null)
      return;

    File base = new File(path + '/').getCanonicalFile();
    datafile = path + '/' + datafile;

    File fil = new File(datafile);
    if (!fil.exists())
      return;
    // The canonical comparison rejects names such as ../other that step out of the base directory.
    if (!fil.getCanonicalFile().toPath().startsWith(base.toPath()))
      return;

    Map<String, String> dmap = new TreeMap<String, String>();
    StringList sl = new StringList();
    sl.loadFromFile(datafile, null);

    for (sl.reset(); sl.hasNext();)
    {
      String str = sl.next();
      // Each line splits at its first space: "q1 yes please" maps q1 to "yes please". Lines with
      // no space, or with a leading space (idx 0), are skipped, and a repeated key keeps its last
      // value.
      int idx = str.indexOf(' ');
      if (idx > 0)
        dmap.put(str.substring(0, idx), str.substring(idx + 1));
    }

    docView.getInterviewDocument().applyDataMap(dmap);
  }
}
