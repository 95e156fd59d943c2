package quabedex.html.server.login;

import javax.servlet.http.HttpServletRequest;

/**
 * A container class for a Java session id.
 */
public class JavaSession {
  /**
   * Shared marker instance. Its Value "not_used" is non-empty, so IsValid() returns true for it.
   */
  public static JavaSession NotUsed = new JavaSession("not_used");
  public String Value;

  private JavaSession(String value) {
    Value = value;
  }

  /**
   * Extract a JavaSession from a HttpServletRequest
   *
   * @param request
   * @return JavaSession or null, if request is null
   */
  public static JavaSession from(HttpServletRequest request) {
    if (request == null)
      return null;

    // getSession() creates a session when none exists, so a non-null request always yields an id.
    return(new JavaSession(request.getSession().getId()));
  }

  public boolean IsValid() {
    return(Value != null && Value.length() > 0);
  }
}
