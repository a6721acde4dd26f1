/*
 * Runs posted tasks on one thread in order of due time. post adds a Timer under a semaphore and
 * wakes the loop. runOnce runs every due timer, then waits on the monitor until the next timer is
 * due or a wakeup arrives. runOrPost runs a task directly when called on the thread started by
 * runInBackground.
 */
package io.norvimex.outbox;

import java.util.PriorityQueue;
import java.util.concurrent.Semaphore;

public class EventLoop {

    protected final PriorityQueue<Timer> timers = new PriorityQueue<>();
    protected volatile boolean exit = false;
    protected boolean woken = false;

    protected Thread thread = null;
    public void runInBackground() {
        if(thread == null) {
            thread = new Thread(this::run, "Thread-EventLoop");
            thread.start();
        }
    }
    public void run() {
        while(!exit) {
            runOnce();
        }
        // Resets the flag so run can be entered again after an exit.
        exit = false;
    }
    public void runOnce() {
        long timeout = triggerExpiredTimers(System.currentTimeMillis());
        synchronized(this) {
            try {
                // A timeout of 0 means wait until notified, which happens when timers are empty. A
                // wakeup since the timers were checked skips the wait, so its post is not missed.
                if(!woken) {
                    this.wait(timeout);
                }
            } catch(InterruptedException e) {}
            woken = false;
        }
    }
    public void wakeup() {
        synchronized(this) {
            woken = true;
            this.notify();
        }
    }
    public void exit() {
        this.exit = true;
        wakeup();
    }

    /**
     * Guards timers and the sub and last counters between the loop thread and the posting threads.
     */
    protected Semaphore timerSemaphore = new Semaphore(1);
    protected void takeTimerLock() {
        while(true) {
            try {
                timerSemaphore.acquire();
                break;
            } catch(InterruptedException e) {}
        }
    }
    protected void giveTimerLock() {
        timerSemaphore.release();
    }

    protected long triggerExpiredTimers(long now) {
        takeTimerLock();
        while(!timers.isEmpty()) {
            Timer timer = timers.peek();
            if(timer.expiration > now) {
                giveTimerLock();
                return timer.expiration - now;
            }
            // The lock is released while the task runs, so the task may post new timers without
            // blocking on the non-reentrant semaphore.
            timers.poll();
            giveTimerLock();
            timer.runnable.run();
            takeTimerLock();
        }
        giveTimerLock();
        return 0;
    }

    public void post(Runnable runnable) {
        post(0, runnable);
    }

    long sub = 0;
    long last = 0;
    public void post(int timeout, Runnable runnable) {
        takeTimerLock();
        long expiration = System.currentTimeMillis() + timeout;
        // sub numbers the posts that land on the same millisecond as the previous post, so equal
        // expirations run in posting order: three posts at time T get sub 0, 1 and 2.
        if(last == expiration) {
            sub++;
        } else {
            sub = 0;
        }
        last = expiration;
        timers.add(new Timer(sub, expiration, runnable));
        giveTimerLock();
        wakeup();
    }

    public void runOrPost(Runnable runnable) {
        // thread stays null until runInBackground is called, so before that every call posts.
        if(Thread.currentThread().equals(thread)) {
            runnable.run();
        } else {
            post(0, runnable);
        }
    }

    protected static final class Timer implements Comparable<Timer> {
        public final long sub;
        public final long expiration;
        public final Runnable runnable;

        public Timer(long sub, long expiration, Runnable runnable) {
            this.sub = sub;
            this.expiration = expiration;
            this.runnable = runnable;
        }

        @Override
        public int compareTo(Timer other) {
            if(this.expiration == other.expiration) {
                return this.sub > other.sub? 1: this.sub < other.sub? -1: 0;
            }
            return this.expiration > other.expiration? 1: this.expiration < other.expiration? -1: 0;
        }

        @Override
        public boolean equals(Object other) {
            return false;
        }
        @Override
        public int hashCode() {
            return 0;
        }
    }
}
