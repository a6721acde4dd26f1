package io.norvimex.outbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class Outbox implements OutboxAPI {

    // -----------------------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------------------

    protected static final String HOST = "msg.service.example";
    protected static final Integer PORT = 10001;

    public static final String OPT_HOST = "host";
    public static final String OPT_PORT = "port";
    public static final String OPT_PUBLIC = "public";
    public static final String OPT_SECRET = "secret";
    public static final String OPT_USER = "user";
    public static final String OPT_FROM = "from";

    public static final String KEY_TO = "to";
    public static final String KEY_FROM = "from";
    public static final String KEY_SEQ = "seq";
    public static final String KEY_SEQ_SHORT = "seq";
    public static final String KEY_SEQ_MY = "myseq";
    public static final String KEY_SEQ_YOUR = "yourseq";

    public static final String ADDR_API = "api";
    public static final String ADDR_MSG = "msg";

    public static final String HISTORY_ALL = "0";
    public static final String HISTORY_NONE = "-1";

    public static final String TTL_DEFAULT = "0";
    public static final String TTL_NONE = "-1";
    public static final String TTL_INDEF = "-2";

    public static final String HIST_TICKET_NO = "0";
    public static final String HIST_TICKET_ALL = "-1";

    public static final String API_ACTION = "action";
    public static final String API_UID = "uid";
    public static final String API_PARENT = "parent";

    public static final String API_SUBSCRIBE = "unit.group";
    public static final String API_UNSUBSCRIBE = "unit.break";

    public static final String API_RESULT = "result";
    public static final String API_RESPONSE = "response";

    public static final String API_SUCCESS = "success";
    public static final String API_FAILURE = "failure";
    public static final String API_UNKNOWN = "unknown";

    public static final int LOG_LVL_VERBOSE = 1;
    public static final int LOG_LVL_DEBUG = 2;
    public static final int LOG_LVL_INFO = 3;
    public static final int LOG_LVL_WARN = 4;
    public static final int LOG_LVL_ERROR = 5;

    /**
     * This is Integer.MAX_VALUE, with every bit set, so it matches all contexts in the bitmask.
     */
    public static final int LOG_CTX_ALL = Integer.MAX_VALUE;
    /**
     * Each context value is a single bit and they can be OR-ed together. For example, LOCAL |
     * NETWORK gives 8 | 4 = 12.
     */
    public static final int LOG_CTX_UNDEFINED = 1;
    public static final int LOG_CTX_LOCAL = 8;
    public static final int LOG_CTX_REMOTE = 2;
    public static final int LOG_CTX_NETWORK = 4;
    public static final int LOG_CTX_TRANSPORT = 16;

    // -----------------------------------------------------------------------------------------
    // Static methods
    // -----------------------------------------------------------------------------------------

    /**
     * Call this before creating Outbox to initialize logging.
     * Or call it just after to immediately start logging.
     *
     * @param level   Log level.
     * @param context Log contexts (bitmask).
     */
    public static void setLogLevelAndContexts(int level, int context) {
        Log.init(level, context);
    }

    /**
     * Get a new Outbox instance.
     *
     * @return Instance.
     */
    public static Outbox newInstance() {
        return new Outbox();
    }

    /**
     * Hidden constructor
     */
    protected Outbox() {

        // These are default host and port values, which setOptions may replace before the clients
        // are created.
        options.put(OPT_HOST, HOST);
        options.put(OPT_PORT, PORT);

    }

    // -----------------------------------------------------------------------------------------
    // Members
    // -----------------------------------------------------------------------------------------

    protected Values options = new Values();
    protected Hooks hooks = new Hooks();
    protected Notifier notifier = new Notifier(hooks, this);
    protected ApiClient apiClient = null;
    protected Messenger messenger = null;
    protected History history = null;

    protected Boolean running = false;

    // -----------------------------------------------------------------------------------------
    // Test & debug methods
    // -----------------------------------------------------------------------------------------

    /**
     * @hide Test hook for the messenger and the api client.
     *
     * @param discard Flag to tell the client to discard incoming data if enabled.
     */
    public void debugSetDiscardIncomingMessages(boolean discard) {

        // Each client is handled in its own try, so a client not yet created does not stop the
        // other one from being updated.
        try {
            messenger(false).debugSetDiscardIncomingMessages(discard);

        } catch (NoSuchElementException e) {
        }

        try {
            apiClient(false).debugSetDiscardIncomingMessages(discard);

        } catch (NoSuchElementException e) {
        }

    }

    // -----------------------------------------------------------------------------------------
    // Mandatory init
    // -----------------------------------------------------------------------------------------

    /**
     * Sets public and secret keys mandatory for all services.
     *
     * @param publk Public key.
     * @param secrt Secret key.
     */
    @Override
    public void setAPIKeys(String publk, String secrt) {

        // This local Values hides the field. It carries only the two keys and is merged through
        // setOptions, which validates them again.
        Values options = new Values();

        Log.log(LOG_LVL_VERBOSE, LOG_CTX_UNDEFINED, "Setting api keys.");

        Util.exceptionIfBadAPIKey(publk);
        Util.exceptionIfBadAPIKey(secrt);

        options.put(OPT_PUBLIC, publk);
        options.put(OPT_SECRET, secrt);

        setOptions(options);
    }

    // -------------------------------------------------------------------------
    // Options
    // -------------------------------------------------------------------------

    /**
     * For internal use and service development.
     * These options are not required for normal execution.
     *
     * @param options Values object containing relevant key-values from within the scope of interest to Outbox instances.
     * @see Outbox#resume()
     */
    @Override
    public void setOptions(Values options) {

        // Only keys present in the argument overwrite the stored options. A missing key leaves the
        // current setting, so partial updates are possible.
        String publk = options.getString(OPT_PUBLIC);
        String secrt = options.getString(OPT_SECRET);
        String host = options.getString(OPT_HOST);
        Integer port = options.getInt(OPT_PORT);

        if (publk != null) {
            Util.exceptionIfBadAPIKey(publk);
            this.options.put(OPT_PUBLIC, publk);
        }

        if (secrt != null) {
            Util.exceptionIfBadAPIKey(secrt);
            this.options.put(OPT_SECRET, secrt);
        }

        if (host != null) {
            Util.exceptionIfBadHost(host);
            this.options.put(OPT_HOST, host);
        }

        if (port != null) {
            Util.exceptionIfBadPort(port);
            this.options.put(OPT_PORT, port);
        }

    }

    // -----------------------------------------------------------------------------------------
    // Service hooks
    // -----------------------------------------------------------------------------------------

    /**
     * For service development.
     *
     * @return Hooks object to the available actions in the scope of service development.
     */
    @Override
    public Hooks hooks() {
        return hooks;
    }

    // -----------------------------------------------------------------------------------------
    // History
    // -----------------------------------------------------------------------------------------

    /**
     * @see #startHistory(String)
     */
    @Override
    public void startHistory() {
        // A null ticket is passed on as it is, for History to resolve.
        startHistory(null, null);
    }

    /**
     * This method is used to determine how much historic traffic that is to be fetched when
     * invoking ::fetchHistory. It can enable, disable and filter historic traffic.
     * <p>
     * The ticket value should be handled as a string and not val-tested. It is resolved
     * by the history module.
     *
     * @param ticket A ticket as described above.
     * @see Outbox#fetchHistory()
     */
    @Override
    public void startHistory(String ticket) {
        startHistory(ticket, null);
    }

    /**
     * Same as ::startHistory(String), but this implementation takes a callback.
     *
     * @param save Callback for returned history messages.
     * @see #startHistory(String)
     */
    @Override
    public void startHistory(String ticket, Callback save) {

        // The History object is created once and reused. Later calls only restart it with the new
        // ticket and callback.
        if (history == null) {
            history = new History(hooks);
        }

        history.start(ticket, save);
    }

    /**
     * Turns history off.
     */
    @Override
    public void stopHistory() {

        // Stopping before any start is a no-op.
        if (history != null) {
            history.stop();
        }
    }

    /**
     * Performs a fetch using current ticket policy (see ::startHistory documentation).
     *
     * @see Outbox#startHistory(String)
     * @see Outbox#startHistory(String, Callback)
     */
    @Override
    public void fetchHistory() {

        // A fetch happens only on an existing messenger. Called before listen, this does nothing.
        try {
            messenger(false).fetch();

        } catch (NoSuchElementException e) {
            // No reason to create lazy :)
        }

    }

    // -----------------------------------------------------------------------------------------
    // Outbox resume / resign
    // -----------------------------------------------------------------------------------------

    /**
     * Reopens the Outbox socket connections for delivering and receiving outbox traffic.
     */
    @Override
    public void resume() {

        Log.log(LOG_LVL_INFO, LOG_CTX_LOCAL, "Outbox resuming work");

        // Only clients that already exist are restarted; resume never creates them.
        try {
            apiClient(false).start();

        } catch (NoSuchElementException e) {
        }

        try {
            messenger(false).start();

        } catch (NoSuchElementException e) {
        }

    }

    /**
     * Closes the outbox socket connections for delivering and receiving messages.
     */
    @Override
    public void resign() {

        Log.log(LOG_LVL_INFO, LOG_CTX_LOCAL, "Outbox resigning temporarily");

        // Stopping keeps the client objects, so a later resume restarts the same instances.
        try {
            apiClient(false).stop();

        } catch (NoSuchElementException e) {
        }

        try {
            messenger(false).stop();

        } catch (NoSuchElementException e) {
        }

    }

    // -----------------------------------------------------------------------------------------
    // Sending messages
    // -----------------------------------------------------------------------------------------

    /**
     * Ensures that a message has a sequence number (KEY_SEQ_MY).
     * Adds a sequence number if it was missing and returns the sequence number.
     *
     * @param values Message to put a sequence number to.
     * @return String sequence number of the supplied message.
     */
    protected String ensureSequenced(Values values) {
        // The lookup order is KEY_SEQ_MY, then KEY_SEQ. A new value from Util.unique() is written
        // only when both are absent, and it goes under KEY_SEQ_MY. A sequence found under "seq" is
        // returned but not copied to KEY_SEQ_MY.
        String seq = values.getString(KEY_SEQ_MY);

        if (seq == null) {
            seq = values.getString(KEY_SEQ);
        }

        if (seq == null) {
            seq = Util.unique() + "";
            values.put(KEY_SEQ_MY, seq);
        }

        return seq;
    }

    /**
     * Performs a call against the api.
     */
    protected void api(Values request, Inbox inbox) {

        Log.log(LOG_LVL_VERBOSE, LOG_CTX_NETWORK, "Querying api.");

        String checkSeq;

        if (!running) {
            throw new Util.OutboxException("Outbox not started.");
        }

        Util.exceptionIfNullValue(request,
                "Payload must not be null.");

        // The sequence number is read or assigned before the inbox is attached, so the filter
        // below can match a reply carrying the same "myseq" value in its metadata.
        checkSeq = ensureSequenced(request);

        if (inbox != null) {

            // The inbox is wrapped in a filter that passes only messages whose metadata "myseq"
            // equals this request's sequence. It stays attached after the reply arrives, since
            // nothing here detaches it.
            attachInbox((values, metadata) ->
                            checkSeq.equals(metadata.get("myseq")),
                    inbox
            );

        }

        // The api client is created only here, on first use, and is started on creation. Until
        // then resume and resign leave it alone.
        apiClient(true).add(request);
    }

    /**
     * Same as put with all args, without custom settings and inbox.
     *
     * @see Outbox#put(String, Values, Values, Inbox)
     */
    @Override
    public void put(String addrs, Values values) {
        put(addrs, values, null, null);
    }

    /**
     * Execute data or command transfer to a specific compatible service.
     *
     * @param addrs  A valid address response by history or direct traffic.
     * @param values Data or command.
     * @param custom Custom delivery settings - like time to live - for messages in storage.
     */
    @Override
    public void put(String addrs, Values values, Values custom) {
        put(addrs, values, custom, null);
    }

    /**
     * Execute data or command transfer to a specific compatible service.
     *
     * @param addrs  A valid address response by history or direct traffic.
     * @param values Data or command.
     * @param custom Custom delivery settings - like time to live - for messages in storage.
     */
    @Override
    public void put(String addrs, Values values, Values custom,
                    Inbox inbox) {

        Log.log(LOG_LVL_VERBOSE, LOG_CTX_NETWORK,
                "Putting message to: " + addrs + ".");

        String checkSeq;

        if (!running) {
            throw new Util.OutboxException("Outbox not started.");
        }

        Util.exceptionIfNullValue(values,
                "Payload must not be null.");

        if (custom == null) {
            custom = new Values();
        }

        // hashIfTag throws unless the secret key is set and the result is a valid uid or keyword,
        // so put fails before anything is queued for a bad address.
        String target = hashIfTag(addrs);

        // The caller's custom Values is changed in place. "to" and "target" are always
        // overwritten, while "from" is filled only when absent, so a reply built by Preset keeps
        // its swapped sender.
        custom.put(KEY_TO, addrs);
        custom.put("target", target);

        if (!custom.containsKey(KEY_FROM)) {
            // OPT_FROM is set only by run, so this is the alias that was given to listen.
            custom.put(KEY_FROM, options.getString(OPT_FROM));
        }

        // The sequence goes into the delivery settings, not the payload, unlike api, which
        // sequences the request itself.
        checkSeq = ensureSequenced(custom);

        if (inbox != null) {

            attachInbox((message, metadata) ->
                            checkSeq.equals(metadata.get("myseq")),
                    inbox
            );

        }

        // messenger(true) creates and starts the messenger if it does not exist yet.
        messenger(true).add(values, custom);

    }

    /**
     * @see Outbox#publish(String, Values, Values, Inbox)
     */
    public void publish(String addrs, Values values) {
        publish(addrs, values, null, null);
    }

    /**
     * Same as put.
     *
     * @param addrs  A slot tag or guid that this client have had visible content in.
     * @param values Data or command.
     * @param custom Custom delivery settings - like time to live - for messages in storage.
     * @see Outbox#put(String, Values, Values)
     */
    @Override
    public void publish(String addrs, Values values, Values custom) {
        publish(addrs, values, custom, null);
    }

    /**
     * Same as put.
     *
     * @param addrs  A slot tag or guid that this client have had visible content in.
     * @param values Data or command.
     * @param custom Custom delivery settings - like time to live - for messages in storage.
     * @see #put(String, Values, Values, Inbox)
     */
    @Override
    public void publish(String addrs, Values values, Values custom,
                        Inbox inbox) {
        put(addrs, values, custom, inbox);
    }

    // -----------------------------------------------------------------------------------------
    // Receiving messages
    // -----------------------------------------------------------------------------------------

    /**
     * Attach a custom observer to be notified for any message being received by this client.
     *
     * @param inbox Observer to add to the receiving message pipe.
     */
    @Override
    public void attachInbox(Inbox inbox) {
        attachInbox(null, inbox);
    }

    /**
     * Attach a custom observer to be notified for any message being received by this client.
     * A filter lets this observer get messages corresponding to certain criteria.
     * There is also a convenience wrapper for Values-field criterias in the InboxFilter class.
     *
     * @param filter Filter object describing what to accept.
     * @param inbox  Observer to add to the receiving message pipe.
     * @see InboxFilter
     * @see Inbox
     */
    @Override
    public void attachInbox(Filter filter, Inbox inbox) {

        Log.log(LOG_LVL_VERBOSE, LOG_CTX_LOCAL, "Attaching inbox");

        Util.exceptionIfNullValue(inbox,
                "Inbox must not be null.");

        notifier.addInbox(filter, inbox);

    }

    /**
     * Stop a custom observer from getting notified with more messages.
     *
     * @param inbox Observer to detach from the receiving message pipe.
     */
    @Override
    public void detachInbox(Inbox inbox) {
        detachInbox(null, inbox);
    }

    /**
     * With filter variant for detaching inboxes that have been attached with a filter.
     * See the equivalent attach method documentation.
     *
     * @see Outbox#attachInbox(Filter, Inbox)
     */
    @Override
    public void detachInbox(Filter filter, Inbox inbox) {

        Log.log(LOG_LVL_VERBOSE, LOG_CTX_LOCAL, "Detaching inbox");

        Util.exceptionIfNullValue(inbox,
                "Inbox must not be null.");

        notifier.removeInbox(inbox, filter);
    }

    /**
     * @see Outbox#listen(String, String)
     */
    @Override
    public void listen(String addrs) {
        run(hashIfTag(addrs), addrs);
    }

    /**
     * Starts receiving messages delivered to the specified address.
     * Will fetch and listen for messages belonging to that address.
     *
     * @param tag   Tag that is hashed into the uid to listen as.
     * @param addrs Tag used as sender alias.
     */
    @Override
    public void listen(String tag, String addrs) {
        run(hashIfTag(tag), addrs);
    }

    // -----------------------------------------------------------------------------------------
    // Social Methods
    // -----------------------------------------------------------------------------------------

    /**
     * Subscribes an address to a publicly available address or GUID.
     * Unsubscribe will undo the effect of subscription.
     *
     * @param addrs   Subscriber address. Will receive subscribed messages.
     * @param address Tag to subscribe to.
     */
    @Override
    public void subscribe(String addrs, String address) {
        subscribe(addrs, address, null);
    }

    /**
     * @see #subscribe(String, String)
     */
    @Override
    public void subscribe(String addrs, String address, Callback callback) {

        Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                "Subscribing tag: " + addrs + " -> " + address + ".");

        // Both addresses are hashed, so tags and uids are both accepted and the api receives uids
        // only.
        String channelAddr = hashIfTag(addrs);
        String socialAddrs = hashIfTag(address);

        Values payload = new Values();
        payload.put(API_ACTION, API_SUBSCRIBE);
        payload.put(API_UID, channelAddr);
        payload.put(API_PARENT, socialAddrs);

        api(payload, (reply, metadata, outbox) -> {

            Log.log(LOG_LVL_DEBUG, LOG_CTX_REMOTE,
                    "Subscribing tag - got response.");

            Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                    "Subscribing tag - got response: " + reply + ".");

            Throwable error = null;

            // Only an explicit "failure" result produces an error. Any other reply, including one
            // without a result, calls back with a null error. The message falls back to "unknown"
            // when no response text is present.
            if (API_FAILURE.equals(reply.get(API_RESULT))) {
                String response = reply.getGeneric(String.class, API_RESPONSE, API_UNKNOWN);
                error = new Util.OutboxException(response);
            }

            if (callback != null) {
                callback.call(error);
            }

        });

    }

    /**
     * For details see ::subscribe.
     *
     * @param addrs   Subscriber address.
     * @param address Tag to be unsubscribed from.
     * @see #subscribe(String, String)
     */
    @Override
    public void unsubscribe(String addrs, String address) {
        unsubscribe(addrs, address, null);
    }

    /**
     * @see #unsubscribe(String, String)
     */
    @Override
    public void unsubscribe(String addrs, String address, Callback callback) {

        Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                "Unsubscribing tag: " + addrs + " -> " + address + ".");

        String channelAddr = hashIfTag(addrs);
        String socialAddrs = hashIfTag(address);

        Values payload = new Values();
        payload.put(API_ACTION, API_UNSUBSCRIBE);
        payload.put(API_UID, channelAddr);
        payload.put(API_PARENT, socialAddrs);

        api(payload, ((reply, metadata, outbox) -> {

            Log.log(LOG_LVL_DEBUG, LOG_CTX_REMOTE,
                    "Unsubscribing tag - got response.");

            Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                    "Unsubscribing tag - got response: " + reply + ".");

            Throwable error = null;

            if (API_FAILURE.equals(reply.get(API_RESULT))) {
                String response = reply.getGeneric(String.class, API_RESPONSE, API_UNKNOWN);
                error = new Util.OutboxException(response);
            }

            if (callback != null) {
                callback.call(error);
            }

        }));

    }

    /**
     * @hide Registers a tag.
     */
    private void _register(String addrs) {
        _register(addrs, null);
    }

    private void _register(String addrs, Callback callback) {

        Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                "Registering tag: " + addrs + ".");

        String uid = hashIfTag(addrs);
        Values values = new Values();
        values.put(API_ACTION, "unit.add");
        values.put(API_UID, uid);

        // This goes through put to the "rest" address, so it needs a started Outbox, and the reply
        // is matched by sequence number.
        put("rest", values, null, (reply, metadata, outbox) -> {

            Log.log(LOG_LVL_DEBUG, LOG_CTX_REMOTE,
                    "Registering tag - got response.");

            Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                    "Registering tag - got response: " + reply + ".");

            Throwable error = null;

            if (API_FAILURE.equals(reply.get(API_RESULT))) {
                String response = TypeTest.get(String.class, reply, API_RESPONSE, API_UNKNOWN);
                error = new Util.OutboxException(response);
            }

            if (callback != null) {
                callback.call(error);
            }

        });

    }

    /**
     * @hide See the description of ::_register. This is the counterpart.
     */
    private void _unregister(String addrs) {
        _unregister(addrs, null);
    }

    private void _unregister(String addrs, Callback callback) {

        Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                "Unregistering tag: " + addrs + ".");

        String uid = hashIfTag(addrs);
        Values values = new Values();
        values.put(API_ACTION, "unit.del");
        values.put(API_UID, uid);

        put("rest", values, null, (reply, metadata, outbox) -> {

            Log.log(LOG_LVL_DEBUG, LOG_CTX_REMOTE,
                    "Unregistering tag - got response.");

            Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                    "Unregistering tag - got response: " + reply + ".");

            Throwable error = null;

            if (API_FAILURE.equals(reply.get(API_RESULT))) {
                String response = TypeTest.get(String.class, reply, API_RESPONSE, API_UNKNOWN);
                error = new Util.OutboxException(response);
            }

            if (callback != null) {
                callback.call(error);
            }

        });
    }

    /**
     * @hide This method lets you resolve to tags/aliases from a tag.
     */
    private void _resolve(String addrs, Callback callback) {

        Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                "Resolving tag: " + addrs + ".");

        String uid = hashIfTag(addrs);
        Values values = new Values();
        values.put(API_ACTION, "unit.resolve");
        values.put(API_UID, uid);

        put("rest", values, null, (reply, metadata, outbox) -> {

            Log.log(LOG_LVL_DEBUG, LOG_CTX_REMOTE,
                    "Resolving tag - got response.");

            Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                    "Resolving tag - got response: " + reply + ".");

            Throwable error = null;

            if (API_FAILURE.equals(reply.get(API_RESULT))) {
                String response = TypeTest.get(String.class, reply, API_RESPONSE, API_UNKNOWN);
                error = new Util.OutboxException(response);
            }

            List<String> uids = null;

            if (error == null) {
                // The caller's own uid is removed from the returned list, so only the other
                // aliases are passed on; a response without a list gives an empty one.
                uids = TypeTest.get(List.class, reply, API_RESPONSE + ".uids", new ArrayList<String>());
                uids.remove(uid);
            }

            if (callback != null) {
                callback.call(error, uids);
            }

        });

    }

    // -----------------------------------------------------------------------------------------
    // Tag methods
    // -----------------------------------------------------------------------------------------

    /**
     * Checks whether a single tag exists.
     *
     * @see #_tagsExist(List, Callback)
     */
    private void _tagExists(String tag, final Callback callback) {

        Util.exceptionIfBadTag(tag);

        // The single tag goes through _tagsExist. It counts as existing only when the first
        // returned tag equals it.
        final List<String> tags = new ArrayList<>();
        tags.add(tag);

        _tagsExist(tags, new Callback() {

            @Override
            public void call(Throwable error, Object... args) {

                @SuppressWarnings("unchecked")
                List<String> exists = (List<String>) args[0];
                boolean exist = (
                        exists != null &&
                                0 < exists.size() &&
                                tags.get(0).equals(exists.get(0))
                );

                if (callback != null) {
                    callback.call(error, exist);
                }

            }

        });

    }

    /**
     * Checks which of the supplied tags exist.
     *
     * @param tags     The tags to check.
     * @param callback Callback when Outbox have returned the tag existience.
     */
    private void _tagsExist(List<String> tags, Callback callback) {

        Log.log(LOG_LVL_DEBUG, LOG_CTX_REMOTE,
                "Tags exists check.");

        Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                "Tags exists check: " + tags + ".");

        // The map is keyed by tag, so duplicate tags in the input collapse into one uid in the
        // request.
        Map<String, String> map = new HashMap<>();

        for (String tag : tags) {

            Util.exceptionIfBadTag(tag);

            map.put(tag, hashIfTag(tag));

        }

        List<String> list = new ArrayList<>(map.values());

        Values values = new Values();

        values.put(API_ACTION, "unit.exist");
        values.put(API_UID + "s", list);

        put("rest", values, null, (reply, metadata, outbox) -> {

            Log.log(LOG_LVL_DEBUG, LOG_CTX_REMOTE,
                    "Tags exists check - got response.");

            Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                    "Tags exists check - got response: " + reply + ".");

            Throwable error = null;

            if (API_FAILURE.equals(reply.get(API_RESULT))) {
                String response = TypeTest.get(String.class, reply, API_RESPONSE, API_UNKNOWN);
                error = new Util.OutboxException(response);
            }

            List<String> exists = null;

            if (error == null) {

                exists = new ArrayList<>();

                @SuppressWarnings("unchecked")
                List<String> uids = TypeTest.get(List.class, reply, API_RESPONSE + ".uids", null);

                if (uids != null) {

                    // Returned uids are mapped back to the original tags, so the result holds
                    // tags, not uids. It is an empty list when the response carries no uid list,
                    // and null on failure.
                    for (Map.Entry<String, String> entry : map.entrySet()) {

                        if (uids.contains(entry.getValue())) {
                            exists.add(entry.getKey());
                        }

                    }

                }

            }

            if (callback != null) {
                callback.call(error, exists);
            }

        });

    }

    // -----------------------------------------------------------------------------------------
    // Google Cloud Messaging methods
    // -----------------------------------------------------------------------------------------

    /**
     * @see #_registerForPushNotifications(String, String, boolean, Callback)
     */
    private void _registerForPushNotifications(String addr, String pushId, boolean debug) {
        _registerForPushNotifications(addr, pushId, debug, null);
    }

    /**
     * Adds a received registration id from Google Cloud Messaging service to this address.
     *
     * @param addrs    Address to receive the notifications.
     * @param pushId   Registration id received from the Google Cloud Messaging service.
     * @param callback A callback if you care for the Outbox message result.
     */
    private void _registerForPushNotifications(String addrs, String pushId, boolean debug,
                                               Callback callback) {

        Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                "Registering for push notifications with tag: " + addrs + " and pushid: " + pushId + ".");

        String uid = hashIfTag(addrs);
        Values values = new Values();
        values.put(API_ACTION, "gcm.register");
        values.put(API_UID, uid);
        values.put("pushid", pushId);
        // The flag is sent as the string "yes" or "no", not as a boolean.
        values.put("debug", debug ? "yes" : "no");

        put("rest", values, null, (reply, metadata, outbox) -> {

            Log.log(LOG_LVL_DEBUG, LOG_CTX_REMOTE,
                    "Registering for push notifications - got response.");

            Log.log(LOG_LVL_VERBOSE, LOG_CTX_REMOTE,
                    "Registering for push notifications - got response: " + reply + ".");

            Throwable error = null;

            if (API_FAILURE.equals(reply.get(API_RESULT))) {
                String response = TypeTest.get(String.class, reply, API_RESPONSE, API_UNKNOWN);
                error = new Util.OutboxException(response);
            }

            if (callback != null) {
                callback.call(error);
            }

        });

    }

    // -----------------------------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------------------------

    /**
     * Creates a unique tag for use as a public id.
     *
     * @return Tag for private common use, like private addresses to local inboxes.
     */
    public static String createUniqueTag() {
        return Util.createUniqueTag();
    }

    /**
     * Hashes a tag if it is a tag. Will return an uid (guid) unchanged.
     * Anything else will throw an exception.
     *
     * @return Valid uid.
     */
    @Override
    public String hashIfTag(String maybeTag) {

        // The secret key is passed into the tag hash, so it must be set with setAPIKeys before any
        // call that hashes. Without it the key check throws.
        String secret = options.getString(OPT_SECRET);

        Util.exceptionIfBadAPIKey(secret);

        String uid = Util.hashIfTag(maybeTag, secret);

        // The result must be a valid uid or keyword; anything else throws here instead of being
        // sent.
        Util.exceptionIfBadUIDOrKeyword(uid);

        return uid;
    }

    /**
     * Prepares and starts the Outbox if all credentials are valid.
     */
    protected void run(String uid, String addrs) {

        // Only the first successful call fixes the user uid and the sender alias. Later listen
        // calls keep the earlier identity.
        if (running) {
            Log.log(LOG_LVL_INFO, LOG_CTX_NETWORK, "Outbox already started.");
            return;
        }

        // Both checks run before any state changes, so a bad uid or tag leaves the Outbox not
        // running and the options untouched.
        Util.exceptionIfBadUID(uid);
        Util.exceptionIfBadTag(addrs);

        // OPT_USER and OPT_FROM are stored before the options check so that the check sees the
        // full set. The messenger and api client read the user from here when they are created.
        options.put(OPT_USER, uid);
        options.put(OPT_FROM, addrs);

        Util.exceptionIfBadOptions(options);

        // The flag is set before the messenger is created, so from here on put and api calls pass
        // their started check. A second call to run only logs and returns.
        running = true;

        // Create the messenger
        messenger(true);

        Log.log(LOG_LVL_DEBUG, LOG_CTX_NETWORK, "Outbox started!");
        Log.log(LOG_LVL_VERBOSE, LOG_CTX_NETWORK,
                "Outbox started! With uid: " + uid + " and alias: " + addrs + ".");
    }

    /**
     * With orCreate false, a missing client is reported by NoSuchElementException. Callers such as
     * resume and resign catch it to skip a client that was never made. With true, the client is
     * built from the current options and started once.
     */
    protected ApiClient apiClient(boolean orCreate) throws NoSuchElementException {

        if (apiClient == null) {

            if (!orCreate) {
                throw new NoSuchElementException();
            }

            String publk = options.getString(OPT_PUBLIC);
            String secrt = options.getString(OPT_SECRET);
            String uid = options.getString(OPT_USER);
            String host = options.getString(OPT_HOST);
            Integer port = options.getInt(OPT_PORT);
            apiClient = new ApiClient(notifier, hooks, host, port, publk, secrt, uid);

            apiClient.start();
        }

        return apiClient;

    }

    /**
     * Same contract as apiClient. Options changed by setOptions after creation do not reach a
     * messenger that already exists.
     */
    protected Messenger messenger(boolean orCreate) throws NoSuchElementException {

        if (messenger == null) {

            if (!orCreate) {
                throw new NoSuchElementException();
            }

            String publk = options.getString(OPT_PUBLIC);
            String secrt = options.getString(OPT_SECRET);
            String uid = options.getString(OPT_USER);
            String host = options.getString(OPT_HOST);
            Integer port = options.getInt(OPT_PORT);
            messenger = new Messenger(notifier, hooks, host, port, publk, secrt, uid);

            messenger.start();
        }

        return messenger;

    }

}
