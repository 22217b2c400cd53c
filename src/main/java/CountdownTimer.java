/**
 * Play clock measured in real time. Built without a limit it counts up, and getSeconds is the
 * time used so far; built with a limit in seconds it counts down, getSeconds is the time left and
 * isExpired turns true at zero. A new timer stands still until resume, so PlayScreen lets time
 * run only while it is in play (state -1).
 */
public final class CountdownTimer {
    /** Seconds to count down from, or -1 for a timer that counts up. */
    private final int limit;
    /** Milliseconds run before the last pause, including adjustments. */
    private long used;
    /** When the running stretch began, or -1 while paused. */
    private long startedAt = -1;

    public CountdownTimer() {
        this.limit = -1;
    }

    public CountdownTimer(int seconds) {
        this.limit = seconds;
    }

    public final void pause() {
        if (this.startedAt >= 0) {
            this.used += System.currentTimeMillis() - this.startedAt;
            this.startedAt = -1;
        }
    }

    public final void resume() {
        if (this.startedAt < 0) {
            this.startedAt = System.currentTimeMillis();
        }
    }

    /**
     * Charges the seconds to the clock: a counting-up timer shows that many more, a countdown that
     * many fewer.
     */
    public final void adjust(int seconds) {
        this.used += seconds * 1000L;
        if (this.used < 0) {
            this.used = 0;
        }
    }

    private long elapsedMillis() {
        if (this.startedAt < 0) {
            return this.used;
        }
        return this.used + System.currentTimeMillis() - this.startedAt;
    }

    public final boolean isExpired() {
        return this.limit >= 0 && this.getSeconds() <= 0;
    }

    /**
     * The time used for a timer that counts up, else the whole seconds left (a countdown shows
     * 0:01 until the last second has fully run), never below zero.
     */
    public final int getSeconds() {
        long elapsed = this.elapsedMillis();
        if (this.limit < 0) {
            return (int)(elapsed / 1000);
        }
        long left = this.limit * 1000L - elapsed;
        if (left <= 0) {
            return 0;
        }
        return (int)((left + 999) / 1000);
    }

    public final String getText() {
        return format(this.getSeconds());
    }

    /**
     * Minutes and two-digit seconds: 185 gives "3:05".
     */
    public static String format(int totalSeconds) {
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }
        int seconds = totalSeconds % 60;
        return new StringBuffer().append(totalSeconds / 60).append(seconds < 10 ? ":0" : ":").append(seconds).toString();
    }
}
