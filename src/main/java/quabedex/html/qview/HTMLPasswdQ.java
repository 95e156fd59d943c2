/*
 * Renders a password question as a single HTML password input and reads the submitted value back
 * into the PasswdQ. The input is named after the question plus "p", and _captureData reads that
 * same request key, so the two names must stay in step. _addToHeader registers the question for
 * keyboard input only when the screen properties switch that feature on.
 */
package quabedex.html.qview;

import quabedex.base.StringList;
import quabedex.html.qview.graphical.HTMLGDefault;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.questions.PasswdQ;
import quabedex.interview.screens.QScreenProperties;

/**
 * Implementation of the HTML - password question
 */
class HTMLPasswdQ extends HTMLQView
{

    public HTMLPasswdQ(PasswdQ question, QScreenProperties properties)
    {
        super(question, (HTMLProperties) properties);
    }

    @Override
    protected void _captureData(RequestParams getParams, InterviewDocument doc)
    {
        // The key must match the input name written in _addToForm; when the parameter is absent,
        // the stored text is left unchanged rather than cleared.
        String value = getParams.getValue(question.getName() + "p");
        if (value != null)
        {
            ((PasswdQ) question).setText(value);
        }
    }

    @Override
    public void _addToHeader(StringList header)
    {
        HTMLProperties properties = (HTMLProperties) this.properties;

        if (HTMLGDefault.keyboardInputIsActive(properties, propertyVersion))
        {
            HTMLGDefault.addQtoKeyboardInput(header, question.getName(), "passwdq", null);
        }
    }

    @Override
    protected void _addToForm(StringList page, boolean readOnly, boolean showTitle, InterviewDocument doc)
    {
        HTMLProperties htmlProperties = (HTMLProperties) properties;
        super.addTitle(page, htmlProperties);
        // The field width is fixed at 30 characters and does not come from the screen properties.
        int textLength = 30;
        String vname = question.getName();
        String qtext = ((PasswdQ) question).getLabel();

        if (qtext != null)
        {
            // add the label in front of the password field
            page.add(qtext);
        }
        // The input has no value attribute, so a previously captured password is not written back
        // into the page.
        page.add("<input name=\"" + vname + "p\" type=\"password\" size=\"" + textLength + "\">");
    }
}
