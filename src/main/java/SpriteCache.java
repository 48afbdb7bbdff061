/**
 * Keeps one Sprite per id in ResourceTable: getSprite loads it on first request and retains it on
 * every call, release drops one retain, and clearAll evicts unused entries; id -1 stands for no
 * sprite.
 */
public class SpriteCache
{
	public static void init()
	{
		ResourceTable.setCapacity(3673);
	}
	
	public static Sprite getSprite(int id, boolean isPrimary)
	{
		if (id == -1) return null;
		
		Sprite sprite = ResourceTable.get(id);
		if (sprite == null)
		{
			loadSprite(id, isPrimary);
			sprite = ResourceTable.get(id);
		}
		
		ResourceTable.retain(id);
		
		return sprite;
	}
	
	private static void loadSprite(int id, boolean isPrimary)
	{
		ResourceTable.put(id, new Sprite(FrameCache.loadFrame(id, isPrimary)));
	}
	
	public static void release(int id)
	{
		if (id == -1) return;
		
		ResourceTable.release(id);
	}
	
	public static void clearAll()
	{
		ResourceTable.evictUnused();
	}
}
