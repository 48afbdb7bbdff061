/**
 * Maps int keys to objects in one static table of capacity buckets, where each bucket is three
 * parallel arrays of keys, values and flags that grow by one entry per new key. put and get hash a
 * key to its bucket and scan it linearly. put stores new keys with the flag set to true. remove
 * and clear null an entry's value only when the caller forces it or that flag is set. init must
 * set capacity before use, because get and put rebuild empty tables from it after a forced clear.
 */
public class IntKeyedCache {
    private static int[][] keys;
    private static Object[][] values;
    private static boolean[][] flags;
    /**
     * Kept apart from the arrays so get and put can reallocate the tables after clear(true) has
     * set them to null.
     */
    private static int capacity;

    public static void init(int size) {
        keys = new int[size][];
        values = new Object[size][];
        flags = new boolean[size][];
        capacity = size;
    }

    public static Object get(int key) {
        // After a forced clear this recreates empty buckets, so the lookup simply misses instead
        // of failing on null tables.
        if (keys == null || values == null || flags == null) {
            keys = new int[capacity][];
            values = new Object[capacity][];
            flags = new boolean[capacity][];
        }
        int slot = hash(key);
        int index = indexOf(slot, key);
        if (index < 0)
            return null;
        return values[slot][index];
    }

    public static void put(int key, Object value) {
        if (keys == null || values == null || flags == null) {
            keys = new int[capacity][];
            values = new Object[capacity][];
            flags = new boolean[capacity][];
        }
        int slot = hash(key);
        int index = indexOf(slot, key);
        // For a key already present only the value is replaced; its flag keeps whatever it had.
        if (index != -1)
            values[slot][index] = value;
        else
            insert(slot, key, value, true);
    }

    /**
     * Returns the position of the first matching key in the bucket, or -1 when the bucket is
     * unallocated or has no match.
     */
    private static int indexOf(int slot, int key) {
        int index = -1;
        if (keys[slot] != null) {
            for (int i = 0; i < keys[slot].length; i++) {
                if (keys[slot][i] == key) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    private static void insert(int slot, int key, Object value, boolean flag) {
        if (keys[slot] != null) {
            boolean found = false;
            for (int i = 0; i < keys[slot].length; i++) {
                if (keys[slot][i] == key) {
                    values[slot][i] = value;
                    flags[slot][i] = flag;
                    found = true;
                    break;
                }
            }
            // A new key copies the bucket into arrays one longer and appends key, value and flag
            // at the last position, so earlier positions never move.
            if (!found) {
                int size = keys[slot].length;
                int size2 = values[slot].length;
                int size3 = flags[slot].length;
                int[] newKeys = new int[size + 1];
                Object[] newValues = new Object[size2 + 1];
                boolean[] newFlags = new boolean[size3 + 1];
                for (int i = 0; i < keys[slot].length; i++) {
                    newKeys[i] = keys[slot][i];
                    newValues[i] = values[slot][i];
                    newFlags[i] = flags[slot][i];
                }
                newKeys[newKeys.length - 1] = key;
                newValues[newValues.length - 1] = value;
                newFlags[newValues.length - 1] = flag;
                keys[slot] = newKeys;
                values[slot] = newValues;
                flags[slot] = newFlags;
            }
        } else {
            keys[slot] = new int[1];
            keys[slot][0] = key;
            values[slot] = new Object[1];
            values[slot][0] = value;
            flags[slot] = new boolean[1];
            flags[slot][0] = flag;
        }
    }

    private static int hash(int key) {
        int computedHash = key - 1644122275;
        computedHash = (computedHash * -1644122275) - 1644122275;
        computedHash = (computedHash * -1644122275) - 1644122275 + key;
        computedHash = (computedHash * -1644122275) - 1644122275;
        computedHash = (computedHash ^ (computedHash >> 10));
        computedHash = (computedHash * -1644122275) - 1644122275;
        // The unsigned shift leaves a value in 0..65535, never negative, so the modulo always
        // yields a valid bucket index; with 16 buckets the top 16 bits taken mod 16 pick the slot.
        computedHash >>>= 16;
        return computedHash % keys.length;
    }

    public static void remove(int key, boolean evictIfNoRefCount) {
        if (values == null) {
            return;
        }
        int slot = hash(key);
        int index = indexOf(slot, key);
        if (index < 0) {
            return;
        }
        // Only the value is nulled; the key stays, so indexOf still finds it and a later put
        // refills the same position.
        if (evictIfNoRefCount || flags[slot][index]) {
            values[slot][index] = null;
        }
    }

    public static void clear(boolean force) {
        if (values == null) {
            return;
        }
        for (int slot = 0; slot < keys.length; slot++) {
            if (values[slot] != null) {
                for (int index = 0; index < values[slot].length; index++) {
                    // A non-forced clear empties only flagged entries, resetting their key to 0
                    // and flag to true while the bucket arrays keep their length.
                    if (force || flags[slot][index]) {
                        values[slot][index] = null;
                        keys[slot][index] = 0;
                        flags[slot][index] = true;
                    }
                }
            }
        }
        // A forced clear drops all three tables; the next get or put rebuilds them empty from
        // capacity.
        if (force) {
            values = null;
            keys = null;
            flags = null;
        }
    }
}
