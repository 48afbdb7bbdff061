/**
 * Callback for objects advanced by a time delta.
 */
public interface Steppable
{
	void step(int delta);
}
