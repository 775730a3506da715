/*
 * Unit tests for the client's data layer, with no game running: XmlReader's event stream,
 * AppController reading price kinds from XML and writing them back, CryptoUtil's key, cipher and
 * text encodings, the bundled settings resource, offer selection and SMS text, and
 * LoginConnection's request over a local socket. The shared BD fixture is parsed through readKinds
 * into a Hashtable keyed by each kind's c attribute. Most tests build a fresh AppController and
 * assign that table to its kinds field before calling the methods that read it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.Test;

/** The Orbit Play client's data: XML, cipher, settings, offers and SMS text. */
public class OrbitPlayDataTest {

    /**
     * Kind A has price groups 12 and 1 pointing to entries fc and c1 of its only section, sms,
     * whose summary list holds "0". Kind B has two empty sections and no price groups. With both
     * kinds loaded, computeReady picks nothing by itself. A table holding only A, with its single
     * section, is chosen automatically.
     */
    private static final String BD = "<bd><k c=\"A\" n=\"Alpha\" cur=\"EUR\">"
        + "<p n=\"12\" e=\"fc\" r=\"50\"/><p n=\"1\" e=\"c1\" r=\"40\"/>"
        + "<o id=\"sms\" n=\"SMS\" mn=\"\"><sm>0</sm><s id=\"fc\" k=\"SOLFC\" sc=\"7200\" pr=\"2.00\" bt=\"1\"/>"
        + "<l id=\"c1\" k=\"SOLCR\" sc=\"7100\" pr=\"1.00\" bt=\"1\"/></o></k>"
        + "<k c=\"B\" n=\"Beta\" cur=\"PLN\"><o id=\"x\" n=\"X\" mn=\"\"/><o id=\"y\" n=\"Y\" mn=\"\"/></k></bd>";

    /**
     * The first next() consumes the outer bd start event, so AppController.readKinds begins at the
     * first kind element.
     */
    private static Hashtable readKinds(String xml) {
        XmlReader parser = new XmlReader(new StringReader(xml));
        parser.next();
        return AppController.readKinds(parser);
    }

    @Test
    public void xmlReaderGivesTagsAttributesAndText() {
        // The input mixes a prolog, a comment, an entity inside an attribute, escaped text and
        // CDATA. The asserts show that the prolog and comment produce no events, that entities are
        // decoded in both attributes and text, and that an absent attribute gives null.
        XmlReader parser = new XmlReader(new StringReader(
            "<?xml version=\"1.0\"?><!-- c --><a x='1 &amp; 2'>T &lt;b&gt;<b/><![CDATA[<raw>]]></a>"));
        ParseEvent e = parser.next();
        assertEquals(64, e.type);
        assertEquals("a", e.getName());
        assertEquals("1 & 2", e.getAttribute("x").value);
        assertEquals(null, e.getAttribute("y"));
        e = parser.next();
        assertEquals(128, e.type);
        assertEquals("T <b>", e.text);
        // The self-closing b produces a start event (64) followed at once by an end event (16)
        // named b.
        assertEquals(64, parser.next().type);
        e = parser.next();
        assertEquals(16, e.type);
        assertEquals("b", e.getName());
        // CDATA content comes back verbatim as text; its angle brackets are not read as a tag.
        assertEquals("<raw>", parser.next().text);
        assertEquals(16, parser.next().type);
        // Type 8 is returned once the input is used up, and again on the next call, so polling
        // past the end does not throw.
        assertEquals(8, parser.next().type);
        assertEquals(8, parser.next().type);
    }

    @Test
    public void offersSurviveTheirXml() {
        Hashtable kinds = readKinds(BD);
        Kind a = (Kind) kinds.get("A");
        assertEquals("Alpha", a.toString());
        // The price is kept as the string "2.00", not as a number.
        assertEquals("2.00", a.getSection("sms").getEntry("fc").price);
        assertEquals("7200", a.getSection("sms").getDefaultEntry().shortCode);

        AppController data = new AppController();
        data.kinds = kinds;
        // buildRequest writes the kinds without a root, so it is wrapped in bd to be parsed
        // exactly like the fixture.
        Hashtable again = readKinds("<bd>" + data.buildRequest() + "</bd>");
        Kind b = (Kind) again.get("A");
        // The price group's entry id, the entry key, the sm summary and kind B's two empty
        // sections all survive the write and reread.
        assertEquals("fc", ((PriceGroup) b.priceGroups.get("12")).entryId);
        assertEquals("SOLCR", b.getSection("sms").getEntry("c1").key);
        assertEquals("0", b.getSection("sms").summaries.elementAt(0));
        assertEquals(2, ((Kind) again.get("B")).sections.size());
    }

    @Test
    public void cipherRoundTripsAndRefusesAnotherKey() throws Exception {
        // The non-ASCII letters make the round trip cover multi-byte UTF-8.
        byte[] plain = "<update>zażółć</update>".getBytes("UTF-8");
        byte[] key = CryptoUtil.deriveKey("secret");
        byte[] sealed = CryptoUtil.encrypt(plain, key);
        // trim removes nothing, so neither end of the sealed bytes is a space or a control
        // character.
        assertEquals(sealed.length, new String(sealed, "US-ASCII").trim().length());
        assertEquals(new String(plain, "UTF-8"), new String(CryptoUtil.decrypt(sealed, key), "UTF-8"));
        // Either outcome passes: decrypting with another key may throw or may return text that
        // differs from the original.
        try {
            byte[] other = CryptoUtil.decrypt(sealed, CryptoUtil.deriveKey("other"));
            assertFalse(new String(other, "UTF-8").equals(new String(plain, "UTF-8")));
        } catch (IllegalArgumentException expected) {
            // padding of another key does not fit
        }
        // encodeString followed by decodeBytes must restore the text, including its at sign, colon
        // and space.
        assertEquals("me@x.pl:pa ss", new String(CryptoUtil.decodeBytes(CryptoUtil.encodeString("me@x.pl:pa ss").getBytes())));
        // encodeText yields only unreserved URL characters and percent escapes, and URLDecoder
        // turns it back into the sealed text.
        String enc = CryptoUtil.encodeText(sealed);
        assertTrue(enc.matches("[A-Za-z0-9%._~-]+"));
        assertEquals(new String(sealed, "US-ASCII"), java.net.URLDecoder.decode(enc, "UTF-8"));
    }

    @Test
    public void bundledSettingsDecryptWithTheClientKey() throws Exception {
        // readResource loads the classpath resource and getKey supplies the client's key; the
        // result is the settings XML.
        String xml = new String(CryptoUtil.decrypt(CryptoUtil.readResource("/config.cfg"), CryptoUtil.getKey()), "UTF-8");
        assertTrue(xml.contains("<updatelink>http://127.0.0.1/login.php/gdc</updatelink>"));
        // The opening tag lang sig="en" is 15 characters long, so start points at the first
        // character of the English block.
        int start = xml.indexOf("<lang sig=\"en\">") + 15;
        // splitLines cuts the English block into messages, and exactly 104 are expected.
        String[] messages = CryptoUtil.splitLines(xml.substring(start, xml.indexOf("</lang>", start)));
        assertEquals(104, messages.length);
        // In message 100 the [price] placeholder comes before "by"; PurchaseTest later replaces
        // this very wording.
        assertTrue(messages[100].indexOf("[price]") < messages[100].indexOf("by"));
        Hashtable kinds = readKinds(xml.substring(xml.indexOf("<bd>")));
        Kind kind = (Kind) kinds.get("OP");
        String[] items = { "12", "1", "5", "10", "2" }; // M.getRetryLevel of selectLevel 3 and charge 8-11
        // Each listed item must resolve, through its price group's entry id, to an sms entry that
        // has a price.
        for (int i = 0; i < items.length; i++) {
            PriceGroup group = (PriceGroup) kind.priceGroups.get(items[i]);
            assertNotNull(kind.getSection("sms").getEntry(group.entryId).price);
        }
    }

    @Test
    public void onlyASingleOfferIsChosenWithoutTheList() {
        AppController data = new AppController();
        data.kinds = readKinds(BD);
        // With two kinds loaded, no offer is chosen by itself.
        assertFalse(data.computeReady());
        Kind b = (Kind) data.kinds.get("B");
        // selectPlan records the keys of the chosen kind and section and sets ready.
        data.selectPlan(b, b.getSection("y"));
        assertTrue(data.ready);
        assertEquals("B", data.kindKey);
        assertEquals("y", data.planKey);

        AppController single = new AppController();
        single.kinds = new Hashtable();
        single.kinds.put("A", data.kinds.get("A"));
        // Kind A alone, with one section, is picked automatically, and currentPlan becomes that
        // section.
        assertTrue(single.computeReady());
        assertEquals("sms", single.currentPlan.id);
    }

    @Test
    public void smsTextIsKeywordAndItem() {
        AppController data = new AppController();
        data.kinds = readKinds(BD);
        Kind a = (Kind) data.kinds.get("A");
        data.selectPlan(a, a.getSection("sms"));
        // Price group 12 names entry fc, whose key is SOLFC.
        data.currentEntry = data.currentPlan.getEntry(((PriceGroup) a.priceGroups.get("12")).entryId);
        Hashtable params = new Hashtable();
        params.put("VG", "12");
        params.put("VQ", "50");
        // The text is the entry key, then VG, then VQ, separated by single spaces: SOLFC, 12 and
        // 50 give "SOLFC 12 50".
        assertEquals("SOLFC 12 50", data.buildSmsText(params));
    }

    @Test
    public void xmlReaderReportsAStreamThatFailsPartway() {
        // This reader hands over the start of a document and then throws IOException instead of
        // reporting end of stream.
        XmlReader parser = new XmlReader(new Reader() {
            private final Reader start = new StringReader("<update><news>");

            public int read(char[] buf, int off, int len) throws IOException {
                int n = start.read(buf, off, len);
                if (n < 0) {
                    throw new IOException("connection reset");
                }
                return n;
            }

            public void close() {
            }
        });
        assertEquals("update", parser.next().getName());
        assertEquals("news", parser.next().getName());
        // The failure must come out of next() as a RuntimeException rather than as a normal end
        // event, so a truncated answer is not taken as complete.
        try {
            parser.next();
            // AssertionError is not a RuntimeException, so the catch below does not swallow it.
            throw new AssertionError("a broken answer read as complete");
        } catch (RuntimeException expected) {
            // the caller's failure path takes it
        }
    }

    @Test
    public void requestKeepsItsParametersAndTheAnswerItsBytes() throws Exception {
        byte[] body = "<update><settings><nick>Zoë</nick></settings></update>".getBytes("UTF-8");
        // A single-connection server socket on the local host plays the web server.
        try (ServerSocket server = new ServerSocket(9980, 1, InetAddress.getByName("127.0.0.1"))) {
            Object[] answer = new Object[1];
            LoginConnection request = new LoginConnection("http://127.0.0.1/login.php/gdc");
            // The one-slot array lets the lambda store the response bytes, because a lambda can
            // capture only effectively final locals.
            request.listener = response -> answer[0] = response;
            Hashtable parameters = new Hashtable();
            parameters.put("req", "news");
            // sendRequest must return before any answer exists, because the server side writes the
            // answer only after accept below. The answer arrives later through the listener.
            request.sendRequest(parameters, new Hashtable());
            String line;
            try (Socket client = server.accept()) {
                InputStream in = client.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                int c;
                // The request line is read byte by byte up to the first LF, and trim then drops
                // the CR.
                while ((c = in.read()) != '\n') {
                    head.write(c);
                }
                line = head.toString("US-ASCII").trim();
                // The HTTP/1.0 answer has no length header, so its body ends when the socket
                // closes at the end of this try block.
                client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes("US-ASCII"));
                client.getOutputStream().write(body);
            }
            // The parameters travel as the query string of an HTTP/1.0 GET.
            assertEquals("GET /login.php/gdc?req=news HTTP/1.0", line);
            // waitFor polls until the listener has fired, for up to 5000 ms.
            assertTrue(pl.calmetix.pasjans.Emu.waitFor(() -> answer[0] != null, 5000));
            // The body, including a non-ASCII letter, must arrive byte for byte.
            assertEquals(new String(body, "UTF-8"), new String((byte[]) answer[0], "UTF-8"));
        }
    }
}
