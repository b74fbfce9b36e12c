/*
 * Runs a message loop: each pass of runLoop takes at most one message from eventQueue and handles
 * it by its flags, then fires the due timers and the gc counter and delivers one recorded key.
 * Timers are kept in an ordered list that postEvent feeds from the front, and widgets are kept
 * sorted by value for key dispatch and painting. Flag-1 messages collect in repaintQueue, and
 * render merges them into clip regions and repaints the covered widgets through their display
 * lists. suspend, resume and shutdown talk to the loop only through the volatile pendingActions
 * bits, and clearResources nulls the shared state, so a new Engine must be built before the loop
 * can run again.
 */
package unnamed;

/**
 * Runtime core: event queue, timers, widget rendering and key dispatch.
 */
public final class Engine extends Entity {

	/** Message */
	private static RingBuffer eventQueue;
	/** Counter */
	static RingBuffer timers;
	/** KeyHandler */
	private static RingBuffer widgets;
	/** Message */
	private static RingBuffer repaintQueue;

	/**
	 * Separate from the timers list. runLoop checks it on every pass and re-arms it every 2000 ms.
	 */
	private static Counter gcTimer;

	private static Rect clipRect;
	private static Rect mergeRect;
	private static Rect screenBounds;

	public static KeyHandler activeWidget;
	public static Message eventTemplate;
	public static Message drawEvent;
	private static DisplayList backBuffer;
	private static int[] drawArgs;

	public static boolean paused;
	private static volatile boolean stopped;
	private static volatile boolean exitRequested;
	/**
	 * Set by pauseGame and cleared when a flag-1 message is handled; while it is set, render draws
	 * the whole screen through drawEvent into backBuffer.
	 */
	private static boolean busy;
	/**
	 * Bit 1 posts command 1 after suspend, bit 2 posts command 2 after resume, and bit 4 posts
	 * command 3 and ends the loop. While any bit is set, no events, timers or keys are processed.
	 */
	private static volatile byte pendingActions;
	private static long startTime;

	/**
	 * Milliseconds since startTime. resume shifts startTime so that paused time is not counted.
	 */
	public static int elapsedTime;
	/**
	 * postEvent stamps this as each message's tag. Messages with another tag wait in the queue
	 * (flag 0) or are dropped (flags 2 and 3).
	 */
	public static int groupId;

	/** key code, repeat count */
	private static int keyState[] = { -128, 0 };
	private static int keyTime;
	/**
	 * Counts presses of the same key that come less than 1000 ms apart.
	 */
	private static int repeatCount;

	public Engine() {
		super((byte) 1);
		Draw.initRects();
		eventQueue = new RingBuffer(16);
		widgets = new RingBuffer(4);
		timers = new RingBuffer(8);
		repaintQueue = new RingBuffer(4);

		// gcTimer lives outside the timers list; runLoop checks it every pass and re-arms it
		// every 2000 ms. Stream flag 4 matches the case runLoop hands to gcIfIdle.
		gcTimer = new Counter();
		gcTimer.stream.flags = 4;
		gcTimer.remaining = 2000;
		gcTimer.period = 2000;
		gcTimer.queued = true;
		gcTimer.active = true;
		gcTimer.lastTime = 0;

		clipRect = new Rect(0, 0, 0, 0);
		mergeRect = new Rect(0, 0, 0, 0);
		screenBounds = new Rect(0, 0, 240, 320);
		activeWidget = null;
		eventTemplate = new Message(new byte[]{ 1 }, (byte) 10);
		drawEvent = new Message(new byte[]{ 0x30, 1 }, (byte) 10);
		backBuffer = new DisplayList(240, 320);
		drawArgs = new int[2];
		drawArgs[0] = ((Entity) backBuffer).handle;

		stopped = false;
		paused = false;
		exitRequested = false;
		busy = false;
		pendingActions = 0;
		startTime = System.currentTimeMillis();
		elapsedTime = 0;
		groupId = 0;
		repeatCount = 0;
		keyTime = 0;
	}

	public static void requestExit() {
		exitRequested = true;
	}

	public static void setGroupId(int value) {
		groupId = value;
	}

	/**
	 *  Removes all events matching the specified group tag.
	 *
	 * @param tag group identifier to clear
	 */
	public static void removeEventsByGroup(int tag) {
		// removeItem closes the gap, so i is only advanced when nothing was removed.
		for (int i = 0; i < eventQueue.count; ) {
			Message msg = (Message) eventQueue.get(i);
			if (msg.tag == tag) {
				eventQueue.removeItem(msg);
				continue;
			}
			i++;
		}
	}

	/**
	 * Scans the timer list for all counters of the given group.
	 */
	public static Counter[] findTimers(int group) {
		// Counts first so the array is sized exactly, and returns null rather than an empty array
		// when no timer matches. The copy loop stops as soon as count entries are found.
		int count = 0;
		for (int i = 0; i < timers.count; ) {
			if (((Counter) timers.get(i)).groupId == group) {
				count++;
			}
			i++;
		}
		if (count == 0) {
			return null;
		}
		Counter[] result = new Counter[count];
		int dest = 0;
		int src = 0;
		while (dest < count) {
			Counter t = (Counter) timers.get(src);
			if (t.groupId == group) {
				result[dest++] = t;
			}
			src++;
		}
		return result;
	}

	public static void postEvent(Message event) {
		event.tag = groupId;
		eventQueue.add(event);
	}

	/**
	 *  The main loop that drives the game runtime.
	 *  This method handles event dispatch, timer ticking, and key dispatch.
	 *
	 */
	public static void runLoop() {
		Cache.load();
		exitRequested = false;
		int savedPc = Interpreter.pc;
		int poll = 0;
		while (!exitRequested) {
			// At most one message is taken per pass, and none while paused or while an action is
			// pending.
			if (!paused && pendingActions == 0 && eventQueue.count > 0) {
				elapsedTime = (int)(System.currentTimeMillis() - startTime);
				Message msg = (Message) eventQueue.remove();
				switch (msg.flags) {
				case 0:
					if (msg.tag == groupId) {
						GameCanvas.game.dispatchEvent(msg);
					} else {
						// A message from another group goes back to the tail, so it waits until
						// groupId matches again.
						eventQueue.add(msg);
					}
					break;
				case 1:
					// All flag-1 replies still queued are moved to repaintQueue in this same pass,
					// so render merges them in one frame.
					repaintQueue.add(msg);
					int i = 0;
					while (i < eventQueue.count) {
						Message m = (Message) eventQueue.get(i);
						if (m.flags == 1) {
							repaintQueue.add(m);
							eventQueue.removeItem(m);
							continue;
						}
						i++;
					}
					busy = false;
					if (GameCanvas.splashing) {
						GameCanvas.splashing = false;
						ByteUtil.ready = true;
					}
					GameCanvas.repaintAndWait();
					break;
				case 2:
				case 3:
					if (ByteUtil.ready && msg.tag == groupId) {
						GameCanvas.game.dispatchEvent(msg);
					}
					break;
				case 4:
					Engine.gcIfIdle();
					break;
				case 5:
					// argCache[0] indexes the game object table as a Counter, and the message is
					// dispatched only while that counter is linked.
					if (((Counter) GameCanvas.game.objects[msg.argCache[0]]).linked) {
						GameCanvas.game.dispatchEvent(msg);
					}
					break;
				case 7:
					MrcValidator.instance.cancel();
					break;
				default:
					System.out.println("unknown event type!");
					break;
				}
			}
			// Yields the thread on every fourth pass.
			if (++poll > 3) {
				Thread.yield();
				poll = 0;
			}
			if (pendingActions != 0) {
				if ((pendingActions & 1) != 0) {
					pendingActions = (byte)(pendingActions & ~1);
					Engine.postCommand(1);
				}
				if ((pendingActions & 2) != 0) {
					pendingActions = (byte)(pendingActions & ~2);
					Engine.postCommand(2);
				}
				if ((pendingActions & 4) != 0) {
					// Bit 4 is not cleared, because exitRequested ends the loop at the next check.
					Engine.postCommand(3);
					Engine.clearResources();
					stopped = true;
					exitRequested = true;
				}
			}
			if (exitRequested || paused || pendingActions != 0) continue;
			elapsedTime = (int)(System.currentTimeMillis() - startTime);
			Counter c = gcTimer;
			if (c.getTime() <= elapsedTime) {
				eventQueue.add(c.stream.cloneWithArgs(new int[]{ c.handle }));
				c.lastTime = elapsedTime;
				c.remaining = c.period;
			}
			// Queued counters sit at the front, ordered by getTime, ahead of unqueued ones, so
			// only the front needs checking. An inactive counter fires once, is marked unqueued
			// and is moved to the tail. An active one is re-armed and moved back past the queued
			// counters due before its new time.
			while (timers.count > 0) {
				Counter tFront = (Counter) timers.get(0);
				if (!tFront.queued) break;
				if (tFront.getTime() > elapsedTime) break;
				Engine.postEvent(tFront.stream.cloneWithArgs(new int[]{ tFront.handle }));
				if (!tFront.active) {
					timers.removeItem(tFront);
					tFront.queued = false;
					timers.add(tFront);
					continue;
				}
				tFront.lastTime = elapsedTime;
				tFront.remaining = tFront.period;
				long insertTime = tFront.getTime();
				int insertionPoint = 0;
				while (++insertionPoint < timers.count) {
					Counter c2 = (Counter) timers.get(insertionPoint);
					if (!c2.queued || c2.getTime() >= insertTime) break;
					timers.set(insertionPoint - 1, c2);
				}
				timers.set(insertionPoint - 1, tFront);
			}
			// -128 means no key is waiting. The key is cleared even when it is not delivered.
			// Without an active widget, widgets get it from the highest index down, and only those
			// that are active and enabled.
			if (keyState[0] != -128) {
				if (ByteUtil.ready) {
					if (activeWidget != null) {
						activeWidget.handleKey(keyState[0], keyState[1] != 0);
					} else {
						int idx = widgets.count;
						while (--idx >= 0) {
							KeyHandler w = (KeyHandler) widgets.get(idx);
							if (w.active && w.enabled) {
								w.handleKey(keyState[0], keyState[1] != 0);
							}
						}
					}
				}
				keyState[0] = -128;
			}
		}
		// Restores the interpreter's pc, which the dispatched handlers may have moved.
		Interpreter.pc = savedPc;
	}

	/**
	 * Always collects the game heap. System.gc runs only when every queued message is a flag-4 gc
	 * event and the front timer is unqueued or due more than 1000 ms later; with no timers it does
	 * not run.
	 */
	static void gcIfIdle() {
		GameCanvas.game.heap.collectGarbage();
		boolean onlyGcEvents = true;
		int i = -1;
		while (++i < eventQueue.count) {
			Message m = (Message) eventQueue.get(i);
			if (m.flags != 4) {
				onlyGcEvents = false;
				break;
			}
		}
		if (onlyGcEvents && timers.count > 0) {
			Counter c = (Counter) timers.get(0);
			// collect only when no timer is due within the next second
			if (!c.queued || c.getTime() - elapsedTime > 1000L) {
				System.gc();
			}
		}
		Thread.yield();
	}

	/**
	 * During the splash only a throttled repaint is asked for. Otherwise the first call sets busy
	 * and repaints synchronously, and later calls do nothing until a flag-1 message clears busy.
	 */
	protected static void pauseGame() {
		if (GameCanvas.splashing) {
			GameCanvas.repaintThrottled();
			return;
		}
		if (!busy) {
			busy = true;
			GameCanvas.repaintAndWait();
		}
	}

	public static void render() {
		if (busy) {
			// The draw event receives the backBuffer handle and 0, then the whole 240x320 screen
			// is replayed and the buffer is emptied.
			drawArgs[1] = 0;
			Message evt = drawEvent.cloneWithArgs(drawArgs);
			GameCanvas.game.dispatchEvent(evt);
			clipRect.set(0, 0, 240, 320);
			Draw.executeCommands(backBuffer, clipRect);
			backBuffer.reset();
			return;
		}
		if (repaintQueue.count == 0) return;
		Rect anchor = (Rect) GameCanvas.game.objects[((Message) repaintQueue.get(0)).argCache[2]];
		clipRect.setFrom(anchor);
		Rect result = clipRect;
		RingBuffer merged = new RingBuffer(repaintQueue.count);
		Message msg;
		while ((msg = (Message) repaintQueue.remove()) != null) {
			KeyHandler widget;
			Rect clipped = (Rect) GameCanvas.game.objects[msg.argCache[2]];
			// Each request's Rect object is clipped to the screen in place; one that falls fully
			// off screen is skipped, and the rest widen the union held in clipRect.
			if (!Rect.intersect(clipped, clipped, screenBounds)) continue;
			Rect.union(result, result, clipped);
			widget = (KeyHandler) GameCanvas.game.objects[msg.argCache[0]];
			// Clearing the list's clip forces the widget's display list to be rebuilt below.
			widget.displayList.clip = null;
			boolean novel = true;
			// Rect.contains decides whether the new rectangle is dropped or replaces ones already
			// held, so nested rectangles are not repainted twice.
			for (int k = 0; k < merged.count; k++) {
				Rect existing = (Rect) merged.get(k);
				if (Rect.contains(clipped, existing)) {
					novel = false;
					break;
				}
				if (Rect.contains(existing, clipped)) {
					merged.removeItem(existing);
					k--;
				}
			}
			if (novel) merged.add(clipped);
		}
		int unionArea = result.width * result.height;
		int sumArea = 0;
		int overlapArea = 0;
		for (int a = 0; a < merged.count; a++) {
			Rect ra = (Rect) merged.get(a);
			sumArea += ra.width * ra.height;
			for (int b = a + 1; b < merged.count; b++) {
				if (Rect.intersect(mergeRect, ra, (Rect) merged.get(b))) {
					overlapArea += mergeRect.width * mergeRect.height;
				}
			}
		}
		// Falls back to one union rectangle when it is less than 120% of the summed areas, or when
		// overlaps exceed 30% of them. Two adjacent 100x100 areas give a union of 20000, which is
		// below 24000, so they merge. Two 10x10 areas in opposite corners give a union of 76800,
		// so they stay separate.
		if (unionArea < (sumArea * 120) / 100 || overlapArea > (sumArea * 30) / 100) {
			// The union is copied into mergeRect because clipRect is reused as scratch below.
			mergeRect.setFrom(result);
			merged.clear();
			merged.add(mergeRect);
		}
		int ri = -1;
		while (++ri < merged.count) {
			Rect region = (Rect) merged.get(ri);
			int wi = widgets.count;
			KeyHandler w;
			// Searches downward for the top widget that is not the 0xFF00FF colour and lies inside
			// the region; painting starts there, so widgets below it are skipped. Index 0 is the
			// lowest start.
			while (--wi > 0) {
				w = (KeyHandler) widgets.get(wi);
				if (w.color != 0xFF00FF && Rect.contains(region, w.bounds)) break;
			}
			while (wi < widgets.count) {
				w = (KeyHandler) widgets.get(wi++);
				if (!w.enabled) continue;
				Rect widgetRect = w.bounds;
				DisplayList list = w.displayList;
				if (!Rect.intersect(clipRect, widgetRect, region)) continue;
				// The display list is rebuilt through the widget's paint message only when it has
				// no clip or its clip does not cover the area now needed.
				if (list.clip == null || !Rect.contains(clipRect, list.clip)) {
					list.reset();
					list.clip = new Rect(clipRect);
					GameCanvas.game.dispatchEvent(w.paintMessage.cloneWithArgs(new int[]{ w.handle, list.handle, list.clip.handle }));
				}
				Draw.translate(widgetRect.x, widgetRect.y);
				// Drawing happens in widget-local coordinates, and both translations are undone
				// after the commands run.
				clipRect.translate(-widgetRect.x, -widgetRect.y);
				if (w.color != 0xFF00FF) {
					Draw.setClipRect(Draw.originX + clipRect.x, Draw.originY + clipRect.y, clipRect.width, clipRect.height);
					Draw.fillRectColor(Draw.originX + clipRect.x, Draw.originY + clipRect.y, clipRect.width, clipRect.height, w.color);
				}
				Draw.executeCommands(list, clipRect);
				clipRect.translate(widgetRect.x, widgetRect.y);
				Draw.translate(-widgetRect.x, -widgetRect.y);
			}
		}
	}

	public static KeyHandler createWidget(Rect bounds) {
		KeyHandler w = new KeyHandler(bounds);
		Engine.insertWidget(w);
		return w;
	}

	/**
	 * Insertion sort by value; a widget whose value equals an existing one's is placed after it.
	 */
	protected static void insertWidget(KeyHandler widget) {
		widgets.add(widget);
		int pos;
		for (pos = widgets.count - 2; pos >= 0; pos--) {
			KeyHandler other = (KeyHandler) widgets.get(pos);
			if (other.value <= widget.value) break;
			widgets.set(pos + 1, other);
		}
		widgets.set(pos + 1, widget);
	}

	public static void removeWidget(KeyHandler widget) {
		widgets.removeItem(widget);
		widget.displayList.reset();
	}

	/**
	 * Does nothing unless the timer is already in the list. Moves it forward past counters that
	 * are unqueued or due later than it.
	 */
	protected static void insertTimer(Counter timer) {
		int i = timers.count;
		while (--i >= 0) {
			if (timer == timers.get(i)) break;
		}
		if (i < 0) return;
		long deadline = timer.getTime();
		while (--i >= 0) {
			Counter c = (Counter) timers.get(i);
			if (c.queued && c.getTime() <= deadline) break;
			timers.set(i + 1, c);
		}
		timers.set(i + 1, timer);
	}

	/**
	 * Shifts the queued counters that follow it one place left and puts the timer right after
	 * them, without changing its queued flag.
	 */
	protected static void removeTimer(Counter timer) {
		int i = -1;
		while (++i < timers.count) {
			if (timer == timers.get(i)) break;
		}
		if (i == timers.count) return;
		while (++i < timers.count) {
			Counter t = (Counter) timers.get(i);
			if (!t.queued) break;
			timers.set(i - 1, t);
		}
		timers.set(i - 1, timer);
	}

	/**
	 * Moves the timer back past the queued counters due earlier than its new time.
	 */
	protected static void updateTimer(Counter timer) {
		int i = -1;
		while (++i < timers.count) {
			if (timer == timers.get(i)) break;
		}
		if (i == timers.count) return;
		long deadline = timer.getTime();
		while (++i < timers.count) {
			Counter c = (Counter) timers.get(i);
			if (!c.queued || c.getTime() >= deadline) break;
			timers.set(i - 1, c);
		}
		timers.set(i - 1, timer);
	}

	private static void postCommand(int tag) {
		Message msg = Engine.eventTemplate.cloneWithArgs(new int[]{ tag });
		GameCanvas.game.dispatchEvent(msg);
	}

	public static void suspend() {
		if (paused) {
			return;
		}
		paused = true;
		MidiPlayer.pause();
		if ((pendingActions & 4) == 0) {
			// Assigning 1 drops a pending resume bit, unless a shutdown is pending.
			pendingActions = 1;
		}
	}

	public static void resume() {
		if (!paused) {
			return;
		}
		startTime = System.currentTimeMillis() - elapsedTime;
		// startTime is shifted before paused is cleared, so runLoop's next elapsedTime excludes the pause.
		paused = false;
		if ((pendingActions & 4) == 0) {
			pendingActions = (byte)(pendingActions | 2);
		}
	}

	public static void recordKey(int keyCode) {
		// Pressing the same key at 500 ms and again at 900 ms gives repeatCount 1.
		if (keyCode == keyState[0] && elapsedTime - keyTime < 1000) {
			repeatCount++;
		} else {
			repeatCount = 0;
		}
		keyTime = elapsedTime;
		keyState[0] = keyCode;
		keyState[1] = repeatCount;
	}

	public static void releaseResources() {
		if (Cache.objects != null) {
			// Releases cached objects from index Cache.getCount(4) to the end, then everything
			// still queued, every timer and widget, and the shared templates.
			int start = Cache.getCount(4);
			int j = Cache.objects.length - 1;
			while (j >= start) {
				Interpreter.release(Cache.objects[j]);
				--j;
			}
		}
		int m = eventQueue.count - 1;
		while (m >= 0) {
			Interpreter.release(eventQueue.get(m));
			--m;
		}
		int k = repaintQueue.count - 1;
		while (k >= 0) {
			Interpreter.release(repaintQueue.get(k));
			--k;
		}
		int j = timers.count - 1;
		while (j >= 0) {
			Interpreter.release(timers.get(j));
			--j;
		}
		int n = widgets.count - 1;
		while (n >= 0) {
			Interpreter.release(widgets.get(n));
			--n;
		}
		Interpreter.release(Engine.eventTemplate);
		Interpreter.release(Engine.drawEvent);
		Interpreter.release(Engine.backBuffer);
	}

	public static void shutdown() {
		if (GameCanvas.failed) {
			Engine.clearResources();
			stopped = true;
			exitRequested = true;
			return;
		}
		// When the loop has already exited, the stop command is sent here. Otherwise bit 4 is set
		// and this call spins until runLoop, running on another thread, sets stopped.
		if (exitRequested) {
			Engine.postCommand(3);
			Engine.clearResources();
			stopped = true;
			return;
		}
		pendingActions = 4;
		while (!stopped) {
			Thread.yield();
		}
	}

	/**
	 * After this, the queues and rects are null until a new Engine is constructed.
	 */
	private static void clearResources() {
		eventQueue = null;
		timers = null;
		widgets = null;
		repaintQueue = null;
		gcTimer = null;
		clipRect = null;
		mergeRect = null;
		screenBounds = null;
		activeWidget = null;
		eventTemplate = null;
		drawEvent = null;
		backBuffer = null;
		drawArgs = null;
		MidiPlayer.stop();
		Cache.clear();
		Draw.releaseRects();
		MrcValidator.instance = null;
		Track.workA = null;
		Track.workB = null;
		Track.workC = null;
		Scene.tmpRect = null;
	}

}
