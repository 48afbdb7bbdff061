/*
 * Playback keeps a current Animation, a frame index and a fixed-point position inside that frame;
 * advance moves the position and steps frames, while repeats counts the passes left. Constructors
 * and copyTo go through init, which adjusts FrameCache use counts and then calls play, which picks
 * the frame set and calls resetTo. drawAt combines renderer state from Assets.getCanvas() with the
 * animation's tracks and either renders the frame ops or blits one cached bitmap; paint wraps it
 * for a given Graphics.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite that plays frame sets and can cache composited frames
 * in pooled buffers.
 */
public class Sprite
{
	/**
	 * Frame sets for play to choose from; null when the sprite holds a single Animation in
	 * current.
	 */
	private Animation[] frames;
	private Animation  current;
	/**
	 * index is the frame in current; subPos is the position inside it with FRAC_BITS fractional
	 * bits.
	 */
	private int        index;
	private int        subPos;
	/**
	 * When set, leftover time is dropped at each frame change so every frame starts at its
	 * beginning.
	 */
	private boolean    snap;
	/**
	 * -2 follows the animation's own loop flag; other values are copied into repeats by resetTo.
	 */
	private int        direction;
	/**
	 * -1 endless, 0 finished, otherwise counted down at each wrap.
	 */
	private int        repeats;
	private boolean    reversed;
	
	private static boolean cacheEnabled = true;
	private static Vector activeBuffers;
	private static Vector freeBuffers;
	
	public static int FRAC_BITS = 10;
	public static int FRAC_ONE = 1 << FRAC_BITS;
	/**
	 * Playback rate in the same fixed point; FRAC_ONE is normal speed.
	 */
	private int     speed = FRAC_ONE;
	/**
	 * Completed wraps since the last resetTo.
	 */
	private int     loopCount;
	
	public Sprite(int animId)
	{
		this(FrameCache.loadFrameDefault(animId));
	}
	
	public Sprite(int[] animIds)
	{
		this(FrameCache.loadFrameList(animIds));
	}
	
	/**
	 * A one-element list is stored as a single Animation, so play later ignores its sequence
	 * argument.
	 */
	public Sprite(Animation[] animList)
	{
		if (animList.length == 1)
			init(null, animList[0], -2);
		else
			init(animList, null, -2);
	}
	
	public Sprite(Animation animation)
	{
		init(null, animation, -2);
	}
	
	/**
	 * reversedStart picks direction -1, which resetTo turns into endless repeats, or 1, a single
	 * pass.
	 */
	public Sprite(Animation[] animList, boolean reversedStart)
	{
		if (animList.length == 1)
			init(null, animList[0], reversedStart ? -1 : 1);
		else
			init(animList, null, reversedStart ? -1 : 1);
	}
	
	public Sprite(Animation animation, boolean reversedStart)
	{
		init(null, animation, reversedStart ? -1 : 1);
	}
	
	public Sprite()
	{
	}
	
	/**
	 * Direction -2 is rebuilt with the plain constructors; any other direction maps to -1 if it
	 * equals -1, else to 1.
	 */
	public Sprite copy()
	{
		if (direction == -2)
		{
			if (frames == null)
				return new Sprite(current);
			else
				return new Sprite(frames);
		}
		else
		{
			if (frames == null)
				return new Sprite(current, direction == -1);
			else
				return new Sprite(frames, direction == -1);
		}
	}
	
	/**
	 * Releases what this sprite held, raises FrameCache use counts for the new animations, then
	 * starts sequence 0 with snapping on.
	 */
	private void init(Animation[] animList, Animation anim, int dir)
	{
		if (frames != null)
			dispose();
		else if (current != null)
			current.releaseFrames();
		
		frames = animList;
		
		if (frames != null)
		{
			for (int i = frames.length; --i >= 0; )
				FrameCache.adjustUseCounts(frames[i], 1);
		}
		else
		{
			FrameCache.adjustUseCounts(anim, 1);
			current = anim;
		}
		
		play(0, dir, true);
	}
	
	/**
	 * Sets the given sprite up with this sprite's frame sets and direction.
	 */
	public void copyTo(Sprite sprite)
	{
		// With a frame list, init ignores current and play picks sequence 0.
		sprite.init(frames, current, direction);
	}
	
	public int getFrameCount()
	{
		return current.getFrameCount();
	}
	
	public int getSequenceLength()
	{
		return current.getTotalLength();
	}
	
	public int getElapsed()
	{
		// Whole ticks into the current pass: the start of the current frame plus the integer part
		// of subPos.
		return current.getFrameStart(index) + (subPos >> FRAC_BITS);
	}
	
	public Animation getFrameSet()
	{
		return current;
	}
	
	public Glyph[] getFrameParts()
	{
		return current.getFrame(index).getFrames();
	}
	
	public Glyph getPart(int id)
	{
		return current.getFrame(index).findFrame(id);
	}
	
	public void setTime(int time)
	{
		// Repeating sequences wrap the time and others clamp it: length 40 and time 95 give target
		// 15 and loopCount 2.
		int target = time;
		int length = getSequenceLength();
		boolean repeating = isRepeating();
		if (repeating)
			target %= length;
		else if (target > length)
			target = length;
		
		resetTo(0);
		boolean oldSnap = snap;
		int oldSpeed = speed;
		// Snap and speed are overridden so advance moves exactly target ticks, then restored.
		snap = false;
		speed = FRAC_ONE;
		advance(target);
		speed = oldSpeed;
		snap = oldSnap;
		
		if (repeating)
			loopCount = time / length;
	}
	
	public void advance(int time)
	{
		if (repeats == 0)
			return;
		
		// Scales ticks into fixed point: at FRAC_ONE, 3 ticks become 3072.
		if (time > 0)
		{
			time *= speed;
			if (time == 0 && speed > 0)
				time = 1;
		}
		
		if (!reversed)
		{
			int frameLength = current.getFrameLength(index);
			subPos += time;
			// wrap back into the non-negative range after an overflow
			if (subPos < 0)
				subPos -= Integer.MIN_VALUE;
			
			// Steps through as many frames as the position covers: frame length 3, subPos 0 and 4
			// ticks give 4096, reduced by 3072 to 1024 in the next frame. A length of
			// Integer.MAX_VALUE is never reached, since subPos >> FRAC_BITS stays below 2^21.
			while (subPos >> FRAC_BITS >= frameLength)
			{
				int frameSpan = frameLength << FRAC_BITS;
				subPos -= frameSpan;
				if (snap)
					subPos = 0;
				
				int frameCount = current.getFrameCount();
				index++;
				if (index >= frameCount)
				{
					// A finished last pass pins the sprite to the final unit of its last frame.
					if (repeats > 0)
						repeats--;
					if (repeats == 0)
					{
						index = frameCount - 1;
						subPos = frameSpan - 1;
						return;
					}
					index = 0;
					loopCount++;
				}
				frameLength = current.getFrameLength(index);
			}
		}
		else
		{
			// The position runs down and each underflow moves to the previous frame, wrapping to
			// the last frame while passes remain.
			subPos -= time;
			while (subPos < 0)
			{
				index--;
				if (index == -1)
				{
					if (repeats > 0)
						repeats--;
					if (repeats == 0)
					{
						index = 0;
						subPos = 0;
						return;
					}
					index = current.getFrameCount() - 1;
					loopCount++;
				}
				int frameLength = current.getFrameLength(index);
				// Integer.MAX_VALUE stays unshifted so it cannot overflow.
				if (frameLength != Integer.MAX_VALUE)
					frameLength <<= FRAC_BITS;
				subPos += frameLength;
				if (snap)
					subPos = frameLength - 1;
			}
		}
	}
	
	public boolean isAnimated()
	{
		return current.hasTracks();
	}
	
	/**
	 * Track 1 holds the x offset and track 2 the y offset, sampled at the elapsed time.
	 */
	public int getOffsetX()
	{
		if (isAnimated())
			return current.getTrackValue(1, getElapsed(), isRepeating());
		return 0;
	}
	
	public int getOffsetY()
	{
		if (isAnimated())
			return current.getTrackValue(2, getElapsed(), isRepeating());
		return 0;
	}
	
	public void drawAt(int x, int y)
	{
		Animation animation = current;
		
		AnimationFrame animFrame = animation.getFrame(index);
		
		int[][] frameData = animFrame.getOps();
		if (frameData.length == 0)
			return; // nothing to draw

		// Blend colour, rotation and scale come from the shared canvas and are combined with this
		// animation's tracks.
		GameCanvas renderer = Assets.getCanvas();
		
		final int clearColor = -8355712;
		
		int blendColor = renderer.getBlendColor();
		int rotation = renderer.getRotation();
		int scaleX = renderer.getScaleX();
		int scaleY = renderer.getScaleY();
		
		int currentTime = getElapsed();
		boolean animated = isAnimated();
		
		if (animated)
		{
			x += getOffsetX();
			y += getOffsetY();
			
			boolean repeating = isRepeating();
			
			int rotationShift = animation.getTrackValue(5, currentTime, repeating);
			
			// Track 0 supplies the blend colour only while the renderer holds this sentinel.
			if (blendColor == clearColor)
				blendColor = animation.getTrackValue(0, currentTime, repeating);
			
			// Tracks 3 and 4 scale in units of 1/1024: scale 1024 with track 512 gives 512; track
			// 5 adds to rotation.
			int horizontalScaling = animation.getTrackValue(3, currentTime, repeating);
			int verticalScaling = animation.getTrackValue(4, currentTime, repeating);
			
			rotation += rotationShift;
			scaleX = (scaleX * horizontalScaling) >> 10;
			scaleY = (scaleY * verticalScaling) >> 10;
		}
		
		if ((blendColor & ~0x00FFFFFF) == 0)
			return; // opacity is zero
		
		// State pushed here is popped on each exit path below.
		if (animated)
		{
			renderer.saveState();
			renderer.setBlendColor(blendColor);
			renderer.setRotation(rotation);
			renderer.setScale(scaleX, scaleY);
		}
		
		int renderOffsetX = animation.getBaseX();
		int renderOffsetY = animation.getBaseY();
		
		int transform = 0;
		
		boolean usesSingleFrame = false;
		
		boolean deferredRender = false;
		
		ClipCanvas layerSource = null;
		
		// A single op with code 1 is one whole FrameCache bitmap; its arguments give the draw
		// offset and the bitmap id.
		if (frameData.length == 1) // only one bitmap to render
		{
			int[] bmCmdArgs = frameData[0];
			if (bmCmdArgs[0] == 1)
			{
				usesSingleFrame = true;
				deferredRender = true;
				renderOffsetX = -bmCmdArgs[1];
				renderOffsetY = -bmCmdArgs[2];
				layerSource = FrameCache.getBitmap(bmCmdArgs[3]);
			}
		}
		
		// Time since resetTo including finished loops: elapsed 15, loop 2, length 40 give 95.
		int lifePos = currentTime + getLoopCount() * animation.getTotalLength();
		
		// Any other frame is rendered op by op straight to the canvas.
		if (!deferredRender)
		{
			animation.renderFrame(x, y, lifePos);
			if (animated)
				renderer.restoreState();
			return;
		}

		boolean cacheable = isCacheEnabled() && animation.isVisible();

		if (!usesSingleFrame)
		{
			int sizeX = animation.getWidth();
			int sizeY = animation.getHeight();
			
			boolean skipComposite = false;
			
			if (cacheable)
			{
				layerSource = animFrame.getSize();
				if (!animFrame.hasEffectOps())
					skipComposite = renderer.contains(layerSource);
			}
			else
			{
				// not cacheable: composite into a pooled buffer
				animFrame.clearSize();
				layerSource = acquireBuffer(sizeX, sizeY);
			}
			
			if (!skipComposite)
			{
				renderer.saveState();
				int oldPri = renderer.getIndex();
				renderer.flush();
				renderer.setPriority(oldPri);
				renderer.attachAt(layerSource, sizeX, sizeY);
				renderer.setOrigin(0, 0);
				renderer.setTarget(layerSource);
				
				animation.renderFrame(renderOffsetX, renderOffsetY, lifePos);
				renderer.restoreState();
			}
		}
		
		int oldOriginX = renderer.getOriginX();
		int oldOriginY = renderer.getOriginY();
		
		// The bitmap lands at x and y plus the op offsets, with anchor 20 (TOP | LEFT), under a
		// temporary origin restored right after.
		renderer.setOrigin(x, y);
		renderer.drawImage(layerSource, -renderOffsetX, -renderOffsetY, transform, 20);
		
		renderer.setOrigin(oldOriginX, oldOriginY);
		
		if (!cacheable && !usesSingleFrame)
		{
			// check compositing buffer back in
			activeBuffers.removeElement(layerSource);
			freeBuffers.addElement(layerSource);
		}
		
		if (animated)
			renderer.restoreState();
	}
	
	/**
	 * Takes the last pooled canvas at least as large as requested, otherwise creates one 20%
	 * larger (50 by 7 gives 60 by 8); a larger canvas is clipped to the requested size, and the
	 * result goes into activeBuffers.
	 */
	private static ClipCanvas acquireBuffer(int minSizeX, int minSizeY)
	{
		if (activeBuffers == null)
		{
			activeBuffers = new Vector();
			freeBuffers = new Vector();
		}
		
		boolean foundFit = false;
		ClipCanvas layerSource = null;
		
		for (int i = freeBuffers.size(); --i >= 0; )
		{
			layerSource = (ClipCanvas) freeBuffers.elementAt(i);
			layerSource.clearClip();
			if (minSizeX <= layerSource.getWidth() && minSizeY <= layerSource.getHeight())
			{
				freeBuffers.removeElementAt(i);
				foundFit = true;
				break;
			}
		}
		
		// no suitable layer found: fallback = make a larger one
		if (!foundFit)
		{
			int sizeX = (minSizeX * 12) / 10;
			int sizeY = (minSizeY * 12) / 10;
			
			layerSource = new ClipCanvas(sizeX, sizeY);
		}
		
		if (minSizeX != layerSource.getWidth() || minSizeY != layerSource.getHeight())
			layerSource.setClip(0, 0, minSizeX, minSizeY);
		
		activeBuffers.addElement(layerSource);
		return layerSource;
	}
	
	/**
	 * Routes drawAt through g by swapping the canvas's Graphics and restoring it afterwards.
	 */
	public void paint(Graphics g, int x, int y)
	{
		GameCanvas canvas = Assets.getCanvas();
		
		Graphics gOld = canvas.getGraphics();

		canvas.setGraphics(g);
		drawAt(x, y);
		canvas.setGraphics(gOld);
	}
	
	public void play(int seq, int dir, boolean snap)
	{
		if (frames != null)
			current = frames[seq];
		
		direction = dir;
		this.snap = snap;
		if (!reversed)
			resetTo(0);
		else
			resetTo(getFrameCount() - 1);
	}
	
	public int indexOfFrame()
	{
		if (frames == null)
			return 0;
		
		for (int i = 0; ; i++)
			if (current == frames[i]) return i;
	}
	
	public int getFrameSetSize()
	{
		if (frames == null)
			return (current != null) ? 1 : 0;
		
		return frames.length;
	}
	
	public void resetTo(int startAt)
	{
		// Restarts at frame startAt with loopCount 0; direction -2 gives endless repeats for a
		// looped animation and one pass otherwise.
		index = startAt;
		loopCount = 0;
		if (direction == -2) // -2 = normal animation
		{
			if (current.isLooped())
				repeats = -1;
			else
				repeats = 1;
		}
		else
			repeats = direction;
		
		if (!reversed)
			subPos = 0;
		else
			subPos = (current.getFrameLength(startAt) << FRAC_BITS) - 1;
		return;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public boolean isFinished()
	{
		return (repeats == 0);
	}
	
	public int getLeftBound()
	{
		return current.getCropX();
	}
	
	public int getTopBound()
	{
		return current.getCropY();
	}
	
	public int getRightBound()
	{
		return current.getCropWidth();
	}
	
	public int getBottomBound()
	{
		return current.getCropHeight();
	}
	
	public int getFrameOffsetX(int frame)
	{
		return current.getFrame(frame).getWidth();
	}
	
	public int getFrameOffsetY(int frame)
	{
		return current.getFrame(frame).getHeight();
	}
	
	public int getCurrentOffsetX()
	{
		return getFrameOffsetX(index);
	}
	
	public int getCurrentOffsetY()
	{
		return getFrameOffsetY(index);
	}
	
	public void dispose()
	{
		// Each animation releases its frames before FrameCache.releaseUnused evicts what is no
		// longer used.
		if (frames != null)
		{
			for (int i = frames.length; --i >= 0; )
				frames[i].releaseFrames();
			FrameCache.releaseUnused();
			frames = null;
		}
		else if (current != null)
		{
			current.releaseFrames();
			FrameCache.releaseUnused();
		}
		current = null;
	}
	
	public boolean isRepeating()
	{
		// False during the last counted pass.
		if (repeats == -1)
			return true;
		
		return (repeats > 1);
	}
	
	public static boolean isCacheEnabled()
	{
		return cacheEnabled;
	}
	
	public void setPosition(int dir)
	{
		// Replays the same frame set with the new direction, then seeks back to the same elapsed
		// time; setTime recomputes loopCount.
		int lastTime = getElapsed();
		play(indexOfFrame(), dir, snap);
		setTime(lastTime);
	}
	
	public int getLoopCount()
	{
		return loopCount;
	}
}
