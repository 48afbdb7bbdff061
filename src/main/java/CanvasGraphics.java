import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas over a MIDP Graphics. Only origin offset, color and clipping do anything. Rotation,
 * scale and blend setters are ignored, and the getters return the neutral values MapLoader.render
 * restores: 1024 scale and 0xFF808080 blend.
 */
public class CanvasGraphics implements GameCanvas
{
	
	/**
	 * Null until setGraphics or setTarget runs, and every drawing call needs it set.
	 */
	private Graphics m_graphics;
	
	private int originX;
	
	private int originY;
	
	public CanvasGraphics()
	{
		flush();
	}
	
	public void setRotation(int angle)
	{
		
	}
	
	public void setPosition(int x, int y)
	{
	}
	
	public int getLength()
	{
		return 0;
	}
	
	public int getTime()
	{
		return 0;
	}
	
	/**
	 * Draw a graphics object at the given position, aligned by the anchor flags
	 * and clipped to the object's clip area if it has one.
	 * 
	 * @param gxObj Object to draw.
	 * @param x X-coordinate to draw object at.
	 * @param y Y-coordinate to draw object at.
	 * @param transform Transform flags; 4 and 16 swap the clip width and height.
	 * @param anchor Anchor flags.
	 */
	public void drawImage(ClipCanvas gxObj, int x, int y,
			int transform, int anchor) 
	{
		Image    im  = gxObj.getImage();
		// Anchor bits follow MIDP Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 0x20 BOTTOM, and
		// anything else is top-left. For example, width 20 at x 50 with bit 1 draws from x 40.
		if ((anchor & 1) != 0)
		{
			x -= gxObj.getWidth() >> 1;
		}
		else if ((anchor & 8) != 0)
		{
			x -= gxObj.getWidth();
		}
		if ((anchor & 2) != 0)
		{
			y -= gxObj.getHeight() >> 1;
		}
		else if ((anchor & 0x20) != 0)
		{
			y -= gxObj.getHeight();
		}
		
		// The origin is added after anchoring, so anchors work on the object's own size.
		x = x+getOriginX();
		y = y+getOriginY();
				
		int oldClipX = 0;
		int oldClipY = 0;
		int oldClipWidth = 0;
		int oldClipHeight = 0;
		
		boolean clipSet = false;
		// Objects with a clip show only their clip area, placed at x,y. The current clip is saved
		// here and restored after drawing.
		if (gxObj.hasClip())
		{
			oldClipX = m_graphics.getClipX();
			oldClipY = m_graphics.getClipY();
			oldClipWidth = m_graphics.getClipWidth();
			oldClipHeight = m_graphics.getClipHeight();
			
			int new_x = x;
			int new_y = y;
			int new_width;
			int new_height;
			if ((transform & 4) == 0
					&& (transform & 0x10) == 0)
			{
				new_width = gxObj.getClipWidth();
				new_height = gxObj.getClipHeight();
			}
			else
			{
				new_width = gxObj.getClipHeight();
				new_height = gxObj.getClipWidth();
			}
			// If the object is wholly outside the current clip, nothing is drawn and the clip is
			// left unchanged.
			if (new_x + new_width <= oldClipX
					|| new_y + new_height <= oldClipY
					|| new_x >= oldClipX + oldClipWidth
					|| new_y >= oldClipY + oldClipHeight)
			{
				return;
			}
			clipSet = true;
			m_graphics.clipRect(new_x, new_y, new_width, new_height);
		}
				
		if (clipSet)
		{
			// Shift the image back by the clip origin. A 16x16 clip at 32,0 drawn at 100,50 clips
			// to 100,50,16,16 and draws the image at 68,50.
			x -= gxObj.getClipX();
			y -= gxObj.getClipY();
		}
		m_graphics.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
		if (clipSet)
		{
			m_graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
	}
	
	public int getRotation()
	{
		return 0;
	}
	
	public int getBlendColor()
	{
		return -8355712;
	}
	
	public int getScaleX()
	{
		return 1024;
	}
	
	public int getScaleY()
	{
		return 1024;
	}
	
	public void setScale(int scaleX, int scaleY)
	{
	}
	
	public void flush()
	{
	}
	
	/**
	 * Set the color to use for rendering.
	 * 
	 * @param color Color to use
	 */
	public void setFillColor(int color)
	{
		m_graphics.setColor(color);
	}
	
	/**
	 * Set the color to use for rendering.
	 * 
	 * @param color Color to use
	 */
	public void setColor(int color)
	{
		m_graphics.setColor(color);
	}
	
	public void setBlendColor(int color)
	{
	}
	
	/**
	 * Use the graphics of the given object.
	 * 
	 * @param gxObj Object whose graphics to draw to
	 */
	public void setTarget(ClipCanvas gxObj)
	{
		setGraphics(gxObj.getGraphics());
	}
	
	/**
	 * Set the graphics that all drawing is made to.
	 * 
	 * @param g Graphics instance to draw to.
	 */
	public void setGraphics(Graphics g)
	{
		this.m_graphics = g;
	}
	
	/**
	 * Get a handle to the underlying graphics object.
	 * 
	 * @return Graphics instance
	 */
	public Graphics getGraphics()
	{
		return this.m_graphics;
	}
	
	/**
	 * Set the offset added to the drawing coordinates.
	 * 
	 * @param x X axis offset
	 * @param y Y axis offset
	 */
	public void setOrigin(int x, int y)
	{
		originX=x;
		originY=y;
	}
	
	/**
	 * Get the x offset of the drawing coordinates.
	 * 
	 * @return X axis offset
	 */
	public int getOriginX()
	{
		return originX;
	}
	
	/**
	 * Get the y offset of the drawing coordinates.
	 * 
	 * @return Y axis offset
	 */
	public int getOriginY()
	{
		return originY;
	}
	
	/**
	 * Fill a rectangle, offset by the origin.
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void fillRect(int x, int y, int width, int height)
	{
		// Only fillRect and drawImage add the origin; the clip methods take absolute coordinates.
		int new_x = x + getOriginX();
		int new_y = y + getOriginY();
		m_graphics.fillRect(new_x, new_y, width, height);
	}
	
	public int getIndex()
	{
		return 0;
	}
	
	public void setPriority(int priority)
	{
	}
	
	public void restoreState()
	{
	}
	
	public void saveState()
	{
	}
	
	public boolean contains(ClipCanvas gxObj)
	{
		// Always true, so callers never cull through this check.
		return true;
	}
	
	/**
	 * Get the height of the clipping rectangle.
	 * 
	 * @return Height of the clipping rectangle.
	 */
	public int getClipHeight()
	{
		return m_graphics.getClipHeight();
	}
	
	/**
	 * Get the width of the clipping rectangle.
	 * 
	 * @return Width of the clipping rectangle.
	 */
	public int getClipWidth()
	{
		return m_graphics.getClipWidth();
	}
	
	/**
	 * Get the x-origin of the clipping rectangle.
	 * 
	 * @return The x-origin of the clipping rectangle.
	 */
	public int getClipX()
	{
		return m_graphics.getClipX();
	}
	
	/**
	 * Get the y-origin of the clipping rectangle.
	 * 
	 * @return The y-origin of the clipping rectangle.
	 */
	public int getClipY()
	{
		return m_graphics.getClipY(); 
	}
	
	/**
	 * Set the current clip.
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void setClip(int x, int y, int w, int h)
	{
		m_graphics.setClip(x, y, w, h);
	}
	
	/**
	 * Intersect the given rectangle with the current clip.
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void clipRect(int x, int y, int w, int h)
	{
		int clipX = getClipX();
		int clipY = getClipY();
		int clipW = getClipWidth();
		int clipH = getClipHeight();
		
	      // Edges that only touch count as no overlap. For example, clip 0,0,100,100 with
	      // 90,90,20,20 gives 90,90,10,10.
	      if (x + w > clipX && y + h > clipY && x < clipX + clipW && y < clipY + clipH)
	      {
	          int right = x + w;
	          if (right > clipX + clipW)
	        	  right = clipX + clipW;
	          if (x < clipX)
	        	  x = clipX;
	          int bottom = y + h;
	          if (bottom > clipY + clipH)
	        	  bottom = clipY + clipH;
	          if (y < clipY)
	        	  y = clipY;
	          m_graphics.setClip(x, y, right - x, bottom - y);
	          return;
	      }
	      // No overlap leaves an empty clip, so later drawing is dropped until the clip is set
	      // again.
	      m_graphics.setClip(clipX, clipY, 0, 0);
	}
	
	public void attachAt(ClipCanvas gxObj, int x, int y)
	{
		
	}
	
}
