/*
 * Plays a graph of frames described by one binary resource, moving between them on events and
 * spreading each move's loading over several advance calls. Frame indexes fall into three ranges:
 * static frames are decoded on demand by loadFrame, while part and branch frames have small tables
 * that load parses up front. switchFrame turns an event into targetFrame, and the next advance
 * runs stepSequence. stepSequence resolves branch frames, sizes the work in computeTicks and steps
 * the state machine in runStates. While state is 3, updatePlayback does that work in slices, then
 * advanceFrame makes the target active. A history stack supports going back.
 */
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationPlayer
{
    private GameView listener;

    /**
     * Index of the displayed frame, -1 before the first one. It is static, like state and
     * imageCache, so all instances share it.
     */
    private static int activeFrame = -1;
    /**
     * Frame to move to, or -1 when no move is pending. load reads the first one from the resource,
     * so the first advance starts a transition.
     */
    private int targetFrame = -1;

    /**
     * Whole resource; frameOffsets point into it for the records read after load.
     */
    private byte[] data;
    /**
     * Content of the active static frame. It is null after resetFrames until a static frame is
     * entered.
     */
    private FrameData frame;

    /**
     * Tables of the entered part or branch frame; resetFrames clears both.
     */
    private int[] partData;
    private int[] linkData;

    /**
     * One slot per static frame: null until loadFrame decodes it, and null again after
     * releaseFrame.
     */
    private FrameData[] frames;
    /**
     * Per static frame, the flat event/target pairs of its header links; null when it has none.
     */
    private short[][] frameLinks;
    /**
     * Per part frame, its list of event numbers, with -1 for 0xFF. Per branch frame, two events
     * chosen by listener.isAvailable.
     */
    private int[][] partTable;
    private int[][] linkTable;

    /**
     * Index ranges: static frames in [0, staticCount), part frames in [partStart, linkStart),
     * branch frames from linkStart for linkCount entries.
     */
    private int staticCount;
    private int partStart;
    private int partCount;
    private int linkStart;
    private int linkCount;

    /**
     * A forward jump sets this, so the next static frame starts at row 0. Going back clears it, so
     * the frame's saved row from frameStates is restored.
     */
    private boolean mirrored;
    /**
     * Whether leaving the active frame pushes it onto history. It comes from listener.isLocked and
     * is always false for branch frames.
     */
    private boolean pendingSwap;

    /**
     * Stack of frame indexes to return to. Only the first historyDepth entries are valid, and its
     * length equals the total frame count.
     */
    private short[] history;
    private int historyDepth;

    /**
     * Loading work in ticks for the current phase; in the streaming phase it becomes the pending
     * image count.
     */
    private int totalTicks;
    private int elapsedTicks;

    // Loading state information
    private int  preludeTicks;
    private int  middleTicks;
    /**
     * Share of the 0–100 progress scale given to the streaming phase.
     */
    private int  lastTicks;
    /**
     * True once decoding ticks are done and the player is draining images still pending in
     * FrameCache.
     */
    private boolean streaming;
    private short[] visibleFrames;
    /**
     * Saved row per static frame, stored as a byte and read back with & 0xFF, so rows 0–255
     * survive.
     */
    private byte[] frameStates;
    /**
     * One flag per area. It is set when a frame of that area becomes active and cleared when
     * applyFrame releases the area.
     */
    private boolean[] visitedFlags;

    /**
     * True while throttle counts its wait; getProgress reports 100 meanwhile.
     */
    private boolean waitingStart;

    private long waitStartTime;
    /**
     * Maps an event number to a frame index; -1 means the event moves nowhere.
     */
    private short[] frameIndexes;
    private short[] frameOffsets;
    /**
     * Area id of each frame, or -1 for none. Frames sharing an area are loaded and released
     * together.
     */
    private byte[] frameTypes;

    /**
     * Maps image id to Image. loadFrame creates it, and it is dropped at each frame change and
     * restart, so images are shared only within one transition's loading.
     */
    private static Hashtable imageCache;

    private int tickCounter;

    /**
     * Transition step: 0 idle, 1 apply, 3 loading, 4 enter the target, 5 finish. runStates walks
     * these upward.
     */
    private static int state;
    private int startFrame;
    private int endFrame;
    private boolean restarted;
    private static final int[] EMPTY = {};
    /**
     * Row of frame 3 saved by beginPlayback and restored by the next advance.
     */
    private int savedProgress;
    private boolean hasSavedProgress;

    /**
     * A truncated resource makes load throw EOFException, which is swallowed here. Any tables
     * built before the end stay as they are.
     */
    public AnimationPlayer(int id, GameView view)
    {
        // Decoding errors are ignored
        try
        {
            load(id, view);
        }
        catch(EOFException e)
        {
        }
    }

    /**
     * In state 3 a call only does loading work, and in state 0 a pending target starts a
     * transition instead of an update. Otherwise the listener's update event and then the frame's
     * row result both go through switchFrame, so either can queue a move.
     */
    public void advance(int ticks)
    {
        if(state != 0)
        {
            GameMidlet.requestTimerReset();

            if(state == 3)
            {
                updatePlayback();
                return;
            }
        }
        // A new target frame is pending
        else if(targetFrame != -1)
        {
            GameMidlet.requestTimerReset();
            stepSequence();
            return;
        }

        // The listener's update returns an event; -1 leaves everything as it is.
        switchFrame(listener.update(activeFrame, ticks));

        // Update current frame if set
        if(frame != null)
        {
            // Restoring the saved row uses up this call, so no row is read or acted on.
            if (hasSavedProgress)
            {
                // Restore the position saved before the restart
                hasSavedProgress = false;
                frame.seek(savedProgress);
            }
            else
            {
                int[] result = frame.getRow(ticks);

                frameStates[activeFrame] = (byte)frame.getPosition();

                if(result != null)
                {
                    // Kind 1 carries an event for switchFrame. Kind 0 carries a data id that is
                    // first matched against the frame's own links.
                    if(result[0] == 1)
                    {
                        switchFrame(result[1]);
                    }
                    else if(result[0] == 0)
                    {
                        boolean done = false;

                        // Scan the frame's own links
                        final short[] links = frameLinks[activeFrame];
                        if(links != null)
                        {
                            // Every matching pair calls switchFrame, so with two matches the later
                            // target ends up in targetFrame.
                            for(int i = 0; i < links.length; )
                            {
                                short event  = links[i++];
                                short target = links[i++];

                                if(event == result[1])
                                {
                                    switchFrame(target);
                                    done = true;
                                }
                            }
                        }

                        if(!done)
                        {
                            // An unmatched id of asset type 2 acts as a back step.
                            skipIfMarker(result[1]);
                        }
                    }
                }
            }
        }

    }

    public void paintOverlay(Graphics g)
    {
    }

    /**
     * While state is 2 to 4 the listener draws only a loading screen from getProgress. Otherwise
     * it draws the frame and then the frame's content.
     */
    public void paint(Graphics g)
    {
        if(isTransitioning())
        {
            listener.paint(g, getProgress());
            return;
        }

        listener.drawItem(activeFrame, g);

        if(frame != null)
        {
            listener.drawItemWith(activeFrame, g, frame);
        }
    }

    private boolean isRunning()
    {
        // State 5 counts as idle, like 0.
        return state != 0 && state != 5;
    }

    public void handleKey(int key, int type)
    {
        // Keys are dropped during a transition. Otherwise they go to the frame first and then to
        // the listener.
        if (isRunning())
            return;

        if (frame != null)
        {
            frame.setRow(key, type);
        }
        if(listener != null)
        {
            listener.handleKey(activeFrame, key, type);
        }
    }

    /**
     * Restarts the current transition, or reloads the active frame when nothing is pending. The
     * restarted flag makes computeTicks reload every frame of the area and makes applyFrame
     * release all frames first.
     */
    private void beginPlayback()
    {
        restarted = true;

        if (targetFrame == -1)
        {
            targetFrame = activeFrame;
        }

        // Frame 3 restarts at once. Its row is kept for the next advance, and applyFrame drops all
        // frames and clears restarted. restarted is then set again so the following computeTicks
        // and applyFrame still treat this as a restart.
        if (activeFrame == 3)
        {
            if (frame != null)
            {
                hasSavedProgress = true;
                savedProgress = frame.getPosition();
            }

            applyFrame();
            restarted = true;
            state = 1;
            stepSequence();
        }
        else if(state != 0)
        {
            state = 1;
            stepSequence();
        }
    }

    public void play()
    {
        beginPlayback();
    }

    private static boolean isTransitioning()
    {
        return state >= 2 && state <= 4;
    }

    public void togglePlayback()
    {

        // During a transition this restarts it, and on frame 2 it also resets BuffManager.
        // Otherwise the frame stops and the listener is cleared.
        if(isTransitioning())
        {
            beginPlayback();

            switch (activeFrame)
            {
                case 2:
                    BuffManager.reset();
                    break;
            }

            return;
        }


        if(frame != null)
            frame.stop();

        listener.clearAll();
    }

    public void reset()
    {
        listener.refresh();
    }

    /**
     * Percent for the loading screen, -1 outside state 3. Decoding fills 0 to 100 - lastTicks and
     * streaming fills the rest. With lastTicks 20, 5 of 10 decoding ticks give 80 * 5 / 10 = 40,
     * and 3 of 4 pending images give 80 + 3 * 20 / 4 = 95.
     */
    public int getProgress()
    {
        int progress = -1;

        if(state == 3)
        {

            if(waitingStart)
            {
                return 100;
            }


            int p = 100 - lastTicks;
            if(streaming)
                progress = p +
                    (elapsedTicks * lastTicks / totalTicks);
            else
                progress = p * elapsedTicks / totalTicks;
        }

        return progress;
    }

    /**
     * Ends the runStates loop only at status 3 when there is loading work; at every other status
     * the loop keeps stepping.
     */
    private boolean canFinish(int status, int start, int target)
    {
        switch(status)
        {
            case 3:
                return hasTicks();
        }

        return false;
    }

    public void flush()
    {
        if(listener != null)
            listener.dispose();
    }

    /**
     * Reads count pairs of image id and type. img[0] receives an array of count images only when
     * at least one id is not -1 and no type is 2 or 3; otherwise it stays null. imageCache must
     * already exist, which loadFrame ensures.
     */
    private static void readImages(SerialStream in, int count, Image[][] img, Sprite[] sprite) throws EOFException
    {
        // Outputs are cleared first, so a caller never sees the arrays from its previous call.
        img[0] = null;
        sprite[0] = null;

        int[] bin = new int[count];
        byte[] type = new byte[count];
        boolean hasComponent = false;
        boolean hasImage = false;

        for(int i = 0; i < count; i++)
        {
            bin[i] = in.readInt();
            type[i] = in.readByte();

            if(type[i] == 2 || type[i] == 3)
                hasComponent = true;

            if(bin[i] != -1)
                hasImage = true;
        }

        if(!hasImage)
            return;

        // Only plain images are loaded
        if(!hasComponent)
        {
            Image[] list = img[0] = new Image[count];
            for(int i = 0; i < count; i++)
            {
                Image image;
                int path = bin[i];

                Integer index = new Integer(path);
                // Ids already loaded during this transition come from the cache.
                image = (Image)imageCache.get(index);

                if(image == null)
                {
                    // Type 0 loads from Assets and type 1 from FrameCache. Other types and failed
                    // loads leave a null slot that is not cached.
                    if(type[i] == 0)
                    {
                        image = Assets.loadImage(path);
                    }
                    else if(type[i] == 1)
                    {
						image = FrameCache.getImage(path);
                    }

                    if(image != null)
                        imageCache.put(index, image);
                }

                list[i] = image;
            }
        }
    }

    /**
     * Reads one unsigned byte, where 0xFF marks none and becomes -1, so results are -1 or 0–254.
     */
    private static int readOptionalInt(SerialStream in)
        throws EOFException
    {
        int value = in.readUnsignedByte();
        return value == 0xFF ? -1 : value;
    }

    /**
     * Parses the header in this order: the event table size and entries, a skipped byte, the area
     * count, the three frame range sizes, each frame's area and record offset, and the first
     * target. Part and branch tables are then read from their records. Static frames stay
     * undecoded until a transition needs them.
     */
    private void load(int id, GameView listener) throws EOFException
    {
        SerialStream in;

        this.listener = listener;
        data = Assets.loadResource(id);
        in = SerialStream.forReading(data, 0, data.length);

        int frameCount = in.readUnsignedByte();
        in.readUnsignedByte();

        frameIndexes = new short[frameCount];

        for(int i = 0; i < frameCount; i++)
        {
            frameIndexes[i] = in.readShort();
        }

        visitedFlags = new boolean[in.readUnsignedByte()];

        staticCount = in.readUnsignedByte();
        partStart   = staticCount;
        partCount   = in.readUnsignedByte();
        linkStart   = partStart + partCount;
        int linkEntries = in.readUnsignedByte();
        // Total frames: for example 5 static, 2 part and 3 branch frames give 10 entries in
        // frameTypes, frameOffsets and history.
        int total = staticCount + partCount + linkEntries;


        frameTypes = new byte[total];
        int i;
        for(i = 0; i < total; i++)
        {
            frameTypes[i] = in.readByte();
        }

        // Read positions
        frameOffsets = new short[total];
        for(i = 0; i < total; i++)
        {
            frameOffsets[i] = in.readShort();
        }

        // Determine initial frame
        targetFrame = in.readUnsignedByte();

        frames = new FrameData[staticCount];
        frameLinks = new short[staticCount][];

        partTable = new int[partCount][];
        linkTable = new int[linkEntries][];

        frameStates = new byte[staticCount];

        // Part and branch indexes continue after the static ones, so the readers subtract their
        // range start.
        int index = staticCount;

        // Parse part tables first
        for(i = 0; i < partCount; i++)
        {
            readPartTable(index++);
        }

        // Then the link tables
        for(i = 0; i < linkTable.length; i++)
        {
            readLinkTable(index++);
        }

        linkCount = linkTable.length;
        history = new short[staticCount + linkTable.length + partCount];
        historyDepth = 0;
        pendingSwap = false;
    }

    /**
     * Sizes a transition from three parts: prelude ticks from listener.getCount when canPlace
     * rejects the area change, middle ticks from listener.getLoadSteps, and one tick per static
     * frame to decode. It reads restarted, so it must run before applyFrame clears it.
     */
    private void computeTicks()
    {
        preludeTicks = 0;

        final byte newPosition = frameTypes[targetFrame];
        // A restart or a first frame counts as having no current area, so any target with an area
        // takes the area-change path.
        byte currentPosition = restarted || activeFrame == -1 ? -1 : frameTypes[activeFrame];
        if(newPosition == -1 || newPosition == currentPosition)
        {
            int frameId = targetFrame;
            // Within one area only the target itself may need decoding, and only when it is static
            // and not loaded yet.
            visibleFrames = isStaticFrame(frameId) && frames[frameId] == null ?
                new short[]{(short)frameId} :
                new short[]{};
        }
        // Crossing areas, load all frames of the new area that the listener unlocks
        else
        {
            if(!listener.canPlace(newPosition, currentPosition))
            {
                preludeTicks = listener.getCount(newPosition);
            }

            Vector vector = new Vector();
            for(int i = 0; i < frameTypes.length; i++)
            {
                if(frameTypes[i] == newPosition)
                {
                    // On a restart, loaded frames are listed too, because applyFrame releases
                    // them.
                    if (isStaticFrame(i) && (frames[i] == null || restarted) && listener.isUnlocked(i))
                    {
                        vector.addElement(new Short((short)i));
                    }
                }
            }

            visibleFrames = new short[vector.size()];
            for (int i = 0; i < visibleFrames.length; i++)
            {
                visibleFrames[i] = ((Short)vector.elementAt(i)).shortValue();
            }
        }

        middleTicks = listener.getLoadSteps(targetFrame);

        // For example 2 prelude, 3 middle and 2 frames give 7 ticks. Ticks 0–1 scroll, ticks 2–4
        // run load steps 0–2, and ticks 5–6 decode visibleFrames[0] and [1].
        totalTicks = preludeTicks + middleTicks + visibleFrames.length;

        lastTicks = listener.getLevel(targetFrame);
    }

    /**
     * Leaves the active frame before the target is entered. It releases frames that no longer fit,
     * reports the move to the listener and clears the active frame's data. activeFrame must not be
     * -1, which runStates checks.
     */
    private void applyFrame()
    {

        // Drop all loaded frames after a restart
        if(restarted)
        {
            // Cleared here, so computeTicks must already have read it.
            restarted = false;

            for (int i = staticCount; --i >= 0;)
                releaseFrame(i);

            imageCache = null;
            frame = null;
        }

        byte newPosition = frameTypes[targetFrame];

        byte currentPosition = activeFrame != -1 ? frameTypes[activeFrame] : (byte)-1;

        // A frame with no area is released as soon as it is left, and decoded again on its next
        // visit.
        if (currentPosition == -1)
        {
            if (isStaticFrame(activeFrame))
            {
                if (frames[activeFrame] != null)
                {
                }

                releaseFrame(activeFrame);
            }
        }
        else if(currentPosition != newPosition)
        {
            // When canPlace rejects the change, every other visited area is reset with setOrigin
            // and all its static frames are released.
            if (!listener.canPlace(currentPosition, newPosition))
            {
                // Release every other visited area

                for(int i = visitedFlags.length; --i >= 0;)
                {
                    if(visitedFlags[i] && i != newPosition)
                    {
                        listener.setOrigin(i, newPosition);

                        for(int j = frameTypes.length; --j >= 0;)
                        {
                            // Find all frames associated with area
                            if (frameTypes[j] == i && isStaticFrame(j))
                            {
                                if (frames[j] != null)
                                {
                                }

                                releaseFrame(j);
                            }
                        }

                        // Cleared so the area is released only once until it is entered again.
                        visitedFlags[i] = false;
                    }
                }
            }
        }

        // The move is reported before resetFrames drops the active frame's data.
        listener.setPosition(activeFrame, targetFrame);
        resetFrames();
    }

    /**
     * Writes the static state shared by all instances and restarts tickCounter.
     */
    private void setState(int state)
    {
        tickCounter = 0;
        this.state = state;
    }

    private boolean hasTicks()
    {
        return totalTicks > 0;
    }

    /**
     * Walks the states upward from the current one until canFinish stops it. From 1 it applies the
     * frame and stops at 3 when there is loading work. With no work it goes on through 4 (enter
     * the target) and 5 (back to idle) in the same call. Called again from state 3, it runs 4 and
     * 5.
     */
    private void runStates()
    {
        int status = state;
        do
        {
            switch(status)
            {
                case 4:
                    advanceFrame();
                    break;
                case 5:
                    setState(0);
                    return;
                case 1:
                    if(activeFrame != -1)
                        applyFrame();
                    break;
            }

            status++;
        }
        while(!canFinish(status, startFrame, endFrame));

        switch(status)
        {
            // Stopping at 3 starts the loading phase at tick 0 in decoding mode.
            case 3:
                listener.setLoading(targetFrame, true);
                elapsedTicks = 0;
                streaming = false;
                Assets.freeMemory();
                break;
        }

        setState(status);
    }

    /**
     * Does one slice of loading work per call, then switches to waiting for pending images. It
     * then waits out throttle before runStates finishes the move.
     */
    private void updatePlayback()
    {

        if (elapsedTicks < totalTicks)
        {
            long startTime = System.currentTimeMillis();
            int elapsed;

            // Work for at most 50 ms per call
            do
            {
                if (streaming)
                {
                    FrameCache.drainPending();
                }
                else
                {
                    // The tick number picks the step: prelude ticks scroll the target's area,
                    // middle ticks run listener load steps, and the rest decode visibleFrames in
                    // order.
                    int stash = elapsedTicks;
                    if(stash < preludeTicks)
                    {
                        final byte area = frameTypes[targetFrame];
                        listener.scrollBy(area, stash);
                    }
                    else if(stash - preludeTicks < middleTicks)
                    {
                        int shift = stash - preludeTicks;
                        listener.loadStep(targetFrame, shift);
                    }
                    // Load remaining frames
                    else
                    {
                        int shift = stash - preludeTicks - middleTicks;
                        short frame = visibleFrames[shift];
                        try
                        {
                            // A truncated record stops that frame's decoding but still counts as a
                            // tick.
                            loadFrame(frame);
                        }
                        catch(EOFException e)
                        {

                        }
                    }
                }

                elapsedTicks++;

                elapsed = (int)(System.currentTimeMillis() - startTime);
            }
            while(elapsedTicks < totalTicks && elapsed < 50);
            return;
        }
        // Then wait for the images still pending
        else if(!streaming)
        {
            // Images queued in FrameCache become a second phase with one tick per image. Progress
            // then moves into its last lastTicks percent.
            int size = FrameCache.getPendingCount();
            if(size > 0)
            {
                elapsedTicks = 0;
                totalTicks = size;
                streaming = true;

                return;
            }
        }


        // Returns here until 150 ms have passed after all work, so the loading screen shows 100
        // for that long.
        if(!throttle())
            return;

        runStates();
    }

    /**
     * Makes targetFrame the active frame and enters it. The new frame's area is marked visited, so
     * a later applyFrame can release it.
     */
    private void advanceFrame()
    {

        final byte oldType = frameTypes[targetFrame];
        if (oldType != -1)
            visitedFlags[oldType] = true;

        imageCache = null;
        listener.setLoading(targetFrame, false);

        int oldFrame = activeFrame;
        activeFrame = targetFrame;
        targetFrame = -1;

        // Returning to a frame in history cuts the stack at its entry: history [4, 7, 2] entering
        // 7 leaves [4].
        for (int i = historyDepth; --i >= 0; )
            if (history[i] == activeFrame)
            {
                // And remove from history
                historyDepth = i;
                break;
            }

        enterFrame(activeFrame);
        listener.onPageChanged(oldFrame, activeFrame, frame);
        // A zero-tick update lets the listener act on the new frame at once.
        listener.update(activeFrame, 0);
    }

    /**
     * Resolves a chain of branch frames into a real target, then sizes and starts the transition.
     * For example, if the target is a branch whose linkData is {6, 9} and listener.isAvailable is
     * true, switchFrame(6) sets targetFrame to frameIndexes[6].
     */
    private void stepSequence()
    {
        startFrame = activeFrame;

        // Follow branch frames until a real target is reached
        while (isBranchFrame(targetFrame))
        {
            // activeFrame points at the branch while it is followed, so onEvent reports the
            // branch; it is restored afterwards.
            activeFrame = targetFrame;

            loadLinkFrame(targetFrame);
            followBranch(targetFrame);
        }

        activeFrame = startFrame;
        endFrame = targetFrame;

        computeTicks();
        runStates();
    }

    private void resetFrames()
    {
        frame = null;
        partData = null;
        linkData = null;

        Assets.freeMemory();
    }

    /**
     * Picks the loader from the index range; only static frames set frame.
     */
    private void enterFrame(int frameId)
    {
        if (isStaticFrame(frameId))
        {
            loadStaticFrame(frameId);
        }
        else
        {
            if (isPartFrame(frameId))
            {
                loadPartFrame(frameId);
            }
            else
            {
                loadLinkFrame(frameId);
            }
        }
    }

    private boolean isBranchFrame(int frameId)
    {
        final int end = partStart + partCount;
        return frameId >= end && frameId < end + linkCount;
    }

    /**
     * Any index below staticCount counts, including -1.
     */
    private boolean isStaticFrame(int frameId)
    {
        return frameId < staticCount;
    }

    private boolean isPartFrame(int frameId)
    {
        return frameId >= partStart && frameId < partStart + partCount;
    }

    /**
     * Uses the decoded frame, which the loading phase must have put in frames. A forward jump
     * starts at row 0, and a back step restores the row saved in frameStates, where activeFrame
     * already equals frameId.
     */
    private void loadStaticFrame(int frameId)
    {
        frame = frames[frameId];
        if (mirrored)
        {
            frame.seek(0);
        }
        else
        {
            // Restore the position stored for the current frame
            frame.seek(frameStates[activeFrame] & 0xFF);
        }

        // addEntry phases 2 and 3 bracket refresh, as phases 0 and 1 bracket decoding in
        // loadFrame.
        listener.addEntry(frameId, frame, 2);
        frame.refresh();
        listener.addEntry(frameId, frame, 3);
        pendingSwap = listener.isLocked(frameId);
    }

    private void loadPartFrame(int frameId)
    {
        partData = partTable[frameId - partStart];
        pendingSwap = listener.isLocked(frameId);
    }

    /**
     * Branch frames never set pendingSwap, so following one pushes nothing onto history.
     */
    private void loadLinkFrame(int frameId)
    {
        linkData = linkTable[frameId - linkStart];
        pendingSwap = false;
    }

    /**
     * listener.isAvailable chooses between the two events; the parameter hides the field of the
     * same name.
     */
    private void followBranch(int activeFrame)
    {
        if (listener.isAvailable(activeFrame))
        {
            switchFrame(linkData[0]);
        }
        else
        {
            switchFrame(linkData[1]);
        }
    }

    /**
     * Decodes the record of static frame index into a new FrameData, reporting each part to the
     * listener as it is read. It then stores the frame in frames and its header links in
     * frameLinks. Record order is: entry count, cursor mask and type, cursor flags, a label with
     * one image and its type, two links, then one entry per count.
     */
    private void loadFrame(int index) throws EOFException
    {
        Image[][] imgWrap = new Image[1][];
        Sprite[] spiWrap = new Sprite[1];

        // Created on the first decode of a transition, because readImages needs it.
        if(imageCache == null)
            imageCache = new Hashtable();

        final short offset = frameOffsets[index];
        SerialStream in = SerialStream.forReading(data, offset, data.length - offset);

        final int vertexCount = in.readUnsignedByte();
        final Vector links = new Vector();

        Sprite componentA;

        final int cursorMask = in.readUnsignedByte();
        final int cursorType = in.readUnsignedByte();

        FrameData frame = new FrameData();
        listener.addEntry(index, frame, 0);

        listener.addPanel(index, frame, cursorMask, vertexCount, cursorType);
        final int cursorFlags = in.readUnsignedByte();
        listener.addOption(index, frame, cursorFlags);

        // Read static image
        String label = listener.getLabel(index, in.readInt(), -1);
        readImages(in, 1, imgWrap, spiWrap);
        Image img = imgWrap[0] == null ? null : imgWrap[0][0];
        componentA = spiWrap[0];
        final int imgType = in.readUnsignedByte();

        if(label != null || componentA != null || img != null)
            listener.addImageEntry(index, frame, label, img, imgType);

        // Read first link
        byte linkType = in.readByte();
        int linkTarget = in.readUnsignedByte();
        // Target 255 means no link; addRect is still called for both slots.
        if(linkTarget != 255)
        {
            links.addElement(new Integer(linkType));
            links.addElement(new Integer(linkTarget));
        }

        listener.addRect(index, frame, linkType, 0);

        // Read second link
        linkType = in.readByte();
        linkTarget = in.readUnsignedByte();
        if(linkTarget != 255)
        {
            links.addElement(new Integer(linkType));
            links.addElement(new Integer(linkTarget));
        }
        listener.addRect(index, frame, linkType, 1);

        // Read entries
        for(int i = 0; i < vertexCount; i++)
        {
            int bits = in.readUnsignedByte();
            // The kind byte fixes the layout of the rest of the entry.
            switch(bits)
            {
                case 0:
                {
                    label = listener.getLabel(index, in.readInt(), i);
                    readImages(in, 3, imgWrap, spiWrap);
                    final Image[] coins = imgWrap[0];
                    final Sprite sprite = spiWrap[0];
                    final int vertexType = readOptionalInt(in);
                    listener.addTextEntry(index, frame, i, bits, label, sprite, coins, vertexType);
                    break;
                }
                case 1:
                {
                    label = listener.getLabel(index, in.readInt(), i);
                    readImages(in, 4, imgWrap, spiWrap);
                    final Image[] coins = imgWrap[0];
                    final Sprite sprite = spiWrap[0];
                    final int labelCount = in.readUnsignedByte();
                    final String[] labels = new String[labelCount];
                    // Kind 1 also carries a counted list of labels, with one image per label.
                    for(int j = 0; j < labelCount; j++)
                    {
                        labels[j] = listener.getLabel(index, in.readInt(), i);
                    }
                    readImages(in, labelCount, imgWrap, spiWrap);
                    final Image[] labelImages = imgWrap[0];
                    final Sprite labelSprite = spiWrap[0];
                    final int vertexType = readOptionalInt(in);
                    listener.addComplexEntry(index, frame, i, label, sprite, coins, labels, labelSprite, labelImages, vertexType);
                    break;
                }
                case 2:
                {
                    label = listener.getLabel(index, in.readInt(), i);
                    readImages(in, 4, imgWrap, spiWrap);
                    final Image[] coins = imgWrap[0];
                    final Sprite sprite = spiWrap[0];
                    final int dx = in.readUnsignedByte();
                    final int dy = in.readUnsignedByte();
                    final int vertexType = readOptionalInt(in);
                    listener.addSmallEntry(index, frame, i, label, sprite, coins, dx, dy, vertexType);
                    break;
                }
                case 3:
                {
                    final int dy = in.readUnsignedByte();
                    final String[] labels = {
                        listener.getLabel(index, in.readInt(), i),
                        listener.getLabel(index, in.readInt(), i)
                    };
                    readImages(in, 3, imgWrap, spiWrap);
                    final Image[] coins = imgWrap[0];
                    final Sprite sprite = spiWrap[0];
                    final int width = in.readUnsignedByte();
                    final int vertexType = readOptionalInt(in);
                    listener.addDetailedEntry(index, frame, i, dy, labels[0], labels[1], sprite, coins, width, vertexType);
                    break;
                }
                case 4:
                {
                    // Add just text entry
                    label = listener.getLabel(index, in.readInt(), i);
                    readImages(in, 1, imgWrap, spiWrap);
                    final Image[] coins = imgWrap[0];
                    componentA = spiWrap[0];
                    // Kind 4 reaches the listener as a text entry of kind 1 with no vertex type.
                    listener.addTextEntry(index, frame, i, 1, label, componentA, coins, -1);
                    break;
                }
            }
        }

        listener.addEntry(index, frame, 1);

        // Inform listener that frame is ready
        listener.attach(index, frame);
        frame.seek(0);

        frames[index] = frame;

        // Keep track of links as event and target pairs
        if(links.size() > 0)
        {
            // Stored as shorts in read order, so even slots hold events and odd slots hold targets
            // for advance to scan.
            short[] linkIds = new short[links.size()];
            for(int i = 0; i < links.size(); i++)
            {
                linkIds[i] = (short)((Integer)links.elementAt(i)).intValue();
            }

            frameLinks[index] = linkIds;
        }
    }

    private void readPartTable(int partIndex) throws EOFException
    {
        SerialStream in;
        int index = partIndex - partStart;

        // A count of 0 keeps the shared EMPTY array instead of allocating one.
        int[] array = EMPTY;
        final int offset = frameOffsets[staticCount + index];
        in = SerialStream.forReading(data, offset, data.length - offset);
        int entries = in.readUnsignedByte();

        if(entries > 0)
        {
            array = new int[entries];
            for(int i = 0; i < entries; i++)
            {
                array[i] = readOptionalInt(in);
            }
        }

        partTable[index] = array;
    }

    /**
     * Reads the two events of a branch frame: slot 0 is followed when the listener reports the
     * frame available, slot 1 otherwise.
     */
    private void readLinkTable(int partIndex) throws EOFException
    {
        SerialStream in;
        int index = partIndex - linkStart;

        final int offset = frameOffsets[staticCount + partCount + index];
        in = SerialStream.forReading(data, offset, data.length - offset);

        int[] array = new int[2];
        array[0] = readOptionalInt(in);
        array[1] = readOptionalInt(in);

        linkTable[index] = array;
    }

    /**
     * Turns an event into a pending move. -2 repeats the part frame's first event, -3 goes back
     * one history step, and 0 and above go to frameIndexes[event]; other negatives do nothing.
     * Example: with history [4, 7] and active 9, an event mapping to 7 pops history to [4] and
     * restores frame 7's row instead of pushing 9.
     */
    private void switchFrame(int event)
    {
        short previous = -1;
        if(historyDepth > 0)
            previous = history[historyDepth - 1];

        // -1 does nothing
        // -2 play first branch if exists
        if(event == -2)
        {
            if(partData != null && partData.length > 0)
            {
                switchFrame(partData[0]);
            }
        }
        // -3 go back
        else if(event == -3)
        {
            mirrored = false;
            // With empty history previous is -1, so no move is queued.
            targetFrame = previous;
            if(historyDepth > 0)
                historyDepth --;
        }
        // 0 and above goto event
        else if(event >= 0)
        {
            short target = frameIndexes[event];
            if(target != -1)
            {
                mirrored = true;
                targetFrame = target;

                if (isStaticFrame(activeFrame))
                {
                    // The leaving frame's row is saved before the move, so a back step can restore
                    // it.
                    frameStates[activeFrame] = (byte) frame.getPosition();
                }

                // Going to the previous frame pops it from history
                if(previous == target)
                {
                    mirrored = false;
                    historyDepth --;
                }
                // Put old frame into history
                else if (pendingSwap)
                {
                    history[historyDepth++] = (short) activeFrame;
                }
            }

            // onEvent fires for every event 0 and above, even one that maps to no frame.
            listener.onEvent(activeFrame, event);
        }
    }

    /**
     * A data id of asset type 2 acts as a back step; -1 and other types do nothing.
     */
    private void skipIfMarker(int dataId)
    {
        if(dataId == -1)
            return;

        if(Assets.getType(dataId) == 2)
            switchFrame(-3);
    }

    /**
     * Disposes and clears the slot; an empty slot is left alone.
     */
    private void releaseFrame(int index)
    {
        if(frames[index] != null)
        {
            frames[index].dispose();
            frames[index] = null;
        }
    }

    /**
     * Returns false until 150 ms have passed since its first call after the work, then resets and
     * returns true once. Calls at 0, 100 and 160 ms give false, false, true.
     */
    private boolean throttle()
    {
        // Wait 150 ms before finishing
        long waitTime = System.currentTimeMillis();
        if (!waitingStart)
        {
            waitingStart = true;
            waitStartTime = waitTime;
        }

        if ((int)(waitTime - waitStartTime) < 150)
            return false;

        waitingStart = false;
        return true;
    }
}
