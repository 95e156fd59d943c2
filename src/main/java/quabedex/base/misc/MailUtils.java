package quabedex.base.misc;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Small mail helpers. postMail sends a HTML notice through the SMTP host of the JavaMail system
 * properties (mail.smtp.host, mail.smtp.port, mail.from; JavaMail takes localhost:25 when they are not set).
 */
public class MailUtils {

	/** Sets the Date header of the message to now. */
	public static void addDateHeader(Message message) throws MessagingException {
		message.setSentDate(new Date());
	}

	/** Sends a HTML mail with the given subject to one recipient. */
	public static void postMail(String to, String subject, String html) throws MessagingException {
		Properties props = new Properties();
		props.putAll(System.getProperties());
		Session session = Session.getInstance(props);
		Message message = new MimeMessage(session);
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		InternetAddress from = InternetAddress.getLocalAddress(session);
		if (from != null)
			message.setFrom(from);
		message.setSubject(subject);
		message.setContent(html, "text/html; charset=UTF-8");
		addDateHeader(message);
		Transport.send(message);
	}
}
