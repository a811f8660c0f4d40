/*
 * Example caller: sends the RFC822 message on standard input through the transport that
 * JavaMail finds for protocol "http", and prints the Location of the delivered message.
 *
 * Run with: java -cp "target/classes:target/dependency/*" example/SendMail.java [user password]
 */

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import net.sf.dratanor.mailhttp.HttpTransportSuccessException;

/**
 * Sends one message read from standard input.
 */
public class SendMail {

    /**
     * @param args optionally the user and the password to connect with
     */
    public static void main(String [] args) throws Exception {
        Session session = Session.getInstance(System.getProperties());
        MimeMessage message = new MimeMessage(session, System.in);

        Transport transport = session.getTransport("http");
        if (args.length == 2) {
            transport.connect(args[0], args[1]);
        } else {
            transport.connect();
        }

        try {
            transport.sendMessage(message, message.getAllRecipients());
            System.out.println("Location: " + message.getHeader("Location", null));
        } catch (HttpTransportSuccessException success) {
            System.out.println("Location: " + success.getMessage());
        } finally {
            transport.close();
        }
    }
}
