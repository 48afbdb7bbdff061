/**
 * A slider that starts at offset (5, 5). When its X or Y offset changes, it first moves the linked
 * parent2 slider by the same delta. A zero delta or a missing parent2 leaves parent2 unchanged.
 */
public class Scrollbar extends Slider {

    private Slider parent2;

    public Scrollbar() {
        setOffset(5, 5);
    }

    public void setOffsetX(int x) {
        shiftParentX(x - getOffsetX());
        super.setOffsetX(x);
    }

    public void setOffsetY(int y) {
        shiftParentY(y - getOffsetY());
        super.setOffsetY(y);
    }

    private void shiftParentX(int delta) {
        if (delta == 0 || parent2 == null) {
            return;
        }
        parent2.setOffsetX(parent2.getOffsetX() + delta);
    }

    private void shiftParentY(int delta) {
        if (delta == 0 || parent2 == null) {
            return;
        }
        parent2.setOffsetY(parent2.getOffsetY() + delta);
    }
}
