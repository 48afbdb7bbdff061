/*
 * Draws text either from glyphs packed in one atlas image or, when no atlas is given, through a
 * system Font with an optional one-pixel outline. The constructor reads glyph metrics from the
 * stream and indexes them in an open-addressing hash keyed by character. The width, height and
 * drawing methods each branch on whether the atlas exists. An atlas glyph is drawn by narrowing
 * the Graphics clip to the glyph cell and blitting the whole atlas so the glyph lands inside it,
 * and the caller's clip is restored afterwards.
 */
import java.io.EOFException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	private Image atlas;
	private Image atlasRef;
	private Font   font;
	private int    fillColor;
	private int    borderColor;
	private boolean hasBorder;
	private int    spacing;
	private int    ascent;
	private int    descent;
	/**
	 * Atlas source position for each glyph index, already shifted by the canvas clip origin;
	 * blitting places source point (glyphX, glyphY) at the top-left of the glyph cell.
	 */
	private short[] glyphX;
	private short[] glyphY;
	private byte[] advance;
	private byte[] glyphHeight;
	private byte[] glyphBase;
	/**
	 * Entries are (char << 16) | glyph index and 0 marks an empty slot; the length is a power of
	 * two so probing wraps with a mask.
	 */
	private int[]  hashTable;
	
	public BitmapFont(ClipCanvas canvas, StreamReader reader, Font fontFace, int fill, int border) throws EOFException
	{
		if (canvas != null)
		{
			atlas = canvas.getImage();
			atlasRef = atlas;
			
			// Header: glyph count, then spacing, ascent and descent as signed bytes.
			int totalChars = reader.readShort();
			spacing = (int) (reader.readByte() * 1);
			ascent = (int) (reader.readByte() * 1);
			descent = (int) (reader.readByte() * 1);
			
			int hashSize = 1;
			// Smallest power of two not below the glyph count, minimum 1: 5 glyphs give 8 and 8
			// glyphs give 8.
			for (; hashSize < totalChars; hashSize <<= 1);
			
			allocHash(hashSize);
			glyphX = new short[totalChars];
			glyphY = new short[totalChars];
			advance = new byte[totalChars];
			glyphHeight = new byte[totalChars];
			glyphBase = new byte[totalChars];
			
			int originX = 0;
			int originY = 0;
			if (canvas.hasClip())
			{
				originX = canvas.getClipX();
				originY = canvas.getClipY();
			}
			
			// Glyphs come in runs of consecutive characters starting at firstChar, and the arrays
			// fill from the end backward, so the last glyph read gets index 0.
			while (totalChars > 0)
			{
				int glyphCount = reader.readUnsignedByte();
				// Big-endian character code; the low byte is read unsigned so it cannot
				// sign-extend over the high byte, and the cast keeps 16 bits.
				char firstChar = (char) (reader.readByte() << 8 | reader.readUnsignedByte());
				
				while (glyphCount-- > 0)
				{
					totalChars--;
					glyphX[totalChars] = (short) (reader.readUnsignedByte() * 1 + originX);
					glyphY[totalChars] = (short) (reader.readShort() * 1 + originY);
					advance[totalChars] = (byte) (reader.readByte() * 1);
					glyphHeight[totalChars] = (byte) (reader.readByte() * 1);
					glyphBase[totalChars] = (byte) (reader.readByte() * 1);
					insertGlyph(firstChar, totalChars);
					firstChar++;
				}
			}
		}
		
		font = fontFace;
		fillColor = fill;
		borderColor = border;
		// A border colour of -1 means no outline.
		hasBorder = borderColor != -1;
	}
	
	/**
	 * Characters without a glyph fall back to the space glyph; if space is also absent the result
	 * is -1.
	 */
	private int findIndex(char ch)
	{
		int index = hashLookup(ch);
		if (index == -1)
			index = hashLookup(' ');
		
		return index;
	}
	
	public final int stringWidth(String text)
	{
		if (atlas != null)
		{
			int width = 0;
			
			for (int pos = text.length(); --pos >= 0; )
			{
				int idx = findIndex(text.charAt(pos));
				width += advance[idx] + spacing;
			}
			
			// Each character adds its advance plus spacing, trailing gap included, and a negative
			// spacing is added back once: advances 4 and 5 with spacing -1 give 3 + 4 + 1 = 8.
			if (spacing < 0)
				width -= spacing;
			
			return width;
		}
		// Two extra pixels cover the one-pixel outline on each side.
		return font.stringWidth(text) + (hasBorder ? 2 : 0);
	}
	
	public int charWidth(char ch)
	{
		if (atlas != null)
		{
			int idx = findIndex(ch);
			return advance[idx] + spacing;
		}
		return font.charWidth(ch);
	}
	
	public int getBorderSize()
	{
		if (atlas != null)
			return 0;
		
		return hasBorder ? 2 : 0;
	}
	
	public final int getLineHeight()
	{
		if (atlas != null)
		{
			return ascent + descent;
		}
		return font.getHeight() + (hasBorder ? 2 : 0);
	}
	
	public void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		if (atlas != null)
		{
			// Horizontal anchors shift x by the measured width, or half of it for HCENTER.
			if ((anchor & Graphics.HCENTER) != 0)
			{
				x -= stringWidth(text) >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0)
			{
				x -= stringWidth(text);
			}
			
			// y is treated as the baseline: TOP moves it down by the ascent, BOTTOM up by the
			// descent.
			if ((anchor & Graphics.TOP) != 0)
			{
				y += ascent;
			} else if ((anchor & Graphics.BOTTOM) != 0)
			{
				y -= descent;
			}
			
			// VCENTER is not supported for atlas text, so nothing is drawn.
			if ((anchor & Graphics.VCENTER) != 0)
				return;
			
			// The caller's clip is saved because each glyph narrows it; it is restored after the
			// loop.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			
			for (int i = 0, len = text.length(); i < len; i++)
			{
				char ch = text.charAt(i);
				int idx = findIndex(ch);
				int adv = (int) advance[idx];
				
				// Spaces only move the pen, without a blit.
				if (ch != ' ')
				{
					int baseOff = (int) glyphBase[idx];
					int drawH = (int) glyphHeight[idx];
					int glyphSrcX = (int) glyphX[idx];
					
					int rightEdge = clipX + clipW;
					int bottomEdge = clipY + clipH;
					
					// Intersects the current clip with the glyph cell, advance wide and
					// glyphHeight tall starting glyphBase above the baseline; the max calls keep
					// both sizes non-negative. Example: clip 0 to 100, x 95, advance 8 give clampX
					// 95 and width 5.
					int clampX = Math.max(clipX, x);
					int clampY = Math.max(clipY, y - baseOff);
					
					int finalW = Math.min(rightEdge, x + adv);
					finalW = Math.max(clampX, finalW) - clampX;
					
					int finalH = Math.min(bottomEdge, y - baseOff + drawH);
					finalH = Math.max(clampY, finalH) - clampY;
					
					g.setClip(clampX, clampY, finalW, finalH);
					
					// The whole atlas is drawn offset so only the clipped glyph shows.
					int glyphTopY = y - (int) glyphY[idx] - (int) glyphBase[idx];
					int blitX = x - glyphSrcX;
					g.drawImage(atlas, blitX, glyphTopY, Graphics.LEFT | Graphics.TOP);
				}
				x += adv + spacing;
			}
			
			g.setClip(clipX, clipY, clipW, clipH);
		} else
		{
			g.setFont(font);
			
			int savedColor = g.getColor();
			
			// The anchor point moves one pixel inward so the outline stays inside the anchored
			// box; four borderColor copies offset by one pixel form the outline before the fill is
			// drawn over them.
			if (hasBorder)
			{
				if ((anchor & Graphics.LEFT) != 0)
					x++;
				else if ((anchor & Graphics.RIGHT) != 0)
					x--;
				
				if ((anchor & Graphics.TOP) != 0)
					y++;
				else if ((anchor & Graphics.BOTTOM) != 0)
					y--;
				
				g.setColor(borderColor);
				g.drawString(text, x, y - 1, anchor);
				g.drawString(text, x - 1, y, anchor);
				g.drawString(text, x + 1, y, anchor);
				g.drawString(text, x, y + 1, anchor);
			}
			
			g.setColor(fillColor);
			g.drawString(text, x, y, anchor);
			// Only the colour is restored; the Font stays set on the Graphics.
			g.setColor(savedColor);
		}
	}
	
	public void drawChar(Graphics g, char ch, int x, int y, int anchor)
	{
		if (atlas != null)
		{
			// A space draws nothing, so anchoring is skipped too.
			if (ch == ' ') return;
			
			if ((anchor & Graphics.HCENTER) != 0)
			{
				x -= charWidth(ch) >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0)
			{
				x -= charWidth(ch);
			}
			
			if ((anchor & Graphics.TOP) != 0)
			{
				y += ascent;
			} else if ((anchor & Graphics.BOTTOM) != 0)
			{
				y -= descent;
			}
			
			if ((anchor & Graphics.VCENTER) != 0)
				return;
			
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			
			int idx = findIndex(ch);
			int adv = (int) advance[idx];
			{
				int baseOff = (int) glyphBase[idx];
				int drawH = (int) glyphHeight[idx];
				int glyphSrcX = (int) glyphX[idx];
				
				int rightEdge = clipX + clipW;
				int bottomEdge = clipY + clipH;
				
				int clampX = Math.max(clipX, x);
				int clampY = Math.max(clipY, y - baseOff);
				
				int finalW = Math.min(rightEdge, x + adv);
				finalW = Math.max(clampX, finalW) - clampX;
				
				int finalH = Math.min(bottomEdge, y - baseOff + drawH);
				finalH = Math.max(clampY, finalH) - clampY;
				
				g.setClip(clampX, clampY, finalW, finalH);
				
				int glyphTopY = y - (int) glyphY[idx] - (int) glyphBase[idx];
				int blitX = x - glyphSrcX;
				g.drawImage(atlas, blitX, glyphTopY, Graphics.LEFT | Graphics.TOP);
			}
			
			g.setClip(clipX, clipY, clipW, clipH);
		} else
		{
			g.setFont(font);
			
			int savedColor = g.getColor();
			
			if (hasBorder)
			{
				if ((anchor & Graphics.LEFT) != 0)
					x++;
				else if ((anchor & Graphics.RIGHT) != 0)
					x--;
				
				if ((anchor & Graphics.TOP) != 0)
					y++;
				else if ((anchor & Graphics.BOTTOM) != 0)
					y--;
				
				g.setColor(borderColor);
				g.drawChar(ch, x, y - 1, anchor);
				g.drawChar(ch, x - 1, y, anchor);
				g.drawChar(ch, x + 1, y, anchor);
				g.drawChar(ch, x, y + 1, anchor);
			}
			
			g.setColor(fillColor);
			g.drawChar(ch, x, y, anchor);
			g.setColor(savedColor);
		}
	}
	
	private void allocHash(int size)
	{
		hashTable = new int[size];
	}
	
	/**
	 * Linear probing from slot ch masked to the table size; at most table-length slots are tried,
	 * and if all are taken the glyph is not stored.
	 */
	private void insertGlyph(char ch, int value)
	{
		int slot = ch;
		int mask = hashTable.length - 1;
		for (int offset = mask; offset >= 0; --offset)
		{
			slot &= mask;
			if (hashTable[slot] == 0)
			{
				hashTable[slot] = (ch << 16) | value;
				return;
			}
			++slot;
		}
	}
	
	/**
	 * Probes from the same start as insertGlyph and stops at an empty slot; >>> recovers
	 * characters 0x8000 and above, whose entries are negative ints.
	 */
	private int hashLookup(char ch)
	{
		int slot = ch;
		int mask = hashTable.length - 1;
		for (int offset = mask; offset >= 0; --offset)
		{
			int entry = hashTable[slot & mask];
			if ((entry >>> 16) == ch)
				return (entry & 0xFFFF);
			
			if (entry == 0)
				return -1;
			
			++slot;
		}
		
		return -1;
	}
	
	public int getFillColor()
	{
		return fillColor;
	}
}
