/*
 * Stores one animated channel as a list of keyframes and evaluates it at a given time. load reads
 * a key count, then for each key a time, an interpolation mode and a value whose width depends on
 * the channel type. valueAt finds the last key at or before the requested time and blends toward
 * the following key. When looping, it blends from the last key toward the first over the time left
 * until the track length. Modes are 0 linear, 1 step, 2 ease-in, 3 ease-out and 4 ease-in-out.
 * Values of channel type 0 are packed 32-bit colors and are blended one byte at a time.
 */
import java.io.EOFException;

public class KeyframeTrack {
   private int channelType;
   private int[] values;
   private int[] keys;
   private int[] interpolations;
   private int length;
   /**
    * Shared by every track whose count is 0, so empty tracks allocate nothing.
    */
   private static final int[] EMPTY = new int[0];

   public KeyframeTrack(int channelType, int length) {
      this.channelType = channelType;
      this.length = length;
   }

   /**
    * The count is a single unsigned byte, so a track holds 0 to 255 keys. Types 0, 3, 4 and 5 read
    * a 4-byte value, types 1 and 2 read a byte when compact and a short otherwise, and any other
    * type reads no value and stores -1.
    */
   public void load(StreamReader in, boolean compact) throws EOFException {
      int count = in.readUnsignedByte();
      if (count == 0) {
         this.values = EMPTY;
         this.keys = EMPTY;
         this.interpolations = EMPTY;
      } else {
         this.values = new int[count];
         this.keys = new int[count];
         this.interpolations = new int[count];
      }

      for(int i = 0; i < count; ++i) {
         int key = in.readInt();
         this.keys[i] = key;
         this.interpolations[i] = in.readUnsignedByte();
         int value = -1;
         if (this.channelType == 0 || this.channelType == 3 || this.channelType == 4) {
            value = in.readInt();
         } else if (this.channelType != 1 && this.channelType != 2) {
            if (this.channelType == 5) {
               value = in.readInt() << 0;
            }
         } else if (compact) {
            value = in.readByte();
         } else {
            value = in.readShort();
         }

         this.values[i] = value;
      }

   }

   /**
    * Scans from the last key backwards, so key times must be ascending; it returns -1 when the
    * time is earlier than the first key.
    */
   private int findSegment(int time) {
      int index = this.keys.length;

      do {
         --index;
         if (index < 0) {
            return -1;
         }
      } while(time < this.keys[index]);

      return index;
   }

   /**
    * The value used by a track with no keys: type 0 gets a fixed packed color, types 3 and 4 get
    * 1024, and all other types get 0.
    */
   private int defaultValue() {
      if (this.channelType == 0) {
         return -8355712;
      } else if (this.channelType != 3 && this.channelType != 4) {
         return 0;
      } else {
         return 1024;
      }
   }

   public int valueAt(int time, boolean loop) {
      if (this.keys.length == 0) {
         return this.defaultValue();
      } else {
         int segment = this.findSegment(time);
         if (this.interpolations[segment] == 1) {
            return this.values[segment];
         } else {
            int elapsed = time - this.keys[segment];
            int span = -1;
            int next = segment + 1;
            // At the last key a non-looping track holds its value. A looping track wraps to key 0,
            // for example with length 100, last key 80 and time 90 the elapsed time is 10 and the
            // span is 20.
            if (next == this.keys.length) {
               if (!loop) {
                  return this.values[segment];
               }

               next = 0;
               span = this.length - this.keys[segment];
            } else {
               span = this.keys[next] - this.keys[segment];
            }

            int from = this.values[segment];
            int to = this.values[next];
            int result;
            if (this.interpolations[segment] == 0) {
               if (this.channelType == 0) {
                  return FrameCache.lerpColor(from, to, elapsed, span);
               } else {
                  return FrameCache.lerp(from, to, elapsed, span);
               }
            } else if (this.interpolations[segment] == 2) {
               if (this.channelType == 0) {
                  // Each color byte is eased on its own; the top byte uses >>> so a high alpha
                  // byte does not turn negative.
                  result = this.easeIn(from >>> 24, to >>> 24, elapsed, span) << 24;
                  result |= this.easeIn(from >> 16 & 255, to >> 16 & 255, elapsed, span) << 16;
                  result |= this.easeIn(from >> 8 & 255, to >> 8 & 255, elapsed, span) << 8;
                  result |= this.easeIn(from & 255, to & 255, elapsed, span);
                  return result;
               } else {
                  return this.easeIn(from, to, elapsed, span);
               }
            } else if (this.interpolations[segment] == 3) {
               if (this.channelType == 0) {
                  result = this.easeOut(from >>> 24, to >>> 24, elapsed, span) << 24;
                  result |= this.easeOut(from >> 16 & 255, to >> 16 & 255, elapsed, span) << 16;
                  result |= this.easeOut(from >> 8 & 255, to >> 8 & 255, elapsed, span) << 8;
                  result |= this.easeOut(from & 255, to & 255, elapsed, span);
                  return result;
               } else {
                  return this.easeOut(from, to, elapsed, span);
               }
            } else if (this.interpolations[segment] == 4) {
               if (this.channelType == 0) {
                  result = this.easeInOut(from >>> 24, to >>> 24, elapsed, span) << 24;
                  result |= this.easeInOut(from >> 16 & 255, to >> 16 & 255, elapsed, span) << 16;
                  result |= this.easeInOut(from >> 8 & 255, to >> 8 & 255, elapsed, span) << 8;
                  result |= this.easeInOut(from & 255, to & 255, elapsed, span);
                  return result;
               } else {
                  return this.easeInOut(from, to, elapsed, span);
               }
            } else {
               // An unknown interpolation mode evaluates to -1.
               return -1;
            }
         }
      }
   }

   public int size() {
      return this.keys.length;
   }

   /**
    * Quadratic in t with integer math: from 0 to 100, t 5 and duration 10 gives 5*5/10 = 2, then
    * 100*2/10 = 20, which truncation lowers from the exact 25.
    */
   private int easeIn(int from, int to, int t, int duration) {
      return (to - from) * (t * t / duration) / duration + from;
   }

   /**
    * Evaluates from + delta*t*(2d - t)/d^2. Example: from 0 to 100, t 5 and d 10 gives -100*5/10 =
    * -50, times (5 - 20) = 750, divided by 10 = 75.
    */
   private int easeOut(int from, int to, int t, int duration) {
      return -(to - from) * t / duration * (t - (duration << 1)) / duration + from;
   }

   /**
    * t is doubled so the first half of the span eases in over half the delta and the second half
    * eases out over the rest. Example: from 0 to 100 at t 5 of 10 enters the second branch with t
    * 0 and returns 0 + -50*(0 - 10)/10 = 50.
    */
   private int easeInOut(int from, int to, int t, int duration) {
      t <<= 1;
      if (t < duration) {
         return from + (to - from >> 1) * (t * t / duration) / duration;
      } else {
         t -= duration;
         return from + -(to - from >> 1) * (t * (t - 2 * duration) / duration - duration) / duration;
      }
   }
}
