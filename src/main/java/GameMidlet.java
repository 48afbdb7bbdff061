/*
 * Drives the game loop as a callback queued on the display event thread with callSerially. Each
 * run() call performs one tick and queues itself again unless the app is paused or being
 * destroyed. startApp, pauseApp and destroyApp only set flags and notify Assets, and run() acts on
 * those flags on its next tick. The redrawPending flag, changed under the instance lock, keeps
 * startApp from queueing a second loop while one is already pending. Subclasses supply painting,
 * per-tick updates, key handling and a state hook that receives 0 on pause, 1 on resume, 2 after
 * first initialization and 3 on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
   private long lastTime;
   protected String placeholder = ".............";
   private int sampleIndex;
   /**
    * Ring buffer of the last 8 raw frame durations in milliseconds; totalTime holds the sum of
    * those samples with each one capped at 500.
    */
   private int[] frameTimes;
   private int totalTime;
   private boolean started;
   private boolean initialized;
   protected boolean destroyRequested;
   private boolean forceDestroy;
   private boolean paused;
   private boolean resumeRequested;
   private boolean redrawPending;
   /**
    * Set by the constructor; the static helpers below dereference it, so they work only after a
    * subclass has been constructed.
    */
   private static GameMidlet instance;
   private static Thread gameThread;
   /**
    * Set through requestTimerReset so that the next tick leaves out the frame time that spans the
    * reset.
    */
   private static boolean timerReset;
   private boolean stopped = false;
   private static boolean pendingFlag;

   protected GameMidlet() {
      instance = this;
      Assets.setMidlet(this);
   }

   public static GameMidlet getInstance() {
      return instance;
   }

   public void run() {
      try {
         if (!this.stopped) {
            // The buffer must exist before resetTimer runs, because resetTimer writes zeros into
            // it.
            if (!this.initialized) {
               this.frameTimes = new int[8];
               this.resetTimer();
               Assets.initialize();
               this.onStateChanged(2);
               this.initialized = true;
            }

            if (this.resumeRequested) {
               this.onStateChanged(1);
               Assets.notifyState(1);
               this.paused = false;
               this.resumeRequested = false;
               Assets.refresh();
            }

            if (pendingFlag) {
            }

            if (!this.paused && !this.destroyRequested) {
               int average = this.averageFrameTime();
               // Each tick normally adds the raw duration of the previous frame to the shared
               // frame timer.
               if (!timerReset) {
                  Assets.getFrameTimer().record(this.lastFrameTime());
               }

               timerReset = false;
               Assets.beginFrame();
               this.update(average);
               Assets.notifyState(2);
               Assets.refresh();
            }

            // The short sleep gives the event thread time for input and painting before the next
            // queued tick.
            Thread.sleep(10L);
         } else {
            Assets.stop();
            Assets.cleanup();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // This runs even when the tick threw, so an exception does not end the loop; when the
         // loop stops, clearing redrawPending lets a later startApp queue it again.
         if (!this.destroyRequested && !this.paused) {
            Display.getDisplay(this).callSerially(this);
         } else {
            synchronized(this) {
               this.redrawPending = false;
            }
         }
      }

      // This path is reached after destroyApp(false), for example from openUrl; the tick finishes
      // the shutdown and then tells the platform the MIDlet is done.
      if (this.destroyRequested && !this.forceDestroy) {
         Assets.stop();
         Assets.cleanup();
         this.onStateChanged(3);
         this.notifyDestroyed();
      }

   }

   protected void destroyApp(boolean unconditional) {
      Assets.stop();
      Assets.cleanup();
      // In the unconditional case run() skips its own shutdown, because the cleanup and state
      // change happen here.
      this.forceDestroy = unconditional;
      this.destroyRequested = true;
      if (unconditional) {
         this.onStateChanged(3);

         try {
            if (gameThread != null) {
               gameThread.join();
               gameThread = null;
            }
         } catch (Exception e) {
         }
      }

   }

   protected void pauseApp() {
      if (!this.paused) {
         Assets.suspend();
         Assets.stop();
         this.onStateChanged(0);
         Assets.notifyState(0);
         this.paused = true;
      }

   }

   protected void startApp() {
      if (this.started && this.paused) {
         // Resetting the clock keeps the time spent paused from entering the frame average as one
         // long frame.
         this.lastTime = System.currentTimeMillis();
         this.resumeRequested = true;
         synchronized(this) {
            if (this.paused && !this.redrawPending) {
               this.redrawPending = true;
               Display.getDisplay(this).callSerially(this);
            }
         }
      } else if (!this.started) {
         Assets.start(true);
         synchronized(this) {
            if (!this.redrawPending) {
               this.redrawPending = true;
               Display.getDisplay(this).callSerially(this);
            }
         }

         this.started = true;
      }

   }

   public abstract void paint(Graphics graphics);

   public abstract void update(int elapsed);

   public abstract void onKeyPressed(int key, int type);

   public abstract void onStateChanged(int state);

   public Renderer createScene() {
      return new FrameData();
   }

   public void resetTimer() {
      this.lastTime = System.currentTimeMillis();
      this.sampleIndex = 0;

      for(int i = 0; i < 8; ++i) {
         this.frameTimes[i] = 0;
      }

      this.totalTime = 0;
   }

   /**
    * Replaces the oldest sample with the newest and returns the mean of the 8 capped samples.
    * Example: all slots are 0 and 40 ms have passed, so the total becomes 40 and the result is 40
    * >> 3 = 5. Each sample is stored raw, but the same 500 cap is applied when it is subtracted,
    * so the total stays consistent. The expression & 7 wraps the index from 7 back to 0.
    */
   protected int averageFrameTime() {
      long now = System.currentTimeMillis();
      int elapsed = (int)(now - this.lastTime);
      this.lastTime = now;
      this.totalTime -= Math.min(this.frameTimes[this.sampleIndex], 500);
      this.totalTime += Math.min(elapsed, 500);
      this.frameTimes[this.sampleIndex] = elapsed;
      this.sampleIndex = this.sampleIndex + 1 & 7;
      return this.totalTime >> 3;
   }

   /**
    * sampleIndex already points past the newest sample, so the index steps back one, wrapping 0 to
    * 7.
    */
   public int lastFrameTime() {
      int index = this.sampleIndex - 1;
      if (index < 0) {
         index = 7;
      }

      return this.frameTimes[index];
   }

   public void paintOverlay(Graphics graphics) {
   }

   public static void setScreen(Displayable displayable) {
      Display.getDisplay(instance).setCurrent(displayable);
   }

   /**
    * When platformRequest returns true, the platform needs the MIDlet to exit before it handles
    * the URL, so a non-forced destroy is flagged for the loop to complete. The method returns
    * false only when an exception occurs.
    */
   public static boolean openUrl(String url) {
      boolean success = true;

      try {
         if (instance.platformRequest(url)) {
            instance.destroyApp(false);
         }
      } catch (Exception e) {
         success = false;
      }

      return success;
   }

   public static void requestTimerReset() {
      timerReset = true;
   }
}
