package io.norvimex.outbox;

public class Messenger extends Endpoint
{
	
	/* Static data. */
	public static final String KEY_ACTION = "action";
	public static final String ACT_BIND = "bind";
	public static final String ACT_FETCH = "fetch";


	/* Internal data. */
	protected Values BIND = Values.init(KEY_ACTION, ACT_BIND);
	protected Values FETCH = Values.init(KEY_ACTION, ACT_FETCH);
	protected String BIND_MSG = null;
	protected boolean online = false;

	
	/* Constructor. */
	public Messenger(
		Notifier notifier,
		Hooks hooks,
		String host,
		int port,
		String publik,
		String secret,
		String user)
	{
		super(notifier, hooks, host, port, publik, secret, user);
		
		/* Initialize the bind command. */
		BIND.put("uid", user);
		BIND_MSG = Util.toPacket(BIND.toMap(), publik, secret);
	}
	
	
	/* Metadata methods. */
	@Override
	public void onInput(String buffer)
	{
		/* If this is the first time you get a message back... */
		if (!online)
		{
			/* Now, we're online. */
			Log.log(Outbox.LOG_LVL_INFO, Outbox.LOG_CTX_NETWORK, "Message service connected.");
			online = true;
			
			/* And now fetch. */
			fetch();
		}
		
		// Process the message.
		super.onInput(buffer);

		// Share all the pending messages.
		share();
	}

	
	/* I/O implementation methods. */
	@Override
	public void onConnect()
	{
		Log.log(Outbox.LOG_LVL_INFO, Outbox.LOG_CTX_NETWORK, "From IOListener: connect");
		
		// Reset the buffer.
		buffer = "";
		
		// Cancel first.
		cancel();

		// Bind.
		insertBindCommandInWriteQueue();
		connected = true;
		write();
	}
	
	@Override
	public void onDrop()
	{
		online = false;
		connected = false;
		super.onDrop();
	}

	
	/* Public API. */
	/**
	 * Fetches the latest messages from the server.
	 */
	public void fetch()
	{
		/* Go! */
		// A copy, since History's hook sets the ticket on what is sent.
		add(Values.init(FETCH));
	}
	
	
	/* Core. */
	public void add(Values values)
	{
		Log.log(Outbox.LOG_LVL_INFO, Outbox.LOG_CTX_LOCAL, "Will perform hook: before send.");
		// Outgoing values pass the before-send hooks and then are packed with the public and
		// secret values before queueing.
		hooks.performHook(Hooks.HOOK_BEFORE_SEND, values, Values.init("endpoint", this), (Throwable e, Object... args) -> {
			/* Now add to the main queue. */
			put(Util.toPacket(((Values)args[0]).toMap(), publik, secret));
		});
	}

	public void add(Values payload, Values options)
	{
		Log.log(Outbox.LOG_LVL_INFO, Outbox.LOG_CTX_LOCAL, "Will perform hook: after put.");
		hooks.performHook(Hooks.HOOK_AFTER_PUT, payload, options, (Throwable e, Object... args) -> {

			// Get the local packet.
			Values local = (Values)args[1];
			
			// Set the payload.
			local.put("payload", args[0]);
			
			// And a unique myseq if there isn't one.
			if (!local.containsKey("myseq"))
			{
				local.put("myseq", Util.unique() + "");
			}
			
			/* Now add to the main queue. */
			add(local);
		});
	}

	protected void insertBindCommandInWriteQueue()
	{
		/* Remove a queued bind. */
		queue.remove(BIND_MSG);
		
		/* And re-add at the top. */
		queue.add(0, BIND_MSG);
	}

	protected void share()
	{
		/* Empty the cache. */
		for (Object packet : getClearCache())
		{
			/* Get the local values. */
			Values values = Values.init(packet);
	
			Log.log(Outbox.LOG_LVL_INFO, Outbox.LOG_CTX_LOCAL, "Will perform hook: after receive.");
			// Received packets run after-receive hooks on the whole packet, then before-notify
			// hooks with the payload split from the rest as options.
			hooks.performHook(Hooks.HOOK_AFTER_RECEIVE, values, Values.init("endpoint", this), (Throwable e1, Object... args1) -> {
				
				/* The values are now processed. */
				Values processed = (Values)args1[0];
				if (processed != null)
				{
					// Split off the payload.
					Values payload = processed.getValues("payload");
					if (payload == null)
					{
						payload = new Values();
					}
					// The payload is removed so the notify options carry only the packet's other
					// fields.
					processed.remove("payload");
					Log.log(Outbox.LOG_LVL_INFO, Outbox.LOG_CTX_LOCAL, "Will perform hook: before notify.");
					hooks.performHook(Hooks.HOOK_BEFORE_NOTIFY, payload, processed, (Throwable e2, Object... args2) -> {
	
						/* Now notify. */
						notifier.notify((Values)args2[0], (Values)args2[1]);
	
					});
				}
	
			});
		}
	}

	
	/* Variant implementation methods. */
	@Override
	protected int getLength(String buffer)
	{
		return Util.getPacketLength(buffer);
	}
	
	@Override
	protected String decapitate(String buffer)
	{
		return Util.stripMetaInfo(buffer);
	}
	
	@Override
	protected String getPacket(String buffer)
	{
		// Relies on length having been set from getLength for this buffer.
		return buffer.substring(0, length);
	}
	
	@Override
	protected String getBuffer(String buffer)
	{
		return buffer.substring(length);
	}

}
