package io.norvimex.outbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each received message to the inboxes whose filter is null or passes it, with a Preset that
 * replies through the outbox. Inboxes may be attached from other threads while notify runs.
 */
public class Notifier {

    protected Hooks hooks;
    protected Outbox outbox;
    /**
     * Copy-on-write: notify iterates a snapshot, so attaching or detaching during a pass neither
     * throws nor changes that pass.
     */
    protected List<Pair> inboxes = new CopyOnWriteArrayList<>();

    public Notifier(Hooks hooks, Outbox outbox) {
        this.hooks = hooks;
        this.outbox = outbox;
    }

    public void addInbox(Filter filter, Inbox inbox) {
        inboxes.add(new Pair(filter, inbox));
    }

    /**
     * As in Hooks.unregisterHook, a null filter removes the inbox whatever filter it was attached
     * with.
     */
    public void removeInbox(Inbox inbox, Filter filter) {
        // Compared by identity, so detaching needs the same inbox instance, and filter instance if
        // given, that was attached.
        inboxes.removeIf(pair -> pair.inbox == inbox && (filter == null || pair.filter == filter));
    }

    public void notify(Values payload, Values options) {
        for (Pair pair : inboxes) {
            if (pair.filter == null || pair.filter.call(payload, options)) {
                // Each inbox gets its own Preset for the same message.
                pair.inbox.call(payload, options, new Preset(outbox, payload, options));
            }
        }
    }

    protected static class Pair {
        public final Filter filter;
        public final Inbox inbox;

        public Pair(Filter filter, Inbox inbox) {
            this.filter = filter;
            this.inbox = inbox;
        }
    }
}
