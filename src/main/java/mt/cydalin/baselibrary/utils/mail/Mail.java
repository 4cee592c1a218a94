/*
 * Carries the server, login, recipients, subject, body and attachments of one mail as plain fields
 * with getters and setters. Every text and list setter turns null into an empty string or a new
 * empty list, so those getters never return null, while sslFactory and openSSL are stored as
 * given. Lists are kept by reference: a list passed to a setter stays shared with the caller, and
 * adding to a list returned by a getter changes this mail.
 */
package mt.cydalin.baselibrary.utils.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One mail for MailUtil/MailSender: SMTP server and login, recipients, subject, body and
 * attachments. Spanned content is sent as HTML.
 */
public class Mail {

    private String mailServerHost = "";
    /**
     * The port is kept as text, like the host, and both stay empty until set.
     */
    private String mailServerPort = "";
    private String fromAddress = "";
    private String password = "";
    /**
     * The three recipient lists start empty and mutable, so callers can add addresses through the
     * getters without calling a setter first.
     */
    private List<String> toAddress = new ArrayList<>();
    private List<String> ccAddress = new ArrayList<>();
    private List<String> bccAddress = new ArrayList<>();
    private String subject = "";
    private CharSequence content = "";
    private List<File> attachFiles = new ArrayList<>();
    /** Socket factory class used for SSL connections. */
    private String sslFactory = "javax.net.ssl.SSLSocketFactory";
    /** Whether a host not named "smtp..." is reached over SSL. */
    private boolean openSSL = false;

    public String getMailServerHost() {
        return mailServerHost;
    }

    public void setMailServerHost(String mailServerHost) {
        this.mailServerHost = mailServerHost == null ? "" : mailServerHost;
    }

    public String getMailServerPort() {
        return mailServerPort;
    }

    public void setMailServerPort(String mailServerPort) {
        this.mailServerPort = mailServerPort == null ? "" : mailServerPort;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress == null ? "" : fromAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public List<String> getToAddress() {
        return toAddress;
    }

    public void setToAddress(List<String> toAddress) {
        this.toAddress = toAddress == null ? new ArrayList<>() : toAddress;
    }

    public List<String> getCcAddress() {
        return ccAddress;
    }

    public void setCcAddress(List<String> ccAddress) {
        this.ccAddress = ccAddress == null ? new ArrayList<>() : ccAddress;
    }

    public List<String> getBccAddress() {
        return bccAddress;
    }

    public void setBccAddress(List<String> bccAddress) {
        this.bccAddress = bccAddress == null ? new ArrayList<>() : bccAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject == null ? "" : subject;
    }

    public CharSequence getContent() {
        return content;
    }

    public void setContent(CharSequence content) {
        // Keeping a CharSequence rather than a String preserves span styling up to sending; null
        // becomes an empty body.
        this.content = content == null ? "" : content;
    }

    public List<File> getAttachFiles() {
        return attachFiles;
    }

    public void setAttachFiles(List<File> attachFiles) {
        this.attachFiles = attachFiles == null ? new ArrayList<>() : attachFiles;
    }

    public String getSslFactory() {
        return sslFactory;
    }

    public void setSslFactory(String sslFactory) {
        // Unlike the other text setters, this one keeps null as given, so getSslFactory can return
        // null after a call with null.
        this.sslFactory = sslFactory;
    }

    public boolean getOpenSSL() {
        return openSSL;
    }

    public void setOpenSSL(boolean openSSL) {
        this.openSSL = openSSL;
    }
}
