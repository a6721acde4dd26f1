package io.norvimex.outbox;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks, tags and uids, JSON, and the message service's wire format.
 * <p>
 * Addresses. A tag is '#' and one or more letters, digits, '_', '.' or '-' ("#alice"). A uid is
 * the 64 lowercase hex characters of the HMAC-SHA256 of a tag, keyed by the secret API key. The
 * address keywords are "api", "msg" and "rest".
 * <p>
 * Packets. The client and the message service send each other packets over TCP. A packet is a
 * head, the body's length in characters written in decimal and ended by a newline, and a body, a
 * JSON object in ASCII:
 * <pre>
 * 120\n{"public":"key","data":"eyJhY3Rpb24iOiJiaW5kIn0=","mac":"5f0c..."}
 * </pre>
 * "data" is the Base64 of the UTF-8 JSON object that the packet carries. "public" is the sender's
 * public API key, which tells the receiver the key pair. "mac" is the lowercase hex HMAC-SHA256 of
 * the "data" text, keyed by that pair's secret key. Only a body whose mac matches is authentic
 * data. The service answers a packet with an unknown public key or a wrong mac with
 * {"error": "bad access"}, and a bind with its status, in bodies that hold "data" only.
 * <p>
 * REST. ApiClient uses the same host and port: an HTTP/1.1 POST to /api whose body is a packet
 * body. The reply's body, framed by Content-Length or by chunked transfer encoding, is a packet
 * body too.
 */
public class Util {

    /**
     * Without UNICODE_CHARACTER_CLASS, \w is ASCII letters, digits and '_' only, so "#zoë" is no
     * tag.
     */
    protected static final Pattern TAG = Pattern.compile("#[\\w.-]+");
    /**
     * Lowercase only, which is what HexFormat.of() writes in hmac.
     */
    protected static final Pattern UID = Pattern.compile("[0-9a-f]{64}");
    protected static final Pattern API_KEY = Pattern.compile("[\\w-]+");
    protected static final Pattern HOST = Pattern.compile("[\\w.-]+");
    /**
     * These may stand in place of a uid in exceptionIfBadUIDOrKeyword.
     */
    protected static final String[] KEYWORDS = {Outbox.ADDR_API, Outbox.ADDR_MSG, "rest"};

    /**
     * MULTILINE lets ^ match at each header line; CASE_INSENSITIVE because HTTP header names
     * ignore case.
     */
    protected static final Pattern CONTENT_LENGTH =
            Pattern.compile("^content-length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    protected static final Pattern CHUNKED =
            Pattern.compile("^transfer-encoding:\\s*chunked", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    protected static final String END_OF_HEADERS = "\r\n\r\n";
    /**
     * The CRLF ending the last data chunk, then the zero-size chunk and an empty trailer.
     */
    protected static final String END_OF_CHUNKS = "\r\n0\r\n\r\n";

    protected static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Seeded with the clock so values are unlikely to repeat an earlier run's; incrementAndGet
     * keeps them distinct across threads.
     */
    protected static final AtomicLong UNIQUE = new AtomicLong(System.currentTimeMillis());

    public static class OutboxException extends RuntimeException {
        public OutboxException(String message) {
            super(message);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Unique values, tags and uids
    // -----------------------------------------------------------------------------------------

    /**
     * A number that no earlier call in this process returned.
     */
    public static long unique() {
        return UNIQUE.incrementAndGet();
    }

    public static String createUniqueTag() {
        // '#' and 32 hex characters, which TAG accepts.
        return "#" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A tag hashes, keyed by the secret, to its uid; anything else comes back unchanged.
     */
    public static String hashIfTag(String tag, String secret) {
        // Null comes back null; a uid has no '#', so hashing it again never happens. "#alice"
        // gives 64 hex characters.
        return tag != null && TAG.matcher(tag).matches() ? hmac(secret, tag) : tag;
    }

    protected static String hmac(String secret, String text) {
        try {
            // A fresh Mac per call, since one Mac instance must not be shared between threads.
            Mac mac = Mac.getInstance("HmacSHA256");
            // An empty secret makes SecretKeySpec throw IllegalArgumentException, which is not
            // caught here.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide HmacSHA256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Checks
    // -----------------------------------------------------------------------------------------

    protected static void exceptionIfMismatch(Pattern pattern, String value, String message) {
        // Null fails the check with OutboxException rather than a NullPointerException.
        if (value == null || !pattern.matcher(value).matches()) {
            throw new OutboxException(message);
        }
    }

    public static void exceptionIfBadAPIKey(String key) {
        exceptionIfMismatch(API_KEY, key, "Bad API key.");
    }

    public static void exceptionIfBadHost(String host) {
        exceptionIfMismatch(HOST, host, "Bad host: " + host + ".");
    }

    public static void exceptionIfBadPort(Integer port) {
        // The null check comes first because the comparisons unbox; 0 is refused.
        if (port == null || port < 1 || 65535 < port) {
            throw new OutboxException("Bad port: " + port + ".");
        }
    }

    public static void exceptionIfBadTag(String tag) {
        exceptionIfMismatch(TAG, tag, "Bad tag: " + tag + ".");
    }

    public static void exceptionIfBadUID(String uid) {
        exceptionIfMismatch(UID, uid, "Bad uid: " + uid + ".");
    }

    public static void exceptionIfBadUIDOrKeyword(String address) {
        for (String keyword : KEYWORDS) {
            // equals on the keyword tolerates a null address, which then fails the uid check.
            if (keyword.equals(address)) {
                return;
            }
        }
        exceptionIfMismatch(UID, address, "Bad uid or keyword: " + address + ".");
    }

    public static void exceptionIfNullValue(Object value, String message) {
        if (value == null) {
            throw new OutboxException(message);
        }
    }

    /**
     * Checks the options that a started Outbox needs: the API keys, host, port, user uid and the
     * tag it sends from.
     */
    public static void exceptionIfBadOptions(Values options) {
        // The first failing check's message is the one thrown, so order decides what the caller
        // sees.
        exceptionIfBadAPIKey(options.getString(Outbox.OPT_PUBLIC));
        exceptionIfBadAPIKey(options.getString(Outbox.OPT_SECRET));
        exceptionIfBadHost(options.getString(Outbox.OPT_HOST));
        // getInt truncates, so 8080.9 passes as 8080.
        exceptionIfBadPort(options.getInt(Outbox.OPT_PORT));
        exceptionIfBadUID(options.getString(Outbox.OPT_USER));
        exceptionIfBadTag(options.getString(Outbox.OPT_FROM));
    }

    // -----------------------------------------------------------------------------------------
    // JSON
    // -----------------------------------------------------------------------------------------

    public static Object JSONParse(String json) {
        // Gson gives objects as maps, arrays as lists and numbers as Double; malformed text throws
        // JsonSyntaxException, a JsonParseException.
        return GSON.fromJson(json, Object.class);
    }

    public static String JSONStringify(Object object) {
        return GSON.toJson(object);
    }

    // -----------------------------------------------------------------------------------------
    // Packets
    // -----------------------------------------------------------------------------------------

    public static String toPacket(Map<?, ?> map, String publik, String secret) {
        // When publik is ASCII the whole body is ASCII, so its character count in the head equals
        // its byte count on the wire.
        String data = Base64.getEncoder().encodeToString(JSONStringify(map).getBytes(StandardCharsets.UTF_8));
        String body = JSONStringify(Map.of("public", publik, "data", data, "mac", hmac(secret, data)));
        // A 120-character body gives "120\n" followed by the body.
        return body.length() + "\n" + body;
    }

    /**
     * The length of the body of the packet that the buffer starts with, or -1 until its head has
     * arrived.
     */
    public static int getPacketLength(String buffer) {
        int head = buffer.indexOf('\n');
        // A head that is not a decimal number throws NumberFormatException.
        return head < 0 ? -1 : Integer.parseInt(buffer.substring(0, head));
    }

    public static String stripMetaInfo(String buffer) {
        // Without a newline, indexOf gives -1 and the whole buffer comes back.
        return buffer.substring(buffer.indexOf('\n') + 1);
    }

    /**
     * The data that a packet body carries, authentic or not; null for a body that carries none.
     */
    public static Object decode(String packet) {
        try {
            // "data" must be a string; a missing or other-typed value gives null.
            Object data = TypeTest.any(JSONParse(packet), "data");
            return data instanceof String
                    ? JSONParse(new String(Base64.getDecoder().decode((String) data), StandardCharsets.UTF_8))
                    : null;
        } catch (JsonParseException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The data of a packet body whose mac matches the secret; otherwise null.
     */
    public static Object fromPacket(String packet, String secret) {
        Object data = decode(packet);
        if (data == null) {
            return null;
        }
        // decode already showed that "data" is a string, so the cast below holds.
        Object body = JSONParse(packet);
        // A missing or non-string mac never equals, giving null; an uppercase hex mac never
        // matches either.
        return hmac(secret, (String) TypeTest.any(body, "data")).equals(TypeTest.any(body, "mac")) ? data : null;
    }

    // -----------------------------------------------------------------------------------------
    // REST
    // -----------------------------------------------------------------------------------------

    public static String renderHTTPRequest(Object values, String publik, String secret, String host) {
        // The length head is dropped because HTTP frames the body with Content-Length instead;
        // values must be a Map or this throws ClassCastException.
        String body = stripMetaInfo(toPacket((Map<?, ?>) values, publik, secret));
        return "POST /api HTTP/1.1\r\n"
                + "Host: " + host + "\r\n"
                + "Content-Type: application/json\r\n"
                + "Content-Length: " + body.length() + "\r\n"
                + "\r\n"
                + body;
    }

    /**
     * The Content-Length of the reply that the bytes start with, or -1 until its headers have
     * arrived or when they have none.
     */
    public static int getContentLength(String bytes) {
        // Content-Length is searched only in the headers, so text in the body cannot match.
        int end = bytes.indexOf(END_OF_HEADERS);
        if (end < 0) {
            return -1;
        }
        Matcher matcher = CONTENT_LENGTH.matcher(bytes.substring(0, end));
        // A chunked reply has no Content-Length and gives -1 here; getEndOfChunkedTransferEncoding
        // finds its end.
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    /**
     * Where, counted from the start of the headers, the chunked body of the reply ends: the index
     * of the terminating "\r\n0\r\n\r\n". -1 until all of it has arrived, or when the reply is not
     * chunked.
     */
    public static int getEndOfChunkedTransferEncoding(String bytes) {
        int end = bytes.indexOf(END_OF_HEADERS);
        if (end < 0 || !CHUNKED.matcher(bytes.substring(0, end)).find()) {
            return -1;
        }
        // Searching from after the headers keeps their closing blank line from being taken for the
        // chunk terminator.
        return bytes.indexOf(END_OF_CHUNKS, end + END_OF_HEADERS.length());
    }

    public static String stripHeaders(String bytes) {
        // Call only once the headers have arrived: without "\r\n\r\n", indexOf's -1 makes this
        // skip the first 3 characters.
        return bytes.substring(bytes.indexOf(END_OF_HEADERS) + END_OF_HEADERS.length());
    }

    /**
     * Joins the chunks of a chunked body whose terminator is already cut off: "5\r\nhello\r\n1\r\n!"
     * gives "hello!".
     */
    public static String decodeChunkedTransferEncoding(String packet) {
        StringBuilder decoded = new StringBuilder();
        int at = 0;
        // "5\r\nhello\r\n1\r\n!" is 14 long: the first pass appends 3..8 and moves to 10, the
        // second appends 13..14 and moves to 16.
        while (at < packet.length()) {
            int line = packet.indexOf("\r\n", at);
            // split(";") drops chunk extensions; sizes are hex and count characters, which equal
            // bytes only for an ASCII body.
            int size = Integer.parseInt(packet.substring(at, line).split(";")[0].trim(), 16);
            decoded.append(packet, line + 2, line + 2 + size);
            // Skips the size line's CRLF, the data and the CRLF after it: line + 2 + size + 2.
            at = line + 4 + size;
        }
        return decoded.toString();
    }
}
