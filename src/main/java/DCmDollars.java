/*
 * Drives the application's startup and main loop. Each tick, update runs one loading step while
 * the load is incomplete: subsystems, fonts, sprites, the command menu, the background player, and
 * then draining pending frame-cache work. Meanwhile, paint draws a splash screen with a progress
 * bar. When all seven steps are done, the background player becomes the active scene. From then
 * on, ticks, paints, key presses and state changes are forwarded to that scene. The flags loaded
 * and initialized, along with the step counters, are shared between update and paint. Fonts and
 * the bar layout are static, so other code can reach them through the static getters and
 * drawProgressBar.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCmDollars extends GameMidlet implements Steppable {

    private AnimationPlayer background;
    private AnimationPlayer scene;
    /**
     * The scene that update adopts on its next call; assigning this switches scenes.
     */
    private AnimationPlayer pendingScene;

    private boolean loaded;
    private boolean initialized;
    private int stepCount;
    private int step;
    /**
     * Holds the scene's progress until the scene reports -1. After that it is no longer refreshed,
     * and paint draws the scene itself instead of the splash.
     */
    private int progress;
    private boolean commandsLoaded;

    private static int barY;
    private static int barHeight;
    private static BitmapFont titleLabel;
    private static BitmapFont subLabel;
    private static BitmapFont hintLabel;
    private static BitmapFont highlightLabel;
    private static boolean ready = false;
    /**
     * The screen width seen last; a change in width recomputes the bar layout.
     */
    private static int lastWidth;

    private Calendar startTime;
    private Calendar pauseTime;

    public static int defaultFrameTime = 50;

    public static boolean isReady() {
        return ready;
    }

    public void update(int dt) {
        // Stamped on every tick; key code -12 copies it into pauseTime.
        startTime = Calendar.getInstance();
        try {
            int canvasWidth = Assets.getScreenWidth();
            if (lastWidth == 0) {
                lastWidth = canvasWidth;
            }
            if (lastWidth != canvasWidth) {
                lastWidth = canvasWidth;
                computeBarLayout();
            }

            // While loading, each tick performs one step and returns, so no scene is advanced yet.
            if (!loaded) {
                initStep();
                return;
            }

            if (pendingScene != scene) {
                scene = pendingScene;
            }

            if (scene != null) {
                scene.advance(dt);
                if (progress != -1) {
                    progress = scene.getProgress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    // Performs one loading step per call until all steps are done.
    private void initStep() {
        // The first call only arms the counters. Because initialized stays true through loading,
        // paint shows the splash with loading progress.
        if (!initialized) {
            stepCount = 7;
            step = 0;
            initialized = true;
            return;
        }
        // After steps 0 to 6, the background player is queued as the scene and is adopted on the
        // next update.
        if (step >= stepCount) {
            loaded = true;
            initialized = false;
            pendingScene = background;
            resetTimer();
            return;
        }
        switch (step) {
        case 0:
            initSubsystems();
            break;
        case 1:
            createLabels();
            break;
        case 2:
            initPalettes();
            break;
        case 3:
            loadCommands();
            break;
        case 4:
            background = new AnimationPlayer(65536, new Settings(this));
            break;
        case 5:
            skipStep();
            break;
        case 6:
            // Step 6 repeats without advancing, draining one batch per tick until no pending work
            // is left.
            if (FrameCache.getPendingCount() > 0) {
                FrameCache.drainPending();
                return;
            }
            break;
        }
        step++;
    }

    private void initSubsystems() {
        FrameCache.loadPalettes();
        FrameData.init();
        SpriteCache.init();
        TextStore.preload();
    }

    private void initPalettes() {
        FrameData.setSprites(new Sprite(new int[] { 131082, 131084, 131083 }),
                    new Sprite(new int[] { 131085, 131087, 131086 }));
    }

    private void loadCommands() {
        // Runs once per variant; step() clears the flag to force a reload.
        if (commandsLoaded) {
            return;
        }
        byte[] data = Assets.loadResource(655440);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int offset = 0;
        int length = data.length;
        try {
            // Each record takes 11 bytes: command, text id, cached flag, sprite id, type.
            while (offset < length) {
                int command = in.read();
                int textId = in.readInt();
                boolean cached = in.read() == 1;
                int spriteId = in.readInt();
                int type = in.read();
                offset += 11;
                ClipCanvas sprite = null;
                // A sprite id of -1 means the menu entry gets no image.
                if (spriteId != -1) {
                    if (cached) {
                        sprite = FrameCache.createBitmap(spriteId);
                    } else {
                        sprite = new ClipCanvas(spriteId);
                    }
                }
                Image img = null;
                if (sprite != null) {
                    img = sprite.getImage();
                }
                Assets.prepareMenu(command, textId, img, type);
            }
        } catch (IOException e) {
        }
        commandsLoaded = true;
    }

    public void paintOverlay(Graphics g) {
        if (scene != null) {
            scene.paintOverlay(g);
        }
    }

    public void paint(Graphics g) {
        try {
            Assets.getBackdrop().draw(g);
            if (initialized) {
                // Loading fills the first half of the bar: step 3 of 7 gives 3 * 50 / 7 = 21. The
                // scene's progress fills the second half: 60 gives 50 + 30 = 80.
                paintSplash(g, step * 50 / stepCount);
            } else if (scene != null) {
                if (progress != -1) {
                    paintSplash(g, 50 + (progress >> 1));
                } else {
                    scene.paint(g);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onKeyPressed(int keyCode, int type) {
        if (keyCode == -12) {
            pauseTime = startTime;
        }
        if (scene != null) {
            scene.handleKey(keyCode, type);
        }
    }

    /**
     * Code 0 suspends assets, 1 toggles playback, 5 resets, and 3 flushes the scene. Other codes,
     * or a null scene, do nothing.
     */
    public void onStateChanged(int type) {
        if (scene != null) {
            if (type == 0) {
                Assets.suspend();
            } else if (type == 1) {
                scene.togglePlayback();
            } else if (type == 5) {
                scene.reset();
            } else if (type == 3) {
                dispose();
            }
        }
    }

    public void dispose() {
        if (scene != null) {
            scene.flush();
        }
    }

    protected int averageFrameTime() {
        int avg = super.averageFrameTime();
        // A negative average falls back to defaultFrameTime and restarts the timer.
        if (avg < 0) {
            avg = defaultFrameTime;
            resetTimer();
        }
        return avg;
    }

    /**
     * Plays the background player once loading is done, then switches the asset variant and
     * reloads the command menu for it.
     */
    public void step(int id) {
        if (loaded) {
            background.play();
        }
        Assets.setVariant(id);
        commandsLoaded = false;
        loadCommands();
    }

    public static void paintSplash(Graphics g, int progress) {
        int w = Assets.getScreenWidth();
        int h = Assets.getScreenHeight();
        g.setClip(0, 0, w, h);
        if (Settings.useGradient()) {
            FrameData.fillGradient(g, 0, 0, w, h, 0xA2C4E5, 0x7692AB, 2);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
        }
        drawProgressBar(g, progress);
    }

    private static void computeBarLayout() {
        // The height is the screen height times 8/208, with a minimum of 5. For 208 pixels this
        // gives 8, and barY = (208 - 8) >> 1 = 100 centers it. For 100 pixels, 800 / 208 = 3,
        // which is raised to 5.
        barHeight = (Assets.getScreenHeight() << 3) / 208;
        if (barHeight < 5) {
            barHeight = 5;
        }
        barY = Assets.getScreenHeight() - barHeight >> 1;
    }

    public static void drawProgressBar(Graphics g, int progress) {
        // The layout is computed lazily the first time the bar is drawn.
        if (barHeight == 0) {
            computeBarLayout();
        }
        // The bar is half the screen width and centered. At 176 pixels it is 88 wide at x 44, and
        // progress 50 fills (88 - 4) * 50 / 100 = 42 pixels inside a 2-pixel inset.
        int barWidth = Assets.getScreenWidth() * 88 / 176;
        int barX = Assets.getScreenWidth() - barWidth >> 1;
        int height = barHeight;
        int y = barY;
        int fillWidth = (barWidth - 4) * progress / 100;
        g.setColor(0xFFFFFF);
        g.fillRect(barX, y, barWidth - 1, height - 1);
        g.setColor(0);
        g.drawRect(barX, y, barWidth - 1, height - 1);
        g.fillRect(barX + 2, y + 2, fillWidth, height - 4);
    }

    private void skipStep() {
    }

    public static BitmapFont getTitleLabel() {
        return titleLabel;
    }

    public static BitmapFont getSubLabel() {
        return subLabel;
    }

    public static BitmapFont getHighlightLabel() {
        return highlightLabel;
    }

    public static BitmapFont getHintLabel() {
        return hintLabel;
    }

    public void createLabels() {
        try {
            // Set optimistically and cleared only when the highlight bitmap is missing. An
            // IOException leaves it true with some labels possibly unset.
            ready = true;

            Image titleImg = null;
            Image subImg = null;
            Image hintImg = null;
            Image highlightImg = null;

            Font hintFont = null;
            Font highlightFont = null;
            Font subFont = null;
            Font titleFont = null;

            ClipCanvas titleCanvas = FrameCache.createBitmap(131073);
            ClipCanvas subCanvas = FrameCache.createBitmap(131074);
            ClipCanvas hintCanvas = FrameCache.createBitmap(131075);
            ClipCanvas highlightCanvas = FrameCache.createBitmap(131076);

            // Fall back to system fonts where no bitmap font is available.
            if (hintCanvas == null) {
                hintFont = Font.getFont(32, 0, 8);
            }
            if (subCanvas == null) {
                subFont = Font.getFont(32, 1, 8);
            }
            if (titleCanvas == null) {
                titleFont = Font.getFont(32, 1, 0);
            }

            hintLabel = new BitmapFont(hintCanvas, Assets.openStream(65539), hintFont, 0, -1);

            // With no highlight bitmap, the highlight label reuses the hint label.
            if (highlightCanvas == null) {
                highlightLabel = hintLabel;
                ready = false;
            } else {
                highlightLabel = new BitmapFont(highlightCanvas, Assets.openStream(65540), highlightFont, 0, -1);
            }

            subLabel = new BitmapFont(subCanvas, Assets.openStream(65538), subFont, 0xFFFFFF, 0);
            titleLabel = new BitmapFont(titleCanvas, Assets.openStream(65537), titleFont, 0xFFFF00, 0);

            // All four labels must exist before they are handed to FrameData and before the
            // default font is set.
            FrameData.setFonts(titleLabel, highlightLabel, subLabel);
            Assets.setDefaultFont(subLabel);
        } catch (IOException e) {
        }
    }
}
