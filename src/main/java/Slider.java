/**
 * Base class for simple GUI components.
 */
public abstract class Slider {

	/** Parent grid metrics. */
	private GridMetrics owner;

	/** Anchor coordinates in cell space. */
	private int offsetX, offsetY;

	/** Dimensions of the element. */
	private int extentX, extentY;

	/** Flag indicating that the element must be redrawn. */
	private boolean dirty;

	/** Container holding this element. */
	private Slider parent;

	/** Whether logic updates are active. */
	private boolean enabled = true;

	/** Whether rendering is active. */
	private boolean visible = true;

	/** Half of the X anchor given to {@link #setAnchor(int, int)}. */
	private int anchorX;

	/** Half of the Y anchor given to {@link #setAnchor(int, int)}. */
	private int anchorY;

	public Slider() {
		super();
		// Stored halved, so (0, 0) stays 0.
		this.setAnchor(0, 0);
	}

	/** Mark the element as outdated so it is drawn again. */
	public void invalidate() {
		// Marks every ancestor dirty. A parent cycle would recurse without end.
		dirty = true;
		if (parent != null) {
			parent.invalidate();
		}
	}

	/** Attach this drawable to a parent container. */
	public void setParent(Slider parent) {
		this.parent = parent;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	/**
	 * 
	 * @return X size
	 */
	public int getExtentX() {
		return extentX;
	}

	/**
	 * 
	 * @return Y size
	 */
	public int getExtentY() {
		return extentY;
	}

	/**
	 * Set the X anchor coordinate.
	 * 
	 * @param offsetX new anchor X position
	 */
	public void setOffsetX(int offsetX) {
		// The owner is updated and the element invalidated only when the value changes.
		if (this.offsetX != offsetX) {
			this.offsetX = offsetX;
			if (owner != null) {
				owner.setOffsetX(offsetX);
			}
			invalidate();
		}
	}

	/**
	 * Set the Y anchor coordinate.
	 * 
	 * @param offsetY new anchor Y position
	 */
	public void setOffsetY(int offsetY) {
		if (this.offsetY != offsetY) {
			this.offsetY = offsetY;
			if (owner != null) {
				owner.setOffsetY(offsetY);
			}
			invalidate();
		}
	}


	/**
	 * Update the width, clamped by the owner's limits.
	 * 
	 * @param imgx new width
	 */
	public void setExtentX(int imgx) {
		if (owner != null) {
			// Clamped between owner columns and cell width, and min wins. With columns 2 and cell
			// width 10, 15 becomes 10 and 1 becomes 2.
			imgx = Math.min(Math.max(imgx, owner.getColumns()),
					owner.getCellWidth());
			owner.setExtentX(imgx);
		}
		this.extentX = imgx;
		invalidate();
	}

	/**
	 * Update the height, clamped by the owner's limits.
	 * 
	 * @param imgy new height
	 */
	public void setExtentY(int imgy) {
		if (owner != null) {
			imgy = Math.min(Math.max(imgy, owner.getRows()),
					owner.getCellHeight());
			owner.setExtentY(imgy);
		}
		this.extentY = imgy;
		invalidate();
	}

	/**
	 * Sets the extents, not the offsets.
	 */
	public void setOffset(int imgx, int imgy) {
		this.setExtentX(imgx);
		this.setExtentY(imgy);
	}

	/**
	 * Enable or disable logic updates.
	 */
	public void setEnabledFlag(boolean enabled) {
		this.enabled = enabled;
	}

	public void setAnchor(final int x, final int y) {
		// >> 1 rounds toward negative infinity: 5 becomes 2, -5 becomes -3.
		this.anchorX = x >> 1;
		this.anchorY = y >> 1;
	}
}
