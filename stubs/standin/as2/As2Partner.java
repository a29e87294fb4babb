// Stand-in for a trading partner's AS2 server, which can't be had here. It takes the messages posted
// to /as2 on the port it is given, stores each body in its folder under the file name of the
// request's Content-Disposition, and answers with an MDN as a MIME entity (multipart/report). Run:
//   java -cp "target/classes:target/lib/*" standin.as2.As2Partner <port> <folder>
package standin.as2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

/**
 * Each request to /as2 is read whole into memory, saved to the folder under only the last path
 * element of its decoded filename, and answered with a report built by mdn; a failed save becomes
 * an error disposition in that report, and only a failure to build or send it gives HTTP 500.
 */
public class As2Partner implements HttpHandler {
    private final Path folder;

    public As2Partner(Path folder) {
        this.folder = folder;
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/as2", new As2Partner(folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("AS2 partner stand-in: http://localhost:" + args[0] + "/as2 -> " + args[1]);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                for (int len; (len = in.read(buf)) > 0; ) {
                    body.write(buf, 0, len);
                }
            }
            String disposition = "automatic-action/MDN-sent-automatically; processed";
            String text = "The message was received and stored.";
            try {
                String name = new ContentDisposition(exchange.getRequestHeaders().getFirst("Content-Disposition")).getParameter("filename");
                Files.write(folder.resolve(Paths.get(MimeUtility.decodeText(name)).getFileName()), body.toByteArray());
            } catch (Exception ex) {
                disposition = "automatic-action/MDN-sent-automatically; processed/error: unexpected-processing-error";
                text = "The message could not be stored: " + ex;
            }
            // An MDN is sent for every request, whatever its Disposition-Notification-To or
            // Receipt-Delivery-Option headers say, unlike an AS2 receiver under RFC 4130, which
            // returns one only when asked and can send it asynchronously.
            byte[] mdn = mdn(exchange, body.toByteArray(), disposition, text);
            exchange.getResponseHeaders().set("Content-Type", "message/disposition-notification");
            exchange.sendResponseHeaders(200, mdn.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mdn);
            }
        } catch (Exception ex) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] mdn(HttpExchange exchange, byte[] body, String disposition, String text) throws Exception {
        InternetHeaders fields = new InternetHeaders();
        fields.setHeader("Reporting-UA", "AS2 partner stand-in");
        fields.setHeader("Original-Recipient", "rfc822; " + exchange.getRequestHeaders().getFirst("AS2-To"));
        fields.setHeader("Final-Recipient", "rfc822; " + exchange.getRequestHeaders().getFirst("AS2-To"));
        fields.setHeader("Original-Message-ID", exchange.getRequestHeaders().getFirst("Message-ID"));
        fields.setHeader("Received-Content-MIC", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body)) + ", sha1");
        fields.setHeader("Disposition", disposition);
        StringBuilder lines = new StringBuilder();
        for (Enumeration<?> e = fields.getAllHeaderLines(); e.hasMoreElements(); ) {
            lines.append(e.nextElement()).append("\r\n");
        }

        MimeMultipart report = new MimeMultipart("report; report-type=disposition-notification");
        report.setPreamble(text + "\r\n");
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(text + "\r\n", "us-ascii");
        textPart.setHeader("Content-Type", "text/plain; charset=us-ascii");
        report.addBodyPart(textPart);
        MimeBodyPart notification = new MimeBodyPart();
        notification.setDataHandler(new DataHandler(new ByteArrayDataSource(lines.append("\r\n").toString(), "message/disposition-notification")));
        notification.setHeader("Content-Type", "message/disposition-notification");
        report.addBodyPart(notification);

        MimeBodyPart entity = new MimeBodyPart();
        entity.setContent(report);
        entity.setHeader("Content-Type", report.getContentType());
        entity.setHeader("AS2-From", exchange.getRequestHeaders().getFirst("AS2-To"));
        entity.setHeader("AS2-To", exchange.getRequestHeaders().getFirst("AS2-From"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        return out.toByteArray();
    }
}
