/**
 * Tracks visibility and activity: activate sets both, and hiding also deactivates.
 */
public class MenuForm {
    private boolean visible;
    private boolean active;

    public void activate() {
        visible = true;
        active = true;
    }

    public void setVisible(boolean b) {
        visible = b;
        if (!b) {
            active = false;
        }
    }
}
