import javax.microedition.lcdui.Graphics;

/**
 * Simple top-down focus cursor for the map.
 * <p>
 * This class draws a small focus sprite at the computed ({@link #focusX},
 * {@link #focusY}) position and enforces movement constraints using a provided
 * {@link WorldCamera} target.
 * <p>
 * Movement is cell-based (16-pixels steps). Use the {@code onKey} handler to
 * update directional intents.
 * 
 */
public class Camera {

	/** flag to disable the cursor and its movement */
	public static boolean enabled = true;
	private static Sprite sprite;
	/**
	 * Stays true until init(t) has run; isInitialized() returns its negation.
	 */
	private static boolean init = true;
	/** cursor X coordinate in screen pixels */
	private static int viewX;
	/** cursor Y coordinate in screen pixels */
	private static int viewY;
	/**
	 * Copied from viewX/viewY in follow(). These are the values painted and reported to listeners.
	 */
	private static int focusX;
	private static int focusY;
	/** currently pressed direction, -1 when none */
	private static int pendingDir = -1;
	/**
	 * true if any direction is active (a key is pressed), use {@link #stopMove()} to stop
	 * the movement.
	 */
	public static boolean moving;
	/**
	 * true when slow step mode is applied, e.g. when a movement starts after
	 * being idle
	 */
	public static boolean slow = true;
	/**
	 * Milliseconds held since the last repeated step. It is reset on each step and by stopMove().
	 */
	private static int moveTimer = 0;
	/** controller used to read map bounds and convert between pixels/tiles */
	public static WorldCamera target;
	/** flag set when the camera position changed */
	private static boolean needsRedraw;
	private static boolean flagN;
	private static boolean overSign;
	

	public static boolean isInitialized() {
		return !init;
	}

	/**
	 * Call this method before using this class. Inits internal state
	 * based on a target map controller.
	 * <p>
	 * The cursor starts on the hero's position (with some offset).
	 * 
	 * @param t
	 *            map controller used for pixel/tile conversions.
	 */
	public static void init(final WorldCamera t) {
		sprite = SpriteCache.getSprite(131283, true);
		final Actor h = Hero.getMarker();
		// place camera on the sprite
		viewX = t.toScreenX(h.getPosX()) + 8;
		viewY = t.toScreenY(h.getPosY()) + 8;

		// target is set last, and follow() returns early while it is still null.
		target = t;
		init = false;
	}

	/**
	 * @return current X position (pixels) of the focus.
	 */
	public static int getX() {
		return focusX;
	}

	/**
	 * @return current Y position (pixels) of the focus.
	 */
	public static int getY() {
		return focusY;
	}

	/**
	 * Game time processing, repeats the step of a held direction key.
	 * 
	 * @param l
	 *            delta time in milliseconds since last call
	 */
	public static void tick(final int l) {
		// With no direction held, no time builds up.
		if (pendingDir != -1) {
			advanceMove(l);
		}
	}

	private static void advanceMove(final int l) {
		if (moving && pendingDir != -1) {
			// The first repeat waits 270 ms, then one step every 100 ms. The time check runs
			// before l is added, so a step fires on the tick after the threshold is reached.
			if ((slow && moveTimer >= 270) || (!slow && moveTimer >= 100)) {
				slow = false;
				moveTimer = 0;
			} else {
				moveTimer += l;
				return;
			}

			stepMove();
		}
	}

	/**
	 * Perform one movement step according to {@link #pendingDir}.
	 * <p>
	 * When a step would move the cursor outside the screen bounds the hero is
	 * moved instead.
	 */
	private static void stepMove() {

		final int width = Assets.getScreenWidth();
		final int height = Assets.getScreenHeight();

		// Only the four direction codes set by onKey move anything.
		switch (pendingDir) {
		case 50:
			// A step that would come within 8 px of the edge moves the hero one cell instead of
			// the cursor.
			if (viewY - 16 < 8) {
				revertStep(pendingDir);
			} else {
				viewY -= 16;
			}
			break;
		case 52:
			if (viewX - 16 < 8) {
				revertStep(pendingDir);
			} else {
				viewX -= 16;
			}
			break;
		case 54:
			// When the map is already at its maximum X, the cursor may go up to width - 8;
			// otherwise it stops short of width - 16. With width 240, the cursor reaches 232 or
			// 208.
			final boolean lastNot = (int) (target.getMaxX() - target.getX()) == 0;
			if (viewX + 16 >= width - 16
					&& (!lastNot || viewX + 16 > width - 8)) {
				revertStep(pendingDir);
			} else {
				viewX += 16;
			}
			break;
		case 56:
			final boolean lastYEmpty = (int) (target.getMaxY() - target.getY()) == 0;
			if (viewY + 16 >= height - 16
					&& (!lastYEmpty || viewY + 16 > height - 8)) {
				revertStep(pendingDir);
			} else {
				viewY += 16;
			}
			break;
		default:
			break;

		}
		// Set even when the hero moved, so follow() still notifies listeners.
		needsRedraw = true;
	}

	private static void revertStep(final int d) {
		// move the hero
		Actor h = Hero.getMarker();
		switch (d) {
		case 50:
			h.setPosition(h.getPosX(), h.getPosY() - 16);
			break;
		case 52:
			h.setPosition(h.getPosX() - 16, h.getPosY());
			break;
		case 54:
			h.setPosition(h.getPosX() + 16, h.getPosY());
			break;
		case 56:
			h.setPosition(h.getPosX(), h.getPosY() + 16);
			break;
		default:
			break;

		}
	}

	/**
	 * Notify external UI components that the camera moved.
	 */
	public static void notifyMoved() {
		final int state = GameFlow.getState();
		// Only states 13 and 2 receive the new position.
		if (state == 13 ||state == 2) {
			final int x = focusX;
			final int y = focusY;
			if (state == 13) {
				GameFlow.getHallPlacer().onCameraMoved(x,y);
			} else{
				GameFlow.getMapController().moveTo(x,y);
			}
		}
	}

	/**
	 * recenter the camera
	 */
	public static void follow() {

		if(target == null){
			return;// still initializing
		}
		
		final int width = Assets.getScreenWidth();
		final int height = Assets.getScreenHeight();

		// Top-left corner of the view in map pixels. Java's % keeps the sign, so mx is negative
		// when x1 is negative.
		final int x1 = (int) target.getX() - width / 2;
		final int y1 = (int) target.getY() - height / 2;

		// align on the grid (offset +8)
		final int mx = x1 % 16;
		final int my = y1 % 16;
		// keep the current absolute position and update it when crossing a new
		// cell
		final int xp = (((viewX - mx) / 16) * 16) + 8;
		// Snaps to the 16 px cell grid. For example, x1 = 37 gives mx = 5, and viewX = 60 becomes
		// ((55 / 16) * 16) + 8 + 5 = 61.
		final int yp = (((viewY - my) / 16) * 16) + 8;

		// re-apply the remainder shift
		viewX = xp + mx;
		viewY = yp + my;

		focusX = viewX;
		focusY = viewY + 0;

		// Sign check and listeners run only once per step, not every frame.
		if (needsRedraw) {
			needsRedraw = false;
			checkOverSign();
			notifyMoved();
		}

	}

	/**
	 * Key handler: set or clear directional intent based on key id.
	 * <p>
	 * Only directional key codes are handled. Other keys are ignored.
	 * 
	 * @param k
	 *            unused
	 * @param type
	 *            0 for a press, 1 for a release
	 * @param type2
	 *            key code
	 */
	public static void onKey(int k, int type, int type2) {
		if (!enabled)
			return;
		if (type == 0) {
			if (type2 == 52) {
				pendingDir = 52;
				moving = true;
			} else if (type2 == 54) {
				pendingDir = 54;
				moving = true;
			} else if (type2 == 50) {
				pendingDir = 50;
				moving = true;
			} else if (type2 == 56) {
				pendingDir = 56;
				moving = true;
			}
			// The first step happens at once on press; repeats come from tick().
			if (moving){
				stepMove();
			}
		} else if (type == 1) {
			// key released
			stopMove();
		}

	}

	/**
	 * slow is set back so the next press waits the longer 270 ms before repeating.
	 */
	public static void stopMove() {
		moving = false;
		slow = true;
		pendingDir = -1;
		moveTimer = 0;
	}

	/**
	 * Paints the focus sprite at the current focus position
	 * 
	 * @param g
	 *            Canvas graphics context.
	 */
	public static void paint(final Graphics g) {
		if (sprite != null) {
			if (enabled) {
				sprite.paint(g, focusX, focusY);
			}
		}
	}

	public static boolean isN() {
		return flagN;
	}
	
	public static boolean isOverSign(){
		return overSign;
	}

	public static void clearOver() {
		overSign = false;
		updateSign(false);
	}

	private static void updateSign(boolean b) {
		UiLayout.updateLowerState();
	}

	/**
	 * Checks whether the cursor lies over the sign area and refreshes it when
	 * this changes.
	 */
	public static void checkOverSign() {
		// Outside state 0, or before the tutorial is finished, overSign keeps its previous value.
		if (GameFlow.getState() != 0 || !Tutorial.isFinished()) {
			return;
		}
		
		final boolean backup = overSign;
		
		int x1 = UiLayout.getLowerTop(); 
		int x2 = UiLayout.getUpperTop();
		
		int len = UiLayout.getCellHeight();
		
		int upper = UiLayout.getLowerLeft() + UiLayout.getTopY();
		
		// The row counts as hit within 8 px above and below it.
		int upr = 8;
		if (focusX < x1 || focusX > upper || focusY < x2 - upr
				|| focusY > x2 + len + upr) {
			overSign = false;
		}else{
			if (focusX < x1 || focusX > upper) {
				overSign = false;
			}else{
				overSign = true;
			}
		}
		// The lower UI is refreshed only when overSign changes, in either direction.
		if (!backup && overSign) {
			updateSign(true);
		}else if (backup && !overSign) {
			updateSign(false);
		}
	}
}
