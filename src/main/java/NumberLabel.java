/**
 * Image renderer drawing numbers through a {@link NumberLayout}.
 */
public class NumberLabel {

	/** Drawing mode. */
	private int mode = 0;
	/** Renderer responsible for assembling image fragments. */
	private NumberLayout renderer = ClipHelper.getNumberLayout();
	/** Identifier of the value being displayed. */
	private int imageId;
	/** Numeric frames drawn in mode 5. */
	private int[] frames = {};
	/** Horizontal offset applied when drawing. */
	private int offsetX;
	/** Vertical offset applied when drawing. */
	private int offsetY;
	/** Packed flags influencing rendering. */
	private int flags;
	/** Last measured image width. */
	private int cachedWidth;

	/** Force an internal measurement refresh. */
	private void rebuildCache() {
		// The dry-run flag is static, so it must be cleared before any real draw.
		NumberLayout.setDryRun(true);
		this.cachedWidth = draw(Assets.getCanvas(), 0, 0);
		NumberLayout.setDryRun(false);
	}

	/**
	 * 
	 * @return measured width to help with external positioning
	 */
	public int getCached() {
		return this.cachedWidth;
	}

	/**
	 * Define the default rendering offset.
	 *
	 * @param offsetX horizontal offset
	 * @param offsetY vertical offset
	 */
	public void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public void setOffsetY(int mSpace) {
		this.offsetY = mSpace;
	}

	/**
	 * Create a new renderer for the specified image.
	 *
	 * @param id   image identifier
	 * @param mode rendering mode
	 */
	public NumberLabel(int id, int mode) {
		setImageId(id);
		setMode(mode);
		// Called directly because both setters skip the refresh when the value equals the default
		// 0.
		rebuildCache();
	}

	/**
	 * Empty constructor.
	 */
	public NumberLabel() {
	}

	/**
	 * Draw the value using the configured renderer.
	 *
	 * @param g graphics context
	 * @param x horizontal position (or -1 to use {@link #offsetX})
	 * @param y vertical position (or -1 to use {@link #offsetY})
	 * @return width of the drawn value
	 */
	public int draw(final GameCanvas g, int x, int y) {
		// With no renderer nothing is drawn and the width is 0.
		if (this.renderer != null) {
			// -1 cannot be used as a real position.
			if(x == -1){
				x = offsetX;
			}
			if(y == -1){
				y = offsetY;
			}
			// Mode 0 and any unlisted mode use encodeSigned. Mode 5 draws frames and ignores
			// imageId.
			switch(this.mode){
			case 1:
				return this.renderer.encodePlain(this.imageId, x, y, this.flags);
			case 2:
				return this.renderer.flushSecondary(this.imageId, x, y, this.flags);
			case 3:
				return this.renderer.encodeHundreds(this.imageId, x, y, this.flags);
			case 4:
				return this.renderer.encodeDuration(this.imageId, x, y, this.flags);
			case 5:
				return this.renderer.encodeArray(frames, x, y, this.flags);
			case 6:
				return this.renderer.encodeSignOnly(this.imageId, x, y, this.flags);
			case 7:
				return this.renderer.encodeSignWithHeader(this.imageId, x, y,
						this.flags);
			default:		
					return this.renderer.encodeSigned(this.imageId, x, y, this.flags);
			
		}}
		return 0;
	}

	/**
	 * Retrieve the currently assigned renderer.
	 *
	 * @return renderer in use
	 */
	public NumberLayout getRenderer() {
		return renderer;
	}

	/**
	 * Assign a custom renderer.
	 *
	 * @param renderer new renderer
	 */
	public void setRenderer(NumberLayout renderer) {
		// Measured again only when a different renderer is set; null gives a width of 0.
		if (this.renderer != renderer) {
			this.renderer = renderer;
			rebuildCache();
		}
	}

	/**
	 * @return identifier of the image being drawn
	 */
	public int getImageId() {
		return imageId;
	}

	/**
	 * Update the value to draw and refresh the measured width.
	 *
	 * @param imageId new image identifier
	 *
	 */
	public void setImageId(int imageId) {
		if (this.imageId != imageId){
			this.imageId = imageId;
			rebuildCache();
		}
	}

	/**
	 * Change the rendering mode.
	 *
	 * @param mode rendering mode
	 */
	public void setMode(int mode) {
		if (this.mode != mode){
			this.mode = mode;
			rebuildCache();
		}
	}

	/** Update the renderer flags. */
	public void setFlags(int flags) {
		// The width is not measured again here, so getCached() keeps the width from before the
		// change.
		if (this.flags != flags){
			this.flags = flags;
		}
	}

	public int getFrameWidth() {
		return this.renderer.getAdvance();
	}

}
