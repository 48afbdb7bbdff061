/**
 * A simple text store for texts with an associated integer key.
 * <p>
 * If {@link #getText(int)} is called for a key that is not in memory the
 * store loads it through {@code Assets.loadText(key)}.
 */
public class TextStore {

	/**
	 * message arrays
	 */
	private static int[] loadedIds;
	/**
	 * count of stored list
	 */
	private static int loadedCount = 0;

	/**
	 * Initialize the cache.
	 */
	public static void preload() {
		// Must run before getText or release use the cache.
		IntKeyedCache.init(673);
	}

	/**
	 * Ensure the key exists in the cache: if missing, load it using {@code Assets.loadText(key)}.
	 * 
	 * @param keyText text key
	 */
	private static void ensureLoaded(int keyText) {
		if (IntKeyedCache.get(keyText) == null) {
			IntKeyedCache.put(keyText, Assets.loadText(keyText));
		}
	}

	/**
	 * Retrieve the cached (or newly loaded) text for the given key.
	 * <p>
	 * Note this method contains special-case checks for -1 and -2 (sentinel values).
	 * 
	 * @param keyText key
	 * @return stored string or {@code null} if not available
	 */
	public static String getText(int keyText) {
		// Both -1 and -2 return null before any cache lookup or load.
		if (keyText == -1 ||keyText == -2){
			System.err.println("Warning: TID invalid or not included : " + keyText + " (TextStore.get(int textID))");
			return null;
		}
		
		String r;
		r = (String) IntKeyedCache.get(keyText);
		if (r == null) {
			ensureLoaded(keyText);
			// Looked up again after loading; r stays null if the text is still not cached.
			r = (String) IntKeyedCache.get(keyText);
		}
		return r;
	}

	/**
	 * manually remove a text from the lookup table
	 * @param key
	 * @param force true to free it in any case
	 */
	public static void release(int key, boolean force) {
		if (key == -1 ||key == -2){
			return;
		}
		
		IntKeyedCache.remove(key, force);
	}

	/**
	 * Clear cache and reset internal state.
	 */
	public static void reset(boolean c) {
		IntKeyedCache.clear(c);
		// loadedIds is cleared with the cache; loadedCount is left as it is.
		loadedIds = null;
	}
}
