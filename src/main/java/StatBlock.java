/**
 * Extends Scrollbar with two private flags and four shared static stat counters, all starting at
 * zero or false.
 */
public class StatBlock extends Scrollbar{

	private boolean busy = false;
	private boolean ready = false;
	

	public static int statHp = 0;
	public static int statMp = 0;
	public static int statGold = 0;
	public static int statExp = 0;
}
