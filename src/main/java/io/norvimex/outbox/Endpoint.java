/*
 * Base for a reconnecting, framed socket client driven by an event loop. Bytes from the IOWrapper
 * arrive in onInput, where the subclass's getLength, decapitate, getPacket and getBuffer cut
 * complete packets out of a growing buffer. The decoded objects collect in cache until
 * getClearCache takes them. Outgoing strings are queued by put on the event loop and sent one at a
 * time by write, gated by writerFlag. looperCount lets only one reconnect loop act at a time:
 * start arms it, a drop claims a new loop, a connect cancels it and stop disarms it.
 */
package io.norvimex.outbox;

import java.util.LinkedList;
import java.util.List;

public abstract class Endpoint implements IOListener{
    protected Notifier notifier;
    protected Hooks hooks;

    protected String host;
    protected int port;

    protected String publik;
    protected String secret;
    protected String user;

    protected List<Object> cache;
    protected List<String> queue;

    protected String buffer = "";
    protected int length = -1;

    protected IOWrapper wrapper;

    protected int looperCount = -1;
    protected boolean writerFlag = false;

    protected boolean connected = false;

    protected boolean debugDiscardIncomingMessages;
    public void debugSetDiscardIncomingMessages(boolean discard) {
        this.debugDiscardIncomingMessages = discard;
    }



    public Endpoint(Notifier notifier, Hooks hooks, String host, int port, String publik, String secret, String user) {
        cache = new LinkedList<Object>();
        queue = new LinkedList<String>();
        wrapper = new IOWrapper(this);
        debugDiscardIncomingMessages = false;


        this.notifier = notifier;
        this.hooks = hooks;
        this.host = host;
        this.port = port;
        this.publik = publik;
        this.secret = secret;
        this.user = user;
    }

    /**
     * Hands the decoded objects to the caller and empties the cache, so each object is returned by
     * one call only.
     */
    protected List<Object> getClearCache() {
        List<Object> temp = new LinkedList<>(cache);
        cache.clear();
        return temp;
    }

    @Override
    public void onInput(String bytes) {
        Log.log(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "Input (full length " + bytes.length() + "): " + Log.cut(bytes));

        buffer += bytes;
        while(0 < buffer.length()) {
            // A length of zero or less means no frame header has been read yet for the buffered
            // data.
            if(length <= 0) {
                length = getLength(buffer);
                if(0 <= length) {
                    buffer = decapitate(buffer);
                }
            }
            // Stops until more input arrives when the frame size is unknown or its body is not yet
            // fully buffered.
            if(length <= 0 || buffer.length() < length) {
                break;
            }
            String packet = getPacket(buffer);
            buffer = getBuffer(buffer);
            length = -1;

            if(debugDiscardIncomingMessages) continue;


            if("bad access".equals(TypeTest.any(Util.decode(packet), "error"))) {
                Log.log(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "BAD ACCESS (API keys)");
            }

            Object object = Util.fromPacket(packet, secret);
            if(object != null) {
                cache.add(object);
            }
        }
    }

    @Override
    public void onConnect() {
        Log.log(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "From IOListener: connect");
        // Drops any partial data from the previous connection, ends the reconnect loop and sends
        // whatever was queued while offline.
        buffer = "";
        cancel();
        connected = true;
        write();
    }

    @Override
    public void onDrop() {
        Log.log(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "From IOListener: drop");
        connected = false;
        loop();
    }

    public void start() {
        wrapper.getEventLoop().post(() -> {
            onset();
            loop();
        });
    }

    public void stop() {
        wrapper.getEventLoop().post(() -> {
            reset();
            close();
        });
    }

    protected void open() {
        Log.log(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "Trying to connect.");
        wrapper.connect(host, port);
    }

    protected void close() {
        wrapper.close();
    }

    protected void loop() {
        loop(0, 0);
    }

    protected void loop(int id, int it) {
        Log.log(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "Looper " + id + ", iteration: " + it);

        if(id == 0) {
            Log.log(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "Looper " + id + ", first iteration, try to claim loop");
            id = claim();
        }
        if(!owner(id)) {
            Log.log(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "Looper " + id + ", im not owner, aborting");
            return;
        }
        Log.log(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "Looper " + id + ", I am owner, will open and post next loop");

        open();
        int identity = id;
        // The retry delay grows with the iteration and is truncated before the multiplication:
        // iterations 0 to 7 wait 1000 ms, and iteration 8 waits 2000 ms because 1.1^8 is about
        // 2.14.
        wrapper.getEventLoop().post((int)Math.pow(1.1, it) * 1000, () -> {
            loop(identity, it + 1); });
    }

    public void put(String bytes) {
        Log.log(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "Output (full length " + bytes.length() + "): " + Log.cut(bytes));
        wrapper.getEventLoop().post(() -> {
            queue.add(bytes);
            if(connected) {
                write();
            }
        });
    }

    protected void write() {
        if(!take()) return;
        // Only one write is in flight at a time. On success the head is removed and the next item
        // is sent; on error the bytes stay queued and writing resumes at the next connect.
        if(!queue.isEmpty()) {
            String bytes = queue.get(0);
            wrapper.write(bytes, error -> {
                if(null == error) {
                    queue.remove(0);
                    give();
                    write();
                } else {
                    give();
                }
            });
        } else {
            give();
        }
    }

    // loop owner functionality
    protected void cancel() {
        // Rounds an odd, owned count up to the next even value, so the running looper's id no
        // longer matches and its next scheduled iteration aborts. Example: onset sets 0, a drop
        // claims 1, a connect makes it 2, and the next drop claims 3.
        if(-1 < looperCount) {
            looperCount += looperCount % 2;
        }
    }
    protected int claim() {
        // Claims only when the loop is armed and no looper owns the count. Otherwise it returns
        // -2, which can never equal looperCount.
        if(-1 < looperCount && looperCount % 2 == 0) {
            looperCount++;
            return looperCount;
        }
        return -2;
    }
    protected boolean owner(int id) {
        return id == looperCount;
    }
    protected void onset() {
        looperCount = 0;
    }
    protected void reset() {
        looperCount = -1;
    }

    protected boolean take() {
        if(!writerFlag) {
            writerFlag = true;
            return true;
        }
        return false;
    }

    protected void give() {
        writerFlag = false;
    }

    protected abstract int getLength(String bytes);

    protected abstract String decapitate(String bytes);

    protected abstract String getPacket(String bytes);

    protected abstract String getBuffer(String bytes);

}
