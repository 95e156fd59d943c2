/*
 * Script action that sends a mail through a named mailbox and records the outcome in a compute
 * variable. The constructor only keeps the raw strings. init looks up the result variable, builds
 * text entities for recipient, subject and content, and resolves the mailbox. perform renders the
 * texts at call time, sends the mail, and stores 1.0 on success or 0.0 on failure, logging the
 * recipient on failure.
 */
package quabedex.interview.qactions;

import quabedex.base.Mailbox;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.ComputeVar;
import quabedex.interview.variables.named.NamedVariable;

/**
 * Inhalt einer @SCRIPT Datei
 *
 */
class SendMailAction implements IQAction
{
    private final String mbName;

    private final String result;

    private final String recipient;

    private final String subject;

    private final String content;

    /**
     * Receives the send outcome: 1.0 when the mailbox reports success, 0.0 otherwise.
     */
    private ComputeVar cvResult;

    private InterviewDocument interview;

    private Mailbox mb;

    private TextEntity teRecipient;

    private TextEntity teSubject;

    private TextEntity teContent;

    SendMailAction(String mbName, String result, String recipient, String subject,
                   String content)
    {
        this.mbName = mbName;
        this.result = result;
        this.recipient = recipient;
        this.subject = subject;
        this.content = content;
    }

    @Override
    public void perform()
    {
        // mb is assigned only after the result variable was found in init, so a non-null mailbox
        // also means that cvResult and all three text entities exist.
        if (mb != null)
        {
            ValueHolder vh;
            String a = teRecipient.toString();
            if (mb.send(a, teSubject.toString(), teContent.toString()))
            {
                vh = new ValueHolder(1.0);
            } else
            {
                interview.writeErrorLog("Couldn't send mail to " + a);
                vh = new ValueHolder(0.0);
            }
            cvResult.setValueHolder(vh);
        }
    }

    @Override
    public void init(InterviewDocument interview)
    {
        this.interview = interview;
        NamedVariable na = interview.getVariable(result);
        if (na instanceof ComputeVar)
            cvResult = (ComputeVar) na;
        else
        {
            this.interview.getApplicationContext().syntaxErrorOnDebug(String.format("SendMail: Missing Compute %s", result));
            // Returning here leaves mb null, which disables perform.
            return;
        }

        teRecipient = QTextList.create(null, recipient, this.interview);
        teSubject = QTextList.create(null, subject, this.interview);
        teContent = QTextList.create(null, content, this.interview);

        teRecipient.initVar(this.interview);
        teSubject.initVar(this.interview);
        teContent.initVar(this.interview);

        mb = this.interview.getMailbox(mbName);
        // An unknown mailbox name leaves mb null, so this action never sends.
        if (mb == null)
            this.interview.getApplicationContext().syntaxErrorOnDebug(String.format("SendMail: Unknown Mailbox %s", mbName));
    }
}
