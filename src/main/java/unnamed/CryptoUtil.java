/*
 * Static helpers for enciphering settings and server answers, text encodings, line splitting,
 * sorting, and loading resources and images, plus a Runnable instance used only to send a text
 * message on its own thread. encrypt pads data to whole 8-byte blocks, runs XTEA over each block
 * in place and returns Base64 bytes; decrypt reverses those steps and strips the padding. Keys are
 * 16 bytes, from deriveKey or getKey, read as four big-endian ints. sendSms builds an instance
 * holding the message, number and listener, and run() reports the outcome through the listener
 * after the connection is closed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Helpers of the Orbit Play client: the cipher of the settings and of the
 * server's answers (XTEA, PKCS#5 padding, carried as Base64 text), text
 * encodings, sorting, resources and images, and the premium SMS.
 */
public final class CryptoUtil implements Runnable {

    /**
     * Base64 alphabet indexed by 6-bit values; fromBase64 maps characters back by range tests
     * instead of searching this table.
     */
    private static final char[] BASE64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Uppercase hex digits shared by encodeText's %XX escapes and toHex.
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Message, destination and callback of one send, set once by the private constructor and read
     * only by run().
     */
    private final String smsText;
    private final String smsNumber;
    private final ResponseListener smsListener;

    private CryptoUtil(String text, String number, ResponseListener listener) {
        this.smsText = text;
        this.smsNumber = number;
        this.smsListener = listener;
    }

    /** Key of the settings bundled in /config.cfg and kept in the store */
    public static byte[] getKey() {
        // The same text always derives the same 16 bytes, so settings enciphered in one session
        // can be deciphered in the next.
        return deriveKey("Orbit Play client settings");
    }

    /** 128-bit key made from a secret text */
    public static byte[] deriveKey(String secret) {
        // Bytes start at zero; an empty secret returns the key as allocated, without any mixing.
        byte[] key = new byte[16];
        byte[] bytes = utf8(secret);
        if (bytes.length == 0) {
            return key;
        }
        // At least 32 rounds, so each of the 16 key bytes is mixed at least twice; longer secrets
        // get one round per byte, wrapping over the key with i & 15. For example a 5-byte secret
        // runs i = 0..31, reading bytes[i % 5] and touching key[0] at i = 0 and i = 16.
        int n = Math.max(32, bytes.length);
        for (int i = 0; i < n; i++) {
            key[i & 15] = (byte) (key[i & 15] * 31 + bytes[i % bytes.length] + i);
        }
        return key;
    }

    /** Enciphers data; the result is Base64 text */
    public static byte[] encrypt(byte[] data, byte[] key) {
        // pad is 1..8, never 0: 13 bytes get 3 bytes of value 3, while 16 bytes get a whole extra
        // block of eights and become 24. decrypt reads the pad count back from the last byte.
        int pad = 8 - data.length % 8;
        byte[] block = new byte[data.length + pad];
        System.arraycopy(data, 0, block, 0, data.length);
        for (int i = data.length; i < block.length; i++) {
            block[i] = (byte) pad;
        }
        // Enciphers the padded copy in place; the caller's data array is left untouched.
        xtea(block, key, true);
        return toBase64(block).getBytes();
    }

    /** Deciphers Base64 text made by encrypt */
    public static byte[] decrypt(byte[] text, byte[] key) {
        // fromBase64 skips every non-alphabet character, so '=' padding or line breaks in the text
        // do not matter.
        byte[] block = fromBase64(text);
        // encrypt always emits at least one whole block, so anything empty or not a multiple of 8
        // bytes cannot be its output.
        if (block.length == 0 || block.length % 8 != 0) {
            throw new IllegalArgumentException("not enciphered data");
        }
        xtea(block, key, false);
        // The last plaintext byte is the pad count; a value outside 1..8 means the blocks
        // deciphered to garbage, as a different key produces. The byte is signed, so values above
        // 127 arrive negative and fail the same test.
        int pad = block[block.length - 1];
        if (pad < 1 || pad > 8) {
            throw new IllegalArgumentException("wrong key");
        }
        // Drops the pad bytes; for example 24 deciphered bytes ending in 8 give 16 bytes of data.
        byte[] data = new byte[block.length - pad];
        System.arraycopy(block, 0, data, 0, data.length);
        return data;
    }

    /** Enciphers or deciphers the 8-byte blocks of data in place */
    private static void xtea(byte[] block, byte[] key, boolean encipher) {
        // key must hold at least 16 bytes; only the first 16 are used.
        int[] k = toInts(key);
        // block.length must be a multiple of 8, which both callers ensure: encrypt by padding,
        // decrypt by its length check.
        for (int i = 0; i < block.length; i += 8) {
            // Each 8-byte block becomes two big-endian ints, goes through the rounds and is
            // written back at the same offset.
            int[] v = { readInt(block, i), readInt(block, i + 4) };
            xtea(v, k, encipher);
            writeInt(block, i, v[0]);
            writeInt(block, i + 4, v[1]);
        }
    }

    /**
     * 32 XTEA cycles on one 64-bit block held as two ints; Java's wrapping int arithmetic and the
     * unsigned shift >>> give the 32-bit unsigned behaviour the cipher relies on.
     */
    private static void xtea(int[] v, int[] k, boolean encipher) {
        int v0 = v[0];
        int v1 = v[1];
        // Added to sum once per cycle; sum in turn selects which key word mixes into each
        // half-round.
        final int delta = 0x9E3779B9;
        if (encipher) {
            int sum = 0;
            for (int i = 0; i < 32; i++) {
                // The low two bits of sum pick the key word for v0; bits 11-12 pick it for v1
                // after sum has advanced.
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
                sum += delta;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            }
        } else {
            // Deciphering starts from the sum reached after 32 encipher cycles (delta * 32 wraps
            // modulo 2^32) and undoes each half-round in reverse order, v1 before v0.
            int sum = delta * 32;
            for (int i = 0; i < 32; i++) {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
                sum -= delta;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            }
        }
        v[0] = v0;
        v[1] = v1;
    }

    private static int[] toInts(byte[] key) {
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            k[i] = readInt(key, i * 4);
        }
        return k;
    }

    /**
     * The 0xFF masks stop sign extension, so each byte contributes 0..255 to its 8-bit slot.
     */
    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16
            | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int off, int value) {
        // High byte first, mirroring readInt.
        b[off] = (byte) (value >>> 24);
        b[off + 1] = (byte) (value >>> 16);
        b[off + 2] = (byte) (value >>> 8);
        b[off + 3] = (byte) value;
    }

    private static String toBase64(byte[] data) {
        // Every 3 input bytes become 4 characters, rounded up; for example 16 bytes give 24
        // characters.
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            // Packs up to 3 bytes into a 24-bit group; missing trailing bytes stay zero.
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            out.append(BASE64[n >> 18 & 63]).append(BASE64[n >> 12 & 63]);
            // A final group of one byte ends in '==', of two bytes in '='; 16 bytes leave a
            // one-byte last group and so end in '=='.
            out.append(i + 1 < data.length ? BASE64[n >> 6 & 63] : '=');
            out.append(i + 2 < data.length ? BASE64[n & 63] : '=');
        }
        return out.toString();
    }

    private static byte[] fromBase64(byte[] text) {
        // Only a size hint; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length * 3 / 4);
        int bits = 0;
        int count = 0;
        // Collects 6 bits per alphabet character; anything else, including '=' and whitespace, is
        // skipped.
        for (int i = 0; i < text.length; i++) {
            int c = text[i];
            int value;
            if (c >= 'A' && c <= 'Z') {
                value = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                value = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                value = c - '0' + 52;
            } else if (c == '+') {
                value = 62;
            } else if (c == '/') {
                value = 63;
            } else {
                continue;
            }
            bits = bits << 6 | value;
            // Four characters carry 24 bits, written as three bytes; write keeps only the low 8
            // bits of each value.
            if (++count == 4) {
                out.write(bits >> 16);
                out.write(bits >> 8);
                out.write(bits);
                bits = 0;
                count = 0;
            }
        }
        // Leftover characters at the end: three hold 18 bits and give two bytes after dropping 2
        // padding bits, two hold 12 bits and give one byte after dropping 4. A single leftover
        // character cannot form a byte and is dropped.
        if (count == 3) {
            out.write(bits >> 10);
            out.write(bits >> 2);
        } else if (count == 2) {
            out.write(bits >> 4);
        }
        return out.toByteArray();
    }

    private static byte[] utf8(String text) {
        // UnsupportedEncodingException is an IOException, so a platform without UTF-8 falls back
        // to its default encoding.
        try {
            return text.getBytes("UTF-8");
        } catch (IOException ex) {
            return text.getBytes();
        }
    }

    /** Base64 of the text's UTF-8 bytes */
    public static String encodeString(String text) {
        return toBase64(utf8(text));
    }

    /** Bytes of Base64 text made by encodeString */
    public static byte[] decodeBytes(byte[] text) {
        return fromBase64(text);
    }

    /** URL form of bytes: unreserved characters stay, the rest become %XX */
    public static String encodeText(byte[] data) {
        StringBuffer out = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            // Unsigned byte value, so each byte of a multi-byte UTF-8 character is escaped rather
            // than copied.
            int c = data[i] & 0xFF;
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append((char) c);
            } else {
                // For example a space (0x20) becomes %20 and the byte 0xC3 becomes %C3.
                out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return out.toString();
    }

    /** URL form of a text */
    public static String encode(String text) {
        return encodeText(utf8(text));
    }

    /** Nick sent to the server: hexadecimal of its UTF-8 bytes */
    static String toHex(String nick) {
        byte[] bytes = utf8(nick);
        StringBuffer out = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The & 15 after >> 4 clears the sign-extended bits of negative bytes; for example the
            // byte 0xE2 gives 'E' then '2'.
            out.append(HEX.charAt(bytes[i] >> 4 & 15)).append(HEX.charAt(bytes[i] & 15));
        }
        return out.toString();
    }

    /** Text made safe for XML content and attributes */
    static String escape(String text) {
        // null yields an empty string rather than failing.
        if (text == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Replaces the five characters XML reserves; every other character, control characters
            // included, is copied as it is.
            switch (c) {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    static String replace(String text, String what, String with) {
        // An empty pattern would match at the same position forever, so it and null text return
        // text unchanged.
        if (text == null || what.length() == 0) {
            return text;
        }
        // A null replacement deletes each match.
        if (with == null) {
            with = "";
        }
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        // Matches are found left to right without overlap, since the search resumes after each
        // match; replacing "aa" in "aaa" makes one replacement.
        while ((at = text.indexOf(what, from)) >= 0) {
            out.append(text.substring(from, at)).append(with);
            from = at + what.length();
        }
        out.append(text.substring(from));
        return out.toString();
    }

    /**
     * Splits on '\n' and drops one trailing '\r' per line, so CRLF and LF text split alike. The
     * last piece is always added: text ending in a newline yields a final empty line, and ""
     * yields one empty line.
     */
    static String[] splitLines(String text) {
        Vector lines = new Vector();
        int from = 0;
        int at;
        while ((at = text.indexOf('\n', from)) >= 0) {
            lines.addElement(trimReturn(text.substring(from, at)));
            from = at + 1;
        }
        lines.addElement(trimReturn(text.substring(from)));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String trimReturn(String line) {
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    /** Sorts entries in place, in the given order */
    static void sort(Object[] entries, Ordering ordering) {
        // Insertion sort: each entry shifts left past every earlier entry that compares greater,
        // so entries that compare equal keep their order.
        for (int i = 1; i < entries.length; i++) {
            Object entry = entries[i];
            int j = i - 1;
            while (j >= 0 && ordering.compare(entries[j], entry) > 0) {
                entries[j + 1] = entries[j];
                j--;
            }
            entries[j + 1] = entry;
        }
    }

    /** Calendar days from the first time to the second, local time */
    static int daysBetween(long first, long second) {
        // The raw offset leaves out daylight saving. Shifting both times to local time before
        // dividing by a day's milliseconds counts midnights crossed, so 23:00 to 01:00 the next
        // day gives 1.
        long offset = TimeZone.getDefault().getRawOffset();
        return (int) ((second + offset) / 86400000L - (first + offset) / 86400000L);
    }

    /** A resource of the application, null when it is missing */
    public static byte[] readResource(String path) {
        // Resolved relative to this class; a path starting with '/', such as "/config.cfg", names
        // a resource at the root.
        InputStream in = CryptoUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream; the > 0 test also stops on 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException ex) {
            // On a read failure the bytes read so far are discarded and null is returned, as for a
            // missing resource.
            ex.printStackTrace();
            return null;
        }
    }

    /** A news image sent as Base64 data, null when there is none */
    static Image loadImage(String data) {
        try {
            // The same lenient Base64 decoding; null, empty or undecodable data makes a call
            // throw, which is caught and turns into null.
            byte[] bytes = fromBase64(utf8(data));
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** An Orbit Play image of IconTable */
    static Image loadImage(int id) {
        try {
            // IconTable.iconNames[id] names a PNG at the resource root.
            return Image.createImage("/" + IconTable.iconNames[id] + ".png");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** An Orbit Play image of IconTable cut into frames of its size */
    static Sprite loadSprite(int id) {
        // Frame width and height come from IconTable.iconSizes[id]; Sprite requires the image size
        // to be a whole multiple of them.
        return new Sprite(loadImage(id), IconTable.iconSizes[id][0], IconTable.iconSizes[id][1]);
    }

    /** The image as an immutable one, as the views draw it */
    static Image toImmutable(Image image) {
        // createImage(Image) returns an immutable copy; immutable images and null pass through
        // unchanged.
        if (image != null && image.isMutable()) {
            return Image.createImage(image);
        }
        return image;
    }

    /** Sends a premium SMS; the listener hears 1 when it went out, 2 when not */
    static void sendSms(String text, String number, ResponseListener listener) {
        // The send runs on a new thread, so opening and using the connection does not block the
        // caller.
        new Thread(new CryptoUtil(text, number, listener)).start();
    }

    public final void run() {
        boolean sent = false;
        MessageConnection connection = null;
        // Catching Throwable covers security refusals and runtime errors as well as I/O failures,
        // so any failure is reported as 2.
        try {
            connection = (MessageConnection) Connector.open("sms://" + smsNumber);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(smsText);
            connection.send(message);
            sent = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // Closed whether or not the send succeeded; a failure to close does not change the
            // reported result.
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The listener is told after the connection is closed, on this worker thread, not on the
        // caller's.
        if (smsListener != null) {
            smsListener.notifyListeners(sent ? 1 : 2);
        }
    }
}
