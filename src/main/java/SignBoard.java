import java.io.EOFException;

/**
 * Sign board: lets the player buy signs on the map.
 */
public class SignBoard {

	/**
	 * Price of the next sign, indexed by level (the number of signs bought). level must stay below
	 * 24. The largest entry, 2100000000, still fits in an int.
	 */
	private final static int[] costTable = new int[] { 4000000,// 1
			6000000,// 2
			7000000,// 3
			9000000,// 4

			30000000,// 5
			36000000,// 6
			42000000,// 7
			48000000,// 8

			60000000,// 9
			72000000,// 10
			84000000,// 11
			96000000,// 12

			180000000,// 13
			195000000,// 14
			210000000,// 15
			228000000,// 16

			300000000,// 17
			360000000,// 18
			420000000,// 19
			480000000,// 20

			540000000,// 21
			1600000000,// 22
			2000000000,// 23
			2100000000,// 24

	};

	/**
	 * One byte per sign key 40..63, where 1 means bought. The array is static and shared by all
	 * instances; resetFlags() clears it.
	 */
	private static byte[] flags;
	/**
	 * Sign key in 40..63; it is turned into a flags index by subtracting 40.
	 */
	private static int currentSign;

	/**
	 * The current level
	 */
	private int level;

	private Sprite signSprite;
	private static int spriteSlot;

	/**
	 * Current selection
	 */
	private Actor selected;

	private MapLoader host;

	/**
	 * The camera tied to the controller. This is used for
	 * screen/map conversions.
	 */
	private WorldCamera map;
	/**
	 * width of a tile in pixels
	 */
	private int aW;
	/**
	 * height of a tile in pixels
	 */
	private int aH;

	private static int counter = 0;

	/**
	 * constructor for the controller.
	 * 
	 * @param host
	 *            parent
	 */
	public SignBoard(MapLoader host) {
		this.host = host;
		this.map = host.getCamera();
		this.aW = 16;
		this.aH = 16;
		this.level = 0;
		if(flags == null){
			flags = new byte[24];
		}
		

		// init sign
		if (signSprite == null) {
			signSprite = SpriteCache.getSprite(131213, true);
			spriteSlot = UiLayout.registerSlice(signSprite, false, false, 0);
		}
		
	}
	

	/**
	 * 
	 * @param l delta time
	 * @return -1 while waiting, 2 if the sign could not be paid, 1 otherwise
	 */
	public int handleTap(int l) {
		
		UiLayout.updateDialog(l);
				
		// Cancel also returns 1; only confirm spends money.
		if (UiLayout.confirmPressed || UiLayout.cancelPressed){
			
			// confirm or cancel
			if (UiLayout.confirmPressed){
				// If trySpend fails, the method returns 2 without activating the sign.
				UiLayout.confirmPressed = false;
				
				// let the player buy a new sign
				if(!Hero.trySpend(costTable[this.level]))
					return 2;
					
				this.activate();
			}
			
			UiLayout.cancelPressed = false;

			return 1;

		}
		return -1;
	}

	private void activate() {
		// level is raised before refreshing, so the next cost is the next table entry.
		level++;
		flags[currentSign - 40] = 1;
		
		this.refreshSign(currentSign);
		
		// notify quest script
		MissionManager.updateProgress(34);
		
	}

	private void refreshSign(int i) {

		int i2 = SignBoard.toObjectId(i);
		if (i2 == -1) {
			return;
		}
		// The actor id is the key plus 24. For example, key 40 maps to actor 64, within the 64..87
		// range TouchController treats as signs.
		Actor s = getHost().getSprite(i2);
		if (s != null) {
			s.setActive(false);
			s.setIdle();
		} else {
			System.out.println("didn't find sign " + i2);
		}
		this.refreshAll();
	}

	public static void resetFlags() {
		if(flags != null){
			for (int i = 0; i < flags.length; i++) {
				flags[i] = 0;
			}
		}
	}

	/**
	 * Paints the sign sprite over the selected actor and the info panel.
	 * @param g
	 *            Canvas graphics context.
	 */
	public void paint(final GameCanvas g) {

		final Actor selected = this.getSelected();

		if (selected != null) {
			final int x1 = this.getMap().toScreenX(selected.getPosX());
			final int y1 = this.getMap().toScreenY(selected.getPosY());

			final int offsetY = (selected.getWidth() * this.getTileW());
			final int offsetX = selected.getHeight() * this.getTileH();

			// offset the sprite relative to the actor
			UiLayout.drawSlice(g, signSprite, false, spriteSlot, x1, y1, offsetY,
					offsetX);
			
		}
		
		UiLayout.paintDialog(g);

	}

	/**
	 * Event handler, does nothing.
	 * @param b
	 *            button that was pressed
	 * @param aX
	 *            X tile pointed at the given event
	 * @param aY
	 *            Y tile pointed at the given event
	 */
	public void onEvent(int b, int aX, int aY) {

	}

	

	/**
	 * Set the current sign and show its cost.
	 * 
	 * @param m sign key
	 */
	public void setCurrentSign(int m) {
		currentSign = m;
		UiLayout.showCostDialog(costTable[level]);
	}

	public SerialStream save(final SerialStream o) {

		// Save layout: the level byte, then 24 flag bytes. load() reads them in the same order.
		o.writeByte(this.level);

		for (int i = 0; i < flags.length; i++) {
			o.writeByte(flags[i]);
		}

		return o;
	}

	public SerialStream load(final SerialStream i) throws EOFException {

		this.level = i.readByte();

		for (int k = 0; k < flags.length; k++) {
			flags[k] = i.readByte();

			// Bought signs are refreshed as they are read, but only if their actor exists on the
			// map.
			if(flags[k] == 1){
				
				Actor sign = this.getHost().getSprite(toObjectId(k + 40)); 
				
				if(sign != null){
					refreshSign(k + 40);
				}
					
			}
		}

		return i;
	}

	public static int toObjectId(int key) {
		return key + 24;
	}

	public static int fromObjectId(int i) {
		return i - 24;
	}

	/**
	 * Returns the shortfall. A cost of 4000000 with a budget of 1500000 gives 2500000; it is 0
	 * when affordable.
	 */
	public int getCost() {
		int p = costTable[this.level];
		int k = Hero.getBudget();
		if (p > k) {
			return p - k;
		}
		return 0;
	}

	public static boolean isSigned(int key) {
		if(flags == null){
			flags = new byte[24];
		}
		// key must be in 40..63, or the index falls outside flags.
		if (flags[key - 40] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Keys form groups of four starting at 40. Returns true if any sign in an earlier group is
	 * unbought, and false otherwise. For example, key 45 gives true while 40 is unbought. Keys
	 * outside 40..63 give true.
	 */
	public static boolean hasFreeSlot(int key) {
		int c = 24;

		int free = 0;

		int badcount = 0;

		int index = 0;

		for (int i = 0; i < c; i++) {

			int ex = i + 40;
				
			if(index == 4){
				index = 0;
				if(free > 0){
					// a previous group of 4 still has a free sign
					return true;
				}
			}
			
			if(key == ex){
				return false;
			}
			
			if (!isSigned(ex)) {
				free++;
			}

			index++;
		}
		
		return true;
	}

	private void refreshAll() {
		int c = 24;

		int free = 0;
		
		for (int i = 0; i < c; i++) {

			int ex = i + 40;
			
			// Signs whose earlier groups are all bought lose effect 133.
			if(!hasFreeSlot(ex)){
				int pid = SignBoard.toObjectId(ex);
				if (pid == -1) {
					continue;
				}
				Actor s = getHost().getSprite(pid);
				if (s != null) {
					s.removeEffectById(133);
				} 
			}
		}
		
	}

	/**
	 * town container.
	 * 
	 */
	protected MapLoader getHost() {
		return this.host;
	}

	/**
	 * @return current selection
	 */
	protected Actor getSelected() {
		return selected;
	}

	protected WorldCamera getMap() {
		return map;
	}

	protected int getTileW() {
		return aW;
	}

	protected int getTileH() {
		return aH;
	}
}
