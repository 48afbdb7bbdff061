/*
 * Lays out numbers and symbols as sequences of sprite frame indices and draws them with a glyph
 * sprite, right to left from an anchor. Encode methods fill an op buffer in reverse (least
 * significant digit first, sign or trailing symbol last) and end it with a terminator. emitOps
 * then measures the ops, shifts the anchor and draws each frame. Frames 0..9 are digits and symbol
 * tokens map to later frames. The primary buffer belongs to each instance, while the secondary
 * buffer, dryRun and the unit strings are static and shared; drawDuration instead draws text
 * through a BitmapFont.
 */
import javax.microedition.lcdui.Graphics;

public class NumberLayout {
   // Symbol tokens; encodeOp(n) refers to glyph frame n + 10
   public static final int minusSign = encodeOp(0);
   public static final int plusSign = encodeOp(1);
   public static final int digitZero = encodeOp(2);
   public static final int digitOne = encodeOp(3);
   public static final int timeSeparator = encodeOp(4);
   public static final int digitSeparator = encodeOp(5);
   public static final int digitSix = encodeOp(6);
   public static final int headerSymbol = encodeOp(7);
   public static final int groupSeparator = encodeOp(8);
   public static final int defaultGroupSeparator = encodeOp(9);
   public static final int glyph20 = encodeOp(10);
   public static final int glyph21 = encodeOp(11);
   public static final int leadSymbol = encodeOp(12);
   public static final int glyph23 = encodeOp(13);
   public static final int glyph24 = encodeOp(14);
   public static final int glyph25 = encodeOp(15);
   public static final int glyph26 = encodeOp(16);
   public static final int unitSmall = encodeOp(17);
   public static final int unitMedium = encodeOp(18);
   public static final int unitLarge = encodeOp(19);
   private static String singularUnitZero;
   private static String pluralUnitZero;
   private static String singularUnitOne;
   private static String pluralUnitOne;
   private static String singularUnitTwo;
   private static String pluralUnitTwo;
   private static String secondsUnit;
   private static String unitGap;
   /**
    * Reused by drawDuration and cleared on each call; it stays null until initUnitStrings runs.
    */
   private static StringBuffer outputBuffer;
   private Sprite glyphs;
   /**
    * Pixel width of each sprite frame, indexed by frame number and filled in by the constructor.
    */
   private int[] advances;
   /**
    * Glyph height, used to shift y for bottom and vertical-centre anchors.
    */
   private int advance;
   /**
    * Total width measured by the most recent emitOps call.
    */
   private int opWidthTotal;
   /**
    * Holds at most 63 ops plus the terminator; writing past that throws
    * ArrayIndexOutOfBoundsException.
    */
   private int[] primaryOps = new int[64];
   private int primaryCount;
   /**
    * Static, so every instance shares it; each encodeLargeNumber call replaces what flushSecondary
    * draws.
    */
   private static int[] secondaryOps = new int[64];
   private static int secondaryCount;
   /**
    * When true, emitOps only measures and draws nothing; the flag is shared by all instances.
    */
   private static boolean dryRun;
   private static int sizeClass;

   public static void initUnitStrings() {
      singularUnitZero = " " + TextStore.getText(257);
      pluralUnitZero = " " + TextStore.getText(258);
      singularUnitOne = " " + TextStore.getText(259);
      pluralUnitOne = " " + TextStore.getText(260);
      singularUnitTwo = " " + TextStore.getText(261);
      pluralUnitTwo = " " + TextStore.getText(262);
      secondsUnit = " " + TextStore.getText(264);
      unitGap = "  ";
      outputBuffer = new StringBuffer();
   }

   /**
    * Yields a value above 268435455, for example 285212658 for op 2. Tokens therefore never look
    * like plain numbers in encodeArrayRange, or like the terminator 268435456 or the gap
    * 268435457.
    */
   private static int encodeOp(int op) {
      return 268435455 + (16777215 ^ op + 10);
   }

   /**
    * Subtraction binds before ^, so this undoes encodeOp and returns the frame index op + 10:
    * 285212658 - 268435455 = 16777203, and XOR 16777215 gives 12.
    */
   private static int decodeOp(int op) {
      return op - 268435455 ^ 16777215;
   }

   public static void setDryRun(boolean flag) {
      dryRun = flag;
   }

   /**
    * Takes each frame's width from its first part, falling back to the frame's right bound when it
    * has no parts; advance comes from frame 0 in the same way.
    */
   public NumberLayout(int spriteId, boolean flag) {
      this.glyphs = SpriteCache.getSprite(spriteId, flag);
      this.glyphs.resetTo(0);
      Glyph firstPart = this.glyphs.getPart(0);
      if (firstPart != null) {
         this.advance = firstPart.getHeight();
      } else {
         this.advance = this.glyphs.getBottomBound();
      }

      this.advances = new int[this.glyphs.getFrameCount()];

      int frame;
      for(frame = 0; frame < this.advances.length; ++frame) {
         this.glyphs.resetTo(frame);
         Glyph[] parts = this.glyphs.getFrameParts();
         if (parts != null && parts.length > 0) {
            this.advances[frame] = parts[0].getWidth();
         } else {
            this.advances[frame] = this.glyphs.getRightBound();
         }
      }

   }

   /**
    * Digits go in first and the sign last, so the sign is drawn leftmost: -42 stores 2, 4, minus
    * and draws -42. Returns the drawn width.
    */
   public int encodeSignedFlag(int value, int x, int y, int flags, boolean showPlus) {
      this.resetPrimary();
      this.encodeDigits(value);
      if (value < 0) {
         this.pushPrimary(minusSign);
      } else if (showPlus) {
         this.pushPrimary(plusSign);
      }

      this.terminatePrimary();
      return this.emitOps(this.primaryOps, x, y, flags);
   }

   public int encodeSigned(int value, int x, int y, int flags) {
      return this.encodeSignedFlag(value, x, y, flags, false);
   }

   /**
    * Groups digits in threes from the right. Settings.getSeparatorStyle picks the separator
    * between groups: 0 uses groupSeparator, 1 a 3 pixel gap and anything else
    * defaultGroupSeparator. 1234567 stores 765, sep, 432, sep, 1 and draws 1,234,567 with the
    * chosen separator. The digitSeparator token and then the sign follow, so they land to the left
    * of the digits.
    */
   public int encodeGrouped(int value, int x, int y, int flags, boolean showPlus) {
      this.resetPrimary();
      boolean negative = value < 0;

      // writeDigits returns what is left after three digits; a value of 0 still writes one 0 and
      // then ends the loop.
      for(int remaining = this.writeDigits(value, 1, 3); remaining > 0; remaining = this.writeDigits(remaining, 1, 3)) {
         switch(Settings.getSeparatorStyle()) {
         case 0:
            this.pushPrimary(groupSeparator);
            break;
         case 1:
            this.pushPrimary(268435457);
            break;
         default:
            this.pushPrimary(defaultGroupSeparator);
         }
      }

      this.pushPrimary(digitSeparator);
      if (negative) {
         this.pushPrimary(minusSign);
      } else if (showPlus) {
         this.pushPrimary(plusSign);
      }

      this.terminatePrimary();
      return this.emitOps(this.primaryOps, x, y, flags);
   }

   /**
    * Builds a short form in the secondary buffer. Values of 4 or more digits keep only their top
    * three digits plus a unit token chosen by size: 4, 7 or 10 digits show as x.yy, 5 or 8 as
    * xx.y, and 6 or 9 as xxx. Draw the result afterwards with flushSecondary.
    */
   public void encodeLargeNumber(int value) {
      int digitCount = 0;

      // Counts the decimal digits of the magnitude; 0 counts as zero digits and takes the short
      // path below.
      for(int i = value; i != 0; ++digitCount) {
         i /= 10;
      }

      // sizeClass is -1 for up to 3 digits, 0 for 4..6, 1 for 7..9 and 2 for 10.
      sizeClass = -1;
      if (digitCount > 9) {
         sizeClass = 2;
      } else if (digitCount > 6) {
         sizeClass = 1;
      } else if (digitCount > 3) {
         sizeClass = 0;
      }

      this.resetSecondary();
      boolean negative = value < 0;
      if (digitCount > 3) {
         // The steps below copy the leading digits into scaled and zero the rest, and the
         // divisions after them keep only the top three digits. For 1234567, scaled becomes
         // 1234000, and dividing by 10000 gives 123.
         int scaled = 0;
         if (digitCount > 9) {
            scaled += value / 1000000000 * 1000000000;
            value -= value / 1000000000 * 1000000000;
         }

         if (digitCount > 8) {
            scaled += value / 100000000 * 100000000;
            value -= value / 100000000 * 100000000;
         }

         if (digitCount > 7) {
            scaled += value / 10000000 * 10000000;
            value -= value / 10000000 * 10000000;
         }

         if (digitCount > 6) {
            scaled += value / 1000000 * 1000000;
            value -= value / 1000000 * 1000000;
         }

         if (digitCount > 5) {
            scaled += value / 100000 * 100000;
            value -= value / 100000 * 100000;
         }

         if (digitCount > 4) {
            scaled += value / 10000 * 10000;
            value -= value / 10000 * 10000;
         }

         if (digitCount > 3) {
            scaled += value / 1000 * 1000;
            value -= value / 1000 * 1000;
         }

         if (digitCount == 5) {
            scaled += value / 100 * 100;
            value -= value / 100 * 100;
         }

         if (digitCount == 4) {
            scaled += value / 100 * 100;
            value -= value / 100 * 100;
            scaled += value / 10 * 10;
            value -= value / 10 * 10;
         }

         if (digitCount == 10) {
            scaled /= 10000000;
         } else if (digitCount == 9) {
            scaled /= 1000000;
         } else if (digitCount == 8) {
            scaled /= 100000;
         } else if (digitCount == 7) {
            scaled /= 10000;
         } else if (digitCount == 6) {
            scaled /= 1000;
         } else if (digitCount == 5) {
            scaled /= 100;
         } else if (digitCount == 4) {
            scaled /= 10;
         }

         // The unit token is pushed first, so it is drawn rightmost.
         switch(sizeClass) {
         case 0:
            this.pushSecondary(unitSmall);
            break;
         case 1:
            this.pushSecondary(unitMedium);
            break;
         case 2:
            this.pushSecondary(unitLarge);
         }

         // Digits still go right to left: the lower digits of the three first, then a separator,
         // then the rest. 1234 stores 32, sep, 1 and draws 1.23; 12345 draws 12.3; 123456 draws
         // 123 with no separator; 1000 keeps its zeros as 1.00.
         if (digitCount != 6 && digitCount != 9) {
            if (digitCount != 5 && digitCount != 8) {
               if (digitCount == 4 || digitCount == 7 || digitCount == 10) {
                  scaled = this.writeSecondaryDigits(scaled, 1, 2);
               }
            } else {
               scaled = this.writeSecondaryDigits(scaled, 1, 1);
            }
         } else {
            scaled = this.writeSecondaryDigits(scaled, 1, 3);
         }

         if (digitCount != 6 && digitCount != 9) {
            switch(Settings.getSeparatorStyle()) {
            case 1:
               this.pushSecondary(268435457);
               break;
            default:
               this.pushSecondary(defaultGroupSeparator);
            }

            this.writeSecondaryDigits(scaled, 1, 3);
         }
      } else {
         // Values of three digits or fewer are written unchanged.
         this.writeSecondaryDigits(value, 1, 3);
      }

      // As in encodeGrouped, digitSeparator and then the sign sit left of the number.
      this.pushSecondary(digitSeparator);
      if (negative) {
         this.pushSecondary(minusSign);
      }

      this.terminateSecondary();
   }

   public int flushSecondary(int value, int x, int y, int flags) {
      return this.emitOps(secondaryOps, x, y, flags);
   }

   /**
    * Drops the last digit of value, then writes the final two remaining digits zero-padded, a
    * separator, and the digits above them. 12345 draws 12.34 and 5 draws 0.00 with the chosen
    * separator.
    */
   public int encodeHundreds(int value, int x, int y, int flags) {
      this.resetPrimary();
      int scaled = value / 10;
      int remainder = scaled / 100;
      int numericPart = scaled % 100;
      this.writeDigits(numericPart, 2, 2);
      switch(Settings.getSeparatorStyle()) {
      case 1:
         this.pushPrimary(268435457);
         break;
      default:
         this.pushPrimary(defaultGroupSeparator);
      }

      this.writeDigits(remainder, 1, 3);
      this.terminatePrimary();
      return this.emitOps(this.primaryOps, x, y, flags);
   }

   public int encodePlain(int value, int x, int y, int flags) {
      return this.encodeGrouped(value, x, y, flags, false);
   }

   /**
    * leadSymbol is pushed first, so it sits right of the digits, and a sign is always drawn, plus
    * for zero and above. Groups split as in encodeGrouped, except that style 0 also uses
    * defaultGroupSeparator.
    */
   public int encodeNonNegative(int value, int x, int y, int flags) {
      this.resetPrimary();
      this.pushPrimary(leadSymbol);
      boolean negative = value < 0;

      for(int remaining = this.writeDigits(value, 1, 3); remaining > 0; remaining = this.writeDigits(remaining, 1, 3)) {
         switch(Settings.getSeparatorStyle()) {
         case 1:
            this.pushPrimary(268435457);
            break;
         default:
            this.pushPrimary(defaultGroupSeparator);
         }
      }

      if (negative) {
         this.pushPrimary(minusSign);
      } else {
         this.pushPrimary(plusSign);
      }

      this.terminatePrimary();
      return this.emitOps(this.primaryOps, x, y, flags);
   }

   /**
    * Only the three lowest digits are written, so 1234 draws +234; zero gets no sign.
    */
   public int encodeSignOnly(int value, int x, int y, int flags) {
      this.resetPrimary();
      this.writeDigits(value, 1, 3);
      if (value > 0) {
         this.pushPrimary(plusSign);
      } else if (value < 0) {
         this.pushPrimary(minusSign);
      }

      this.terminatePrimary();
      return this.emitOps(this.primaryOps, x, y, flags);
   }

   /**
    * Same as encodeSignOnly, with headerSymbol drawn to the right of the digits.
    */
   public int encodeSignWithHeader(int value, int x, int y, int flags) {
      this.resetPrimary();
      this.pushPrimary(headerSymbol);
      this.writeDigits(value, 1, 3);
      if (value > 0) {
         this.pushPrimary(plusSign);
      } else if (value < 0) {
         this.pushPrimary(minusSign);
      }

      this.terminatePrimary();
      return this.emitOps(this.primaryOps, x, y, flags);
   }

   public static BitmapFont defaultFont() {
      return DCmDollars.isReady() ? DCmDollars.getHighlightLabel() : DCmDollars.getSubLabel();
   }

   /**
    * Draws text with a BitmapFont rather than glyph ops, centred vertically on y, and returns its
    * pixel width. Mode -1 treats value as seconds and shows the two largest nonzero units, always
    * with plural labels. Modes 0, 1 and 2 print value with the matching unit label, singular only
    * for exactly 1, and any other mode draws an empty string. initUnitStrings must run first,
    * because outputBuffer and the labels start null.
    */
   public static int drawDuration(Graphics g, int value, int mode, int x, int y, int color, BitmapFont f) {
      if (f == null) {
         f = defaultFont();
      }

      outputBuffer.setLength(0);
      int width = 0;
      int secs;
      int mins;
      int hours;
      int days;
      int minsRemainder;
      int daysTotal;
      String text;
      if (mode == -1) {
         // Here days holds hours within the day and daysTotal holds whole days. 3725 gives secs 5,
         // mins 2, days 1 and daysTotal 0, so the text is 1 with pluralUnitOne, then 2 with
         // pluralUnitTwo.
         secs = value % 60;
         minsRemainder = value / 60;
         mins = minsRemainder % 60;
         hours = minsRemainder / 60;
         days = hours % 24;
         daysTotal = hours / 24;
         if (daysTotal > 0) {
            outputBuffer.append(daysTotal).append(pluralUnitZero).append(unitGap).append(days).append(pluralUnitOne);
         } else if (days > 0) {
            outputBuffer.append(days).append(pluralUnitOne).append(unitGap).append(mins).append(pluralUnitTwo);
         } else if (mins > 0) {
            outputBuffer.append(mins).append(pluralUnitTwo).append(unitGap).append(secs).append(secondsUnit);
         } else {
            outputBuffer.append(secs).append(secondsUnit);
         }
      } else {
         if (mode == 0) {
            if (value == 1) {
               outputBuffer.append(value).append(singularUnitZero);
            } else {
               outputBuffer.append(value).append(pluralUnitZero);
            }
         } else if (mode == 1) {
            if (value == 1) {
               outputBuffer.append(value).append(singularUnitOne);
            } else {
               outputBuffer.append(value).append(pluralUnitOne);
            }
         } else if (mode == 2) {
            if (value == 1) {
               outputBuffer.append(value).append(singularUnitTwo);
            } else {
               outputBuffer.append(value).append(pluralUnitTwo);
            }
         }

      }

      text = outputBuffer.toString();
      width = f.stringWidth(text);
      f.drawString(g, text, x, y - f.getLineHeight() / 2, color);
      text = null;
      System.gc();
      return width;
   }

   /**
    * Treats value as seconds and builds H:MM:SS, M:SS or S with timeSeparator between fields.
    * Seconds are pushed first because ops are stored rightmost first. 3725 draws 1:02:05, 65 draws
    * 1:05 and 5 draws 5; hours are not wrapped into days.
    */
   public int encodeDuration(int value, int x, int y, int flags) {
      int totalMinutes = value / 60;
      int hours = totalMinutes / 60;
      int minutes = totalMinutes % 60;
      int seconds = value % 60;
      this.resetPrimary();
      // Seconds are padded to two digits only when a larger field appears to their left.
      if (minutes != 0 || hours != 0) {
         this.writeDigits(seconds, 2, 2);
      } else {
         this.encodeDigits(seconds);
      }

      if (minutes > 0 || hours > 0) {
         this.pushPrimary(timeSeparator);
         if (hours == 0) {
            this.encodeDigits(minutes);
         } else {
            this.writeDigits(minutes, 2, 2);
         }
      }

      if (hours > 0) {
         this.pushPrimary(timeSeparator);
         this.encodeDigits(hours);
      }

      this.terminatePrimary();
      return this.emitOps(this.primaryOps, x, y, flags);
   }

   public int encodeArray(int[] opArray, int x, int y, int flags) {
      return this.encodeArrayRange(opArray, 0, opArray.length, x, y, flags);
   }

   /**
    * Walks the slice from its last element to its first, so the array reads left to right on
    * screen. Elements up to 268435455 are numbers, written as digits plus a minus sign when
    * negative. 268435456 empties the buffer, dropping everything from later elements. Larger
    * values, such as encodeOp tokens and the 268435457 gap, go to pushPrimary, so {12, plusSign,
    * 3} draws 12+3.
    */
   public int encodeArrayRange(int[] opArray, int offset, int length, int x, int y, int flags) {
      this.resetPrimary();

      for(int i = offset + length - 1; i >= offset; --i) {
         int op = opArray[i];
         if (op <= 268435455) {
            this.encodeDigits(op);
            if (op < 0) {
               this.pushPrimary(minusSign);
            }
         } else if (op == 268435456) {
            this.resetPrimary();
         } else {
            this.pushPrimary(op);
         }
      }

      this.terminatePrimary();
      return this.emitOps(this.primaryOps, x, y, flags);
   }


   /**
    * Redraws this instance's last encoded primary buffer without rebuilding it, for example at
    * another position.
    */
   public int flushPrimary(int x, int y, int flags) {
      return emitOps(primaryOps, x, y, flags);
   }

   // Ops are stored rightmost first; 268435456 ends the list, 268435457 is a 3 pixel gap
   private int emitOps(int[] ops, int x, int y, int flags) {
      opWidthTotal = 0;
      int count = 0;
      int i;
      for (i = 0; i < ops.length; i++) {
         int op = ops[i];
         if (op == 268435456) {
            break;
         }
         if (op == 268435457) {
            opWidthTotal += 3;
         } else {
            opWidthTotal += opWidth(op);
         }
         count++;
      }
      // The measurement above runs even in dry run, so the width is returned either way.
      if (!dryRun) {
         // The anchor bits match Graphics: RIGHT (8) makes x the right edge and HCENTER (1) the
         // centre, BOTTOM (32) or BASELINE (64) make y the bottom and VCENTER (2) the middle;
         // otherwise x, y is the top left.
         if ((flags & 8) != 0) {
            x -= opWidthTotal;
         } else if ((flags & 1) != 0) {
            x -= opWidthTotal >> 1;
         }
         if ((flags & 64) != 0 | (flags & 32) != 0) {
            y -= advance;
         } else if ((flags & 2) != 0) {
            y -= advance >> 1;
         }
         // Starts at the right edge and moves left by each op's width before drawing it, so ops[0]
         // ends up rightmost.
         int cursor = x + opWidthTotal;
         for (i = 0; i < count; i++) {
            int op = ops[i];
            if (op == 268435457) {
               cursor -= 3;
            } else {
               cursor -= opWidth(op);
               glyphs.resetTo(op);
               glyphs.drawAt(cursor, y);
            }
         }
      }
      return opWidthTotal;
   }

   /**
    * Accepts either a stored frame index or an encodeOp token; a token is decoded to its frame
    * first.
    */
   public int opWidth(int op) {
      return op > 268435455 ? advances[decodeOp(op)] : advances[op];
   }

   private void resetPrimary() {
      primaryCount = 0;
   }

   private void resetSecondary() {
      secondaryCount = 0;
   }

   /**
    * No padding and a cap of 64 digits, so the whole magnitude is written.
    */
   private int encodeDigits(int value) {
      return writeDigits(value, 1, 64);
   }

   // Writes digits least significant first; returns the part of the value not yet written
   private int writeDigits(int value, int minDigits, int maxDigits) {
      if (value < 0) {
         value = -value;
      }

      // minDigits pads with zeros and maxDigits caps the count. writeDigits(5, 2, 2) stores 5 then
      // 0, drawn 05; writeDigits(1234, 1, 3) stores 4, 3, 2 and returns 1.
      for (int i = 0; i < maxDigits; i++) {
         int digit = value == 0 ? 0 : value % 10;
         if (value == 0) {
         } else {
            value /= 10;
         }
         primaryOps[primaryCount] = digit;
         primaryCount++;
         if (value == 0 && i >= minDigits - 1) {
            break;
         }
      }
      return value;
   }

   /**
    * Same digit loop as writeDigits, but writing into the shared secondary buffer.
    */
   private int writeSecondaryDigits(int value, int minDigits, int maxDigits) {
      if (value < 0) {
         value = -value;
      }
      for (int pos = 0; pos < maxDigits; pos++) {
         int digit = value == 0 ? 0 : value % 10;
         if (value == 0) {
         } else {
            value /= 10;
         }
         secondaryOps[secondaryCount] = digit;
         secondaryCount++;
         if (value == 0 && pos >= minDigits - 1) {
            break;
         }
      }
      return value;
   }

   /**
    * Digits 0..9 are stored as frames 0..9 and tokens as frame n + 10. An index past the sprite's
    * last frame is clamped to that frame, and the gap value is stored unchanged for emitOps.
    */
   private void pushPrimary(int token) {
      int formatType = token;
      if (formatType == 268435457) {
         primaryOps[primaryCount] = 268435457;
      } else {
         int frameIndex = formatType;
         if (frameIndex <= 9) {
            primaryOps[primaryCount] = frameIndex;
         } else {
            primaryOps[primaryCount] = decodeOp(frameIndex);
         }
         if (primaryOps[primaryCount] >= this.glyphs.getFrameCount()) {
            primaryOps[primaryCount] = this.glyphs.getFrameCount() - 1;
         }
      }
      primaryCount++;
   }

   /**
    * Same conversion as pushPrimary; the clamp uses this instance's sprite even though the buffer
    * is shared.
    */
   private void pushSecondary(int token) {
      int formatType = token;
      if (formatType == 268435457) {
         secondaryOps[secondaryCount] = 268435457;
      } else {
         int frameIndex = formatType;
         if (frameIndex <= 9) {
            secondaryOps[secondaryCount] = frameIndex;
         } else {
            secondaryOps[secondaryCount] = decodeOp(frameIndex);
         }

         if (secondaryOps[secondaryCount] >= this.glyphs.getFrameCount()) {
            secondaryOps[secondaryCount] = this.glyphs.getFrameCount() - 1;
         }
      }

      ++secondaryCount;
   }

   /**
    * Writes the terminator without advancing the count, so the next push overwrites it.
    */
   private void terminatePrimary() {
      primaryOps[primaryCount] = 268435456;
   }

   private void terminateSecondary() {
      secondaryOps[secondaryCount] = 268435456;
   }

   public int getAdvance() {
      return this.advance;
   }
}
