/*
 * Tests the JavaMail transport registered for protocol "http" against an HttpServer started on a
 * free local port before each test and stopped after it. The server's handler records the method,
 * URI, headers and body of each request and replies with the status and Location held in fields
 * that tests may change before sending. Each test gets its transport through a fresh Session,
 * attaches a listener that releases a latch on the delivered or not-delivered event, and reads
 * that event when closing. message() builds its message in the current session, so it is called
 * after transport() or after the session is set.
 */
package net.sf.dratanor.mailhttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportAdapter;
import javax.mail.event.TransportEvent;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.NewsAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs each job through the transport that JavaMail loads for "http", against an in-process server.
 */
public class HttpTransportTest {

    static {
        // Lets the JDK's client send Content-Transfer-Encoding, should the transport copy it.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile; each
     * request overwrites the previous request's values.
     */
    private volatile String request;
    private volatile Headers requestHeaders;
    private volatile String requestBody;
    /**
     * Set by a test before it sends, and read by the handler when it replies; the defaults give
     * 201 Created with Location "/inbox/1".
     */
    private volatile int status = 201;
    private volatile String location = "/inbox/1";

    private Session session;
    /**
     * Replaced by each call to listen(), so it only counts the event of the most recently obtained
     * transport.
     */
    private CountDownLatch delivered;
    private volatile TransportEvent event;
    private Address [] to;

    @Before
    public void startServer() throws IOException, MessagingException {
        to = new Address [] {new InternetAddress("a@example.org"),
            new InternetAddress("b@example.org")};
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so a request to any URL on this server is counted
        // and recorded.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            requestHeaders = exchange.getRequestHeaders();
            // The whole request body is read before any reply is sent.
            requestBody = new String(read(exchange.getRequestBody()), "UTF-8");
            exchange.getResponseHeaders().set("Location", location);
            byte [] reply = "reply body".getBytes("UTF-8");
            // Passing the reply's length sets a fixed Content-Length, matching the bytes written
            // and closed just below.
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static byte [] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        // Copies one byte at a time until read() returns -1 at end of stream.
        while ((c = in.read()) != -1) {
            bytes.write(c);
        }
        return bytes.toByteArray();
    }

    private String url(String userInfo) {
        return "http://" + userInfo + "127.0.0.1:" + server.getAddress().getPort() + "/inbox";
    }

    /** Gets the transport for "http" as a caller does, with a listener that counts down. */
    private Transport transport(Properties props) throws MessagingException {
        // putIfAbsent keeps a URL the test already set, such as one with user info or a malformed
        // one.
        props.putIfAbsent("mail.http.url", url(""));
        session = Session.getInstance(props);
        return listen(session.getTransport("http"));
    }

    private Transport listen(Transport transport) {
        delivered = new CountDownLatch(1);
        transport.addTransportListener(new TransportAdapter() {
            @Override
            public void messageDelivered(TransportEvent e) {
                event = e;
                delivered.countDown();
            }

            @Override
            public void messageNotDelivered(TransportEvent e) {
                event = e;
                delivered.countDown();
            }
        });
        return transport;
    }

    private MimeMessage message() throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        message.setSubject("Hello");
        message.setText("Body text");
        // saveChanges() updates the message headers before it is sent.
        message.saveChanges();
        return message;
    }

    /** Waits for the listener's event, then closes the transport. */
    private TransportEvent close(Transport transport) throws Exception {
        // Transport events reach listeners on another thread, so this waits up to ten seconds and
        // fails the test if neither event arrives.
        assertTrue("no transport event", delivered.await(10, TimeUnit.SECONDS));
        transport.close();
        return event;
    }

    @Test
    public void postsHeadersAndContentAndAddsLocation() throws Exception {
        Transport transport = transport(new Properties());
        transport.connect();
        // The content is base64-encoded; the assertions below expect the decoded text as the
        // posted body and no Content-Transfer-Encoding header in the request.
        MimeMessage message = new MimeMessage(session, new ByteArrayInputStream((
            "Subject: Hello\r\nContent-Transfer-Encoding: base64\r\n\r\nQm9keSB0ZXh0\r\n")
            .getBytes("US-ASCII")));
        transport.sendMessage(message, to);

        assertEquals("POST /inbox", request);
        assertEquals("Hello", requestHeaders.getFirst("Subject"));
        assertEquals("Body text", requestBody);
        assertNull(requestHeaders.getFirst("Content-Transfer-Encoding"));
        // The transport is expected to copy the response's Location onto the sent message.
        assertArrayEquals(new String [] {"/inbox/1"}, message.getHeader("Location"));
        TransportEvent e = close(transport);
        assertEquals(TransportEvent.MESSAGE_DELIVERED, e.getType());
        assertArrayEquals(to, e.getValidSentAddresses());
    }

    @Test
    public void reportsSuccessWithLocationWithoutFollowingRedirect() throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.http.reportsuccess", "true");
        Transport transport = transport(props);
        status = 302;
        // An absolute URL, so the exception message can be compared with it exactly.
        location = url("") + "/7";
        transport.connect();
        try {
            transport.sendMessage(message(), to);
            fail("no HttpTransportSuccessException");
        } catch (HttpTransportSuccessException e) {
            assertEquals(location, e.getMessage());
        }
        // Exactly one request shows that the 302 was reported, not followed to its Location.
        assertEquals(1, requests.get());
        close(transport);
    }

    @Test
    public void failsWithResponseCode() throws Exception {
        Transport transport = transport(new Properties());
        status = 500;
        transport.connect();
        try {
            transport.sendMessage(message(), to);
            fail("no MessagingException");
        } catch (MessagingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("response code 500"));
        }
        TransportEvent e = close(transport);
        assertEquals(TransportEvent.MESSAGE_NOT_DELIVERED, e.getType());
        assertArrayEquals(to, e.getValidUnsentAddresses());

        // The first transport is already closed; a second transport is obtained, replacing the
        // latch, to check that a malformed URL fails at connect.
        Properties props = new Properties();
        props.setProperty("mail.http.url", "no url");
        try {
            transport(props).connect();
            fail("connected to a malformed URL");
        } catch (MessagingException expected) {
            // the URL is refused before any request
        }
    }

    @Test
    public void rejectsAddressThatIsNotInternetAddress() throws Exception {
        Transport transport = transport(new Properties());
        transport.connect();
        try {
            // Mixing a NewsAddress with an InternetAddress must be refused before any HTTP
            // request, as the zero request count below checks.
            transport.sendMessage(message(), new Address [] {to[0], new NewsAddress("comp.mail")});
            fail("no MessagingException");
        } catch (MessagingException expected) {
            assertEquals(0, requests.get());
        }
        // Closed directly, since no delivery event is awaited for a send that never reached the
        // server.
        transport.close();
    }

    @Test
    public void tracesHeadersAndResponseWhenDebugging() throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.debug", "true");
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // The session is built here instead of through transport() so its debug output can be
        // redirected into trace.
        session = Session.getInstance(props);
        session.setDebugOut(new PrintStream(trace, true, "UTF-8"));
        props.setProperty("mail.http.url", url(""));
        Transport transport = listen(session.getTransport("http"));
        transport.connect();
        transport.sendMessage(message(), to);
        close(transport);

        String text = trace.toString("UTF-8");
        assertTrue(text, text.contains("DEBUG HTTP: Header Subject:Hello"));
        assertTrue(text, text.contains("DEBUG HTTP: Response: reply body"));
    }

    /**
     * Sends two messages through a transport connected with the given user and password, and
     * returns the second one's header.
     */
    private String authorization(String userInfo, String user, String password) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.http.url", url(userInfo));
        Transport transport = transport(props);
        transport.connect(user, password);
        transport.sendMessage(message(), to);
        // A second send checks that credentials are still sent after the first request; the header
        // read below is the second request's.
        transport.sendMessage(message(), to);
        close(transport);
        return requestHeaders.getFirst("Authorization");
    }

    @Test
    public void sendsBasicAuthorization() throws Exception {
        assertEquals("Basic YTpi", authorization("", "a", "b"));
        // The same header is expected when the credentials come only from the URL's user info.
        assertEquals("Basic YTpi", authorization("a%3Ab@", null, null));
        // The URL holds other user info, and the header is expected to come from the user and
        // password given to connect.
        assertEquals("Basic YTpi", authorization("x:y@", "a", "b"));
    }
}
