/*
 * Speaks HTTP over an Endpoint connection. add stamps each outgoing Values with the user as
 * subject and a unique myseq, passes it through the beforeSend hook and queues the rendered
 * request signed with publik and secret. Incoming bytes are framed either by a Content-Length or
 * by chunked transfer encoding. getLength picks the mode and records it in chunked, and
 * decapitate, getPacket and getBuffer then follow that mode for the same response.
 */
package io.norvimex.outbox;

public class ApiClient extends Endpoint {
    protected boolean chunked = false;

    public ApiClient(Notifier notifier, Hooks hooks, String host, int port, String publik, String secret, String user) {
        super(notifier, hooks, host, port, publik, secret, user);
    }

    @Override
    public void onInput(String bytes) {

        super.onInput(bytes);

        // Each decoded object passes through the "beforeNotify" hook, and the notifier sees the
        // hook's possibly changed arguments. The reply's myseq goes into the options, where the
        // inbox filter of Outbox.api looks for it.
        for (Object object : getClearCache()) {
            Values payload = Values.init(object);
            if (payload != null) {
                hooks.performHook("beforeNotify",
                        payload,
                        Values.init("endpoint", this).set("myseq", payload.get("myseq")),
                        (e, args) -> notifier.notify((Values) args[0], (Values) args[1]) );
            }
        }
    }

    @Override
    public void onConnect() {
        Log.log(Outbox.LOG_LVL_INFO, Outbox.LOG_CTX_NETWORK, "REST connected!");
        super.onConnect();
    }

    public void add(Values values) {
        values.put("subject", user);
        // A caller-supplied myseq is kept, so the reply carries the sequence the caller chose.
        if (!values.containsKey("myseq")) {
            values.put("myseq", Util.unique() + "");
        }
        String host = this.host + ":" + port;
        hooks.performHook("beforeSend",
                values,
                Values.init("endpoint", this),
                (e, args) -> put(Util.renderHTTPRequest(args[0], publik, secret, host)));
    }

    @Override
    protected int getLength(String bytes) {
        // A positive Content-Length means a plain body. Otherwise the end of a chunked body is
        // searched for, and a result of zero or less makes Endpoint wait for more bytes.
        int length = Util.getContentLength(bytes);
        if (0 < length) {
            chunked = false;
        } else {
            length = Util.getEndOfChunkedTransferEncoding(bytes);
            if (0 < length) {
                chunked = true;
            }
        }
        return length;
    }

    @Override
    protected String decapitate(String bytes) {
        int before = bytes.length();
        bytes = Util.stripHeaders(bytes);
        // In chunked mode the length is cut by the number of header characters just removed, so it
        // counts from the start of the body as getPacket expects.
        if (chunked) {
            length -= before - bytes.length();
        }
        return bytes;
    }

    @Override
    protected String getPacket(String bytes) {
        String packet = bytes.substring(0, length);
        if (chunked) {
            packet = Util.decodeChunkedTransferEncoding(packet);
        }
        return packet;
    }

    @Override
    protected String getBuffer(String bytes) {
        if (chunked) {
            // also skip the terminating chunk of the chunked transfer encoding
            return bytes.substring(length + 7);
        } else {
            return bytes.substring(length);
        }
    }
}
