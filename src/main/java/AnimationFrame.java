import java.io.EOFException;

public class AnimationFrame {
   private int width;
   private int height;
   private Glyph[] frames;
   private int[][] ops;
   private ClipCanvas cachedSize;
   private Animation source;
   private static final Glyph[] EMPTY_FRAMES = new Glyph[0];
   private static final Settings[] EMPTY_COMMANDS = new Settings[0];
   private static final int[][] EMPTY_OPS = new int[0][];
   private static int[] scratch = new int[2];
   private Settings[] commands;

   /**
    * With empty set to false, frames, commands and ops stay null until readFrom fills them.
    */
   public AnimationFrame(boolean empty, Animation source) {
      if (empty) {
         this.frames = EMPTY_FRAMES;
         this.commands = EMPTY_COMMANDS;
         this.ops = EMPTY_OPS;
      }

      this.source = source;
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   /**
    * The compact format uses signed bytes for offsets and unsigned bytes for sizes. The full
    * format uses shorts for both.
    */
   public void readFrom(StreamReader in, boolean compact, boolean flag) throws EOFException {
      if (compact) {
         this.width = in.readUnsignedByte();
         this.height = in.readUnsignedByte();
      } else {
         this.width = in.readShort();
         this.height = in.readShort();
      }

      int frameCount = in.readUnsignedByte();
      if (frameCount == 0) {
         this.frames = EMPTY_FRAMES;
      } else {
         this.frames = new Glyph[frameCount];

         for(int i = 0; i < frameCount; ++i) {
            int id = in.readUnsignedByte();
            short x;
            short y;
            int w;
            int h;
            if (compact) {
               x = in.readByte();
               y = in.readByte();
               w = in.readUnsignedByte();
               h = in.readUnsignedByte();
            } else {
               x = in.readShort();
               y = in.readShort();
               w = in.readShort();
               h = in.readShort();
            }

            this.frames[i] = new Glyph(x, y, w, h, id);
         }
      }

      // Each op keeps its type in op[0]. Type 1 holds x, y and two cache values. Type 9 holds x, y
      // and an animator index in op[4]. Type 7 holds a clip rectangle. Any other type holds a
      // colour in op[1] and a rectangle in op[2] to op[5].
      short opCount = in.readShort();
      if (opCount == 0) {
         this.ops = EMPTY_OPS;
      } else {
         this.ops = new int[opCount][];
      }

      for(int i = 0; i < opCount; ++i) {
         int type = in.readUnsignedByte();
         int[] op;
         if (type == 1) {
            op = new int[5];
            if (compact) {
               op[1] = in.readByte();
               op[2] = in.readByte();
            } else {
               op[1] = in.readShort();
               op[2] = in.readShort();
            }

            // low nibble and high nibble (plus one) of the packed byte
            int packed = in.readUnsignedByte();
            // Java evaluates arguments left to right, so the int is read before the byte, and both
            // come after the packed byte. A packed value of 0x23 gives 3 and 3.
            FrameCache.obtainFrame(in.readInt(), in.readUnsignedByte(), packed & 15, (packed >> 4) + 1, flag, scratch);
            // The scratch array is shared by all instances, so its values are copied out before
            // the next call.
            op[3] = scratch[0];
            op[4] = scratch[1];
         } else if (type == 9) {
            op = new int[5];
            if (compact) {
               op[1] = in.readByte();
               op[2] = in.readByte();
            } else {
               op[1] = in.readShort();
               op[2] = in.readShort();
            }

            // This byte is read only to keep the stream aligned.
            in.readUnsignedByte();
            op[4] = FrameCache.addAnimator(in.readInt(), flag);
         } else if (type == 7) {
            op = new int[5];
            if (compact) {
               op[1] = in.readByte();
               op[2] = in.readByte();
               op[3] = in.readUnsignedByte();
               op[4] = in.readUnsignedByte();
            } else {
               op[1] = in.readShort();
               op[2] = in.readShort();
               op[3] = in.readShort();
               op[4] = in.readShort();
            }
         } else {
            int color = in.readInt();
            int start = 2;
            op = new int[6];
            if (compact) {
               op[2] = in.readByte();
               op[3] = in.readByte();
               op[4] = in.readUnsignedByte();
               op[5] = in.readUnsignedByte();
            } else {
               for(int k = start; k < 6; ++k) {
                  op[k] = in.readShort();
               }
            }

            op[1] = color;
         }

         op[0] = type;
         this.ops[i] = op;
      }
   }

   /**
    * The canvas origin and clip are changed only for this call and are restored before it returns.
    */
   public void draw(int x, int y, int time) {
      int clipSaved = 0;
      int savedClipX = 0;
      int savedClipY = 0;
      int savedClipWidth = 0;
      int savedClipHeight = 0;
      GameCanvas canvas = Assets.getCanvas();
      int oldOriginX = canvas.getOriginX();
      int oldOriginY = canvas.getOriginY();
      canvas.setOrigin(x, y);
      int count = this.ops.length;

      for(int i = 0; i < count; ++i) {
         int[] op = this.ops[i];
         int type = op[0];
         if (type == 1) {
            int px = op[1];
            int py = op[2];
            ClipCanvas bitmap = FrameCache.getBitmap(op[3]);
            int flags = 0;
            int transform = 0;
            if ((flags & 1) != 0) {
               transform = 1;
            }

            if ((flags & 2) != 0) {
               transform |= 2;
            }

            canvas.drawImage(bitmap, px, py, transform, 20);
         } else if (type == 7) {
            // The first clip op saves the caller's clip. Each later one restores it before
            // intersecting, so clips replace each other rather than compound.
            if (clipSaved == 0) {
               clipSaved = 1;
               savedClipX = canvas.getClipX();
               savedClipY = canvas.getClipY();
               savedClipWidth = canvas.getClipWidth();
               savedClipHeight = canvas.getClipHeight();
            } else {
               canvas.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }

            canvas.clipRect(op[1] + x, op[2] + y, op[3], op[4]);
         } else if (type == 9) {
            int ax = op[1] + x;
            int ay = op[2] + y;
            Sprite animator = FrameCache.getAnimator(op[4]);
            Animation frameSet = animator.getFrameSet();
            // An animator is drawn only when its cropped box overlaps the current clip.
            if (ax - frameSet.getCropX() + frameSet.getCropWidth() > canvas.getClipX()
               && ay - frameSet.getCropY() + frameSet.getCropHeight() > canvas.getClipY()
               && ax - frameSet.getCropX() < canvas.getClipX() + canvas.getClipWidth()
               && ay - frameSet.getCropY() < canvas.getClipY() + canvas.getClipHeight()) {
               animator.setTime(time);
               animator.drawAt(ax, ay);
            }
         } else {
            // Every other type sets the colour, but only type 2 fills.
            canvas.setColor(op[1]);
            if (type == 2) {
               canvas.fillRect(op[2], op[3], op[4], op[5]);
            }
         }
      }

      if (clipSaved != 0) {
         canvas.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      }

      canvas.setOrigin(oldOriginX, oldOriginY);
   }

   public Glyph[] getFrames() {
      return this.frames;
   }

   /**
    * Searches from the end, so the last frame with the id wins. Returns null when none matches.
    */
   public Glyph findFrame(int id) {
      int index = this.frames.length;

      do {
         --index;
         if (index < 0) {
            return null;
         }
      } while(this.frames[index].getId() != id);

      return this.frames[index];
   }

   public int[][] getOps() {
      return this.ops;
   }

   /**
    * The size is cached until clearSize. It comes from the source animation, not from this frame's
    * own width and height.
    */
   public ClipCanvas getSize() {
      if (this.cachedSize == null) {
         this.cachedSize = this.computeSize();
      }

      return this.cachedSize;
   }

   public boolean hasEffectOps() {
      int[][] allOps = this.getOps();
      int index = allOps.length;

      do {
         --index;
         if (index < 0) {
            return false;
         }
      } while(allOps[index][0] != 9);

      return true;
   }

   public void clearSize() {
      if (this.cachedSize != null) {
         this.cachedSize = null;
      }
   }

   private ClipCanvas computeSize() {
      int sourceWidth = this.source.getWidth();
      int sourceHeight = this.source.getHeight();
      return new ClipCanvas(sourceWidth, sourceHeight);
   }

   /**
    * Returns the number of bitmaps even when the target is too small or null. With 3 bitmaps and a
    * target of length 2, it fills 2 and returns 3.
    */
   public int fillSprites(ClipCanvas[] target) {
      int found = 0;
      int capacity = 0;
      if (target != null) {
         capacity = target.length;
      }

      int count = this.ops.length;

      for(int i = 0; i < count; ++i) {
         int[] op = this.ops[i];
         if (op[0] == 1) {
            if (found < capacity) {
               target[found] = FrameCache.getBitmap(op[3]);
            }

            ++found;
         }
      }

      return found;
   }
}
