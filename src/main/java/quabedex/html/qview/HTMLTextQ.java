/*
 * Renders a text-only question as its title followed by its screen text, with no input fields, and
 * registers it with the keyboard input when that is active.
 */
package quabedex.html.qview;

import quabedex.base.StringList;
import quabedex.html.qview.graphical.HTMLGDefault;
import quabedex.interview.InterviewDocument;
import quabedex.interview.questions.TextQ;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.TextEntity;

public class HTMLTextQ extends HTMLQView {

  public HTMLTextQ(TextQ q, QScreenProperties props) {
    super(q,(HTMLProperties)props);
  }

  @Override
  public void _addToHeader(StringList header) {
    if (HTMLGDefault.keyboardInputIsActive((HTMLProperties)this.properties,propertyVersion)) {
      HTMLGDefault.addQtoKeyboardInput(header,this.question.getName(),"textq",null);
    }
  }

  @Override
  protected void _addToForm(StringList form, boolean showStatus, boolean showSideBar, InterviewDocument qScreen) {

    //add question-title
    super.addTitle(form,(HTMLProperties)properties);
    //add text
    TextEntity screenText=((TextQ)question).screenText();
    // Without screen text only the title is written.
    if (screenText != null) form.add(screenText.toString());
  }
}
