/*
 * Stand-in for the web application that HttpTransport posts mail to. It is not part of the
 * transport: it only receives the POST so that the transport can be tried by hand.
 *
 * Run with: java stubs/MailReceiver.java PORT FOLDER
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Saves each message posted to /inbox as the next numbered file in a folder, and answers
 * 201 Created with that message's Location.
 */
public class MailReceiver {

    private static Path folder;
    private static int count;

    /**
     * @param args the port to listen on at 127.0.0.1, and the folder to save messages in
     */
    public static void main(String [] args) throws IOException {
        folder = Files.createDirectories(Paths.get(args[1]));
        HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/inbox", MailReceiver::receive);
        server.start();
        System.out.println("Receiving at http://127.0.0.1:" +
            server.getAddress().getPort() + "/inbox into " + folder);
    }

    private static synchronized void receive(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST") ||
            !exchange.getRequestURI().getPath().equals("/inbox")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        Path file;
        do {
            count++;
            file = folder.resolve(count + ".eml");
        } while (Files.exists(file));

        StringBuilder headers = new StringBuilder();
        for (Map.Entry<String, List<String>> header :
            exchange.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) {
                headers.append(header.getKey()).append(": ").append(value).append("\r\n");
            }
        }
        headers.append("\r\n");

        try (InputStream in = exchange.getRequestBody();
            OutputStream out = Files.newOutputStream(file)) {
            out.write(headers.toString().getBytes("UTF-8"));
            in.transferTo(out);
        }
        System.out.println("Saved " + file);

        exchange.getResponseHeaders().set("Location", "/inbox/" + count);
        exchange.sendResponseHeaders(201, -1);
        exchange.close();
    }
}
