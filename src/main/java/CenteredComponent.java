/**
 * <p>
 * {@link Slider} 的居中扩展，通过 {@link FontHolder} 自动把文本放到组件中心。
 * </p>
 */
public class CenteredComponent extends Slider {
    /**
     * 内部使用的文本辅助，负责字体居中绘制。 
     */
    private FontHolder positioner;
    /**
     * Starts at -1 in initPositioner; it and the three flags below are set there but not read
     * anywhere in this class.
     */
    private int state;
    private boolean pressed;
    private boolean changed = false;
    private boolean enabled;
 
    public CenteredComponent() {
        initPositioner(); 
    }

    /**
     * 初始化位置辅助器并附加到当前组件。
     */
    protected void initPositioner() {
         
        // The guard keeps initPositioner from running twice, so the center methods can call it
        // lazily without replacing an existing positioner.
        if (positioner != null) {
            return; 
        }
        positioner = new FontHolder();
        positioner.setMode(17);
        // 将助手附加到当前组件。
        positioner.setParent(this);
        state = -1;
        pressed = false;
        enabled = true;
 
    }

    /**
     * 设置组件的本地 X 偏移，并重新计算文本居中位置。
     *
     * @param offsetX 新的 X 偏移坐标
     */
    public void setOffsetX(int offsetX) {
         
        // The super call must come first so that getOffsetX inside centerHorizontally already
        // returns the new offset.
        super.setOffsetX(offsetX);
        // 重新居中水平方向，确保文本随组件移动。
        centerHorizontally();
    }

    /**
     * 设置组件的本地 Y 偏移，并重新计算文本居中位置。
     *
     * @param offsetY 本地 Y 坐标
     */
    public void setOffsetY(int offsetY) {
         
        super.setOffsetY(offsetY);
        // 垂直位置发生变化后同步更新文本坐标。
        centerVertically();
    }

    /**
     * 设置组件宽度，并刷新文本居中偏移。
     *
     * @param extentX 宽度
     */
    public void setExtentX(int extentX) {
         
        super.setExtentX(extentX);
        // 宽度发生变化后重新水平居中文本。
        centerHorizontally();
    }

    public void setExtentY(int extentY) {
        super.setExtentY(extentY);
        centerVertically();
    }

    protected void centerHorizontally() {
        if (positioner == null) {
            initPositioner();
        }
        // Places the positioner at the horizontal midpoint: offset 10 and width 50 give 10 + 25 =
        // 35.
        positioner.setOffsetX(getOffsetX() + (getExtentX() >> 1));
    }

    protected void centerVertically() {
        
        if (positioner == null) {
            initPositioner();
        }
        // Subtraction binds tighter than >>, so this is (extentY - lineHeight) / 2: height 40 and
        // line height 12 put the text 14 pixels below offsetY.
        positioner.setOffsetY(getOffsetY() + (getExtentY() - positioner.getFont().getLineHeight() >> 1));
    }
}
