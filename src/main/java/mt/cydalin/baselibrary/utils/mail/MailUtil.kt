/*
 * Turns a Mail into a MimeMessage ready for Transport.send. It fills SMTP properties with auth,
 * 60-second timeouts and STARTTLS, and picks socket-factory settings by the host name. Each call
 * makes a new Session whose authenticator supplies the mail's sender and password. It then sets
 * the TO, CC and BCC recipients and the subject. The body and attachments go into a single "mixed"
 * multipart.
 */
package mt.cydalin.baselibrary.utils.mail

import android.text.Html
import android.text.Spanned
import java.util.Properties
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import mt.cydalin.baselibrary.utils.klog.KLog

object MailUtil {

    /**
     * With mail.smtp.auth set to "true", the Session asks this for credentials when the server
     * requires login.
     */
    class MailAuthenticator(private var userName: String, private var password: String): Authenticator() {
        override fun getPasswordAuthentication(): PasswordAuthentication {
            return PasswordAuthentication(userName, password)
        }
    }

    @Throws(MessagingException::class)
    fun createMailMessage(mail: Mail): MimeMessage {
        val properties = Properties()
        properties["mail.smtp.host"] = mail.mailServerHost
        properties["mail.smtp.port"] = mail.mailServerPort

        properties["mail.smtp.auth"] = "true"
        // Values are in milliseconds, so 60000 means 60 seconds each for connect, read and write.
        properties["mail.smtp.connectiontimeout"] = 60000
        properties["mail.smtp.timeout"] = 60000
        properties["mail.smtp.writetimeout"] = 60000
        properties["mail.smtp.starttls.enable"] = "true"
        properties["mail.smtp.EnableSSL.enable"] = "true"

        // A host name starting with "smtp" gets the SSL socket factory with fallback off, so no
        // plain socket is tried. quitwait off means the client does not wait for the server's
        // reply to QUIT.
        if (mail.mailServerHost.startsWith("smtp")) {
            KLog.e("createMailMessage", "createMailMessage: smtp")
            properties["mail.smtp.socketFactory.class"] = mail.sslFactory
            properties["mail.smtp.socketFactory.fallback"] = "false"
            properties["mail.smtp.quitwait"] = "false"
        }else {
            KLog.e("createMailMessage", "createMailMessage: not smtp")
            properties["mail.smtp.ssl.enable"] = mail.openSSL
            if (mail.openSSL) {
                properties["mail.smtp.socketFactory.class"] = mail.sslFactory
            }
        }
        properties["mail.smtp.protocol"] = "smtps"

        // A new session is created for each call, so every mail uses its own properties and
        // credentials.
        val session = Session.getInstance(
                properties,
                MailAuthenticator(mail.fromAddress, mail.password))

        KLog.e("MailSender-----", "createMailMessage--${properties}--session--${session}")
        //创建一封新邮件
        val message = MimeMessage(session)

        //发件人
        message.setFrom(InternetAddress(mail.fromAddress))

        //收件人
        val toAddresses = mail.toAddress.map { InternetAddress(it) }.toTypedArray()

        // InternetAddress throws AddressException, a MessagingException, on a malformed address,
        // which aborts the whole message. An empty list gives an empty array.
        message.setRecipients(Message.RecipientType.TO, toAddresses)

        //抄送
        val ccAddress = mail.ccAddress.map { InternetAddress(it) }.toTypedArray()

        message.setRecipients(Message.RecipientType.CC, ccAddress)

        //密送
        val bccAdress = mail.bccAddress.map { InternetAddress(it) }.toTypedArray()
        message.setRecipients(Message.RecipientType.BCC, bccAdress)

        //标题
        message.setSubject(mail.subject)

        //txt & file
        val mm = MimeMultipart()

        // Spanned content is converted to HTML first. Any other content is passed as it is, but is
        // still labelled text/html with UTF-8.
        if (mail.content is Spanned) {
            val plainContent = MimeBodyPart()
            plainContent.setContent(Html.toHtml(mail.content as Spanned), "text/html;charset=UTF-8")
            mm.addBodyPart(plainContent)
        }else {
            val plainContent = MimeBodyPart()
            plainContent.setContent(mail.content, "text/html;charset=UTF-8")
            mm.addBodyPart(plainContent)
        }
        // One try wraps the whole loop, so a failing attachment stops it. Parts added before it
        // stay, and the message is still built.
        try {
            for (attachFile in mail.attachFiles) {
                val mMimeBodyPart = MimeBodyPart()
                val fds = FileDataSource(attachFile)
                val dh = DataHandler(fds)
                mMimeBodyPart.dataHandler = dh
                // encodeText encodes a non-ASCII file name so it can go in the MIME header.
                mMimeBodyPart.fileName = MimeUtility.encodeText(dh.name)
                mm.addBodyPart(mMimeBodyPart)
            }
        } catch (e: Exception) {
            KLog.e("MailUtil", "createMailMessage: ${e.localizedMessage}")
        }
        // "mixed" marks the body and the attachments as independent parts.
        mm.setSubType("mixed")
        message.setContent(mm)
        //正确设定各MimeMessages以及修改Message的方法，调用Message的saveChanges()方法
        message.saveChanges()
        return message
    }


}
