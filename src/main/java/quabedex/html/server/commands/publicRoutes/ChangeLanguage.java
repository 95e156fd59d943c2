/*
 * Reuses the next-screen handling with changeLang set, so a loaded interview switches language
 * instead of moving on.
 */
package quabedex.html.server.commands.publicRoutes;

import quabedex.html.server.SurveyServer;
import quabedex.html.server.commands.base.Route;

@Route("changelang")
public class ChangeLanguage extends HandleNext {
  @Override
  public void init(SurveyServer server) {
    super.init(server);
    changeLang = true;
  }
}
