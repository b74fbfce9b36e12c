package unnamed;

// a countdown timer
public final class Counter extends Entity
{
	public Message stream;

	int lastTime;
	int period; // reset period
	int remaining; // remaining time for the active cycle
	boolean queued; // queued for future dispatch
	boolean linked; // linked in the dispatch list
	boolean active;

	int groupId;

	protected final void update()
	{
		Interpreter.release(stream);
	}

	public Counter()
	{
		super((byte)11);
		// initialize the tick events
		stream = new Message(new byte[] { 48 }, (byte)10);
		stream.flags = 5;
		// initialize the group id
		groupId = Engine.groupId;
	}
	public Counter(int period, boolean autoRestart)
	{
		this();
		this.period = period;
		active = autoRestart;
	}

	public final void schedule()
	{
		// initialize the time value
		if (linked) Engine.timers.removeItem(this); // reset the queue placement
		lastTime = Engine.elapsedTime;
		remaining = period;
		queued = true;
		linked = true;
		// add the counter to the queue
		Engine.timers.add(this);
		Engine.insertTimer(this);
	}

	public final void reschedule(int period, boolean autoRestart)
	{
		this.period = period;
		active = autoRestart;
		schedule();
	}

	public final void unschedule()
	{
		if (linked)
		{
			// remove the counter from the queue
			Engine.timers.removeItem(this);
			linked = false;
		}
		queued = false;
	}

	// interrupts the active tick sequence
	public final void pause()
	{
		if (!linked || !queued) return;
		// save the remaining time
		remaining -= Engine.elapsedTime - lastTime;
		queued = false;
		Engine.removeTimer(this);
	}
	/**
	 * Changes the timeout for the currently active event.
	 * @param delta Amount of time to add to the delay period.
	 */
	public final void advance(int delta)
	{
		if (!linked) return;
		remaining += delta;
		// apply the new values ONLY IF QUEUED
		if (queued) Engine.updateTimer(this);
	}

	// enters a counting sequence
	public final void resume()
	{
		if (!linked || queued) return;
		// the initial timeout will read the remaining period
		lastTime = Engine.elapsedTime - period + remaining;
		// After this first partial cycle, later cycles use the full period.
		remaining = period;
		queued = true;
		Engine.insertTimer(this);
	}

	public final void stop()
	{
		// unschedule the timer
		unschedule();
		// release the event stream
		stream = null;
	}

	// get the expiration time used for queue placement
	protected final long getTime()
	{
		// The queue orders counters by this absolute expiration time.
		return lastTime + remaining;
	}
}
