package quabedex.html.qview;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.StringList;
import quabedex.base.json.model.Coordinates;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.graphical.HTMLGDefault;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.questions.OpenQ;
import quabedex.interview.screens.QScreenProperties;

/**
 * Implementation of the HTML - open question
 */
class HTMLOpenQ extends HTMLQView
{

    public HTMLOpenQ(OpenQ question, QScreenProperties properties)
    {
        super(question, (HTMLProperties) properties);
    }

    @Override
    protected void _captureData(RequestParams getParams, InterviewDocument doc)
    {
        OpenQ openQ = (OpenQ) question;
        // The parameter name is the question name plus "o", the same name that _addToForm gives
        // the field and that _addToBody writes to.
        String value = getParams.getValue(question.getName() + "o");

        String valueToSet = ""; //if no values are found, an empty text is set

        // A missing parameter counts as empty text, so the stored answer is overwritten rather
        // than kept.
        if (value == null)
        {
            value = "";
        }

        // check if we need to check if the value may be an coordinate list
        if (openQ.isOpenCoords())
        {
            // simply check if the data may be recognized as a coordinatelist by the parser
            try
            {
                // With coordinates enabled, the text is kept only if it parses as a JSON list of
                // Coordinates. On any parse exception, valueToSet stays empty.
                StringTools.fromJson(value, new TypeToken<List<Coordinates>>()
                {}.getType());
                valueToSet = value;
            }
            catch (Exception e)
            {
                //invalid json, or incorrect coords in data => do not accept, do not set valueToSet
            }
        }
        else
            valueToSet = value;

        // This runs on every path, so a missing or rejected value stores an empty text.
        openQ.setText(valueToSet);
    }

    @Override
    public void _addToHeader(StringList header)
    {
        HTMLProperties properties = (HTMLProperties) this.properties;

        if (HTMLGDefault.keyboardInputIsActive(properties, propertyVersion))
        {
            HTMLGDefault.addQtoKeyboardInput(header, question.getName(), "openq", null);
        }
    }

    @Override
    protected void _addToForm(StringList page, boolean readOnly, boolean showTitle, InterviewDocument doc)
    {
        HTMLProperties htmlProperties = (HTMLProperties) properties;
        int cols, rows;
        String tag, attribs, close, text;
        super.addTitle(page, htmlProperties);
        if (createInput)
        {
            cols = htmlProperties.textAreaCols(propertyVersion);
            rows = htmlProperties.textAreaRows(propertyVersion);

            text = ((OpenQ) question).getText();

            // ensure that a one line textarea is created as an input tag
            if (rows == 1)
            {
                tag = "input";
            }
            else
            {
                tag = "textarea";
            }

            // A one-row field carries the text in its value attribute with double quotes turned
            // into &quot;. For cols 40 this gives type="text" size="40" value="…, and the next
            // line closes the open quote for both branches.
            attribs = (rows == 1) ? "type=\"text\" size=\"" + cols + "\" value=\"" + text.replaceAll("\"", "&quot;") : "cols=\"" + cols + "\" rows=\"" + rows;
            attribs += "\"";
            close = "</" + tag + ">";

            String clsattr = "class=\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QOPENFIELD) + "\" " + attribs;
            String vname = question.getName();
            // The "o" suffix on name must match the parameter read in _captureData.
            String tagopen = "<" + tag + " qvariable qtype=\"open\" varname=\"" + vname + "\" " + clsattr + " name=\"" + vname + "o\" maxlength='4096'>";

            // add the closing tag if the tag created is not an input tag; the textarea content is escaped
            page.add(rows != 1 ? (tagopen + (text.replace("&", "&amp;").replace("<", "&lt;") + close)) : tagopen);
        }
    }

    @Override
    public void _addToBody(InterviewDocument doc, StringList page)
    {
        // When no input element is rendered, a script sets the value of field "<name>o" in form
        // "test".
        if(!createInput)
        {
            page.add("  <script type='text/javascript'>");
            page.add("    " + jsTryCatch("document.test." + question.getName() + "o.value=\"" + jsStringContent(((OpenQ) question).getText()) + "\";"));
            page.add("  </script>");
        }
    }

    private static String jsStringContent(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\')
            {
                sb.append("\\\\");
            }
            else if (c == '"')
            {
                sb.append("\\\"");
            }
            else if (c == '\'')
            {
                sb.append("\\'");
            }
            else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029)
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
