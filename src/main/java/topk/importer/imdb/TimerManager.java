/*
 * Daemon thread, started by its constructor, that fires Timer alarms in deadline order. Pending
 * timers form a doubly linked list from first to last, sorted by ascending deadline. register
 * reinserts a timer and wakes the thread. The thread waits until the earliest deadline and calls
 * alarm, then re-registers periodic timers at now plus interval and unlinks the others.
 */
package topk.importer.imdb;

class TimerManager extends Thread {
    Timer first, last;
    static final int FOREVER = 60000;

    public TimerManager() {
        super("Timer Manager");
        setDaemon(true);
        start();
    }
	
    public synchronized void register(Timer t, long deadline) {
        t.deadline = deadline;
        delete(t);
        Timer u=first;
        for(;;) {
	        if (u==null) {
		    if (last!=null) { 
			last.next = t; t.prev = last; t.next = null;
			last = t;
		    }
		    else {  
			last = t;
			first = t;
		    }
		    break;
		}
		// Strict less-than puts a new timer after existing ones with the same deadline, so timers
		// with equal deadlines fire in registration order.
		if (t.deadline<u.deadline) {
		    if (u.prev!=null)
			u.prev.next = t;
		    else
			first = t;
		    t.prev = u.prev;
		    t.next = u;
		    u.prev = t;
		    break;
		}
		u=u.next;
        }
	
        notifyAll();
    }
	
    public synchronized void delete(Timer t) {
        if (t.next!=null) t.next.prev = t.prev;
        if (t.prev!=null) t.prev.next = t.next;
        if (t==last)  last  = t.prev;
        if (t==first) first = t.next;
        t.next = null;
        t.prev = null;
    }
	
    public synchronized void run() {
        for(;;) {
	        try {
			while (first!=null) {
			    Timer t = first;
			    long now = System.currentTimeMillis();
			    if (t.deadline<=now) {
				try {
				    t.isExpired=true;
				    t.alarm();
				} catch (Throwable e) {
				    if (e instanceof ThreadDeath) throw (ThreadDeath)e;
				    e.printStackTrace();
				}
				if (t.periodic) {
				    register(t, now+t.interval);
				} else {
				    delete(t);
				}
			    } else {
				wait(t.deadline-now);
			    }
			}
			wait(FOREVER);
	        }
        catch(InterruptedException e) {}
        }
    }    
}
