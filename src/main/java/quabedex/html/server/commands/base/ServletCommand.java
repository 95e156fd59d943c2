/*
 * Maps route names to command classes found by scanning the quabedex.html.server.commands. package
 * for the Route annotation, and builds a fresh command instance for each lookup. initCommandMap
 * must run before getCommand, or every route resolves to UnknownCommand. Subclasses read server in
 * process, so init has to be called on the new instance first.
 */
package quabedex.html.server.commands.base;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.reflections.Reflections;

import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.LoginID;

public abstract class ServletCommand {

  protected SurveyServer server;

  /**
   * Static and shared by every lookup; when two classes claim the same route name, the later put
   * during scanning wins.
   */
  private static final Map<String, Class<?>> commandMap = new HashMap<>();

  public static void initCommandMap() {
    Set<Class<?>> annotated = new Reflections("quabedex.html.server.commands.").getTypesAnnotatedWith(Route.class);
    for (Class<?> annotatedClass : annotated) {
      Route annotation = annotatedClass.getAnnotation(Route.class);
      for (String routname : annotation.value()) {
        commandMap.put(routname, annotatedClass);
      }
    }
  }

  /**
   * Never returns null: an unregistered route, or any failure to instantiate (for example no
   * accessible no-arg constructor), yields a new UnknownCommand.
   */
  public static ServletCommand getCommand(String route) {
    try {
      Class<?> clazz = commandMap.get(route);
      if (clazz == null) {
        return new UnknownCommand();
      }
      return clazz.asSubclass(ServletCommand.class).newInstance();
    } catch (Exception ignored) {
      return new UnknownCommand();
    }
  }

  public void init(SurveyServer server) {
    this.server = server;
  }

  /**
   * The base rule grants permission to every login.
   */
  public boolean checkPermission(LoginID loginID) {
    return true;
  }

  public abstract void process(HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException;
}
