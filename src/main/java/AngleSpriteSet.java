/**
 * Picks one of several cached sprites from a direction angle on a 0–65535 circle, draws it, and
 * keeps that sprite's animation running. The constructor fetches one sprite per resource id from
 * SpriteCache. draw maps the angle to a slice index: when the slice changes, the new sprite
 * restarts at startFrame; otherwise the current sprite is advanced by pendingTicks. release hands
 * every id back to the cache and nulls the array, so the draw and bound queries, which all read
 * sprites[index], throw NullPointerException if called after it.
 */
public class AngleSpriteSet
{
    private Sprite[] sprites;
    private int[] frameIds;
    private int offset;
    private int startFrame;
    private int lastAngle;
    private int pendingTicks;
    private int index;

    public AngleSpriteSet(int[] spriteRes) {
        sprites = new Sprite[spriteRes.length];
        for (int i = 0; i < spriteRes.length; i++) {
            sprites[i] = SpriteCache.getSprite(spriteRes[i], false);
        }
        frameIds = spriteRes;
        index = 0;
        // Division binds tighter than the shift, so this is half of one slice, which centres each
        // slice on its angle: with 8 sprites, 65536/8 = 8192 and 8192>>1 = 4096, so angles
        // -4096..4095 map to index 0.
        offset = 65536 / spriteRes.length >> 1;
        startFrame = 0;
        lastAngle = 0;
        pendingTicks = 0;
    }

    public void draw(int x, int y, int angle) {
        if (lastAngle != angle) {
            // Java's % keeps the sign of the dividend, so a negative angle leaves a negative
            // remainder that is folded back into range below. Example: angle -5000 with offset
            // 4096 gives -904, then 64632, which with 8 sprites gives 64632*8/65536 = 7.
            int scaled = (angle + offset) % 65536;
            if (scaled < 0) {
                scaled += 65536;
            }
            // scaled lies in 0..65535 here, so next always falls in 0..length-1.
            int next = scaled * sprites.length / 65536;
            if (next != index) {
                index = next;
                if (index >= sprites.length) {
                    System.out.println(new StringBuffer().append("mSpriteIndex = ")
                        .append(index).toString());
                }
                // Switching slices restarts the new sprite at startFrame instead of carrying time
                // over from the previous sprite.
                sprites[index].setTime(startFrame);
            } else {
                if (index >= sprites.length) {
                    System.out.println(new StringBuffer().append("mSpriteIndex = ")
                        .append(index).toString());
                }
                // Pending time is applied once and cleared, so the same ticks are not added again
                // on the next call.
                sprites[index].advance(pendingTicks);
                pendingTicks = 0;
            }
        } else {
            if (index >= sprites.length) {
                System.out.println(new StringBuffer().append("mSpriteIndex = ")
                    .append(index).toString());
            }
            sprites[index].advance(pendingTicks);
            pendingTicks = 0;
        }
        if (index >= sprites.length) {
            System.out.println(new StringBuffer().append("mSpriteIndex = ")
                .append(index).toString());
        }
        sprites[index].drawAt(x, y);
        // Remembering the angle lets the next call skip the slice computation when the angle has
        // not moved.
        lastAngle = angle;
    }

    public void release() {
        if (frameIds != null) {
            for (int i = 0; i < frameIds.length; i++) {
                SpriteCache.release(frameIds[i]);
            }
            frameIds = null;
            sprites = null;
        }
        index = 0;
        offset = 0;
        startFrame = 0;
        lastAngle = 0;
        pendingTicks = 0;
    }

    public int getCurrentWidth() {
        // Returns zero when the cache gave no sprite for this slot, instead of dereferencing null.
        if (sprites[index] == null) {
            return 0;
        }
        return sprites[index].getSequenceLength();
    }

    public Sprite getCurrentSprite() {
        return sprites[index];
    }

    public void setDelay(int delay) {
        if (sprites[index] == null) {
            return;
        }
        sprites[index].resetTo(delay);
    }

    public void setFrameOffset(int frameOffset) {
        if (sprites[index] == null) {
            return;
        }
        sprites[index].setTime(frameOffset);
    }

    public int getOffsetX() {
        // The negated left bound is how far the sprite's origin lies to the right of its left
        // edge.
        return -sprites[index].getLeftBound();
    }

    public int getRightBound() {
        // Width is taken as right bound minus left bound, so it is correct even when the origin is
        // not at the left edge.
        return sprites[index].getRightBound() - sprites[index].getLeftBound();
    }

    public int getOffsetY() {
        return -sprites[index].getTopBound();
    }

    public int getBottomBound() {
        return sprites[index].getBottomBound() - sprites[index].getTopBound();
    }
}
