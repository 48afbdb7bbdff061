/*
 * Lays out and paints a popup of fixed width centred on the screen, showing wrapped body text, a
 * title, a coin sprite with a reward counter, and either a progress bar with a current/total label
 * in mode 1 or a single button in mode 2. Layout metrics, labels and frame sprites are static and
 * shared by all boxes; initResources must run before any box is built or painted. Each box keeps
 * its own text keys, wrapped lines, detail text and counter, which reload fetches again from
 * UiLayout for the same keys and wraps anew.
 */
import javax.microedition.lcdui.Graphics;

public class PopupBox {
    private int mode;
    private int itemId, textKey, helpKey, reward;
    private int current, requiredLevel, total;
    private int parentId;
    private static int padding;
    private static int lineSpacing;
    private static int bottomMargin;
    private static int width, height;
    private static int buttonWidth;
    private static String modeLabel;
    private static String okLabel;
    private static String titleLabel;
    private String text;
    private String[] lines;
    private String detail;
    private String pageLabel;
    private NumberLabel rewardCounter;
    private static Sprite[] frameImages;
    private static Sprite coinImage;
    private static Sprite buttonImage;

    public static void initResources()
    {
        // Padding, line spacing, bottom margin and box height are all read from parts of the same
        // frame sprite, so the layout follows its artwork.
        padding = UiLayout.getSprite(131187).getPart(4).getX();
        lineSpacing = UiLayout.getSprite(131187).getPart(3).getY();
        bottomMargin = UiLayout.getSprite(131187).getPart(2).getBottom();
         width = 120;
        height = UiLayout.getSprite(131187).getBottomBound();
        modeLabel = UiLayout.getText(213);
        okLabel = UiLayout.getText(266);
        titleLabel = UiLayout.getText(212);
        int textWidth = DCmDollars.getSubLabel().stringWidth(okLabel);
        // The button is the label width plus 16 pixels: a label 40 pixels wide gives a 56-pixel
        // button.
        buttonWidth = textWidth + 16;
        frameImages = new Sprite[3];
        // Index 0 to 2 fills the three frame sprites; paint selects frameImages[mode - 1], so only
        // modes 1 to 3 have a frame.
        for (int index = 0; index < 3; index++) {
            switch (index + 1) {
            case 1:
                frameImages[index] = UiLayout.getSprite(131187);
                break;
            case 2:
                frameImages[index] = UiLayout.getSprite(131124);
                break;
            case 3:
                frameImages[index] = UiLayout.getSprite(131257);
                break;
            default:
                break;
            }
        }
        coinImage = UiLayout.getSprite(131260);
        buttonImage = new Sprite();
        UiLayout.getSprite(131114).copyTo(buttonImage);
    }

    public PopupBox(int type, int baseTextId, int extraTextId, 
                int reward, int currentStep, int totalSteps, 
                int requiredLevel, int parentId)
    {
        // Every box starts in mode 2; setMode changes which frame and bottom section paint draws.
        mode = 2;
        itemId = type;
        this.textKey = baseTextId;
        helpKey = extraTextId;
        this.reward = reward;
        current = currentStep;
        total = totalSteps;
        this.requiredLevel = requiredLevel;
        this.parentId = parentId;
        text = UiLayout.getText(baseTextId);
        // Lines are wrapped to the box width minus padding on both sides: padding 8 gives 120 - 16
        // = 104 pixels.
        lines = FrameData.wrapText(text,DCmDollars.getSubLabel(), width - 2 * padding);
        pageLabel = current + "/" + total;
        this.updateDetail();
        rewardCounter = new NumberLabel(reward, 1);
        rewardCounter.setFlags(3);
    }

    private void updateDetail()
    {
        // Four cases: level above 1 with a parent formats text 134 with the parent's name and the
        // level, without a parent text 133 takes the level, level 1 or below with a parent puts
        // the name into text 132, and otherwise the detail is empty.
        if (requiredLevel > 1) {
            if (parentId != -1) {
                String parentName = UiLayout
                        .getText(MissionManager.getNameTextId(parentId));
                String[] args = { parentName, requiredLevel + "" };
                detail = UiLayout.formatText(UiLayout.getText(134), args);
            } else {
                detail = UiLayout.replaceTokenInt(UiLayout.getText(133), requiredLevel);
            }
        } else {
            if (parentId != -1) {
                String parentName = UiLayout
                        .getText(MissionManager.getNameTextId(parentId));
                detail = UiLayout.replaceToken(UiLayout.getText(132), parentName);
            } else {
                detail = "";
            }
        }
    }

    public void reload()
    {
        lines = null;
        lines = FrameData.wrapText(UiLayout.getText(textKey),
                DCmDollars.getSubLabel(), width - 2 * padding);
        text = UiLayout.getText(textKey);
        modeLabel = UiLayout.getText(213);
        okLabel = UiLayout.getText(266);
        titleLabel = UiLayout.getText(212);
        int textWidth = DCmDollars.getSubLabel().stringWidth(okLabel);
        buttonWidth = textWidth + 16;
        updateDetail();
    }

    public void setCurrent(int page)
    {
        // Only a mode 1 box with a positive total takes a new page; otherwise current and the
        // label keep the values set in the constructor.
        if (mode != 1 || total <= 0) {
            return;
        }
        current = page;
        pageLabel = page + "/" + total;
    }

    public void paint(GameCanvas canvas)
    {
        Graphics graphics = canvas.getGraphics();
        int screenWidth = Assets.getScreenWidth();
        int screenHeight = Assets.getScreenHeight();
        // Centres the box: a 240-pixel-wide screen gives boxX (240 - 120) / 2 = 60.
        int boxX = (screenWidth - width) / 2;
        int boxY = (screenHeight - height) / 2;
        UiLayout.drawNineSlice(frameImages[mode - 1], boxX - 0, boxY,
                width + 0);
        int centerX = boxX + width / 2;
        int currentY = boxY + lineSpacing;
        BitmapFont font = DCmDollars.getSubLabel();
        for (int index = 0; index < lines.length; index++) {
            font.drawString(graphics, lines[index], centerX, currentY - 0,
                     17);
            currentY += font.getLineHeight();
        }
        // Centres a block of one text line plus the coin in the box: height 100, line height 12
        // and coin height 20 give boxY + 50 - 16 = boxY + 34.
        int titleY = boxY + height / 2
                - (font.getLineHeight() + coinImage.getBottomBound()) / 2;
        font.drawString(graphics, titleLabel, centerX,
                titleY, 17);
        // Coin and reward counter share the point one line and half a coin below the title.
        titleY += font.getLineHeight() + coinImage.getBottomBound() / 2;
        coinImage.paint(graphics, centerX, titleY);
        rewardCounter.draw(canvas, centerX, titleY);
        if (mode == 1) {
            Sprite backImage = UiLayout.getTimerBar();
            Sprite frontImage = UiLayout.getTimerFill();
            // The progress section is measured up from bottomMargin: its label sits one line above
            // the bar, which then starts at progressY.
            int progressY = boxY + bottomMargin
                    - UiLayout.getTimerBarHeight()
                    - font.getLineHeight();
            font.drawString(graphics, modeLabel, centerX,
                    progressY + 0, 17);
            progressY += font.getLineHeight();
            int progressX = boxX + 2 * padding;
            int progressWidth = width - 4 * padding;
            UiLayout.drawNineSlice(backImage, progressX, progressY + 0, progressWidth);
            UiLayout.drawClipped(frontImage, progressX + 1, progressY
                    + 0, progressWidth - 2, current, total);
            int labelY;
            if (font.getLineHeight() > backImage.getBottomBound()) {
                labelY = progressY + (font.getLineHeight() - backImage.getBottomBound()) / 2;
            } else {
                labelY = progressY + (backImage.getBottomBound() - font.getLineHeight()) / 2;
            }
            labelY -=3;
            font.drawString(graphics, pageLabel, centerX,
                    labelY, 17);
        }
        // Mode 3 draws nothing beyond the frame, wrapped text, title and reward.
        if (mode == 2) {
            int btnWidth = buttonWidth;
            int buttonHeight;
            // The button height is the larger of the line height and the button sprite height, and
            // the button's bottom sits on bottomMargin.
            if (font.getLineHeight() > buttonImage.getBottomBound()) {
                buttonHeight = font.getLineHeight();
            } else {
                buttonHeight = buttonImage.getBottomBound();
            }
            int btnX = boxX + width / 2 - btnWidth / 2;
            int btnY = boxY + bottomMargin - buttonHeight;
            UiLayout.drawNineSlice(buttonImage, btnX, btnY, btnWidth);
            // After the frame is drawn the point moves to the button's horizontal centre and to
            // half a line above its middle, so the label sits centred.
            btnX += btnWidth / 2;
            btnY += buttonImage.getBottomBound() / 2
                    - font.getLineHeight() / 2;
            btnY += 0;
            font.drawString(graphics, okLabel, btnX, btnY, 17);
        } else if (mode == 3) {
        }
        switch (mode) {
            default:
                return;
        }
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public int getMode()
    {
        return mode;
    }

    public int getItemId()
    {
        return itemId;
    }

    public String getText()
    {
        return text;
    }

    /**
     * The help text is looked up on every call from the stored key rather than kept as a string.
     */
    public String getHelpText()
    {
        return UiLayout.getText(helpKey);
    }

    public String getDetail()
    {
        return detail;
    }

    public int getReward()
    {
        return reward;
    }

    public static int getWidth()
    {
        return width;
    }
}
