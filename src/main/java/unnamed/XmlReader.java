/*
 * Pulls XML events from a Reader one character at a time, with a single character of lookahead.
 * next() looks at the character after '<' to tell a start tag, an end tag, a CDATA section or
 * something to skip, and hands any other run of characters to readText. Each result is a
 * ParseEvent that carries a kind, a tag name, text or attributes. A self-closing tag gives a start
 * tag now, and its end tag is kept in pendingEnd for the next call. Once the input ends, ended
 * makes every later call return END_DOCUMENT without reading.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * A small XML pull parser: each next() gives the following start tag, end
 * tag or text; declarations, comments and doctypes are skipped
 */
final class XmlReader {

    static final int END_DOCUMENT = 8;
    static final int END_TAG = 16;
    static final int START_TAG = 64;
    static final int TEXT = 128;
    static final int WHITESPACE = 256;

    private final Reader reader;
    /**
     * -2 means no character is held; -1 can't serve, since read() returns it at the end of the
     * stream
     */
    private int peeked;
    private ParseEvent pendingEnd;
    private boolean ended;

    XmlReader(Reader reader) {
        this.reader = reader;
        this.peeked = -2;
    }

    private int peek() throws IOException {
        if (peeked == -2) {
            peeked = reader.read();
        }
        return peeked;
    }

    private int read() throws IOException {
        int c = peek();
        peeked = -2;
        return c;
    }

    final ParseEvent next() {
        // The end tag of a self-closing tag goes out before any more input is read
        if (pendingEnd != null) {
            ParseEvent e = pendingEnd;
            pendingEnd = null;
            return e;
        }
        try {
            while (!ended) {
                int c = peek();
                if (c == -1) {
                    break;
                }
                if (c != '<') {
                    return readText();
                }
                read();
                c = peek();
                // Declarations such as <?xml ...?> are dropped up to their ?>, and the loop goes
                // on to the next event
                if (c == '?') {
                    skipPast("?>");
                } else if (c == '!') {
                    read();
                    // After <! a '-' starts a comment, '[' starts a CDATA section whose content
                    // comes back as TEXT with no entity decoding, and anything else, such as a
                    // doctype, is skipped to the next '>'
                    if (peek() == '-') {
                        skipPast("-->");
                    } else if (peek() == '[') {
                        skipPast("CDATA[");
                        String text = readUntil("]]>");
                        return new ParseEvent(TEXT, null, text, null);
                    } else {
                        skipPast(">");
                    }
                } else if (c == '/') {
                    // The end tag's name is read and anything up to its '>' is dropped
                    read();
                    String name = readName();
                    skipPast(">");
                    return new ParseEvent(END_TAG, name, null, null);
                } else {
                    return readStartTag();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // a broken stream is no end of the document: the caller fails
            throw new RuntimeException(ex.toString());
        }
        // Reached when the stream ends between events
        ended = true;
        return new ParseEvent(END_DOCUMENT, null, null, null);
    }

    private ParseEvent readText() throws IOException {
        StringBuffer text = new StringBuffer();
        boolean blank = true;
        int c;
        // Stops before '<' so the next call still sees the tag
        while ((c = peek()) != -1 && c != '<') {
            read();
            if (c == '&') {
                text.append(readEntity());
                blank = false;
            } else {
                if (c > ' ') {
                    blank = false;
                }
                text.append((char) c);
            }
        }
        // The text is WHITESPACE only when each character is at most a space and it holds no
        // entity: "  \n" gives WHITESPACE, while "&amp;" gives TEXT "&"
        return new ParseEvent(blank ? WHITESPACE : TEXT, null, text.toString(), null);
    }

    private ParseEvent readStartTag() throws IOException {
        String name = readName();
        Vector attributes = new Vector();
        boolean empty = false;
        int c;
        while (true) {
            skipSpace();
            c = peek();
            if (c == -1) {
                break;
            }
            if (c == '>') {
                read();
                break;
            }
            // A '/' marks the tag as self-closing, so <br/> gives a START_TAG for br and then an
            // END_TAG for br
            if (c == '/') {
                read();
                empty = true;
                continue;
            }
            String attributeName = readName();
            // A character that can't start a name, such as a stray '=', is consumed here so the
            // loop still moves on
            if (attributeName.length() == 0) {
                read();
                continue;
            }
            skipSpace();
            // An attribute with no '=' gets the empty value
            String value = "";
            if (peek() == '=') {
                read();
                skipSpace();
                // Whatever character follows the '=' acts as the quote, and the value runs to the
                // next copy of it or to the end of input, with entities decoded
                int quote = read();
                StringBuffer v = new StringBuffer();
                while ((c = read()) != -1 && c != quote) {
                    if (c == '&') {
                        v.append(readEntity());
                    } else {
                        v.append((char) c);
                    }
                }
                value = v.toString();
            }
            attributes.addElement(new Attribute(attributeName, value));
        }
        Attribute[] list = new Attribute[attributes.size()];
        attributes.copyInto(list);
        if (empty) {
            pendingEnd = new ParseEvent(END_TAG, name, null, null);
        }
        return new ParseEvent(START_TAG, name, null, list);
    }

    private String readName() throws IOException {
        StringBuffer name = new StringBuffer();
        int c;
        while ((c = peek()) != -1 && c > ' ' && c != '>' && c != '/' && c != '=') {
            name.append((char) read());
        }
        return name.toString();
    }

    /**
     * Reads up to ';' (about ten characters at most) and decodes the five named entities and
     * numeric ones: &#65; and &#x41; both give "A". Any other name comes back as written, so
     * &nbsp; stays "&nbsp;"
     */
    private String readEntity() throws IOException {
        StringBuffer entity = new StringBuffer();
        int c;
        while ((c = read()) != -1 && c != ';' && entity.length() < 10) {
            entity.append((char) c);
        }
        String e = entity.toString();
        if (e.equals("lt")) {
            return "<";
        } else if (e.equals("gt")) {
            return ">";
        } else if (e.equals("amp")) {
            return "&";
        } else if (e.equals("quot")) {
            return "\"";
        } else if (e.equals("apos")) {
            return "'";
        } else if (e.startsWith("#x")) {
            return String.valueOf((char) Integer.parseInt(e.substring(2), 16));
        } else if (e.startsWith("#")) {
            return String.valueOf((char) Integer.parseInt(e.substring(1)));
        }
        return "&" + e + ";";
    }

    private void skipSpace() throws IOException {
        int c;
        while ((c = peek()) != -1 && c <= ' ') {
            read();
        }
    }

    private void skipPast(String end) throws IOException {
        readUntil(end);
    }

    /**
     * Returns what comes before the first match of end and consumes end as well; if the stream
     * ends first, everything read so far is returned
     */
    private String readUntil(String end) throws IOException {
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = read()) != -1) {
            text.append((char) c);
            if (text.length() >= end.length()
                    && text.toString().endsWith(end)) {
                text.setLength(text.length() - end.length());
                break;
            }
        }
        return text.toString();
    }
}
