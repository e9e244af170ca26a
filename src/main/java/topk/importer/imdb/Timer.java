package topk.importer.imdb;

/**
 * A timer that calls alarm once its deadline has passed, unless it is
 * cancelled first. All timers share one TimerManager thread, which keeps
 * them in a list sorted by deadline.
 */
public abstract class Timer {

    /** The manager shared by all timers. */
    static final TimerManager manager = new TimerManager();

    /** Time in milliseconds at which the alarm is due. */
    long deadline;

    /** Neighbours in the manager's list. */
    Timer next, prev;

    /** Set by the manager when the alarm fires. */
    boolean isExpired;

    /** A periodic timer is registered again after each alarm. */
    boolean periodic;

    /** Milliseconds between the alarms of a periodic timer. */
    long interval;

    /**
     * Sets the timer to go off millis milliseconds from now; a timer that is
     * already set is moved to the new deadline.
     *
     * @param millis milliseconds until the alarm.
     * @param periodic whether the alarm repeats every millis milliseconds.
     */
    public void set(long millis, boolean periodic) {
        // Periodic and interval are stored before registering, so they are in place when the
        // manager next looks at this timer.
        this.periodic = periodic;
        this.interval = millis;
        // Cleared so that a timer that has already fired can be set again.
        isExpired = false;
        // The manager gets an absolute wall-clock deadline: now plus millis.
        manager.register(this, System.currentTimeMillis() + millis);
    }

    /**
     * Takes the timer out of the manager, so its alarm does not fire.
     */
    public void cancel() {
        manager.delete(this);
    }

    /**
     * Called by the manager once the deadline has passed.
     */
    protected abstract void alarm();
}
