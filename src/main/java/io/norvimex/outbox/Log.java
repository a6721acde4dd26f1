package io.norvimex.outbox;

/**
 * Prints the lines at or above the level, in the contexts of the bitmask, given to init. Silent
 * until init. Levels and contexts are Outbox's LOG_LVL_* and LOG_CTX_*.
 */
public class Log {

    /**
     * MAX_VALUE and an empty mask keep every line silent until init.
     */
    protected static volatile int level = Integer.MAX_VALUE;
    protected static volatile int contexts = 0;

    public static void init(int level, int contexts) {
        Log.level = level;
        Log.contexts = contexts;
    }

    /**
     * The message is formatted with String.format only when args are given.
     */
    public static void log(int level, int context, String message, Object... args) {
        // A line prints only if its level is at least the set one and its context shares a bit
        // with the mask.
        if (level < Log.level || (context & contexts) == 0) {
            return;
        }
        // Without args the message prints as is, so a '%' in it needs no escaping.
        System.out.println(args.length == 0 ? message : String.format(message, args));
    }

    /**
     * Shortens a long text for a log line.
     */
    public static String cut(String text) {
        // A 250-character text keeps its first 200 and gains "...", 203 in all.
        return text.length() <= 200 ? text : text.substring(0, 200) + "...";
    }
}
