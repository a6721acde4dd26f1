/*
 * Tracks the highest message ticket seen from Messenger endpoints and uses it to resume fetching.
 * start registers three hooks. store reports each ticket to the save callback. harvest keeps the
 * largest numeric ticket and lets a payload through only if its ticket is new and larger. append
 * adds the current ticket to outgoing fetch actions. stop removes the hooks, and start calls stop
 * first so a restart does not register them twice.
 */
package io.norvimex.outbox;

import java.math.BigInteger;

public class History {
    // constants
    public static final String TICKET_NO = "0";
    public static final String TICKET_ALL = "-1";
    public static final String KEY_TICKET = "ticket";
    public static final String KEY_ACTION = "action";
    public static final String VAL_FETCH = "fetch";


    // hooks
    protected Hooks.Hook store = null;
    protected Hooks.Hook harvest;
    protected Hooks.Hook append;

    protected String ticket = null;
    protected boolean setup = false;

    protected Hooks hooks;

    public History(Hooks hooks) {
        this.hooks = hooks;
    }

    protected void setup() {
        if(setup) return;
        setup = true;

        harvest = (payload, options, callback) -> {
            String previous = ticket;
            String t = payload.getString(KEY_TICKET);

            // Tickets are compared as BigInteger so that long numeric strings order correctly, and
            // TICKET_NO is never stored.
            if(t != null && !t.equals(TICKET_NO)) {
                if(ticket == null || new BigInteger(t).compareTo(new BigInteger(ticket)) == 1) {
                    ticket = t;
                }
            }

            // Example: with previous at 5, ticket 7 passes and is forwarded, while ticket 5 again
            // or ticket 0 is dropped. After start, previous is -1, so the first positive ticket
            // passes.
            if(t == null || !(t.equals(TICKET_NO) || t.equals(previous)))
            if(previous == null || new BigInteger(t).compareTo(new BigInteger(previous)) == 1)
            {
               callback.call(null, payload, options);
            }
        };

        append = (payload, options, callback) -> {
            if(ticket != null) payload.put(KEY_TICKET, ticket);
            callback.call(null, payload, options);
        };
    }

    public void start(String t, Callback save) {
        setup();
        stop();

        if(t == null) {
            t = TICKET_ALL;
        }

        ticket = t;

        store = (payload, options, callback) -> {
            if(save != null) {
               save.call(null, payload.getString(KEY_TICKET));
            }
            callback.call(null, payload, options);
        };

        hooks.afterReceive((load, opts) -> { return opts.get("endpoint") instanceof Messenger && load.get(KEY_TICKET) != null; }, store);
        hooks.afterReceive((load, opts) -> { return opts.get("endpoint") instanceof Messenger && load.get(KEY_TICKET) != null; }, harvest);
        hooks.beforeSend((load, opts) -> { return opts.get("endpoint") instanceof Messenger && VAL_FETCH.equals(load.get(KEY_ACTION)); }, append);
    }

    public void stop() {
        // Runs setup first so that harvest and append exist before they are unregistered.
        setup();
        if(store != null) {
            hooks.unregisterHook("afterReceive", null, store);
            store = null;
        }
        hooks.unregisterHook("afterReceive", null, harvest);
        hooks.unregisterHook("beforeSend", null, append);
     }
}
