public class Settings2
{
	
	private boolean soundEnabled = true;
	
	private boolean vibrateEnabled = true;
	
	private boolean musicEnabled = true;
	
	private int bestScore = Integer.MIN_VALUE;
	
}
