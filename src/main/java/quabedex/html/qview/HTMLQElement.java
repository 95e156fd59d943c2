package quabedex.html.qview;

import quabedex.base.StringList;
import quabedex.interview.InterviewDocument;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.screens.QScreenElement;
import quabedex.interview.screens.QScreenProperties;

/**
 * Class that contains stuff which every HTML element must respond on
 */
abstract class HTMLQElement extends QScreenElement
{

    /**
     * The three add methods do nothing by default, so subclasses override only the sections they
     * write to. HTMLQContainer forwards each call to its children.
     */
    HTMLQElement(QScreenProperties properties)
    {
        super(properties);
    }

    /**
     * Add the element to the header section
     *
     * @param doc : InterviewDocument : the document triggering this question to
     * be content added
     * @param page : StringList : the page holding the header section
     */
    public void addToHeader(InterviewDocument doc, StringList page)
    {
    }

    /**
     * Add the element to the body section
     *
     * @param doc : InterviewDocument : the document triggering this question to
     * be content added
     * @param page : StringList : the page holding the body section
     */
    public void addToBody(InterviewDocument doc, StringList page)
    {
    }

    /**
     * the 'format' method of this question
     *
     * @param result : AssertionResult : the status of the form being presented
     * @param printable : boolean : is the form being printable
     * @param page : StringList : the form
     * @param doc : InterviewDocument : the document triggering this question to
     * be added
     */
    public void addToForm(StringList page, AssertionResult result, boolean printable, InterviewDocument doc)
    {
    }
    
}
