/*
 * Sends HTML mail over authenticated SMTP for one configured account. init must run before send:
 * it checks the required settings and, in debug mode, probes the server to find a working port and
 * whether it speaks SSL from the first byte or STARTTLS, storing both in port and tls. Outside
 * debug mode, tls is set from the port alone. getMailSession builds a fresh JavaMail session from
 * those two values for both probing and sending. send uses port 465 when none was given or found
 * and reports messaging failures as false instead of throwing.
 */
package quabedex.base

import java.util.Properties

import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

import quabedex.base.misc.MailUtils
import quabedex.base.misc.StringTools
import quabedex.interview.InterviewDocument

class Mailbox(
    interview: InterviewDocument,
    val name: String,
    val host: String,
    val addr: String,
    val user: String,
    val pass: String,
    private var port: String? = null
) {
    /**
     * Set by the connection tests, or without them from the port. false means SSL from the first
     * byte, true means STARTTLS. send() reuses it.
     */
    private var tls = false
    private val applicationContext = interview.applicationContext

    fun init() {
        // On a missing setting it reports and returns without probing, so tls stays false and port
        // keeps its constructor value.
        if (StringTools.anyNullOrEmpty(host, user, addr, pass)) {
            applicationContext.syntaxErrorOnDebug(String.format("Mailbox %s: Missing parameter(s)", name))
            return
        }

        // connection tests only run in debug mode
        if (applicationContext.debug()) {
            if (!port.isNullOrEmpty()) {
                testSpecifiedPort(port!!)
            } else {
                tryDefaultPorts()
            }
        } else {
            // Without the tests the port decides, as in tryDefaultPorts: 587 is the STARTTLS port.
            tls = port == "587"
        }
    }

    private fun getMailSession(port: String, tls: Boolean): Session {
        val props = Properties()

        props["mail.smtp.host"] = host
        props["mail.smtp.auth"] = "true"
        props["mail.smtp.port"] = port
        props["mail.smtp.from"] = addr
        props["mail.mime.charset"] = "UTF-8"
        props["mail.smtp.auth.mechanisms"] = "LOGIN DIGEST-MD5 NTLM XOAUTH2 CRAM-MD5"
        // Both values are milliseconds: 5 s to open the connection, 20 s per socket read.
        props["mail.smtp.connectiontimeout"] = 5000
        props["mail.smtp.timeout"] = 20000

        // With tls the plain connection is upgraded by STARTTLS, limited to TLS 1.2 and 1.3.
        // Otherwise the SSL socket factory encrypts from the start on the same port, and fallback
        // off keeps a failed handshake from dropping to a plain socket.
        if (tls) {
            props["mail.smtp.ssl.protocols"] = "TLSv1.2 TLSv1.3"
            props["mail.smtp.starttls.enable"] = "true"
            props["mail.smtp.ssl.enable"] = "false"
        } else {
            props["mail.smtp.ssl.enable"] = "true"
            props["mail.smtp.socketFactory.port"] = port
            props["mail.smtp.socketFactory.class"] = "javax.net.ssl.SSLSocketFactory"
            props["mail.smtp.socketFactory.fallback"] = "false"
        }

        return Session.getInstance(
            props,
            object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication {
                    return PasswordAuthentication(user, pass)
                }
            })
    }

    /**
     * Signals failure only by throwing MessagingException, which the probing callers catch to try
     * the next option. session.debug prints the protocol trace.
     */
    private fun testConnection(port: String, tls: Boolean) {
        val session = getMailSession(port, tls)
        session.debug = true

        // make a connection to the mail server
        session.transport.run {
            connect()
            close()
        }
    }

    fun send(recipient: String, subject: String, content: String): Boolean {
        try {
            // Example: outside debug mode with no port, tls is false, so this connects to 465 with
            // SSL from the first byte.
            val mailSession = getMailSession(port ?: "465", tls)

            //create the message part
            val message: Message = MimeMessage(mailSession)
            //recipient's address
            val address = InternetAddress(recipient)
            message.setRecipient(Message.RecipientType.TO, address)
            // The sender is read back from the session's mail.smtp.from property, which holds
            // addr.
            message.setFrom(InternetAddress(mailSession.getProperty("mail.smtp.from")))
            message.subject = subject
            message.setContent(content, "text/html")
            MailUtils.addDateHeader(message)
            Transport.send(message)
            return true
        } catch (e: MessagingException) {
            return false
        }
    }

    /**
     * Tries SSL from the first byte first, then STARTTLS. Only a STARTTLS success sets tls to
     * true. If both fail, port keeps the given value and an error is reported.
     */
    private fun testSpecifiedPort(port: String) {
        try {
            testConnection(port, false)
        } catch (e: MessagingException) {
            e.printStackTrace()

            try {
                testConnection(port, true)
                tls = true
            } catch (e: MessagingException) {
                e.printStackTrace()
                applicationContext.syntaxError("Mailbox $name: Can't connect to specified account")
            }
        }
    }

    private fun tryDefaultPorts() {
        // The first port that connects wins and sets both port and tls. Example: if 465 refuses
        // and 587 accepts, port becomes "587" and tls becomes true.
        for ((key, value) in mapOf("465" to false, "587" to true, "25" to false)) {
            try {
                testConnection(key, value)
                port = key
                tls = value
                break
            } catch (ignored: MessagingException) {
            }
        }

        // port is assigned only on a successful probe, so null here means all three attempts
        // failed.
        if (port == null) {
            applicationContext.syntaxError("Mailbox $name: Can't connect to specified account. " +
                    "Try to specify the port number")
        }
    }
}
