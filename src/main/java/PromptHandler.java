/*
 * Callbacks for a prompt: keys, timed updates, painting and pointer presses.
 */
import javax.microedition.lcdui.Graphics;

public interface PromptHandler
{
    boolean handleKey(int keyCode);

    int update(int deltaTime);

    void paint(Graphics g);

    void pointerPressed(int x, int y);
}
