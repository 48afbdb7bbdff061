/**
 * Static hash table from int keys to Sprite objects with a reference count per entry; each bucket
 * holds growable parallel arrays of keys, values and counts. put adds or replaces an entry, retain
 * and release raise and lower its count, and release or evictUnused dispose values whose count is
 * zero or less. Disposed entries keep their key and slot, so get then returns null and a later put
 * refills that slot. setCapacity sets the bucket count and discards every entry; the count must be
 * positive, or hashKey divides by zero.
 */
public class ResourceTable {
   private static int capacity;
   private static int[][] keys;
   private static Sprite[][] values;
   private static int[][] refCounts;

   public static void setCapacity(int newCapacity) {
      keys = new int[newCapacity][];
      values = new Sprite[newCapacity][];
      refCounts = new int[newCapacity][];
      ResourceTable.capacity = newCapacity;
   }

   /**
    * Creates empty bucket arrays at the current capacity when any is missing, as put does. retain,
    * release and evictUnused do not, so setCapacity, get or put must run before them.
    */
   public static Sprite get(int key) {
      if (keys == null || values == null || refCounts == null) {
         keys = new int[capacity][];
         values = new Sprite[capacity][];
         refCounts = new int[capacity][];
      }
      int bucket = hashKey(key);
      int slot = findSlot(bucket, key);
      return slot < 0 ? null : values[bucket][slot];
   }

   public static void put(int key, Sprite value) {
      if (keys == null || values == null || refCounts == null) {
         keys = new int[capacity][];
         values = new Sprite[capacity][];
         refCounts = new int[capacity][];
      }
      int bucket = hashKey(key);
      int slot = findSlot(bucket, key);
      // Replacing a value keeps the entry's existing count.
      if (slot != -1) {
         values[bucket][slot] = value;
      } else {
         insertSlot(bucket, key, value);
      }
   }

   public static void retain(int key) {
      int bucket = hashKey(key);
      int slot = findSlot(bucket, key);
      if (slot >= 0) {
         refCounts[bucket][slot]++;
      }
   }

   private static int findSlot(int bucket, int key) {
      if (keys[bucket] != null) {
         for (int i = 0; i < keys[bucket].length; i++) {
            if (keys[bucket][i] == key) {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * Grows the bucket's three arrays by one, copying the old entries and appending the new key;
    * the first entry in a bucket gets arrays of length one.
    */
   private static void insertSlot(int bucket, int key, Sprite value) {
      if (keys[bucket] != null) {
         boolean replaced = false;
         for (int i = 0; i < keys[bucket].length; i++) {
            if (keys[bucket][i] == key) {
               values[bucket][i] = value;
               replaced = true;
               break;
            }
         }
         if (!replaced) {
            int oldLen = keys[bucket].length;
            int oldValLen = values[bucket].length;
            int oldRefLen = refCounts[bucket].length;
            int[] newKeys = new int[oldLen + 1];
            Sprite[] newValues = new Sprite[oldValLen + 1];
            int[] newRefs = new int[oldRefLen + 1];
            for (int i = 0; i < keys[bucket].length; i++) {
               newKeys[i] = keys[bucket][i];
               newValues[i] = values[bucket][i];
               newRefs[i] = refCounts[bucket][i];
            }
            newKeys[newKeys.length - 1] = key;
            newValues[newValues.length - 1] = value;
            // New entries start at 0, so evictUnused disposes any entry that has not been
            // retained.
            newRefs[newValues.length - 1] = 0;
            keys[bucket] = newKeys;
            values[bucket] = newValues;
            refCounts[bucket] = newRefs;
         }
      } else {
         keys[bucket] = new int[1];
         keys[bucket][0] = key;
         values[bucket] = new Sprite[1];
         values[bucket][0] = value;
         refCounts[bucket] = new int[1];
         refCounts[bucket][0] = 0;
      }
   }

   private static int hashKey(int key) {
      int h1 = -1644122275;
      // Rounds of multiply and add mix the key, >>> 16 keeps a nonnegative 16-bit value, and the
      // remainder by keys.length picks the bucket.
      int hash = (h1 + key) * h1 + h1;
      hash = (hash * h1 + h1 + key) * h1 + h1;
      hash = (hash ^ hash >> 10) * h1 + h1;
      return (hash >>> 16) % keys.length;
   }

   public static void release(int key) {
      int bucket = hashKey(key);
      int slot = findSlot(bucket, key);
      if (slot < 0) {
         return;
      }
      refCounts[bucket][slot]--;
      // The count is reset to 0 after disposal, so extra releases leave it at zero rather than
      // negative.
      if (refCounts[bucket][slot] <= 0) {
         if (values[bucket][slot] != null) {
            values[bucket][slot].dispose();
         }
         values[bucket][slot] = null;
         refCounts[bucket][slot] = 0;
      }
   }

   /**
    * Disposes and clears every value whose count is zero or less, leaving its key in place.
    */
   public static void evictUnused() {
      for (int bucket = 0; bucket < keys.length; bucket++) {
         if (values[bucket] != null) {
            for (int i = 0; i < values[bucket].length; i++) {
               if (refCounts[bucket][i] <= 0) {
                  if (values[bucket][i] != null) {
                     values[bucket][i].dispose();
                  }
                  values[bucket][i] = null;
                  refCounts[bucket][i] = 0;
               }
            }
         }
      }
   }
}
