/*
 * Shows a prompt whose behaviour comes from three app properties. Property 10 is a link URL: if it
 * is absent the prompt is disabled, and the value "nolink" keeps the prompt but drops the link
 * command. Property 11 is a time limit in seconds. Property 12 is a launch limit checked against a
 * counter stored in record "pc". buildScreens lazily builds three Renderer screens and `screen`
 * selects one of them. update polls the selected row and reacts; tick counts time while timing is
 * on and forces screen 1 once the limit passes. Both the link and exit commands end by destroying
 * the app.
 */
import javax.microedition.lcdui.Graphics;

public class RatePrompt
    implements Runnable, PromptHandler
{

    private int screen;
    private boolean enabled;
    private String linkUrl;
    private boolean exited;
    private Renderer[] screens;
    private Renderer currentScreen;
    private int elapsed;
    private int timeLimit;
    private boolean timing;
    private int launchCount;
    private boolean linkAllowed;
    private int maxLaunches;

    public RatePrompt() {
        screen = 0;
        linkUrl = Assets.getAppProperty(10);
        enabled = linkUrl != null;
        // With "nolink", the prompt stays enabled but screens 1 and 2 get no command 24.
        linkAllowed = !"nolink".equals(linkUrl);
        String limitStr = Assets.getAppProperty(11);
        if (limitStr != null) {
            // Seconds are converted to milliseconds; if the property is absent, the limit stays 0,
            // which tick treats as no limit.
            timeLimit = Integer.parseInt(limitStr) * 1000;
        }
        limitStr = Assets.getAppProperty(12);
        if (limitStr != null) {
            maxLaunches = Integer.parseInt(limitStr);
            if (maxLaunches != 0) {
                // The launch count is kept in one byte, incremented on each construction and saved
                // back, so values above 127 wrap when cast. Example: stored 3 with limit 3 becomes
                // 4, which exceeds the limit and opens on screen 1.
                byte countBuf[] = Assets.loadRecord("pc");
                if (countBuf != null) {
                    launchCount = countBuf[0];
                } else {
                    countBuf = new byte[1];
                }
                launchCount++;
                countBuf[0] = (byte) launchCount;
                Assets.saveRecord("pc", countBuf, 1);
                if (launchCount > maxLaunches) {
                    screen = 1;
                }
            }
        }
    }

    public boolean handleKey(int keyCode) {
        if (!enabled) {
            return false;
        }
        // Key 2 goes back to screen 1 once launches exceed the limit, and to screen 0 otherwise;
        // key 4 stops the timer and shows screen 2.
        if (keyCode == 2) {
            Assets.setPromptActive(false);
            if (launchCount > maxLaunches) {
                screen = 1;
            } else {
                screen = 0;
            }
            return true;
        }
        if (keyCode == 4) {
            timing = false;
            screen = 2;
            return true;
        }
        return false;
    }

    public int update(int deltaTime) {
        if (!enabled) {
            // Disabled returns 2 and an exited prompt returns 0, before any screen work.
            return 2;
        }
        if (exited) {
            return 0;
        }
        int rc = 0;
        if (screens == null) {
            buildScreens();
        }
        // After a screen change, the first call only installs and refreshes the new renderer; rows
        // are polled from the next call on.
        if (currentScreen != null && currentScreen == screens[screen]) {
            int row[] = currentScreen.getRow(deltaTime);
            if (row != null) {
                // row[1] is the chosen command: 1 and 5 start timing and return 4, 24 opens the
                // link and exits, and 6 exits.
                if (row[1] == 1) {
                    timing = true;
                    rc = 4;
                } else if (row[1] == 24) {
                    GameMidlet.openUrl(linkUrl);
                    exited = true;
                } else if (row[1] == 5) {
                    timing = true;
                    rc = 4;
                } else if (row[1] == 6) {
                    exited = true;
                }
            }
        } else {
            currentScreen = screens[screen];
            currentScreen.refresh();
        }
        // A non-zero result drops the screens so buildScreens runs again next time, picking up the
        // current launch count.
        if (rc != 0) {
            screen = 0;
            Assets.onPromptClosed();
            currentScreen = null;
            screens = null;
        }
        if (exited) {
            // Any exception from destroyApp is ignored and the result is still returned.
            try {
                GameMidlet.getInstance().destroyApp(false);
            } catch (Exception ignored) {
            }
        }
        return rc;
    }

    public void paint(Graphics g) {
        if (!enabled) {
            return;
        }
        if (currentScreen != null) {
            currentScreen.drawFrame(g, 0, 0);
        }
    }

    public void pointerPressed(int x, int y) {
        if (!enabled || exited) {
            return;
        } else {
            if (currentScreen != null) {
                currentScreen.setRow(x, y);
            }
            return;
        }
    }

    public void run() {
    }

    public void buildScreens() {
        String preTitle = TextStore.getText(303);
        String text;
        if (maxLaunches > 0) {
            // The remaining-launches count is maxLaunches - launchCount + 1; with a limit of 5 and
            // a count of 2 it shows 4.
            preTitle = new StringBuffer().append(preTitle).append("\\n").append(
                UiLayout.formatText(TextStore.getText(304), new String[] {
                    new StringBuffer().append("").append(maxLaunches - launchCount + 1).toString()
                })).toString();
            if (launchCount > maxLaunches) {
                text = TextStore.getText(305);
            } else {
                text = TextStore.getText(306);
            }
        } else {
            text = TextStore.getText(306);
        }
        String btn0;
        String description;
        if (linkAllowed) {
            // The link command 24 is prepared only when links are allowed, matching the row-24
            // branch in update.
            Assets.prepareMenu(24, 307, null, 0);
            description = TextStore.getText(42);
            description = new StringBuffer().append(text)
                .append("\\n")
                .append(description).toString();
            btn0 = TextStore.getText(45);
        } else {
            btn0 = TextStore.getText(308);
            description = new StringBuffer().append(text).append("\\n").append(btn0).toString();
        }
        screens = new Renderer[3];
        int ignoredArg = 0;
        String title = TextStore.getText(309);
        screens[0] = GameMidlet.getInstance().createScene();
        screens[0].drawAt(1, 2, ignoredArg);
        screens[0].drawText(title, null, 1);
        screens[0].drawOptions(1, 1, preTitle, null, 0);
        screens[0].setPosition(1, 0);
        screens[0].setSize(Assets.getScreenWidth(), Assets.getScreenHeight());
        screens[1] = GameMidlet.getInstance().createScene();
        screens[1].drawAt(1, 2, ignoredArg);
        screens[1].drawText(title, null, 1);
        screens[1].drawOptions(1, 1, description, null, 0);
        if (linkAllowed) {
            screens[1].setPosition(24, 0);
        }
        screens[1].setPosition(6, 1);
        screens[1].setSize(Assets.getScreenWidth(), Assets.getScreenHeight());
        screens[2] = GameMidlet.getInstance().createScene();
        screens[2].drawAt(1, 2, ignoredArg);
        screens[2].drawText(title, null, 1);
        screens[2].drawOptions(1, 1, btn0, null, 0);
        if (linkAllowed) {
            screens[2].setPosition(24, 0);
        }
        // Past the launch limit, screen 2 offers command 6 (exit); otherwise it offers command 5,
        // which restarts timing in update.
        if (launchCount > maxLaunches) {
            screens[2].setPosition(6, 1);
        } else {
            screens[2].setPosition(5, 1);
        }
        screens[2].setSize(Assets.getScreenWidth(), Assets.getScreenHeight());
    }

    public void tick(int deltaTime) {
        // A zero limit turns timing off; once the elapsed time passes the limit, the prompt
        // switches to screen 1 and reports state 5 to the midlet.
        if (timing && timeLimit != 0) {
            elapsed += deltaTime;
            if (elapsed > timeLimit) {
                screen = 1;
                timing = false;
                GameMidlet.getInstance().onStateChanged(5);
            }
        }
    }

    public String getTitle() {
        if (!enabled) {
            return null;
        } else {
            return TextStore.getText(44);
        }
    }

    public int getCommandCount() {
        if (enabled) {
            // Enabled prompts report 4 commands and disabled ones report 2.
            return 4;
        } else {
            return 2;
        }
    }
}
