package unnamed;

// an animated sprite that plays the segments of a track
public final class Sprite2 extends Sprite
{
	// type id is determined by the track
	public final short getId() { return track.index; }
	// the listener and the trajectory are reached only through this sprite, so the collector marks them here
	protected final void update() { Interpreter.release(listener); Interpreter.release(trajectory); }

	/**
	 * The track supplies the type id and the frame rectangles; replacing it through setTrack
	 * resets the segment index.
	 */
	private Track track; // track to draw
	private Rect offset; // frame within track
	private int segmentIndex; // currently playing track segment
	private int startPos;
	public int segmentLength;
	private int orientation;
	private boolean endReached = false;
	// listeners (optional)
	public Message listener = null;
	public Trajectory trajectory = null; // to follow

	public Sprite2(Track track, int x, int y, int z)
	{
		super((byte)20);
		this.track = track;
		offset = new Rect(0, 0, 0, 0);
		this.orientation = 0; // default value
		offsetX = (short)x;
		offsetY = (short)y;
		offsetZ = (short)z;

		visible = true;
		bounds = new Rect(0, 0, 0, 0);
		changed = true; // tick me!
	}

	protected final short[] getFrames() { return null; }

	private void selectSegment(int index, int pos)
	{
		// restart the track unless the same looping segment is already selected
		if (index != segmentIndex || track.getSegmentMode(index) != 2)
		{
			// startPos is subtracted from each tick position, so playback restarts at the
			// segment's first frame.
			segmentIndex = index;
			startPos = pos;
			// determine animation length to estimate moving speed
			segmentLength = track.getEndTime(index) - track.getStartTime(index);
			endReached = false;
			// Event 0 is posted on every real selection change, before any frame is drawn.
			if (listener != null) fireEvent((byte)0);
		}
	}
	protected final boolean handleTick(int pos)
	{
		// position within segment
		pos -= startPos;
		// track playback parameters
		int time = track.getEndTime(segmentIndex) - track.getStartTime(segmentIndex), mode = track.getSegmentMode(segmentIndex);

		// rescale if the stored length exceeds the segment's length
		if (segmentLength > time) pos = pos * time / segmentLength;

		// Mode 2 wraps the position so the segment loops. Mode 1 with a listener holds the last
		// frame.
		if (mode == 2) pos %= time;
		else if (listener != null && mode == 1)
		{
			if (pos >= time)
			{
				// Clamp to the last frame. Event 1 fires only once per selection because
				// endReached is cleared only in selectSegment.
				pos = time - 1;
				if (!endReached)
				{
					endReached = true;
					fireEvent((byte)1);
				}
			}
		}
		Rect frame;
		// A null frame makes the tick report false and leaves the previous offset in place.
		if ((frame = track.evaluate(track.getStartTime(segmentIndex) + pos, (byte)orientation)) == null) return false;
		offset.setFrom(frame);
		return true;
	}
	protected final boolean handleEvent(int cameraZ, int eventTime)
	{
		// are we following a trajectory?
		if (trajectory != null) return false;
		// find the segment that covers this depth
		int y = offsetZ - cameraZ, n = track.getSegmentCount(), old = segmentIndex;
		for (int i = 0; i < n; i++)
		{
			// The comparison is half-open, so a y equal to a segment's end belongs to the next
			// segment.
			if (track.getStartTime(i) <= y && y < track.getEndTime(i))
			{
				selectSegment(i, eventTime);
				if (i != old)
				{
					// apply new segment
					return true;
				}
				else return false;
			}
		}
		return false;
	}
	protected final void updateBounds()
	{
		bounds.set(posX - track.originX + offset.x, posY - track.originY + offset.y, offset.width, offset.height);
	}
	protected final void render(DisplayList dl, Rect dirtyRegion)
	{
		// both group bounds and drawn rectangle must be translated
		dirtyRegion.translate(track.originX - posX, track.originY - posY);
		dl.appendGroup(posX - track.originX, posY - track.originY, dirtyRegion);
		track.draw(dl);
		dl.endGroup();
		// restore the initial dirty region!
		dirtyRegion.translate(posX - track.originX, posY - track.originY);
	}
	public final void setTrack(Track newTrack, int segment, int positionX, int startPos, int orientation)
	{
		if (newTrack != track)
		{
			track = newTrack;
			// An index of -1 never matches a real segment, so the next selectSegment call always
			// restarts, even on a looping segment.
			segmentIndex = -1;
		}
		this.orientation = orientation;
		// select cursor segment
		if (segment < 0)
		{
			segment = 0;
			// select the closest segment by comparing distance
			int d, delta = Integer.MAX_VALUE, n;
			// With zero or one segment the search is skipped and segment 0 is used.
			if ((n = track.getSegmentCount()) > 1)
			{
				short[] tiles;
				for (int i = 0; i < n; i++)
				{
					tiles = ((Animation)track.readObject(track.findFrame(i), 0, 7)).tiles;
					if (orientation == 4)
					{
						d = Geometry.distance(tiles[2], tiles[3], tiles[0], tiles[1]);
					}
					else d = Geometry.distance(tiles[0], tiles[3], tiles[2], tiles[1]);
					// find closest segment
					if (d < positionX)
					{
						// Strict comparisons keep the first segment found at the smallest distance
						// from positionX.
						if (positionX - d < delta)
						{
							delta = positionX - d;
							segment = i;
						}
					}
					else if (d - positionX < delta)
					{
						delta = d - positionX;
						segment = i;
					}
				}
			}
		}
		selectSegment(segment, startPos);
	}
	private void fireEvent(byte event)
	{
		Engine.postEvent(listener.cloneWithArgs(new int[] { event }));
	}
}
