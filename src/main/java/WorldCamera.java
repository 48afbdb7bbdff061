/**
 * Camera that tracks a world position and converts between world, screen and tile coordinates. A
 * non-instant advance follows the target by mode (the actor's position, raised by a quarter of its
 * height, shifted by its current frame's bounds, or a fixed point), then clamps in the actor
 * modes; both paths copy the position into the integer offsets every conversion uses. setViewport
 * or setViewSize sets the view centre those conversions add.
 */
public class WorldCamera {
    private int mode;
    private int modeVariant;
    private int scrollAccumulator;
    public static boolean enabled = false;
    private float posX;
    private float posY;
    private int offsetX;
    private int offsetY;
    private int originX;
    private int originY;
    private int viewWidth;
    private int viewHeight;
    private int rightEdge;
    private int bottomEdge;
    private int centerX;
    private int centerY;
    private boolean frozen;
    private Actor target;
    private int targetX;
    private int targetY;
    /**
     * Bounds start at the int range, so nothing is clamped before setBounds is called.
     */
    private float minX = -2147483648;
    private float maxX = 2147483647;
    private float minY = -2147483648;
    private float maxY = 2147483647;

    public WorldCamera() {
        mode = 0;
        modeVariant = 1;
    }

    public void advance(int delta, boolean instant) {
        scrollAccumulator += delta;

        // An instant advance skips following and clamping, so the offsets take whatever posX and
        // posY already hold.
        if (!instant) {
            followTarget();
            clampToBounds();
            Camera.follow();
        }

        // The cast truncates toward zero: 12.7 gives 12 and -3.5 gives -3.
        offsetX = (int) posX;
        offsetY = (int) posY;
    }

    private void followTarget() {
        Actor subject = null;

        switch (mode) {
            case 0:
                subject = target;

                if (subject != null) {
                    posX = subject.getPosX();
                    posY = subject.getPosY();
                }

                break;
            case 1:
                subject = target;

                if (subject != null) {
                    posX = subject.getPosX();
                    // Mode 1 aims a quarter of the actor's height above it: height 64 raises the
                    // view 16 units.
                    posY = subject.getPosY() - (subject.getHeight() >> 2);
                }

                break;
            case 2:
                subject = target;

                if (subject != null) {
                    posX = subject.getPosX();
                    posY = subject.getPosY();

                    if (subject.getCurrentAnim() != null) {
                        Sprite cachedFrame = subject.getCurrentAnim().getCurrentSprite();

                        if (cachedFrame != null) {
                            // Shifts by half the right and bottom bounds minus the left and top
                            // bounds; a frame from 0 to 40 wide moves right by 20.
                            posX += (cachedFrame.getRightBound() >> 1) - cachedFrame.getLeftBound();
                            posY += (cachedFrame.getBottomBound() >> 1) - cachedFrame.getTopBound();
                        }
                    }
                }

                break;
            case 3:
                posX = targetX;
                posY = targetY;

                break;
            default:
                break;
        }

        if (subject != null) {
            switch (modeVariant) {
                case 0:
                    // look ahead in the facing direction (facing is a 16-bit angle)
                    int angle = (subject.getBonus() * 360) >> 16;
                    // The angle comes from the bonus scaled to 360, e.g. 16384 gives 90; the view
                    // moves 27 times its cosine and sine, then a quarter of the tile coordinates.
                    posX += FixedMath.cosine(angle) * 27;
                    posY += FixedMath.sine(angle) * 27;
                    posX += subject.getTileX() >> 2;
                    posY += subject.getTileY() >> 2;

                    break;
                default:
                    break;
            }
        }
    }

    private void clampToBounds() {
        // Only the actor modes are clamped; mode 3's fixed point passes through unchanged.
        if (mode == 0 || mode == 1 || mode == 2) {
            if (posX < minX) {
                posX = minX;
            } else if (posX > maxX) {
                posX = maxX;
            }

            if (posY < minY) {
                posY = minY;
            } else if (posY > maxY) {
                posY = maxY;
            }
        }
    }

    private void setMode(int newMode) {
        mode = newMode;
    }

    public void setBounds(float x, float y, float width, float height) {
        minX = x;
        maxX = x + width;
        minY = y;
        maxY = y + height;

        // A negative height would put maxY below minY, so maxY is raised to minY.
        if (maxY < minY) {
            maxY = minY;
        }
    }

    public float getMinX() {
        return minX;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxY() {
        return maxY;
    }

    public float getX() {
        return posX;
    }

    public float getY() {
        return posY;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public int getRightEdge() {
        return rightEdge;
    }

    public int getBottomEdge() {
        return bottomEdge;
    }

    /**
     * The centre is origin plus half the size: origin 0 and width 320 give centreX 160.
     */
    public void setViewport(int x, int y, int width, int height) {
        originX = x;
        originY = y;
        viewWidth = width;
        viewHeight = height;
        rightEdge = originX + viewWidth;
        bottomEdge = originY + viewHeight;
        centerX = originX + (viewWidth >> 1);
        centerY = originY + (viewHeight >> 1);
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        rightEdge = originX + viewWidth;
        bottomEdge = originY + viewHeight;
        centerX = originX + (viewWidth >> 1);
        centerY = originY + (viewHeight >> 1);
    }

    public Actor getTarget() {
        return target;
    }

    public void setTarget(Actor target, int newMode) {
        this.target = target;

        // Mode 3 is mapped to 0, so this setter never selects the fixed-point mode.
        if (newMode == 3) {
            newMode = 0;
        }

        setMode(newMode);
    }

    public void snapToTarget(boolean forceInstant) {
        // Follows once, then advances with no time; a non-instant advance follows again and
        // clamps.
        followTarget();
        advance(0, forceInstant);
    }

    public int toScreenX(float worldX) {
        // Offset 100 and centre 160 map world 120 to screen 180; toWorldX reverses this.
        return (int)worldX + centerX - offsetX;
    }

    public int toScreenY(float worldY) {
        return (int)worldY + centerY - offsetY;
    }

    public float toWorldX(int screenX) {
        return screenX + offsetX - centerX;
    }

    public float toWorldY(int screenY) {
        return screenY + offsetY - centerY;
    }

    public int toTileX(int worldX, int tileSize) {
        // Integer division truncates toward zero, so a value of -5 with size 16 gives tile 0.
        return (worldX + offsetX - centerX) / tileSize;
    }

    public int toTileY(int worldY, int tileSize) {
        return (worldY + offsetY - centerY) / tileSize;
    }

    public float toFloatX(int fixedX) {
        return (float)fixedX;
    }

    public float toFloatY(int fixedY) {
        return (float)fixedY;
    }

    public int floorX(float floatX) {
        // Truncates rather than floors: -1.5 gives -1.
        return (int)floatX;
    }

    public int floorY(float floatY) {
        return (int)floatY;
    }

    public int keepX(int fixedX) {
        return fixedX;
    }

    public int keepY(int fixedY) {
        return fixedY;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }
}
