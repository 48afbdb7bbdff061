/*
 * Holds a timed task that counts progress toward a limit and, at set points, hands itself to
 * InterfaceController to run command ids stored in its fields. A caller feeds elapsed time through
 * advance. When progress reaches a positive limit, the next command runs, then the end command,
 * and the job is marked done. releaseStart and emit run the start and draw commands on demand.
 * Instances are reused through a static stack pool, and done, progress and limit round-trip
 * through a SerialStream.
 */
import java.io.EOFException;

public class Job
{

    private int slot;

    private int kind;

    private int level;

    /**
     * Command ids use -1 for none. releaseStart, releaseEnd, emit and advance each skip their
     * controller call when the id they use is -1.
     */
    private int prevId;

    private int endId;

    private int altId;

    private int drawId;

    private int lastId;

    private int nextId;

    private boolean done;

    /**
     * A limit of 0 or less means advance never completes the job, and progress just keeps growing.
     */
    private int limit;

    private int progress;

    private Sprite stream;

    /**
     * Set by requestSkip and cleared by the next advance call, which then adds no time.
     */
    private boolean skipPending;

    /**
     * Static stack of reusable jobs shared by every instance; poolSize counts the usable entries
     * from index 0 up.
     */
    private static Job[] pool = null;
    private static int poolSize = 0;

    private Job()
    {
        reset();
    }

    private void reset()
    {
        this.slot = 0;
        this.kind = 0;
        this.level = 0;
        this.prevId = -1;
        this.endId = -1;
        this.altId = -1;
        this.drawId = -1;
        this.lastId = -1;
        this.nextId = -1;
        this.done = false;
        this.limit = 0;
        this.progress = 0;
        this.stream = null;
        this.skipPending = false;
    }

    public void advance( int dt )
    {
        if ( done )
            return;

        if ( this.skipPending )
        {
            this.skipPending = false;
            return;
        }

        // Once a positive limit is reached, later calls change nothing, even before markDone has
        // run.
        if ( progress >= limit && limit > 0 )
            return;

        // Kinds 111 and 108 advance ten times faster while both Settings.cheatsEnabled() and
        // Game.isTimeCheatOn() return true. For example, dt 3 adds (int)(10.0f * 3) = 30 instead
        // of 3.
        if ( this.getKind() == 111 || this.getKind() == 108 )
        {
            if ( Settings.cheatsEnabled() && Game.isTimeCheatOn() )
                progress += ( (int) ( 10.0f * dt ) );
            else
                progress += dt;
        } else
            progress += dt;

        // Example: limit 100, progress 95 and dt 10 give 105, so this branch runs. Progress below
        // zero, reachable through a negative dt or setProgress, is clamped to 0 only when the
        // limit is not reached.
        if ( progress >= limit && limit > 0 )
        {
            if ( this.nextId != -1 )
            {
                // setCommand must come before runCommand so that the command being run can reach
                // this job.
                InterfaceController.setCommand( this );
                InterfaceController.runCommand( this.nextId );
            }

            // Checked again because the next command above was given this job. Only if progress
            // still meets the limit does the end command run and the job become done.
            if ( progress >= limit )
            {
                this.releaseEnd();
                this.markDone();
            }
        } else if ( progress < 0 )
            progress = 0;
    }

    public void requestSkip()
    {
        this.skipPending = true;
    }

    public void markDone()
    {
        this.done = true;
    }

    public boolean isDone()
    {
        return this.done;
    }

    public void releaseStart()
    {
        if ( this.prevId != -1 )
        {
            InterfaceController.setCommand( this );
            InterfaceController.runCommand( this.prevId );
        }
    }

    public void releaseEnd()
    {
        if ( this.endId != -1 )
        {
            InterfaceController.setCommand( this );
            InterfaceController.runCommand( this.endId );
        }
    }

    /**
     * Runs the draw command only when drawId is set. It first passes the position, light value and
     * stream as cursor state and kind as the action id.
     */
    public void emit( AngleSpriteSet set, int x, int y, int light )
    {
        if ( drawId != -1 )
        {
            InterfaceController.setCursor( x, y, light, stream );
            InterfaceController.setActionId( kind );
            InterfaceController.setCommand( this );
            InterfaceController.runCommand( this.drawId );
        }
    }

    public int getSlot()
    {
        return slot;
    }

    public void setSlot( int actId )
    {
        this.slot = actId;
    }

    public int getKind()
    {
        return kind;
    }

    public void setKind( int complId )
    {
        this.kind = complId;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel( int level )
    {
        this.level = level;
    }

    public int getPrevId()
    {
        return prevId;
    }

    public void setPrevId( int completionMacro )
    {
        this.prevId = completionMacro;
    }

    public int getEndId()
    {
        return endId;
    }

    public void setEndId( int endId )
    {
        this.endId = endId;
    }

    public int getAltId()
    {
        return altId;
    }

    public void setAltId( int altId )
    {
        this.altId = altId;
    }

    public int getDrawId()
    {
        return drawId;
    }

    public void setDrawId( int drawMacro )
    {
        this.drawId = drawMacro;
    }

    public int getLastId()
    {
        return lastId;
    }

    public void setLastId( int iconMacro )
    {
        this.lastId = iconMacro;
    }

    public int getNextId()
    {
        return nextId;
    }

    public void setNextId( int nextId )
    {
        this.nextId = nextId;
    }

    public int getLimit()
    {
        return limit;
    }

    public void setLimit( int duration )
    {
        this.limit = duration;
    }

    public int getProgress()
    {
        return progress;
    }

    public void setProgress( int timeIndex )
    {
        this.progress = timeIndex;
    }

    public Sprite getStream()
    {
        return stream;
    }

    public void setStream( Sprite stream )
    {
        this.stream = stream;
    }

    /**
     * Copies every field except done and skipPending, so dest keeps its own values for those two.
     * The stream reference is shared, and dest is returned.
     */
    public static Job copyInto( Job src, Job dest )
    {
        dest.setSlot( src.getSlot() );
        dest.setKind( src.getKind() );
        dest.setLevel( src.getLevel() );
        dest.setPrevId( src.getPrevId() );
        dest.setEndId( src.getEndId() );
        dest.setAltId( src.getAltId() );
        dest.setDrawId( src.getDrawId() );
        dest.setLastId( src.getLastId() );
        dest.setNextId( src.getNextId() );
        dest.setLimit( src.getLimit() );
        dest.setProgress( src.getProgress() );
        dest.setStream( src.getStream() );
        return dest;
    }

    /**
     * Pops the most recently recycled job and resets it to defaults, or creates a new one when the
     * pool is empty or not yet made.
     */
    public static Job obtain()
    {
        if ( pool != null && poolSize != 0 )
        {
            poolSize--;
            Job result = pool[poolSize];
            result.reset();
            return result;
        }
        return new Job();
    }

    /**
     * Pushes the job for reuse. The pool starts at 32 slots and doubles when full, so the 33rd
     * stored job grows it to 64. Nothing stops the same job being pushed twice, in which case two
     * later obtain calls return the same object.
     */
    public static void recycle( Job job )
    {
        if ( pool == null )
            pool = new Job[32];
        else if ( poolSize == pool.length )
        {
            Job[] newPool = new Job[pool.length << 1];
            System.arraycopy( pool, 0, newPool, 0, pool.length );
            pool = newPool;
        }
        pool[poolSize] = job;
        poolSize++;
    }

    /**
     * Writes done, progress and limit in that order, and readState reads them back in the same
     * order.
     */
    public SerialStream writeState( SerialStream stream )
    {
        stream.writeBoolean( this.isDone() );
        stream.writeInt( this.getProgress() );
        stream.writeInt( this.getLimit() );
        return stream;
    }

    public SerialStream readState( SerialStream stream ) throws EOFException
    {
        // A false flag leaves done as it is, so reading into a job that is already done never
        // clears it.
        if ( stream.readBoolean() )
            markDone();
        setProgress( stream.readInt() );
        setLimit( stream.readInt() );
        return stream;
    }

    /**
     * Command and actor are set on the controller before handleAction, whose result is returned
     * unchanged.
     */
    public boolean handle( Actor cActor )
    {
        InterfaceController.setCommand( this );
        InterfaceController.setActor( cActor );
        return InterfaceController.handleAction( cActor, this );
    }
}
