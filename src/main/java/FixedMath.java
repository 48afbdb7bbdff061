/**
 * Integer-only math: a distance estimate, degree-based sine, cosine and atan2 read from lookup
 * tables, a square-root table, and fixed-point helpers with 8 fraction bits. ensureTables must run
 * before sine, cosine or atan2, because their arrays start null. It builds the sine table first
 * because the atan table is computed through sine and cosine. Sine values span about -256..256,
 * the same scale as the fixed-point helpers.
 */
public class FixedMath {
   private static int startTime = (int)System.currentTimeMillis();
   private static int[] sineTable;
   private static short[] sqrtTable;
   private static boolean tablesReady = false;
   private static int[] atanTable;

   /**
    * Estimates Euclidean distance with shifts as (248 * longer + 96 * shorter) >> 8, about 0.97 of
    * the longer axis plus 0.375 of the shorter; (0,0) to (3,4) gives (992 + 288) >> 8 = 5.
    */
   public static final int approxDistance(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      if (0 > dx) {
         dx = -dx;
      }
      if (0 > dy) {
         dy = -dy;
      }
      int shorter;
      int longer;
      if (dx < dy) {
         shorter = dx;
         longer = dy;
      } else {
         shorter = dy;
         longer = dx;
      }
      return ((longer << 8) - (longer << 3) + (shorter << 7) - (shorter << 5)) >> 8;
   }

   /**
    * Returns true when the tables were already built and false on the call that builds them.
    */
   public static boolean ensureTables() {
      if (tablesReady) {
         return true;
      }
      buildSineTable();
      buildAtanTable();
      buildSqrtTable();
      tablesReady = true;
      return false;
   }

   private static void buildSineTable() {
      int value = 0;
      int amplitude = 32768;
      // step works out to 571, about 32768 times one degree in radians. Each loop turn rotates the
      // (amplitude, value) pair by one degree, so value traces sine scaled by 32768, and the >> 7
      // below brings it to about ±256.
      long step = (long)amplitude * 31416L * 2L / 3600000L;
      sineTable = new int[360];
      for (int i = 0; i < 360; i++) {
         sineTable[i] = value;
         amplitude = (int)((long)amplitude - ((long)value * step >> 15));
         value = (int)((long)value + ((long)amplitude * step >> 15));
      }
      for (int i = 0; i < 360; i++) {
         sineTable[i] >>= 7;
      }
   }

   public static int sine(int angle) {
      int normalized = angle % 360;
      return normalized < 0 ? -sineTable[-normalized] : sineTable[normalized];
   }

   public static int cosine(int angle) {
      return sine(angle + 90);
   }

   private static void buildAtanTable() {
      int prev = -1;
      atanTable = new int[65];
      for (int deg = 0; deg <= 45; deg++) {
         // The index is tan(deg) scaled to 0..64. Entries back to the previous index also get deg,
         // so every ratio maps to the smallest degree whose tangent reaches it.
         int idx = (16384 * sine(deg)) / cosine(deg) >> 8;
         atanTable[idx] = deg;
         for (int j = idx - 1; j > prev; j--) {
            atanTable[j] = deg;
         }
         prev = idx;
      }
      atanTable[atanTable.length - 1] = 45;
   }

   public static int atan2(int x, int y) {
      // Halves both coordinates until each fits within ±131070, so 16384 times either one stays
      // inside int range.
      while (x > 131070 || x < -131070) {
         x >>= 1;
         y >>= 1;
      }
      while (y > 131070 || y < -131070) {
         x >>= 1;
         y >>= 1;
      }
      // Each octant indexes the table with 64 times the smaller magnitude over the larger, then
      // offsets the result into 0..359 degrees measured from +x toward +y; (100,100) gives index
      // 64 and 45, and (-100,-50) gives 180 plus about 26.
      if (x > 0) {
         if (y > 0) {
            if (x >= y) {
               return atanTable[(16384 * y) / x >> 8];
            }
            return 90 - atanTable[(16384 * x) / y >> 8];
         }
         if (y < 0) {
            if (x >= -y) {
               return 360 - atanTable[(16384 * -y) / x >> 8];
            }
            return 270 + atanTable[(16384 * x) / -y >> 8];
         }
         return 0;
      }
      if (x < 0) {
         if (y > 0) {
            if (-x >= y) {
               return 180 - atanTable[(16384 * y) / -x >> 8];
            }
            return 90 + atanTable[(16384 * -x) / y >> 8];
         }
         if (y < 0) {
            if (x < y) {
               return 180 + atanTable[(16384 * y) / x >> 8];
            }
            return 270 - atanTable[(16384 * x) / y >> 8];
         }
         return 180;
      }
      if (y > 0) {
         return 90;
      } else if (y < 0) {
         return 270;
      } else {
         return 0;
      }
   }

   private static final void buildSqrtTable() {
      if (sqrtTable == null) {
         sqrtTable = new short[256];
         for (int i = 0; i < 256; i++) {
            // A bit-by-bit search finds the largest root with root * root <= i * 256, which is
            // floor(16 * sqrt(i)); i = 4 gives 32.
            int target = i << 8;
            int root = 0;
            for (int bit = 256; bit != 0; bit >>= 1) {
               root ^= bit;
               if (root * root > target) {
                  root ^= bit;
               }
            }
            sqrtTable[i] = (short)root;
         }
      }
   }

   public static final int multiply(int a, int b) {
      return (int)((long)a * (long)b >> 8);
   }

   public static final int toInt(int fixed) {
      return fixed >> 8;
   }

   public static final int toFixed(int integer) {
      return integer << 8;
   }
}
