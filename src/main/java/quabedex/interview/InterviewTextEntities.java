/*
 * Creates and keeps the text entities of an interview document, including the fixed system
 * messages. Each entity created with a non-empty name is registered in a name map. init first runs
 * initVar on the registered entities and then fills any message field that is still null with a
 * default entity. Message fields can also be set beforehand through setBrowserNavMsg or by field
 * name through createField, and such assignments win over the defaults as long as they happen
 * before init.
 */
package quabedex.interview;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import quabedex.base.misc.StringTools;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;

public class InterviewTextEntities
{

    private TextEntity badPasswordMsg;
    private TextEntity browserNavMsg;
    private TextEntity caseInUseMsg;
    private TextEntity demoversionMsg;
    private TextEntity enterPasswordButton;
    private TextEntity enterPasswordMsg;
    private TextEntity idClosedMsg;
    private TextEntity invalidIdMsg;
    private TextEntity invalidInterviewerMsg;
    private TextEntity invalidNavMsg;
    private TextEntity invalidSingleMsg;
    private TextEntity invalidStateMsg;
    private TextEntity mixedModeMsg;
    private TextEntity printPdfMsg;
    private TextEntity surveyClosedMsg;
    /**
     * Registered entities keyed by name; a later entity with the same name replaces the earlier
     * one.
     */
    private final HashMap<String, TextEntity> enityMap;
    private final InterviewDocument parent;



    public InterviewTextEntities(InterviewDocument parent)
    {
        enityMap = new HashMap<>();
        this.parent = parent;
    }
    
    /**
     * Builds the entity through QTextList and registers it only when the name is neither null nor
     * empty, so unnamed entities are still returned but never appear in getAll or receive initVar
     * from init.
     */
    public TextEntity createTextEntity(String entityName, String text)
    {
        TextEntity textEntity = QTextList.create(entityName, text, parent);

        if (StringTools.notNullOrEmpty(entityName))
            enityMap.put(entityName, textEntity);
        
        return textEntity;
    }

    /**
     * Same as createTextEntityIfExists, but marks the created entity with setToLrs(false); a null
     * value still yields null without any entity being made.
     */
    public TextEntity createTextEntityIfExistsNoLrs(String attName, String value)
    {
        TextEntity textEntity = createTextEntityIfExists(attName, value);

        if(textEntity == null)
            return null;

        textEntity.setToLrs(false);
        return textEntity;
    }

    /**
     * A null value creates and registers nothing and returns null; any non-null value, even an
     * empty one, goes on to createTextEntity.
     */
    public TextEntity createTextEntityIfExists(String attName, String value)
    {
        if (value == null)
            return null;

        return createTextEntity(attName, value);
    }

    /**
     * init all registered text entities and
     * create the internal default text entities that are still missing.
     */
    public void init()
    {
        // Only entities registered before this call are initialised; the defaults added by
        // createTextEntities join the map after this loop and so do not get initVar here.
        for (TextEntity entity : enityMap.values())
            entity.initVar(parent);

        createTextEntities();
    }

    /**
     * Each default is created only while its field is still null, so a message assigned earlier by
     * createField or a setter is kept. Every default is registered under its underscore-prefixed
     * name, so an entity already in the map under that same name is replaced whenever the matching
     * field itself was not set.
     */
    private void createTextEntities()
    {
        if (browserNavMsg == null)
            browserNavMsg = createTextEntity("_browsermsg", "Bitte benutzen Sie zum Navigieren nicht die Browser-Buttons!");

        if (invalidSingleMsg == null)
            invalidSingleMsg = createTextEntity("_singlemsg", "Labels unstimmig");

        if (idClosedMsg == null)
            idClosedMsg = createTextEntity("_idclosed", "Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.");

        if (caseInUseMsg == null)
            caseInUseMsg = createTextEntity("_caseinuse", "The requested case is currently in use. Please try again later.");

        if (demoversionMsg == null)
            demoversionMsg = createTextEntity("_demoversion", "This execution is not possible due to a missing license.");

        if (badPasswordMsg == null)
            badPasswordMsg = createTextEntity("_badpassword", "Sorry, but this password is wrong.");

        if (enterPasswordButton == null)
            enterPasswordButton = createTextEntity("_enterpasswordbutton", "OK");

        if (enterPasswordMsg == null)
            enterPasswordMsg = createTextEntity("_enterpassword", "Please enter your password to access your personal questionnaire.");

        if (invalidInterviewerMsg == null)
            invalidInterviewerMsg = createTextEntity("_wronginterviewer", "This case is assigned to another interviewer.");

        if (invalidIdMsg == null)
            invalidIdMsg = createTextEntity("_invalidrespid", "Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.");

        if (invalidStateMsg == null)
            invalidStateMsg = createTextEntity("_invalidstate", "Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.");

        if (invalidNavMsg == null)
            invalidNavMsg = createTextEntity("_invalidnavigation", "This navigation is not possible.");

        if (mixedModeMsg == null)
            mixedModeMsg = createTextEntity("_mixedmode", "This case is currently not editable in this survey mode.");

        if (printPdfMsg == null)
            printPdfMsg = createTextEntity("_printpdf", "An unexpected error occured while printing the PDF.");

        if (surveyClosedMsg == null)
            surveyClosedMsg = createTextEntity("_surveyclosed", "The survey is currently inactive. Please try again in a few minutes. If this messages still appears the survey might already have been closed.");
    }

    /**
     * Like the other getters, returns null until init or an explicit assignment has filled the
     * field.
     */
    public TextEntity getBrowserNavMsg()
    {
        return browserNavMsg;
    }

    public void setBrowserNavMsg(TextEntity browserNavMsg)
    {
        this.browserNavMsg = browserNavMsg;
    }

    public TextEntity getInvalidSingleMsg()
    {
        return invalidSingleMsg;
    }

    public TextEntity getIdClosedMsg()
    {
        return idClosedMsg;
    }

    public TextEntity getInUseMsg()
    {
        return caseInUseMsg;
    }

    public TextEntity getDemoversionMsg()
    {
        return demoversionMsg;
    }
    
    public TextEntity getInvalidIdMsg()
    {
        return invalidIdMsg;
    }

    public TextEntity getInvalidInterviewerMsg()
    {
        return invalidInterviewerMsg;
    }

    public TextEntity getInvalidStateMsg()
    {
        return invalidStateMsg;
    }

    public TextEntity getInvalidNavMsg()
    {
        return invalidNavMsg;
    }

    public TextEntity getMixedModeMsg()
    {
        return mixedModeMsg;
    }

    public TextEntity getBadPasswordMsg()
    {
        return badPasswordMsg;
    }

    public TextEntity getEnterPasswordMsg()
    {
        return enterPasswordMsg;
    }

    public TextEntity getEnterPasswordButton()
    {
        return enterPasswordButton;
    }

    public TextEntity getSurveyClosedMsg()
    {
        return surveyClosedMsg;
    }

    public TextEntity getPrintPdfMsg()
    {
        return printPdfMsg;
    }

    /**
     * Reflection to create a text entity and assign it to the field of the given name.
     * @param name of the field to assign.
     * @param idPrefix name of the text entity.
     * @param text content of text entity.
     * @return success of creation.
     */
    public boolean createField(String name, String idPrefix, String text)
    {
        Field field;

        try{
            // The name must match a field declared in this class, for example browserNavMsg; an
            // unknown name returns false before any entity is created.
            field = InterviewTextEntities.class.getDeclaredField(name);
        }catch (NoSuchFieldException e)
        {
            return false;
        }

        // create the text entity and assign it accordingly
        TextEntity textEntity = createTextEntity(idPrefix, text);

        try
        {
            // The entity is already registered under idPrefix at this point, so it stays in the
            // map even if the assignment fails. Naming one of the final fields makes set throw
            // IllegalAccessException, which is rethrown unchecked.
            field.set(this, textEntity);
            return true;

        }catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns a new list of the registered entities in HashMap order, which is unspecified;
     * unnamed entities are absent.
     */
    public List<TextEntity> getAll()
    {
        return new ArrayList<>(enityMap.values());
    }
}
