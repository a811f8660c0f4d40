/*
 * Delivers a MIME message by sending its decoded content as the body of a request to the URL in
 * the session property "mail.<protocol>.url", with the message headers copied as request headers.
 * protocolConnect opens the shared conn field and sets Basic authorization, and sendMessage then
 * uses it, so conn stays null until protocolConnect has run. After each send, the finally block
 * opens a fresh connection for the next one. Outcomes go to TransportListeners, and when
 * reportsuccess is set, success is signalled by throwing HttpTransportSuccessException carrying
 * the response's Location header.
 */
package net.sf.dratanor.mailhttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.event.TransportEvent;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * A Transport that pushes email into a URL.
 */
public class HttpTransport extends Transport {

    /**
     * Debug stream from the session; sendMessage declares a local named out, so there it must be
     * reached as this.out.
     */
    private PrintStream out;
    /**
     * Set only while sendMessage runs and cleared in its finally block.
     */
    private MimeMessage message;
    private Address [] addresses;
    /**
     * Protocol name used to build property keys, e.g. "http" reads "mail.http.url" and
     * "mail.http.reportsuccess".
     */
    private String name;
    /**
     * When true, a successful send ends by throwing HttpTransportSuccessException instead of
     * returning normally.
     */
    private boolean reportSuccess;
    /**
     * Opened by protocolConnect and used for exactly one request by sendMessage.
     */
    private URLConnection conn;

    /**
     * Constructor
     * @param session The JavaMail session
     * @param url The URL name whose protocol names this transport
     */
    public HttpTransport(Session session, URLName url) {
        super(session, url);

        // With no URLName the property prefix falls back to "http".
        if (url != null) {
            name = url.getProtocol();
        } else {
            name = "http";
        }

        out = session.getDebugOut();
        String reportSuccessString = session.getProperty("mail." + name +
            ".reportsuccess");
        // Only "true" in any letter case enables it, so an absent or other value leaves it false.
        reportSuccess = reportSuccessString != null &&
            reportSuccessString.equalsIgnoreCase("true");
    }

    /**
     * Send the message to the specified addresses.
     * @param message The message to send.
     * @param addresses The addresses to send the message to.
     */
    public void sendMessage(Message message, Address [] addresses)
        throws MessagingException {
        // Rejected before any request is made, and no listener is notified.
        if (!(message instanceof MimeMessage)) {
            if (debug) {
                out.println("DEBUG HTTP: Can only send RFC822 msgs");
            }

            throw new MessagingException("HTTP can only send RFC822 messages");
        }

        // Addresses play no part in where the request goes; they are only checked here and passed
        // to listeners.
        for (int i = 0; i < addresses.length; i++) {

            if (!(addresses[i] instanceof InternetAddress)) {
                throw new MessagingException(addresses[i] +
                    " is not an InternetAddress");
            }
        }

        this.message = (MimeMessage)message;
        this.addresses = addresses;

        int c;
        InputStream in;
        OutputStream out;

        // Shared empty array for the address groups an event leaves unset.
        Address [] empty = new Address[0];

        String location;
        try {
            // Headers must become request properties before getOutputStream connects, because a
            // URLConnection refuses property changes once connected.
            Enumeration<Header> headers = message.getAllHeaders();
            while (headers.hasMoreElements()) {
                Header header = headers.nextElement();
                if (debug) {
                    this.out.println("DEBUG HTTP: Header " + header.getName() +
                        ":" + MimeUtility.unfold(header.getValue()));
                }

                // The content is posted decoded, so its transfer encoding is not claimed.
                if (!header.getName().equalsIgnoreCase("Content-Transfer-Encoding")) {
                    // addRequestProperty keeps every value of a repeated header instead of
                    // replacing earlier ones.
                    conn.addRequestProperty(header.getName(),
                        MimeUtility.unfold(header.getValue()));
                }
            }

            in = this.message.getInputStream();
            out = conn.getOutputStream();

            // this is the real post happening right here:
            while ((c = in.read()) != -1) {
                // Bytes are copied one at a time until the content stream reports end of input.
                out.write(c);
            }
            in.close();

            if (debug) {
                this.out.print("DEBUG HTTP: Response: ");
            }

            // read the response body, echoing it only when debugging
            in = conn.getInputStream();
            // The response body is read to the end even when not debugging, so that the request
            // completes before its headers are read.
            while ((c = in.read()) != -1) {

                if (debug) {
                    this.out.write(c);
                }
            }
            in.close();

            if (debug) {
                this.out.println();
            }

            // Redirects are not followed, so a 3xx Location reaches here; it may be null if the
            // server sends none.
            location = conn.getHeaderField("Location");
            this.message.addHeader("Location", location);

            notifyTransportListeners(
                TransportEvent.MESSAGE_DELIVERED,
                this.addresses, empty,
                empty,
                this.message
            );
        } catch (MessagingException mex) {
            if (debug) {
                mex.printStackTrace(this.out);
            }

            // A MessagingException is reported as not delivered for every address and rethrown
            // unchanged.
            notifyTransportListeners(TransportEvent.MESSAGE_NOT_DELIVERED,
                empty, this.addresses, empty, this.message);

            throw mex;
        } catch (IOException ioe) {
            // An HTTP error status makes getInputStream throw, landing here; response stays 0 if
            // conn is not HTTP or the code cannot be read, giving "with HTTP response code 0".
            int response = 0;

            if (debug) {
                ioe.printStackTrace(this.out);
            }

            try {
                if (conn instanceof HttpURLConnection) {
                    response = ((HttpURLConnection)conn).getResponseCode();

                    // The error body is drained and echoed only in debug mode; failures while
                    // doing so are swallowed so the original exception is still reported.
                    InputStream es =
                        ((HttpURLConnection)conn).getErrorStream();
                    if (es != null) {
                        while ((c = es.read()) != -1) {

                            if (debug) {
                                this.out.write(c);
                            }
                        }

                        es.close();
                    }

                    if (debug) {
                        this.out.println();
                    }
                }
            } catch (IOException ioex) {
                // ignore
            }

            notifyTransportListeners(TransportEvent.MESSAGE_NOT_DELIVERED,
                empty, this.addresses, empty, this.message);

            throw new MessagingException(
                "IOException while sending message, with HTTP response code " +
                response, ioe);
        } finally {
            // Clearing these releases the message and addresses between sends.
            this.addresses = null;
            this.message = null;
            // The connection carries one request, so the next message gets a fresh one.
            protocolConnect(null, -1, url.getUsername(), url.getPassword());
        }

        // report the Location of the delivered message to the caller
        if (reportSuccess) {
            // Thrown after the finally block, so a new connection is already open; location may be
            // null.
            throw new HttpTransportSuccessException(location);
        }
    }

    /**
     * Open a connection to the URL configured in the session.
     *
     * @param host Not used.
     * @param port Not used.
     * @param user The username to connect as.
     * @param password The password to connect with.
     * @return true if the connection is successful.
     * @exception MessagingException if the connect is unsuccessful
     */
    protected boolean protocolConnect(String host, int port, String user,
        String password) throws MessagingException {
        String p = session.getProperty("mail." + name + ".url");

        URL url;

        try {
            if (p != null) {
                url = new URL(p);
            } else {
                url = new URL(name + "://localhost/");
            }
        } catch (MalformedURLException mue) {
            throw new MessagingException(mue.getMessage());
        }

        try {
            conn = url.openConnection();
            // Output must be enabled for getOutputStream to work; for HTTP this turns the request
            // into a POST.
            conn.setDoOutput(true);

            // Disabled so that a redirect's Location header is returned to sendMessage instead of
            // being followed.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection)conn).setInstanceFollowRedirects(false);
            }

            String authority = url.getAuthority();

            // Explicit credentials win over any user info embedded in the URL.
            if (user != null && password != null) {
                String userpassword = user.concat(":").concat(password);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                OutputStream b64os = MimeUtility.encode(baos, "base64");
                // Encodes "user:password" using the platform default charset.
                b64os.write(userpassword.getBytes());
                b64os.close();
                // The MIME base64 encoder breaks long output into CRLF-separated lines, which are
                // removed so the header stays on one line.
                conn.setRequestProperty("Authorization", "Basic " +
                    baos.toString("UTF-8").replace("\r\n", ""));
            } else {
                int offset;
                // User info before the first '@' is percent-decoded, e.g. authority
                // "u%40x:p@host:8080" gives "u@x:p".
                if ((offset = authority.indexOf('@')) != -1) {
                    String userpassword =
                        URLDecoder.decode(authority.substring(0, offset), "UTF-8");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    OutputStream b64os = MimeUtility.encode(baos, "base64");
                    b64os.write(userpassword.getBytes());
                    b64os.close();
                    conn.setRequestProperty("Authorization", "Basic " +
                        baos.toString("UTF-8").replace("\r\n", ""));
                }
            }
        } catch (MalformedURLException mue) {
            throw new MessagingException(mue.getLocalizedMessage());
        } catch (IOException ioe) {
            throw new MessagingException(ioe.getLocalizedMessage());
        }

        // Returns true whenever no exception was thrown.
        return true;
    }

}
