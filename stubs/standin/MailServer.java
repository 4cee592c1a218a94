// Stand-in for the mail server the app sends feedback and crash reports through (MailSender /
// MailUtil, address from res/values/settings.xml): a small SMTP server on 127.0.0.1 that takes the
// login, the sender, the recipients and the message, and keeps every message it accepted so the
// tests can read what arrived. It speaks plain SMTP (no TLS); AUTH PLAIN and LOGIN are accepted.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public final class MailServer {
    private static MailServer running;

    /** One accepted message: who logged in, the envelope and the raw message text. */
    public static final class Message {
        public final String user;
        public final String from;
        public final List<String> to;
        public final String data;

        Message(String user, String from, List<String> to, String data) {
            this.user = user;
            this.from = from;
            this.to = Collections.unmodifiableList(new ArrayList<>(to));
            this.data = data;
        }
    }

    private final ServerSocket socket;
    private final List<Message> messages = new ArrayList<>();

    private MailServer(int port) throws IOException {
        socket = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        Thread accepter = new Thread(this::acceptLoop, "smtp-standin");
        accepter.setDaemon(true);
        accepter.start();
    }

    /** Starts the server on the port (once per process). */
    public static synchronized MailServer start(int port) throws IOException {
        if (running == null) {
            running = new MailServer(port);
        }
        return running;
    }

    /** The messages accepted so far, oldest first. */
    public List<Message> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread session = new Thread(() -> serve(client), "smtp-standin-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            send(out, "220 127.0.0.1 ESMTP stand-in");
            String user = null;
            String from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String upper = line.toUpperCase();
                if (upper.startsWith("EHLO")) {
                    send(out, "250-127.0.0.1\r\n250-AUTH PLAIN LOGIN\r\n250 8BITMIME");
                } else if (upper.startsWith("HELO")) {
                    send(out, "250 127.0.0.1");
                } else if (upper.startsWith("AUTH PLAIN")) {
                    String answer = line.length() > 10 ? line.substring(10).trim() : "";
                    if (answer.isEmpty()) {
                        send(out, "334 ");
                        answer = in.readLine();
                    }
                    // authzid \0 authcid \0 password
                    String[] parts = decode(answer).split("\u0000", -1);
                    user = parts.length >= 2 ? parts[1] : "";
                    send(out, "235 2.7.0 Authentication successful");
                } else if (upper.startsWith("AUTH LOGIN")) {
                    String first = line.length() > 10 ? line.substring(10).trim() : "";
                    if (first.isEmpty()) {
                        send(out, "334 VXNlcm5hbWU6");
                        first = in.readLine();
                    }
                    user = decode(first);
                    send(out, "334 UGFzc3dvcmQ6");
                    in.readLine();
                    send(out, "235 2.7.0 Authentication successful");
                } else if (upper.startsWith("MAIL FROM:")) {
                    from = address(line.substring(10));
                    to.clear();
                    send(out, "250 OK");
                } else if (upper.startsWith("RCPT TO:")) {
                    if (from == null) {
                        send(out, "503 MAIL first");
                    } else {
                        to.add(address(line.substring(8)));
                        send(out, "250 OK");
                    }
                } else if (upper.equals("DATA")) {
                    if (to.isEmpty()) {
                        send(out, "503 RCPT first");
                        continue;
                    }
                    send(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder data = new StringBuilder();
                    String dataLine;
                    while ((dataLine = in.readLine()) != null && !dataLine.equals(".")) {
                        // dot-stuffing: a leading "." was doubled by the sender
                        data.append(dataLine.startsWith(".") ? dataLine.substring(1) : dataLine).append("\r\n");
                    }
                    synchronized (messages) {
                        messages.add(new Message(user, from, to, data.toString()));
                    }
                    from = null;
                    to.clear();
                    send(out, "250 OK queued");
                } else if (upper.equals("RSET")) {
                    from = null;
                    to.clear();
                    send(out, "250 OK");
                } else if (upper.equals("NOOP")) {
                    send(out, "250 OK");
                } else if (upper.equals("QUIT")) {
                    send(out, "221 Bye");
                    return;
                } else {
                    send(out, "502 Command not implemented");
                }
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String address(String text) {
        String t = text.trim();
        int open = t.indexOf('<');
        int close = t.indexOf('>');
        return open >= 0 && close > open ? t.substring(open + 1, close) : t;
    }

    private static void send(OutputStream out, String reply) throws IOException {
        out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
