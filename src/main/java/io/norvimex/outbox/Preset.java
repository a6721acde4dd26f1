package io.norvimex.outbox;

/**
 * A preset is a simple way to create a partial send options structure that can be used to
 * reply to a received message from an Inbox callback.
 * <p>
 * Put methods swap the "to" and "from" fields of the received message, carry over its
 * "yourseq" field and send to its origin.
 */
public class Preset extends Outbox {

    /**
     * This is the Outbox that actually sends. The state this Preset inherits is not used by the
     * put methods below.
     */
    protected Outbox outbox;

    protected String to;
    protected String from;
    protected String your;
    protected String origin;

    /**
     * Preset constructor.
     *
     * @param outbox  Instance taking the outband.
     * @param inband  Payload of the received message.
     * @param outband Options of the received message, from which the reply fields are taken.
     */
    public Preset(Outbox outbox, Values inband, Values outband) {

        this.outbox = outbox;
        this.to = outband.getString(KEY_TO);
        this.from = outband.getString(KEY_FROM);
        this.your = outband.getString(KEY_SEQ_YOUR);
        this.origin = outband.getString("origin");
    }

    public void put(Values values) {

        Values custom = new Values();

        // To and from are swapped so that the reply goes back to the sender, and yourseq carries
        // the received sequence back.
        custom.put(KEY_TO, from);
        custom.put(KEY_FROM, to);
        custom.put(KEY_SEQ_YOUR, your);

        outbox.put(origin, values, custom);

    }

    public void put(Values values, Values custom) {

        if (custom == null) {
            custom = new Values();
        }

        // The caller's custom Values is changed, and any to, from or yourseq it already held is
        // overridden.
        custom.put(KEY_TO, from);
        custom.put(KEY_FROM, to);
        custom.put(KEY_SEQ_YOUR, your);

        outbox.put(origin, values, custom);

    }

    public void put(Values values, Values custom, Inbox inbox) {

        if (custom == null) {
            custom = new Values();
        }

        custom.put(KEY_TO, from);
        custom.put(KEY_FROM, to);
        custom.put(KEY_SEQ_YOUR, your);

        outbox.put(origin, values, custom, inbox);

    }

    /**
     * The two-argument form bypasses the preset fields and sends unchanged to the given address.
     */
    @Override
    public void put(String addrs, Values values) {

        outbox.put(addrs, values);

    }

}
