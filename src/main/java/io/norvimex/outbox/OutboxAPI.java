/*
 * Declares the client's public operations: API keys and options, hooks, message history, resume
 * and resign, sending by put or publish, attaching and detaching inboxes, and listening and
 * subscribing to addresses. Overloads of one name differ only by trailing arguments, and the
 * interface itself fixes no defaults or call order for them.
 */
package io.norvimex.outbox;

/**
 * What Outbox offers, and CryptoBox with it.
 */
public interface OutboxAPI {

    void setAPIKeys(String publk, String secrt);

    void setOptions(Values options);

    Hooks hooks();

    void startHistory();

    void startHistory(String ticket);

    void startHistory(String ticket, Callback save);

    void stopHistory();

    void fetchHistory();

    void resume();

    void resign();

    void put(String addrs, Values values);

    void put(String addrs, Values values, Values custom);

    void put(String addrs, Values values, Values custom, Inbox inbox);

    void publish(String addrs, Values values, Values custom);

    void publish(String addrs, Values values, Values custom, Inbox inbox);

    void attachInbox(Inbox inbox);

    void attachInbox(Filter filter, Inbox inbox);

    void detachInbox(Inbox inbox);

    void detachInbox(Filter filter, Inbox inbox);

    void listen(String addrs);

    void listen(String tag, String addrs);

    void subscribe(String addrs, String address);

    void subscribe(String addrs, String address, Callback callback);

    void unsubscribe(String addrs, String address);

    void unsubscribe(String addrs, String address, Callback callback);

    /**
     * Unlike Util.hashIfTag, takes no secret argument.
     */
    String hashIfTag(String maybeTag);
}
