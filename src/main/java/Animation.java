/*
 * Parses an animation resource into frames, per-frame timing tables, bounds and optional keyframe
 * tracks, then draws the frame that matches a given time. The constructor reads the stream in a
 * fixed order: encoding flags, frame count, loop and end flags, bounds, one id per frame, one
 * length per frame, an optional crop block with six tracks, and then the bodies of frames that own
 * their data. In a multi-frame animation, a frame whose id is not 255 reuses the object of the
 * frame its id names. Rendering wraps the time by the total length, finds the frame through the
 * start table and hands that frame a local time. Resource id -1 gives one shared default frame
 * that lasts forever.
 */
import java.io.EOFException;

public class Animation {

    private int baseX;
    private int baseY;
    private int offsetX;
    private int offsetY;
    private AnimationFrame[] frames;
    private int[] frameWidths;
    private int[] frameStarts;
    private int[] frameIds;
    /**
     * Stays at Integer.MAX_VALUE when any frame has zero length; otherwise it is replaced by the
     * sum of the lengths.
     */
    private int totalLength = Integer.MAX_VALUE;
    private boolean looped;
    private boolean ended;
    private KeyframeTrack[] tracks;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    private boolean visible = true;
    private int flagsA;
    private int flagsB;

    /**
     * Together with MAX_INT_ARRAY, this describes the empty animation: one frame starting at 0 and
     * lasting Integer.MAX_VALUE.
     */
    private static final int[] ZERO_INTS = new int[1];
    private static final int[] MAX_INT_ARRAY = new int[] { Integer.MAX_VALUE };
    /**
     * Shared by every empty animation and created once, with the first empty instance passed as
     * its owner.
     */
    private static AnimationFrame[] defaultFrames;

    private void initEmpty() {
        if (defaultFrames == null) {
            defaultFrames = new AnimationFrame[1];
            defaultFrames[0] = new AnimationFrame(true, this);
        }
        frames = defaultFrames;
        frameWidths = MAX_INT_ARRAY;
        frameIds = ZERO_INTS;
        frameStarts = ZERO_INTS;
    }

    /**
     * When flag is false, the frame cache index is reset before reading; flag is also handed to
     * each frame's readFrom.
     */
    public Animation(int resourceId, boolean flag) throws EOFException {
        flagsB = resourceId;
        if (resourceId == -1) {
            initEmpty();
            return;
        }
        if (!flag) {
            FrameCache.resetIndex();
        }
        StreamReader reader = Assets.openStream(resourceId);
        // Bit 0 clear: coordinates stored as bytes; bit 1 clear: frame lengths stored as bytes.
        int flagMask = reader.readUnsignedByte();
        boolean byteFields = (flagMask & 1) == 0;
        boolean byteLengths = (flagMask & 2) == 0;
        int frameCount = reader.readUnsignedByte();
        frameWidths = new int[frameCount];
        frameStarts = new int[frameCount];
        // Single-frame animations leave frameIds null; isFrameDefined tests the count first, so it
        // never reads the array in that case.
        if (frameCount > 1) {
            frameIds = new int[frameCount];
        }
        frames = new AnimationFrame[frameCount];
        looped = reader.readBoolean();
        ended = reader.readBoolean();
        if (byteFields) {
            baseX = reader.readByte();
            baseY = reader.readByte();
            // In byte mode the base position is signed and the size is unsigned (0 to 255); in
            // short mode all four are signed.
            offsetX = reader.readUnsignedByte();
            offsetY = reader.readUnsignedByte();
        } else {
            baseX = reader.readShort();
            baseY = reader.readShort();
            offsetX = reader.readShort();
            offsetY = reader.readShort();
        }
        flagsA = reader.readUnsignedByte();
        for (int i = 0; i < frameCount; i++) {
            int id = reader.readUnsignedByte();
            if (frameCount > 1) {
                frameIds[i] = id;
            }
            if (!isFrameDefined(i)) {
                frames[i] = new AnimationFrame(false, this);
            }
        }
        int stride = 0;
        int acc = 0;
        for (int i = 0; i < frameCount; i++) {
            int w;
            if (byteLengths) {
                w = reader.readUnsignedByte();
            } else {
                // The mask reads the length as unsigned, giving 0 to 65535.
                w = reader.readShort() & 0xFFFF;
            }
            // A zero length means the frame lasts forever.
            if (w == 0) {
                w = Integer.MAX_VALUE;
                // Marks that some frame is endless, so totalLength keeps its Integer.MAX_VALUE
                // default.
                stride = 1;
            }
            frameWidths[i] = w;
            frameStarts[i] = acc;
            acc += w;
        }
        if (stride == 0) {
            // For example, lengths 4 and 6 give starts 0 and 4, and a total of 4 + 6 = 10.
            totalLength = frameStarts[frameCount - 1] + frameWidths[frameCount - 1];
        }
        boolean hasCropping = reader.readBoolean();
        // With no crop block, the crop rectangle equals the base bounds.
        cropX = baseX;
        cropY = baseY;
        cropWidth = offsetX;
        cropHeight = offsetY;
        if (hasCropping) {
            if (byteFields) {
                cropX = reader.readByte();
                cropY = reader.readByte();
                cropWidth = reader.readUnsignedByte();
                cropHeight = reader.readUnsignedByte();
            } else {
                cropX = reader.readShort();
                cropY = reader.readShort();
                cropWidth = reader.readShort();
                cropHeight = reader.readShort();
            }
            // totalLength is already final here, and each of the six tracks is built with it.
            tracks = new KeyframeTrack[6];
            for (int i = 0; i < 6; i++) {
                tracks[i] = new KeyframeTrack(i, getTotalLength());
                tracks[i].load(reader, byteFields);
            }
        }
        // Frame bodies come last in the stream, one per frame that owns its object, in frame
        // order.
        for (int i = 0; i < frameCount; i++) {
            if (!isFrameDefined(i)) {
                frames[i].readFrom(reader, byteFields, flag);
            }
        }
        if (frameCount > 1) {
            for (int i = 0; i < frameCount; i++) {
                int sourceFrame = frameIds[i];
                if (isFrameDefined(i)) {
                    // Points this slot at whatever frames[sourceFrame] holds when this loop
                    // reaches it.
                    frames[i] = frames[sourceFrame];
                }
            }
        }
    }

    public int getBaseX() {
        return baseX;
    }

    public int getBaseY() {
        return baseY;
    }

    public int getWidth() {
        return offsetX;
    }

    public int getHeight() {
        return offsetY;
    }

    public int getCropX() {
        return cropX;
    }

    public int getCropY() {
        return cropY;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    /**
     * Changes both the crop size and the base size.
     */
    public void setWidth(int v) {
        cropWidth = v;
        offsetX = v;
    }

    public void setHeight(int v) {
        cropHeight = v;
        offsetY = v;
    }

    public int getFrameCount() {
        return frames.length;
    }

    public boolean isLooped() {
        return looped;
    }

    public boolean isEnded() {
        return ended;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public int getFrameStart(int index) {
        return frameStarts[index];
    }

    public int getFrameLength(int index) {
        return frameWidths[index];
    }

    /**
     * Scans from the last frame down and returns the last frame whose start is at most time. With
     * starts 0 and 4, time 5 gives 1 and time 3 gives 0. A negative time gives -1.
     */
    public int findFrameIndex(int time) {
        int i = frameWidths.length;
        while (--i >= 0) {
            if (time >= frameStarts[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A time at or past the total is wrapped: with a total of 10, time 23 becomes 3, which selects
     * frame 0 at local time 3. When ended is set, draw receives the unwrapped time given by the
     * caller.
     */
    public void renderFrame(int x, int y, int time) {
        int originalTime = time;
        int duration = getTotalLength();
        if (originalTime >= duration) {
            originalTime %= duration;
        }
        int idx = findFrameIndex(originalTime);
        if (!isEnded()) {
            time = originalTime - getFrameStart(idx);
        }
        frames[idx].draw(x, y, time);
    }

    public AnimationFrame getFrame(int index) {
        return frames[index];
    }

    public boolean isFrameDefined(int index) {
        // True only for a multi-frame animation whose frame id is not 255, meaning the slot reuses
        // another frame's object.
        return getFrameCount() > 1 && frameIds[index] != 255;
    }

    public int getTrackValue(int track, int time, boolean flag) {
        return tracks[track].valueAt(time, flag);
    }

    /**
     * Returns false when no crop block was read, and true once any of the six tracks has an entry.
     */
    public boolean hasTracks() {
        if (tracks != null) {
            int i = tracks.length;
            while (--i >= 0) {
                if (tracks[i].size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears every slot, so a frame object shared by several slots is cleared once per slot. It
     * then lowers this animation's use counts in the frame cache.
     */
    public void releaseFrames() {
        int i = frames.length;
        while (--i >= 0) {
            frames[i].clearSize();
        }
        FrameCache.adjustUseCounts(this, -1);
    }

    public boolean isVisible() {
        return visible;
    }
}
