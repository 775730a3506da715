/*
 * STAND-IN for the Orbit Play server, which is a game's server and cannot
 * be had. It is written from what the client (LoginConnection,
 * AppController2) sends and reads, and listens on this machine only
 * (127.0.0.1, port 9980, where LoginConnection dials the host of the
 * settings' updatelink).
 *
 * A request is "GET /login.php/gdc?si=..&req=..&ver=..&enc=.." whose enc is
 * the client's parameters as a JSON object, enciphered with the settings'
 * secretkey (CryptoUtil). The client only asks for news (req=news); the
 * stand-in answers with the news items of a data file (news.xml beside
 * this file), enciphered the same way and sent after "Content-Type:
 * application/octet-stream". A data file that starts with
 * "<settings><version>..</version></settings>" (news-update.xml) announces
 * that version of the game, which the client offers to update to when it
 * differs from its own (state 38). With the login form's "ud" (Base64 of
 * "e-mail:password") it registers an unknown e-mail (path G6, "account
 * made") or logs a known one in (path E4); a wrong password is refused with
 * error code 101 as short plain XML, the form the client reads for errors.
 * Users are kept in memory.
 *
 * Start from the project root, with the game's classes (it uses the client's
 * CryptoUtil and /config.cfg) and MicroEmulator's jars on the class path:
 *   java -cp target/classes:<microemulator jar>:<microemu-jsr-120 jar> orbitplay.OrbitPlayServer [news.xml]
 */
package orbitplay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import unnamed.CryptoUtil;

public final class OrbitPlayServer implements Runnable {

    public static final int PORT = 9980;
    public static final String NEWS_FILE = "stubs/orbitplay/news.xml";

    /** Error codes of the answers */
    public static final int BAD_REQUEST = 2;
    public static final int WRONG_PASSWORD = 101;

    private final ServerSocket server;
    private final byte[] key;
    private final String news;
    private final Hashtable users = new Hashtable();
    private final Hashtable userIds = new Hashtable();

    public OrbitPlayServer(String newsFile) throws IOException {
        byte[] settings = CryptoUtil.decrypt(CryptoUtil.readResource("/config.cfg"), CryptoUtil.getKey());
        key = CryptoUtil.deriveKey(textOf(new String(settings, "UTF-8"), "secretkey"));
        news = new String(Files.readAllBytes(Paths.get(newsFile)), "UTF-8");
        server = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
    }

    public static OrbitPlayServer start(String newsFile) throws IOException {
        OrbitPlayServer s = new OrbitPlayServer(newsFile);
        Thread t = new Thread(s, "orbitplay");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public void stop() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        new OrbitPlayServer(args.length > 0 ? args[0] : NEWS_FILE).run();
    }

    public void run() {
        System.out.println("Orbit Play stand-in listening on 127.0.0.1:" + PORT);
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                answer(client.getInputStream(), client.getOutputStream());
            } catch (IOException ex) {
                if (!server.isClosed()) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        while (readLine(in).length() > 0) {
            // headers are not needed
        }
        String body;
        try {
            body = respond(line);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            body = error(BAD_REQUEST);
        }
        String head = "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n";
        out.write((head + body).getBytes("US-ASCII"));
        out.flush();
    }

    /** The answer's body to a request line */
    String respond(String requestLine) {
        // every request is req=news; its parameters are in enc
        Hashtable query = new Hashtable();
        String[] pairs = requestLine.substring(requestLine.indexOf('?') + 1, requestLine.lastIndexOf(" HTTP/")).split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                query.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
            }
        }
        String enc = URLDecoder.decode((String) query.get("enc"), StandardCharsets.UTF_8);
        Hashtable params = parseJson(new String(CryptoUtil.decrypt(enc.getBytes(StandardCharsets.US_ASCII), key), StandardCharsets.UTF_8));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><update>");
        String ud = (String) params.get("ud");
        if (ud != null) {
            String login = new String(CryptoUtil.decodeBytes(ud.getBytes()), StandardCharsets.UTF_8);
            int colon = login.indexOf(':');
            String mail = login.substring(0, Math.max(colon, 0));
            String password = login.substring(colon + 1);
            String known = (String) users.get(mail);
            if (known != null && !known.equals(password)) {
                return error(WRONG_PASSWORD);
            }
            boolean registered = known == null;
            if (registered) {
                users.put(mail, password);
                userIds.put(mail, "U" + (1000 + users.size()));
            }
            xml.append("<settings><usid>").append(userIds.get(mail)).append("</usid></settings>");
            if (params.get("tqpsubscribe") != null) {
                xml.append("<path seq=\"").append(registered ? "G6" : "E4").append("\"/>");
            }
        }
        xml.append(news.trim()).append("</update>");
        // the client reads answers under 1000 bytes as plain XML
        while (xml.length() < 800) {
            xml.append(' ');
        }
        return new String(CryptoUtil.encrypt(xml.toString().getBytes(StandardCharsets.UTF_8), key), StandardCharsets.US_ASCII);
    }

    static String error(int code) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><error code=\"" + code + "\"/></update>";
    }

    /** The flat JSON object of string values that the client sends */
    static Hashtable parseJson(String json) {
        Hashtable result = new Hashtable();
        int i = json.indexOf('{') + 1;
        while (true) {
            int open = json.indexOf('"', i);
            if (open < 0) {
                return result;
            }
            StringBuilder name = new StringBuilder();
            i = readString(json, open + 1, name);
            i = json.indexOf('"', json.indexOf(':', i)) + 1;
            StringBuilder value = new StringBuilder();
            i = readString(json, i, value);
            result.put(name.toString(), value.toString());
        }
    }

    private static int readString(String json, int i, StringBuilder out) {
        while (i < json.length() && json.charAt(i) != '"') {
            if (json.charAt(i) == '\\') {
                i++;
            }
            out.append(json.charAt(i++));
        }
        return i + 1;
    }

    private static String textOf(String xml, String tag) {
        int start = xml.indexOf("<" + tag + ">") + tag.length() + 2;
        return xml.substring(start, xml.indexOf("</" + tag + ">", start));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
