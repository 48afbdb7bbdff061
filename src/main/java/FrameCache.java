/*
 * Caches decoded bitmaps in numbered slots, with parallel arrays holding each slot's resource id,
 * kind, scale/offset key and use count. obtainFrame either decodes a bitmap at once or queues a
 * record that drainPending decodes later, one record per call. adjustUseCounts and releaseUnused
 * count references from animation frames and free unreferenced slots for reuse. Decoding turns raw
 * indexed, RGB or RGBA rows into an in-memory PNG with stored deflate blocks, scaled and flipped
 * on the way, and passes it to Image.createImage. Indexed data needs loadPalettes to have run
 * first. A second slot table holds shared Sprite animators with their own reference counters.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class FrameCache {
    /**
     * Slot i of this Vector matches index i of useCounts, frameIds, frameTypes and frameFlags. The
     * Vector grows by 400 on its own, while obtainFrame doubles the arrays when the slot count
     * reaches their length.
     */
    private static Vector frames = new Vector(400, 400);
    private static short[] useCounts = new short[400];
    /**
     * A value of -1 marks a slot freed by releaseUnused, which findFrame(-1, 0, 0) hands back for
     * reuse.
     */
    private static int[] frameIds = new int[400];
    private static byte[] frameTypes = new byte[400];
    private static short[] frameFlags = new short[400];
    private static Vector animators;
    private static short[] animCounters;
    private static int[] animIds;
    /**
     * A placeholder shared by every animator slot, so a slot counts as taken while its sprite is
     * still being built.
     */
    private static Object lock;
    private static int[][] paletteTables;

    public static void loadPalettes() {
        StreamReader reader = Assets.openStream(655390);
        // The index stream holds 4-byte ints, each naming another stream with one palette, so the
        // byte size shifted right by 2 gives the palette count.
        int count = reader.size() >> 2;
        paletteTables = new int[count][];
        for (int index = 0; index < count; ++index) {
            try {
                StreamReader paletteReader = Assets.openStream(reader.readInt());
                // Each entry takes three bytes (red, green, blue), and any trailing bytes beyond a
                // multiple of three are ignored.
                int entries = paletteReader.size() / 3;
                paletteTables[index] = new int[entries];
                for (int p = 0; p < entries; ++p) {
                    int red = paletteReader.readUnsignedByte();
                    int green = paletteReader.readUnsignedByte();
                    int blue = paletteReader.readUnsignedByte();
                    // Packs the entry as opaque ARGB. For example, (255, 128, 0) gives 0xFFFF8000.
                    paletteTables[index][p] = red << 16 | green << 8 | blue | 0xFF000000;
                }
                // Entry 0 is forced to fully transparent, which matches the tRNS chunk encodePng
                // writes with alpha 0 for index 0.
                paletteTables[index][0] = 0;
            } catch (IOException ex) {}
        }
    }

    /**
     * Read position in pendingRecords for drainPending. resetIndex, and so every loadFrame call
     * with keepIndex false, sets it back to 0.
     */
    public static int currentIndex;
    /**
     * A flat queue of five ints per record: frame slot, resource id, kind, offset and scale
     * multiplier.
     */
    private static int[] pendingRecords;
    private static int pendingCount;
    private static byte[] paletteData;
    private static int[] crcTable;

    public static void resetIndex() {
        currentIndex = 0;
    }

    public static Animation loadFrame(int id, boolean keepIndex) {
        // Only loads that pass keepIndex as false rewind the shared currentIndex.
        if (!keepIndex) {
            resetIndex();
        }
        Animation anim = null;
        try {
            anim = new Animation(id, keepIndex);
        } catch (IOException ex) {}
        return anim;
    }

    public static Animation loadFrameDefault(int id) {
        return loadFrame(id, false);
    }

    public static Animation[] loadFrames(int[] ids, boolean keepIndex) {
        Animation[] anims = new Animation[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            anims[i] = loadFrame(ids[i], keepIndex);
        }
        return anims;
    }

    public static Animation[] loadFrameList(int[] ids) {
        return loadFrames(ids, false);
    }

    public static Image getImage(int id) {
        return createBitmap(id).getImage();
    }

    public static ClipCanvas createBitmap(int id) {
        ClipCanvas bitmap = null;
        if (id != -1) {
            StreamReader reader = Assets.openStream(id);
            if (reader == null) {
                return null;
            }
            // A 6-byte stream is a descriptor (one flag byte, a 4-byte resource id, one kind byte)
            // rather than animation data. Any other size is loaded as an animation, and the first
            // sprite of its frame 0 is taken.
            if (reader.size() == 6) {
                try {
                    // The high nibble plus one becomes the integer scale. For example, a flag byte
                    // of 0x10 gives 2, passed on as 2 << 10 = 2048, which doubles the size.
                    int kind = (reader.readUnsignedByte() >> 4) + 1;
                    bitmap = decodeBitmap(reader.readInt(), reader.readUnsignedByte(), 0, kind << 10, -1);
                } catch (IOException ex) {}
            } else {
                Animation anim = loadFrame(id, true);
                ClipCanvas[] bitmaps = new ClipCanvas[1];
                anim.getFrame(0).fillSprites(bitmaps);
                bitmap = bitmaps[0];
                // Only the extracted bitmap is kept, so the animation's frames are released right
                // away.
                anim.releaseFrames();
            }
        }
        return bitmap;
    }

    private static void insertPending(int id, int kind, int offset, int scale, int paletteIndex) {
        if (pendingRecords == null) {
            pendingRecords = new int[2000];
        }
        int pos = pendingCount * 5;
        // The array is full when the next record would start at its length, and it then doubles.
        // The first allocation holds 400 records.
        if (pos == pendingRecords.length) {
            int[] grown = new int[pendingRecords.length << 1];
            System.arraycopy(pendingRecords, 0, grown, 0, pos);
            pendingRecords = grown;
        }
        pendingRecords[pos] = id;
        pendingRecords[pos + 1] = kind;
        pendingRecords[pos + 2] = offset;
        pendingRecords[pos + 3] = scale;
        pendingRecords[pos + 4] = paletteIndex;
        ++pendingCount;
        // An insertion sort step moves the new record toward the front while its second field (the
        // resource id as called from obtainFrame) is smaller than the previous record's. This
        // keeps the queue ordered by that field.
        for (; pos > 0 && pendingRecords[pos + 1] < pendingRecords[pos + 1 - 5]; pos -= 5) {
            swapInts(pendingRecords, pos, pos - 5, 5);
        }
    }

    public static void obtainFrame(int id, int kind, int offset, int scale, boolean immediate,
            int[] out) {
        int extra = 0;
        int frameOffset = 0;
        // Slot 0 of out receives the frame slot, and slot 1 is always cleared to 0.
        out[1] = 0;
        // For kind 253 the offset plays no part in the cache key or the decode.
        if (kind != 253) {
            frameOffset = offset;
        }
        // Shifts bind looser than minus, so this reads (scale - 1) << 8 | frameOffset. For
        // example, scale 2 with offset 3 gives 256 | 3 = 259, stored as a short in frameFlags.
        int key = scale - 1 << 8 | frameOffset;
        int found = findFrame(id, kind, key);
        if (found == -1) {
            // Id -1 matches any slot freed by releaseUnused, whatever its type and key.
            int slot = findFrame(-1, 0, 0);
            if (slot == -1) {
                slot = frames.size();
                // The parallel arrays are full, so all four double together and keep their slot
                // alignment.
                if (slot == frameIds.length) {
                    int[] newIds = new int[slot << 1];
                    byte[] newTypes = new byte[slot << 1];
                    short[] newUse = new short[slot << 1];
                    short[] newFlags = new short[slot << 1];
                    System.arraycopy(frameIds, 0, newIds, 0, slot);
                    System.arraycopy(frameTypes, 0, newTypes, 0, slot);
                    System.arraycopy(useCounts, 0, newUse, 0, slot);
                    System.arraycopy(frameFlags, 0, newFlags, 0, slot);
                    frameIds = newIds;
                    frameTypes = newTypes;
                    useCounts = newUse;
                    frameFlags = newFlags;
                }
                // Only a new slot at the end gets its count reset. A reused slot was freed only
                // when its count was already 0.
                useCounts[slot] = 0;
            }
            frameIds[slot] = id;
            frameTypes[slot] = (byte) kind;
            frameFlags[slot] = (short) key;
            if (slot == frames.size()) {
                // This reserves the Vector index so that setElementAt and getBitmap are valid for
                // the slot before any bitmap exists.
                frames.addElement(null);
            }
            if (immediate) {
                ClipCanvas bitmap =
                        decodeBitmap(id, kind, frameOffset, scale << 10, -1);
                frames.setElementAt(bitmap, slot);
            } else {
                // The record stores the slot first and the resource id second, which is the order
                // drainPending reads them back in.
                insertPending(slot, id, kind, frameOffset, scale);
            }
            out[0] = slot;
        } else {
            out[0] = found;
        }
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    public static void drainPending() {
        // Precondition: the queue holds records and currentIndex is below pendingCount. Each call
        // decodes at most one record.
        int pos = currentIndex * 5;
        int id = pendingRecords[pos++];
        // The slot may already hold a bitmap, for example one decoded earlier with immediate set,
        // so decoding is skipped then.
        if (getBitmap(id) == null) {
            ClipCanvas bitmap = decodeBitmap(pendingRecords[pos++], pendingRecords[pos++], pendingRecords[pos++], pendingRecords[pos] << 10, -1);
            frames.setElementAt(bitmap, id);
        }
        ++currentIndex;
        // Once the last record has been consumed, the queue array is dropped and the counters go
        // back to zero.
        if (currentIndex == pendingCount) {
            clearPending();
        }
    }

    private static void clearPending() {
        pendingRecords = null;
        currentIndex = 0;
        pendingCount = 0;
    }

    /** Swaps count ints starting at start with count ints starting at end. */
    public static void swapInts(int[] values, int start, int end, int count) {
        // insertPending calls this with count 5 to exchange two whole adjacent records.
        while (--count >= 0) {
            int tmp = values[start];
            values[start] = values[end];
            values[end] = tmp;
            ++start;
            ++end;
        }
    }

    private static ClipCanvas decodeBitmap(int id, int kind, int flags, int scale, int paletteIndex) {
        // Kind 253 builds the canvas straight from the id, optionally with a byte from
        // paletteData, and bypasses PNG encoding.
        if (kind == 253) {
            if (paletteIndex == -1) {
                return new ClipCanvas(id);
            }
            return new ClipCanvas(id, paletteData[paletteIndex]);
        }
        byte[] data = Assets.loadResource(id);
        // The first two bytes are a big-endian row width in pixels, and the rest of the data is
        // rows of that width.
        int stride = (data[0] << 8) | (data[1] & 0xFF);
        int[] palette = null;
        int paletteId;
        int headerLen;
        int count;
        // Kinds other than 254 and 255 are 1-byte palette indices after a 10-byte header, with
        // colors from paletteTables[kind]. Kind 254 is 3-byte RGB and kind 255 is 4-byte RGBA,
        // each after a 2-byte header.
        if (kind != 254 && kind != 255) {
            headerLen = 10;
            count = (data.length - headerLen) / stride;
            palette = paletteTables[kind];
            paletteId = -1;
        } else {
            paletteId = kind;
            headerLen = 2;
            int total = (data.length - headerLen) / stride;
            if (kind == 254) {
                // For example, kind 255 with stride 16 and 514 bytes gives total = 512 / 16 = 32
                // and count = 32 >> 2 = 8 rows.
                count = total / 3;
            } else {
                count = total >> 2;
            }
        }
        byte[] encoded = encodePng(palette, data, stride, count, paletteId, headerLen, flags, scale);
        return new ClipCanvas(Image.createImage(encoded, 0, encoded.length));
    }

    public static void adjustUseCounts(Animation anim, int delta) {
        if (anim != null) {
            int frameCount = anim.getFrameCount();
            while (--frameCount >= 0) {
                if (anim.isFrameDefined(frameCount)) {
                    continue;
                }
                // Only frames for which isFrameDefined returns false are walked. Op type 1
                // references a cached bitmap slot in entry[3], and op type 9 references an
                // animator slot in entry[4].
                int[][] frameTable = anim.getFrame(frameCount).getOps();
                int length = frameTable.length;
                while (--length >= 0) {
                    int[] entry = frameTable[length];
                    int type = entry[0];
                    if (type == 1) {
                        int index = entry[3];
                        int value = useCounts[index] + delta;
                        // Counts are clamped at zero, so extra releases cannot drive a slot
                        // negative.
                        if (value < 0) {
                            value = 0;
                        }
                        useCounts[index] = (short) value;
                    } else if (type == 9) {
                        adjustAnimCounter(entry[4], delta);
                    }
                }
            }
        }
    }

    private static void adjustAnimCounter(int id, int delta) {
        // Compound assignment on a short narrows the sum back to 16 bits.
        animCounters[id] += delta;
        // The last reference disposes the sprite and empties its slot, which lets addAnimator
        // reuse it.
        if (animCounters[id] <= 0) {
            animCounters[id] = 0;
            Sprite sprite = getAnimator(id);
            if (sprite != null) {
                sprite.dispose();
                animators.setElementAt(null, id);
            }
        }
    }

    /**
     * The search runs from the highest slot down, so a matching slot with a higher index wins.
     */
    private static int findFrame(int id, int type, int key) {
        int count = frames.size();
        while (--count >= 0) {
            // Types are stored as bytes, so kinds above 127 (for example 253, stored as -3) are
            // masked back to 0..255 before the comparison.
            if (frameIds[count] == id && (id == -1 || type == (frameTypes[count] & 0xFF
                                                                                         ) && key == frameFlags[count])) {
                return count;
            }
        }
        return -1;
    }

    /** Builds a PNG with stored (uncompressed) deflate blocks from raw pixel data. */
    public static byte[] encodePng(int[] palette, byte[] src, int srcWidth, int srcHeight, int mode,
            int dataOffset, int flags, int scale) {
        int channelSum = 0;
        int srcBytesPerPixel = 0;
        // Bit 0 of flags mirrors the image horizontally, and bit 1 mirrors it vertically.
        int flipX = (flags & 1) != 0 ? 1 : 0;
        int flipY = (flags & 2) != 0 ? 1 : 0;
        // Mode -1 means indexed pixels, one output byte each. Any other mode outputs 4 RGBA bytes
        // per pixel.
        int offsetUsed = mode == -1 && dataOffset != 0 ? 1 : 0;
        channelSum = 4;
        srcBytesPerPixel = 4;
        int paletteChunkLen = 0;
        if (mode == -1) {
            channelSum = 1;
            srcBytesPerPixel = 1;
            // PLTE takes 3 bytes per color plus length, type and CRC. tRNS takes one data byte
            // plus length, type and CRC.
            paletteChunkLen = 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
        } else if (mode == 254) {
            srcBytesPerPixel = 3;
        }
        int srcStride = srcWidth;
        // The scale is 10-bit fixed point, and a size is never allowed to drop below 1. For
        // example, width 30 at scale 2048 gives 60, and width 1 at scale 512 gives 0, which is
        // raised to 1.
        int scaledWidthRaw = srcWidth * scale >> 10;
        int outWidth = scaledWidthRaw > 0 ? scaledWidthRaw : 1;
        int scaledHeightRaw = srcHeight * scale >> 10;
        int outHeight = scaledHeightRaw > 0 ? scaledHeightRaw : 1;
        int maxBlock = 65531;
        // The block size is rounded down to whole rows of filter byte plus pixels, so no row spans
        // two stored blocks. For example, RGBA width 100 gives 401-byte rows and 65531 - 168 =
        // 65363, which is 163 rows.
        int blockSize = maxBlock - maxBlock % (outWidth * channelSum + 1);
        int rawLength = outWidth * outHeight * channelSum + outHeight;
        int blockCount = (rawLength - 1) / blockSize + 1;
        // The IDAT data is a 2-byte zlib header, the raw rows, a 4-byte Adler-32, and a 5-byte
        // header for each stored block.
        int idatLength = 6 + rawLength + blockCount * 5;
        // The 57 fixed bytes are the 8-byte signature, 25 for IHDR, 12 for the IDAT length, type
        // and CRC, and 12 for IEND.
        byte[] out = new byte[57 + idatLength + paletteChunkLen];
        out[0] = -119;
        out[1] = 80;
        out[2] = 78;
        out[3] = 71;
        out[4] = 13;
        out[5] = 10;
        out[6] = 26;
        out[7] = 10;
        out[11] = 13;
        out[12] = 73;
        out[13] = 72;
        out[14] = 68;
        out[15] = 82;
        out[18] = (byte) (outWidth >> 8);
        out[19] = (byte) outWidth;
        out[22] = (byte) (outHeight >> 8);
        out[23] = (byte) outHeight;
        out[24] = 8;
        // PNG color type 3 is palette-indexed and type 6 is RGBA. The remaining IHDR fields stay
        // zero from allocation.
        out[25] = (byte) (mode == -1 ? 3 : 6);
        // The CRC covers the chunk type and its 13 data bytes, which start at index 12.
        int crc = crc32(out, 12, 17);
        out[29] = (byte) (crc >> 24);
        out[30] = (byte) (crc >> 16);
        out[31] = (byte) (crc >> 8);
        out[32] = (byte) crc;
        int pos = 33;
        if (mode == -1) {
            int paletteLen = palette.length * 3;
            out[35] = (byte) (paletteLen >> 8);
            out[36] = (byte) paletteLen;
            out[37] = 80;
            out[38] = 76;
            out[39] = 84;
            out[40] = 69;
            pos = 41;
            for (int entry = 0; entry < palette.length; ++entry) {
                out[pos++] = (byte) (palette[entry] >> 16);
                out[pos++] = (byte) (palette[entry] >> 8);
                out[pos++] = (byte) palette[entry];
            }
            int crc1 = crc32(out, pos - paletteLen - 4, paletteLen + 4);
            out[pos++] = (byte) (crc1 >>> 24);
            out[pos++] = (byte) (crc1 >>> 16);
            out[pos++] = (byte) (crc1 >>> 8);
            out[pos++] = (byte) crc1;
            // Skips the three high length bytes of the one-byte tRNS chunk, whose single data byte
            // is left at 0 so that index 0 is transparent.
            pos += 3;
            out[pos++] = 1;
            out[pos++] = 116;
            out[pos++] = 82;
            out[pos++] = 78;
            out[pos++] = 83;
            pos++;
            int crc2 = crc32(out, pos - 5, 5);
            out[pos++] = (byte) (crc2 >>> 24);
            out[pos++] = (byte) (crc2 >>> 16);
            out[pos++] = (byte) (crc2 >>> 8);
            out[pos++] = (byte) crc2;
        }
        out[pos++] = (byte) (idatLength >> 24);
        out[pos++] = (byte) (idatLength >> 16);
        out[pos++] = (byte) (idatLength >> 8);
        out[pos++] = (byte) idatLength;
        int chunkStart = pos;
        out[pos++] = 73;
        out[pos++] = 68;
        out[pos++] = 65;
        out[pos++] = 84;
        // A zlib header with no preset dictionary, followed only by stored (uncompressed) blocks.
        out[pos++] = 120;
        out[pos++] = 1;
        int adler = 1;
        int blockLen = blockSize;
        int rowIndex = 0;
        // Fast copy applies only to unscaled, unflipped indexed data read past a header. It skips
        // the checksum and copies the eight source bytes src[2..9] into the checksum and CRC
        // positions, so the source must already hold them.
        int fastCopy = scale == 1024 && flags == 0 && offsetUsed != 0 ? 1 : 0;
        int rowStep = channelSum * outWidth;
        for (int blockIndex = 0; blockIndex < blockCount; ++blockIndex) {
            // Only the last block sets the final-block bit, and its length is the remainder. For
            // example, rawLength 70000 with blockSize 65363 gives a last block of 4637 bytes.
            if (blockIndex == blockCount - 1) {
                out[pos] = 1;
                blockLen = (rawLength - 1) % blockSize + 1;
            }
            ++pos;
            out[pos++] = (byte) blockLen;
            out[pos++] = (byte) (blockLen >> 8);
            // Stored blocks carry the length and then its ones' complement, both little-endian.
            int nlen = blockLen ^ 65535;
            out[pos++] = (byte) nlen;
            out[pos++] = (byte) (nlen >> 8);
            for (int col = 0; rowIndex < outHeight && col < blockLen; col += rowStep, ++rowIndex) {
                // Counts the per-row filter byte, which stays 0 (no filter) because pos skips over
                // it.
                ++col;
                ++pos;
                int srcRow = flipY != 0 ? outHeight - rowIndex - 1 : rowIndex;
                if (scale != 1024) {
                    // Nearest-neighbour sampling maps the output row back to a source row. For
                    // example, at scale 2048 output row 5 reads source row 2.
                    srcRow = (srcRow << 10) / scale;
                }
                int srcBase = srcRow * (srcStride * srcBytesPerPixel) + dataOffset;
                // Unscaled indexed rows are copied byte for byte, in reverse when flipX is set.
                if (mode == -1 && scale == 1024) {
                    if (flipX != 0) {
                        int srcX = srcBase + outWidth - 1;
                        int count = outWidth;
                        while (--count >= 0) {
                            int srcPos = srcX;
                            srcX = srcPos - 1;
                            out[pos++] = src[srcPos];
                        }
                    } else {
                        int srcX = srcBase;
                        int count = outWidth;
                        while (--count >= 0) {
                            out[pos++] = src[srcX++];
                        }
                    }
                } else {
                    for (int x = 0; x < outWidth; ++x) {
                        int column = flipX != 0 ? outWidth - x - 1 : x;
                        if (scale != 1024) {
                            column = (column << 10) / scale;
                        }
                        int srcPos = srcBase + column * srcBytesPerPixel;
                        out[pos++] = src[srcPos];
                        if (mode != -1) {
                            srcPos++;
                            out[pos++] = src[srcPos];
                            srcPos++;
                            out[pos++] = src[srcPos];
                            int alphaPos = pos++;
                            byte alpha;
                            if (mode == 255) {
                                srcPos++;
                                alpha = src[srcPos];
                            } else {
                                // RGB sources get a fully opaque alpha byte.
                                alpha = -1;
                            }
                            out[alphaPos] = alpha;
                        }
                    }
                }
            }
            if (fastCopy == 0) {
                // Adler-32 runs over the bytes of each block just written, which excludes the
                // 5-byte block header.
                adler = adler32Update(out, pos - blockLen, blockLen, adler);
            }
        }
        if (fastCopy != 0) {
            out[pos++] = src[2];
            out[pos++] = src[3];
            out[pos++] = src[4];
            out[pos++] = src[5];
            out[pos++] = src[6];
            out[pos++] = src[7];
            out[pos++] = src[8];
            out[pos] = src[9];
        } else {
            out[pos++] = (byte) (adler >>> 24);
            out[pos++] = (byte) (adler >>> 16);
            out[pos++] = (byte) (adler >>> 8);
            out[pos++] = (byte) adler;
            int crc3 = crc32(out, chunkStart, pos - chunkStart);
            out[pos++] = (byte) (crc3 >>> 24);
            out[pos++] = (byte) (crc3 >>> 16);
            out[pos++] = (byte) (crc3 >>> 8);
            out[pos] = (byte) crc3;
        }
        // Skips the four zero length bytes of the final chunk, then writes its fixed type and CRC
        // bytes.
        pos += 5;
        out[pos++] = 73;
        out[pos++] = 69;
        out[pos++] = 78;
        out[pos++] = 68;
        out[pos++] = -82;
        out[pos++] = 66;
        out[pos++] = 96;
        out[pos] = -126;
        return out;
    }

    private static int adler32Update(byte[] data, int offset, int length, int adler) {
        int high = adler >>> 16;
        int low = adler & 0xFFFF;
        int end = length + offset;
        for (; offset < end; ++offset) {
            // Standard Adler-32 update that reduces modulo 65521 after every byte, so the sums
            // never overflow an int.
            low = (low + (data[offset] & 0xFF)) % 65521;
            high = (high + low) % 65521;
        }
        return (high << 16) + low;
    }

    private static int crc32(byte[] data, int offset, int length) {
        int n;
        // Builds the 256-entry lookup table once, on first use, for a reflected table-driven CRC.
        if (crcTable == null) {
            crcTable = new int[256];
            for (n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    if ((c & 1) != 0) {
                        c = -306674912 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                    crcTable[n] = c;
                }
            }
        }
        // The register starts at all ones and the result is inverted, as PNG chunk CRCs require.
        int crc = -1;
        int end = length + offset;
        for (; offset < end; ++offset) {
            crc = crcTable[(crc ^ data[offset]) & 0xFF] ^ crc >>> 8;
        }
        return ~crc;
    }

    public static void releaseUnused() {
        int count = frames.size();
        while (--count >= 0) {
            // Frees only slots that have a bitmap but no references, and marks them -1 so
            // obtainFrame can reuse them.
            if (useCounts[count] == 0 && getBitmap(count) != null) {
                frames.setElementAt(null, count);
                frameIds[count] = -1;
            }
        }
    }

    public static int addAnimator(int id, boolean keepIndex) {
        if (animIds == null) {
            animIds = new int[400];
            animCounters = new short[400];
            animators = new Vector(400);
        }
        int size = animators.size();
        for (int i = 0; i < size; ++i) {
            // A live animator for the same id is shared, and its index is returned instead of
            // loading again.
            if (id == animIds[i] && animators.elementAt(i) != null) {
                return i;
            }
        }
        int slot;
        // The first empty slot is reused, or the scan ends at size, meaning a new slot at the end.
        for (slot = 0; slot < size && animators.elementAt(slot) != null; ++slot) {}
        // The id and counter arrays double here, while the Vector grows through addElement.
        if (slot >= animIds.length) {
            int length = animIds.length;
            int newSize = length << 1;
            short[] newCounters = new short[newSize];
            int[] newIds = new int[newSize];
            System.arraycopy(animCounters, 0, newCounters, 0, length);
            System.arraycopy(animIds, 0, newIds, 0, length);
            animCounters = newCounters;
            animIds = newIds;
        }
        if (slot == size) {
            animators.addElement(null);
        }
        if (lock == null) {
            lock = new Object();
        }
        animators.setElementAt(lock, slot);
        animIds[slot] = id;
        Animation anim = loadFrame(id, keepIndex);
        Sprite sprite = new Sprite(anim);
        sprite.play(0, -2, false);
        animators.setElementAt(sprite, slot);
        return slot;
    }

    public static ClipCanvas getBitmap(int id) {
        return (ClipCanvas) frames.elementAt(id);
    }

    public static Sprite getAnimator(int id) {
        return (Sprite) animators.elementAt(id);
    }

    public static int lerpColor(int from, int to, int t, int span) {
        // Interpolates each channel separately. Green is kept in place under the 0xFF00 mask
        // instead of being shifted, and alpha uses an unsigned shift so that high alpha values
        // stay positive.
        return lerp(from >>> 24, to >>> 24, t, span) << 24 | lerp(from >> 16 & 255, to >> 16 & 255,
                                                                  t, span) << 16 | lerp(from & 65280,
                                                                                        to & 65280, t, span) & 65280 | lerp(from & 255,
                                                                                                                            to & 255,
                                                                                                                            t, span);
    }

    public static int lerp(int from, int to, int t, int span) {
        // Integer math that truncates toward zero. For example, lerp(0, 255, 1, 2) gives 127, and
        // a span of 0 throws ArithmeticException.
        return from + (to - from) * t / span;
    }
}
