/*
 * Sends a mail through a named mailbox and records the outcome. init looks up the result compute
 * variable, builds text entities for recipient, subject and content, and finds the mailbox.
 * perform resolves the texts, sends the mail, and stores 1 for success or 0 for failure in the
 * result variable, logging each failure.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.Mailbox;
import quabedex.base.ValueHolder;
import quabedex.base.interfaces.IQAction;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.computation.ComputeVar;
import quabedex.base.variables.named.NamedVariable;

class SendMailAction implements IQAction {

	private final String result;
	private final String recipient;
	private final String subject;
	private final String content;
	private final String mbName;
	private TextEntity teSubject, teContent, teRecipient;
	private Mailbox mb;
	private ComputeVar cvResult;
	private InterviewDocument interview;

	SendMailAction(String name, String result, String recipient, String subject, String content) {
		this.mbName = name;
		this.result = result;
		this.recipient = recipient;
		this.subject = subject;
		this.content = content;
	}

	public void perform() {
		// mb is set only after init has found cvResult and built all three texts, so they are
		// non-null here.
		if(mb!=null){
			String address=teRecipient.toString();
			String subject=teSubject.toString();
			String content=teContent.toString();
			boolean ok = mb.send(address, subject, content);
			// E.g. a send that fails stores 0 and writes "Couldn't send mail to" plus the address
			// to the error log.
			double val = ok?1:0;
			if(!ok)
				interview.writeErrorLog("Couldn't send mail to "+address);
			cvResult.setValue(new ValueHolder(val));
		}

	}

	public void init(InterviewDocument vs) {
		interview=vs;
		// result must name an existing compute variable. Otherwise init returns before the mailbox
		// lookup, leaving mb null, which disables perform.
		NamedVariable v=vs.getVariable(result);
		if(v==null || !(v instanceof ComputeVar)){
			vs.getApplicationContext().syntaxErrorOnDebug(String.format("SendMail: Missing Compute %s", result));
			return;
		}
		cvResult=(ComputeVar)v;
		teRecipient=new QTextList(null,recipient,interview);
		teSubject=new QTextList(null,subject,interview);
		teContent=new QTextList(null,content,interview);
		teRecipient.initVar(interview);
		teSubject.initVar(interview);
		teContent.initVar(interview);
		mb=interview.getMailbox(mbName);
		if(mb==null)
			vs.getApplicationContext().syntaxErrorOnDebug(String.format("SendMail: Unknown Mailbox %s", mbName));
	}

}
