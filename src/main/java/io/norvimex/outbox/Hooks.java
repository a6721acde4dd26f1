package io.norvimex.outbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements hooks that can alter incoming values before they are handled by
 * the library.
 *
 */
public class Hooks
{
	
	/* Static data. */
	public static final String HOOK_AFTER_PUT = "afterPut";
	public static final String HOOK_BEFORE_SEND = "beforeSend";
	public static final String HOOK_AFTER_RECEIVE = "afterReceive";
	public static final String HOOK_BEFORE_NOTIFY = "beforeNotify";

	
	/* Internal data. */
	protected Map<String,List<Pair>> hooks  = new HashMap<String,List<Pair>>();

	
	/**
	 * Registers a hook to be called whenever a local event is generated.
	 * <p>
	 * Every time a new local event needs to be recorded,
	 * library hooks are run to allow the payload to be altered.
	 * @param filter A hook-specific filter that is used to determine whether the hook will
	 * be called for a given event.
	 * @param hook the hook to run.
	 */
	public void afterPut(Filter filter, Hook hook)
	{
		registerHook(HOOK_AFTER_PUT, filter, hook);
	}

	/**
	 * Registers a hook to be called right before an event is to be sent to the server.
	 * <p>
	 * Every time data needs to be sent to the server,
	 * library hooks are run to allow the payload to be altered.
	 * @param filter A hook-specific filter that is used to determine whether the hook will
	 * be called for a given event.
	 * @param hook the hook to run.
	 */
	public void beforeSend(Filter filter, Hook hook)
	{
		registerHook(HOOK_BEFORE_SEND, filter, hook);
	}
	
	/**
	 * Registers a hook to be called after an event is received.
	 * <p>
	 * Every time new data is downloaded from the server,
	 * library hooks are run to allow the payload to be altered.
	 * This hook is called before the notify hook.
	 * @param filter A hook-specific filter that is used to determine whether the hook will
	 * be called for a given event.
	 * @param hook the hook to run.
	 */
	public void afterReceive(Filter filter, Hook hook)
	{
		registerHook(HOOK_AFTER_RECEIVE, filter, hook);
	}
	
	/**
	 * Registers a hook to be called when you are about to be notified of an event.
	 * <p>
	 * Every time you are about to get notified about an event (received or sent),
	 * library hooks are run to allow the payload to be altered.
	 * This hook is called after the after receive hook.
	 * @param filter A hook-specific filter that is used to determine whether the hook will
	 * be called for a given event.
	 * @param hook the hook to run.
	 */
	public void beforeNotify(Filter filter, Hook hook)
	{
		registerHook(HOOK_BEFORE_NOTIFY, filter, hook);
	}

	
	/* Public hook management methods. */	
	/**
	 * Registers a hook for an event.
	 * @param key the event for which to register the hook.
	 * @param filter the hook's filter.
	 * @param hook the hook to register.
	 */
	public void registerHook(String key, Filter filter, Hook hook)
	{
		Log.log(Outbox.LOG_LVL_INFO, Outbox.LOG_CTX_UNDEFINED, "Registering hook: " + key + ".");

		// Cache the filter and the hook;
		Pair pair = new Pair(filter, hook);
		// Lists are created on first registration; registering the same pair twice adds it twice
		// and it then runs twice.
		List<Pair> pairs = hooks.get(key);
		if (pairs == null)
		{
			pairs = new ArrayList<Pair>();
			hooks.put(key, pairs);
		}
		
		// Cache the filter/hook pair.
		pairs.add(pair);
	}

	/**
	 * Removes a hook from the list of hooks listening for a certain event.
	 * If both the filter and the hook are reported, a full match is required
	 * to be removed. If the filter is not reported,
	 * only the hook must match for a hook to be removed.
	 * @param key the event for which to unregister the hook.
	 * @param filter the filter to unregister.
	 * @param hook the hook to unregister.
	 */
	public void unregisterHook(String key, Filter filter, Hook hook)
	{
		Log.log(Outbox.LOG_LVL_DEBUG, Outbox.LOG_CTX_TRANSPORT, "Unregistering hook: " + key + ".");
		
		List<Pair> pairs = hooks.get(key);
		if (pairs == null)
		{
			pairs = new ArrayList<Pair>();
		}
		
		for (int i = 0; i < pairs.size(); ++i)
		{
			// If it matches...
			Pair pair = pairs.get(i);
			// Pairs are compared by identity, not equals; a null filter argument matches any
			// filter, so every registration of this hook under the key is removed.
			if (pair.hook == hook && (filter == null || pair.filter == filter))
			{
				// Remove the pair.
				pairs.remove(i--);
			}
		}
	}

	
	/* Core library methods. */
	/**
	 * Performs a hook.
	 * @param key the key under which the hook(s) have been registered.
	 * @param payload the payload of the hook.
	 * @param options the hook's options.
	 * @param callback the process' callback
	 */
	public void performHook(String key, Values payload, Values options, final Callback callback)
	{
		Log.log(Outbox.LOG_LVL_DEBUG, Outbox.LOG_CTX_UNDEFINED, "Performing hook: " + key + ".");
		Log.log(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_UNDEFINED, "Performing hook: " + key + " with payload: " + payload + " and options: " + options + ".");
		
		// No nulls!
		if (payload == null)
		{
			payload = new Values();
		}
		if (options == null)
		{
			options = new Values();
		}

		// Get the internal hooks.
		List<Pair> hooks_internal = hooks.get(key);
		if (hooks_internal == null)
		{
			hooks_internal = new ArrayList<Pair>();
		}
		
		// The end of the chain hands the result back to the caller.
		Callback last = (Throwable e, Object... args) -> {
			// Now send it back up.
			if (1 < args.length)
			{
				callback.call(null, args[0], args[1]);
			}
		};

		// Wrap in order, so the last registered hook runs first.
		for (Pair pair : hooks_internal)
		{
			// If there's a filter...
			if (pair.filter != null)
			{
				// Call it and return early if
				// appropriate.
				if (!pair.filter.call(payload, options))
				{
					// Skip the hook.
					continue;
				}
			}
			
			// Do it already.
			last = new Hookback(pair.hook, last)
			{
				@Override
				public void call(Throwable e, Object... args)
				{
					// Now, call the hook with the
					// updated payload and options.
					if (1 < args.length)
					{
						// A hook that never invokes its callback stops the chain, and later hooks
						// and the caller never run.
						hook.call(
							(Values)args[0],
							(Values)args[1],
							this.callback);
					}
				}
			};
		}
		
		// Kick off the chain.
		last.call(null, payload, options);
	}

	
	/* Subclasses. */
	protected class Hookback implements Callback
	{
		/**
		 * The hook to run and the next callback in the chain, which receives the hook's output.
		 */
		public Hook hook;
		public Callback callback;
		
		public Hookback(Hook hook, Callback callback)
		{
			this.hook = hook;
			this.callback = callback;
		}

		@Override
		public void call(Throwable e, Object... args)
		{
			// Nothing to do here.
		};
	}

	
	protected class Pair
	{
		public Filter filter;
		public Hook hook;
		
		public Pair(Filter filter, Hook hook)
		{
			this.filter = filter;
			this.hook = hook;
		}
	}

	/**
	 * Implementations must pass the possibly altered payload and options, in that order, as the
	 * callback's first two arguments.
	 */
	public static interface Hook
	{
		void call(Values payload, Values options, Callback callback);
	}

}
