/*
 * Holds the state of one pooled map object: template stats, position, a construction life cycle
 * driven by tick, a growable array of attached jobs, and animation sets built from a shared frame
 * table. obtain and recycle move instances through a static LIFO pool, and copyState turns a
 * template into a live actor with its own copies of the template's jobs. tick advances the jobs,
 * then the construction countdown, then the idle timer. render and drawEffects use the screen
 * position and visibility that updateInView computes from the camera. writeState and readState
 * serialize only the runtime fields and the unfinished jobs, in matching order.
 */
import java.io.EOFException;
import java.util.Vector;

/**
 * One map object: a building, a land sign, the camera anchor or a transient
 * effect. Actors are pooled; the templates are filled from GameData by
 * MapLoader and copied with {@link #copyState}.
 */
public class Actor
{
    /**
     * Shared by all actors and null until the first recycle. obtain takes from the end, so the
     * most recently recycled actor is reused first.
     */
    private static Vector pool;

    private byte type;
    private int objectType;
    private int category;
    private int id;
    private int slot;
    private int parentId;
    private int scale;

    private float posX;
    private float posY;
    private int width;
    private int height;

    // template stats (see GameData: areaRadius = summary value,
    // bonus = rent bonus given, xp = XP when built)
    private int price;
    private int levelNeeded;
    private int nameText;
    private int productionTime;
    private int income;
    private int houseTier;
    private int range;
    private int areaRadius;
    private int bonus;
    private int duration;
    private int xp;
    private int placedValue;

    /**
     * Construction time left while mode is 3, in the same units as tick's dt; tick counts it down
     * to 0.
     */
    private int countdown;
    private int rentBonus;
    private int glow;
    private int contract;
    /**
     * Kept by updateEarned as the rounded-up share of half the price matching the construction
     * time left; tick zeroes it on completion.
     */
    private int earned;
    private boolean blocked;

    /**
     * 0 is idle and not drawn, 1 is the default after reset and after finishing, 3 is under
     * construction, 4 is finishing; tick moves 3 to 4 and then 4 to 1.
     */
    private byte mode;
    private boolean active;
    private boolean frozen;
    private boolean selectable;
    private boolean drawable;
    private boolean visible;
    /**
     * Counts down only while positive; -1 (the reset default) and 0 both mean no timer.
     */
    private int timer;
    private int modeTime;

    private MacroInfo road;
    /**
     * Attached jobs by slot, where null slots are free. attach grows this by four, so any
     * reference kept from getEffects may point at an older array.
     */
    private Job[] effects = new Job[4];

    /**
     * Row table shared by reference with the template; sets holds one sprite set per non-empty
     * row, built by release.
     */
    private int[][] frames;
    private AngleSpriteSet[] sets;
    private int animTime;
    private int tint;

    private MapLoader world;
    private WorldCamera camera;
    private int screenX;
    private int screenY;

    private Actor()
    {
    }

    /**
     * Puts every field back to its unattached default, with -1 marking ids, slot, tier and name
     * text as unset. The effects array keeps its current length and only its slots are cleared.
     * sets is dropped without releasing its entries, which is why recycle unloads first.
     */
    private void reset(byte kind)
    {
        type = kind;
        objectType = -1;
        category = -1;
        id = 0;
        slot = -1;
        parentId = -1;
        scale = 0;
        posX = 0;
        posY = 0;
        width = 0;
        height = 0;
        price = 0;
        levelNeeded = 0;
        nameText = -1;
        productionTime = 0;
        income = 0;
        houseTier = -1;
        range = 0;
        areaRadius = 0;
        bonus = 0;
        duration = 0;
        xp = 0;
        placedValue = 0;
        countdown = 0;
        rentBonus = 0;
        glow = 0;
        contract = 0;
        earned = 0;
        blocked = false;
        mode = 1;
        active = false;
        frozen = false;
        selectable = false;
        drawable = false;
        visible = false;
        timer = -1;
        modeTime = 0;
        road = null;
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        frames = null;
        sets = null;
        animTime = 0;
        tint = 0xFF808080;
        world = null;
        camera = null;
        screenX = 0;
        screenY = 0;
    }

    // =========================================================================
    // POOL
    // =========================================================================

    public static Actor obtain(byte type)
    {
        // Reuses the newest pooled actor or makes a new one; either way reset gives it the
        // requested type and default state, so callers need not clear anything.
        Actor actor;
        if (pool != null && pool.size() > 0) {
            actor = (Actor) pool.lastElement();
            pool.removeElementAt(pool.size() - 1);
        } else {
            actor = new Actor();
        }
        actor.reset(type);
        return actor;
    }

    /**
     * Frees the sprite sets and returns the jobs to Job's pool before reset empties the slots. The
     * actor must not be used afterwards, since obtain may hand it out again. A null argument is
     * ignored.
     */
    public static void recycle(Actor a)
    {
        if (a == null) {
            return;
        }
        a.unloadAnimations();
        for (int i = 0; i < a.effects.length; i++) {
            if (a.effects[i] != null) {
                Job.recycle(a.effects[i]);
            }
        }
        a.reset((byte) 0);
        if (pool == null) {
            pool = new Vector();
        }
        pool.addElement(a);
    }

    /**
     * Makes dst a copy of src: scalars and the road link are copied, the frame table is shared,
     * and each job gets a fresh pooled copy so the two actors never hold the same Job. Jobs dst
     * held before are only dropped from its slots. visible, camera and screen position are not
     * copied, so dst keeps its own until updateInView runs.
     */
    public static void copyState(Actor src, Actor dst)
    {
        dst.type = src.type;
        dst.objectType = src.objectType;
        dst.category = src.category;
        dst.id = src.id;
        dst.slot = src.slot;
        dst.parentId = src.parentId;
        dst.scale = src.scale;
        dst.posX = src.posX;
        dst.posY = src.posY;
        dst.width = src.width;
        dst.height = src.height;
        dst.price = src.price;
        dst.levelNeeded = src.levelNeeded;
        dst.nameText = src.nameText;
        dst.productionTime = src.productionTime;
        dst.income = src.income;
        dst.houseTier = src.houseTier;
        dst.range = src.range;
        dst.areaRadius = src.areaRadius;
        dst.bonus = src.bonus;
        dst.duration = src.duration;
        dst.xp = src.xp;
        dst.placedValue = src.placedValue;
        dst.countdown = src.countdown;
        dst.rentBonus = src.rentBonus;
        dst.glow = src.glow;
        dst.contract = src.contract;
        dst.earned = src.earned;
        dst.blocked = src.blocked;
        dst.mode = src.mode;
        dst.active = src.active;
        dst.frozen = src.frozen;
        dst.selectable = src.selectable;
        dst.drawable = src.drawable;
        dst.timer = src.timer;
        dst.modeTime = src.modeTime;
        dst.road = src.road;
        dst.tint = src.tint;
        dst.world = src.world;

        for (int i = 0; i < dst.effects.length; i++) {
            dst.effects[i] = null;
        }
        for (int i = 0; i < src.effects.length; i++) {
            if (src.effects[i] != null) {
                dst.attach(Job.copyInto(src.effects[i], Job.obtain()));
            }
        }

        // dst's old sets were built from its old frames, so they are unloaded; new sets are built
        // only when src had built its own.
        dst.unloadAnimations();
        dst.frames = src.frames;
        dst.animTime = src.animTime;
        if (src.isReleased()) {
            dst.release();
        }
    }

    // =========================================================================
    // IDENTITY
    // =========================================================================

    public byte getType()
    {
        return type;
    }

    public int getObjectType()
    {
        return objectType;
    }

    public void setObjectType(int objectType)
    {
        this.objectType = objectType;
    }

    public int getState()
    {
        return category;
    }

    public void setCategory(int category)
    {
        this.category = category;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setSlot(int slot)
    {
        this.slot = slot;
    }

    public void setParentId(int parentId)
    {
        this.parentId = parentId;
    }

    public void setScale(int scale)
    {
        this.scale = scale;
    }

    // =========================================================================
    // POSITION
    // =========================================================================

    public float getPosX()
    {
        return posX;
    }

    public float getPosY()
    {
        return posY;
    }

    public void setPosX(float x)
    {
        setPosition(x, posY);
    }

    public void setPosY(float y)
    {
        setPosition(posX, y);
    }

    /**
     * A move recomputes screen position and visibility only once updateScreenPos has stored a
     * camera; before that the actor just keeps the coordinates.
     */
    public void setPosition(float x, float y)
    {
        posX = x;
        posY = y;
        if (camera != null) {
            updateInView(camera);
        }
    }

    public void scrollTo(float x, float y)
    {
        // the camera follows the anchor a quarter of its height higher
        setPosition(x, y + (height >> 2));
    }

    /**
     * Tiles are 16 units wide and the cast truncates toward zero, so posX 40 gives 2 and posX -5
     * gives 0, not -1.
     */
    public int getTileX()
    {
        return (int) (posX / 16);
    }

    public int getTileY()
    {
        return (int) (posY / 16);
    }

    public int getCellX()
    {
        return (int) posX;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    // =========================================================================
    // TEMPLATE STATS
    // =========================================================================

    public void setPrice(int price)
    {
        this.price = price;
    }

    public void setLevelNeeded(int levelNeeded)
    {
        this.levelNeeded = levelNeeded;
    }

    public void setNameText(int nameText)
    {
        this.nameText = nameText;
    }

    public int getCooldown()
    {
        return productionTime;
    }

    public void setCooldown(int productionTime)
    {
        this.productionTime = productionTime;
    }

    public void setHouseTier(int houseTier)
    {
        this.houseTier = houseTier;
    }

    public int getAreaRadius()
    {
        return areaRadius;
    }

    public void setAreaRadius(int areaRadius)
    {
        this.areaRadius = areaRadius;
    }

    public void setBonus(int bonus)
    {
        this.bonus = bonus;
    }

    /**
     * Only positive values attach the job. addEffect is not unique here, so each positive call
     * attaches another copy.
     */
    public void setPlacedValue(int placedValue)
    {
        this.placedValue = placedValue;
        // a preset building placed broken waits for its repair
        if (placedValue > 0) {
            addEffect(BuffManager.findBuff(134));
        }
    }

    public int getIncome()
    {
        return income;
    }

    public void setIncome(int income)
    {
        this.income = income;
    }

    public int getRange()
    {
        return range;
    }

    public void setRange(int range)
    {
        this.range = range;
    }

    public int getDuration()
    {
        return duration;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    public int getCountdown()
    {
        return countdown;
    }

    public void setCountdown(int countdown)
    {
        this.countdown = countdown;
    }

    public int getXp()
    {
        return xp;
    }

    public void setXp(int xp)
    {
        this.xp = xp;
    }

    // =========================================================================
    // ECONOMY
    // =========================================================================

    public int getPrice()
    {
        return price;
    }

    public int getLevelNeeded()
    {
        return levelNeeded;
    }

    public int getNameText()
    {
        return nameText;
    }

    public int getBonus()
    {
        return bonus;
    }

    public int getRentBonus()
    {
        return rentBonus;
    }

    /**
     * Stores the value silently unless notify is set and a world is linked, in which case the
     * actor is also added to the world's layer 14.
     */
    public void setRentBonus(int value, boolean notify)
    {
        rentBonus = value;
        if (notify && world != null) {
            world.addToLayer(14, this);
        }
    }

    public int getGlow()
    {
        return glow;
    }

    public void setGlow(int glow)
    {
        this.glow = glow;
    }

    public int getHouseTier()
    {
        return houseTier;
    }

    public int getLevel()
    {
        // a business shows its production time as the countdown end
        if (category == 2) {
            return getProductionTime();
        }
        return contract;
    }

    public void setContract(int contract)
    {
        this.contract = contract;
    }

    /**
     * A zero or negative production time is reported as -1.
     */
    public int getProductionTime()
    {
        return productionTime > 0 ? productionTime : -1;
    }

    public int getArmor()
    {
        return areaRadius;
    }

    public int getContract()
    {
        return contract;
    }

    public int getEarned()
    {
        return earned;
    }

    public void updateEarned()
    {
        // half the price for the whole construction time, less as it runs
        int left = mode == 3 ? countdown : duration;
        // Outside construction left is the full duration, so the result is half the price rounded
        // up; for example, price 101 gives 51. Any non-positive duration, time left or price makes
        // it 0.
        if (duration <= 0 || left <= 0 || price <= 0) {
            earned = 0;
        } else {
            // This divides by 2*duration and rounds up, using long so that price*left cannot
            // overflow an int. Price 100, duration 10000 and left 5000 give (500000+19999)/20000 =
            // 25; left 1 still gives 1.
            long d = 2L * duration;
            earned = (int) (((long) price * left + d - 1) / d);
        }
    }

    public boolean isBlocked()
    {
        return blocked;
    }

    public void setBlocked(boolean blocked)
    {
        this.blocked = blocked;
    }

    /**
     * While the kind-134 job is attached, the cost is half the price rounded up (price 7 costs 4);
     * otherwise it is -1.
     */
    public int getRepairCost()
    {
        if (isBroken()) {
            return (price + 1) / 2;
        }
        return -1;
    }

    public boolean isBroken()
    {
        return findEffect(134) != null;
    }

    // =========================================================================
    // LIFE CYCLE
    // =========================================================================

    public byte getMode()
    {
        return mode;
    }

    public void setMode(byte mode)
    {
        this.mode = mode;
    }

    /**
     * Restarts the countdown at the full duration and clears any timer. earned starts at half the
     * price rounded up, unless the actor is blocked, in which case earned keeps its previous
     * value.
     */
    public void startConstruction()
    {
        mode = 3;
        active = true;
        timer = -1;
        countdown = duration;
        if (!blocked) {
            updateEarned();
        }
    }

    /**
     * Goes idle, which stops rendering and effect drawing, and drops the road link, so hasRoad
     * turns false for every category except 3.
     */
    public void startRetreat()
    {
        mode = 0;
        timer = -1;
        countdown = 0;
        road = null;
    }

    public boolean isIdle()
    {
        return mode == 0;
    }

    public void setIdle()
    {
        mode = 0;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isFrozen()
    {
        return frozen;
    }

    public void setFrozen(boolean frozen)
    {
        this.frozen = frozen;
    }

    public boolean isInteractive()
    {
        return selectable;
    }

    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }

    public boolean isDrawable()
    {
        return drawable;
    }

    public void setDrawable(boolean drawable)
    {
        this.drawable = drawable;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * A positive value counts down in tick and idles the actor when it runs out; 0 or negative
     * values never fire.
     */
    public void setTimer(int ms)
    {
        timer = ms;
    }

    public void tick(int dt)
    {
        // Jobs run first, each with this actor set as InterfaceController's current one. The loop
        // reads effects.length on every pass, so slots added while jobs run are visited in this
        // same tick.
        for (int i = 0; i < effects.length; i++) {
            Job job = effects[i];
            if (job != null) {
                InterfaceController.setActor(this);
                job.advance(dt);
                // a finished job has run its end command already
                if (job.isDone() && i < effects.length && effects[i] == job) {
                    effects[i] = null;
                }
            }
        }

        // Construction ends in the same tick that the countdown reaches 0, because mode 4 is
        // handled right below. While the actor is blocked, earned stays at its last value.
        if (mode == 3) {
            countdown -= dt;
            if (countdown <= 0) {
                countdown = 0;
                mode = 4;
            } else if (!blocked) {
                updateEarned();
            }
        }
        // Mode 4 set from outside also finishes here. Finishing clears the countdown state, then,
        // by category, attaches a job (1 and 2) or adds the bonus to the house bonus (4); other
        // categories get nothing.
        if (mode == 4) {
            mode = 1;
            countdown = 0;
            earned = 0;
            blocked = false;
            switch (category) {
                case 1:
                    addEffect(BuffManager.findBuff(138));
                    break;
                case 2:
                    addEffect(BuffManager.findBuff(107));
                    break;
                case 4:
                    MenuScreen.addHouseBonus(bonus);
                    MenuScreen.updateCommunityBonus();
                    break;
                default:
                    break;
            }
        }

        // The timer fires once: it stops at 0, which the > 0 test skips from then on, and the
        // actor turns idle. Timer 100 with dt 60 leaves 40, and the next tick of 60 idles it.
        if (timer > 0) {
            timer -= dt;
            if (timer <= 0) {
                timer = 0;
                setIdle();
            }
        }
    }

    // =========================================================================
    // ROAD LINK
    // =========================================================================

    public boolean hasRoad()
    {
        // decorations need no road
        if (category == 3) {
            return true;
        }
        // A link counts only for a plot of kind 1 with a non-negative index, the same test that
        // linkRoad applies.
        return road != null && road.getKind() == 1 && road.getIndex() > -1;
    }

    public boolean needsRoad()
    {
        return !hasRoad();
    }

    public boolean linkRoad(MacroInfo plot)
    {
        if (plot == null || plot.getKind() != 1 || plot.getIndex() < 0) {
            // An invalid plot is refused and clears the link only if it is the very plot already
            // linked, so passing null or another bad plot otherwise leaves the old road in place.
            if (plot == road) {
                road = null;
            }
            return false;
        }
        road = plot;
        return true;
    }

    // =========================================================================
    // EFFECTS
    // =========================================================================

    private void attach(Job job)
    {
        // Takes the first free slot. When every slot is full, the array grows by four and the job
        // goes into the first new slot, leaving older jobs at their indices.
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                effects[i] = job;
                return;
            }
        }
        Job[] grown = new Job[effects.length + 4];
        System.arraycopy(effects, 0, grown, 0, effects.length);
        grown[effects.length] = job;
        effects = grown;
    }

    public Job addEffect(Job template)
    {
        return addEffect(template, false);
    }

    public Job addEffect(Job template, boolean unique)
    {
        if (template == null) {
            return null;
        }
        // When a job of that kind is already attached, nothing is added and the template itself is
        // returned, not the attached job.
        if (unique && findEffect(template.getKind()) != null) {
            return template;
        }
        // The template is copied into a pooled Job and attached before releaseStart runs; the
        // cursor state is then refreshed for this actor and the new job.
        Job job = Job.copyInto(template, Job.obtain());
        attach(job);
        InterfaceController.setActor(this);
        job.releaseStart();
        InterfaceController.refreshCursorState(this, job);
        return job;
    }

    /**
     * Returns the job in the lowest slot when several of the same kind are attached.
     */
    public Job findEffect(int kind)
    {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && effects[i].getKind() == kind) {
                return effects[i];
            }
        }
        return null;
    }

    public void removeEffectById(int kind)
    {
        // detach first, so that jobs added by the end commands stay
        Job[] removed = new Job[effects.length];
        int n = 0;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && effects[i].getKind() == kind) {
                removed[n++] = effects[i];
                effects[i] = null;
            }
        }
        for (int i = 0; i < n; i++) {
            InterfaceController.setActor(this);
            removed[i].releaseEnd();
        }
    }

    public Job[] getEffects()
    {
        return effects;
    }

    /**
     * Offers the touch to jobs in slot order; the first one whose handle returns true consumes it.
     */
    public boolean handleTouch(int x, int y)
    {
        for (int i = 0; i < effects.length; i++) {
            Job job = effects[i];
            if (job != null && job.handle(this)) {
                return true;
            }
        }
        return false;
    }

    // =========================================================================
    // ANIMATION
    // =========================================================================

    public void setFrameData(int[][] frames)
    {
        this.frames = frames;
    }

    public int[][] getFrameTable()
    {
        return frames;
    }

    /**
     * Drops the current sets and builds new ones from frames, for example after setFrameData
     * changed the table; release alone would do nothing while sets exist.
     */
    public void refreshFrames()
    {
        unloadAnimations();
        release();
    }

    public void release()
    {
        // Builds sets at most once per frame table and not at all without one. Rows that are null
        // or empty keep a null set, which getCurrentAnim passes on and render treats as nothing to
        // draw.
        if (sets != null || frames == null) {
            return;
        }
        sets = new AngleSpriteSet[frames.length];
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null && frames[i].length > 0) {
                sets[i] = new AngleSpriteSet(frames[i]);
            }
        }
    }

    public boolean isReleased()
    {
        return sets != null;
    }

    public void unloadAnimations()
    {
        if (sets != null) {
            for (int i = 0; i < sets.length; i++) {
                if (sets[i] != null) {
                    sets[i].release();
                }
            }
            sets = null;
        }
    }

    public int getModeTime()
    {
        return modeTime;
    }

    public void setModeTime(int modeTime)
    {
        this.modeTime = modeTime;
    }

    public void addFrameTicks(int dt)
    {
        animTime += dt;
    }

    public AngleSpriteSet getCurrentAnim()
    {
        // Without sets, whether never released or unloaded, there is no animation. Outside
        // construction, or when the last row has no set, row 0 is used.
        if (sets == null || sets.length == 0) {
            return null;
        }
        // the last row is the construction site
        if (mode == 3 && sets[sets.length - 1] != null) {
            return sets[sets.length - 1];
        }
        return sets[0];
    }

    // =========================================================================
    // DRAWING
    // =========================================================================

    public void render(GameCanvas g)
    {
        // Drawn only when drawable, visible, active and not idle. The blend colour and scale are
        // set between saveState and restoreState, so they do not carry over to the next actor.
        if (!drawable || !visible || !active || mode == 0) {
            return;
        }
        AngleSpriteSet set = getCurrentAnim();
        if (set == null || set.getCurrentSprite() == null) {
            return;
        }
        g.saveState();
        g.setBlendColor(tint);
        g.setScale(1024, 1024);
        // sprites are shared through SpriteCache, so each actor sets its own time
        set.setFrameOffset(animTime);
        set.draw(screenX, screenY, 0);
        g.restoreState();
    }

    public void drawBackEffects()
    {
        drawEffects(false);
    }

    public void drawFrontEffects()
    {
        drawEffects(true);
    }

    private void drawEffects(boolean front)
    {
        if (!visible || !active || mode == 0) {
            return;
        }
        InterfaceController.setActor(this);
        AngleSpriteSet set = getCurrentAnim();
        // The effect centre is half the footprint in from the screen position: 8 per tile of width
        // and height, half of the 16 used for tiles. Width 3 puts cx at screenX + 24.
        int cx = screenX + (width > 0 ? width * 8 : 0);
        int cy = screenY + (height > 0 ? height * 8 : 0);
        for (int i = 0; i < effects.length; i++) {
            Job job = effects[i];
            // Jobs of level 5 or more draw in the front pass and lower levels in the back pass, so
            // each job draws once when both passes are called.
            if (job != null && (job.getLevel() >= 5) == front) {
                job.emit(set, cx, cy, tint);
            }
        }
    }

    /**
     * Sets the tint used both for the sprite in render and for the jobs in drawEffects.
     */
    public void setOutlineColor(int argb)
    {
        tint = argb;
    }

    public void updateScreenPos(WorldCamera c)
    {
        camera = c;
        screenX = c.toScreenX(posX);
        screenY = c.toScreenY(posY);
    }

    public void updateInView(WorldCamera c)
    {
        updateScreenPos(c);
        // The bounds test pads the footprint (16 per tile) by 48 plus 16 per range unit. Width 2
        // and range 1 give w 32 and margin 64, so the actor stays visible while screenX + 96 is at
        // least the camera's origin X.
        int margin = 48 + (range > 0 ? range * 16 : 0);
        int w = width > 0 ? width * 16 : 0;
        int h = height > 0 ? height * 16 : 0;
        visible = screenX + w + margin >= c.getOriginX() && screenX - margin < c.getRightEdge()
            && screenY + h + margin >= c.getOriginY() && screenY - margin < c.getBottomEdge();
    }

    public void setWorld(MapLoader w)
    {
        world = w;
    }

    public MapLoader getWorld()
    {
        return world;
    }

    /**
     * Binds the camera and computes screen position and visibility through updateInView; the
     * MapLoader overload is the one that sets the world.
     */
    public void setWorld(WorldCamera c)
    {
        updateInView(c);
    }

    // =========================================================================
    // SAVE
    // =========================================================================

    public SerialStream writeState(SerialStream s)
    {
        // The field order here must match readState exactly. Floats are written as their raw int
        // bits, so positions round-trip unchanged.
        s.writeByte(mode);
        s.writeBoolean(active);
        s.writeInt(Float.floatToIntBits(posX));
        s.writeInt(Float.floatToIntBits(posY));
        s.writeInt(countdown);
        s.writeInt(timer);
        s.writeInt(rentBonus);
        s.writeInt(glow);
        s.writeInt(contract);
        s.writeInt(earned);
        s.writeBoolean(blocked);

        // Finished jobs are skipped both in the count and in the loop, so the count equals the
        // number of records that follow, each one a kind followed by the job's own state.
        int n = 0;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && !effects[i].isDone()) {
                n++;
            }
        }
        s.writeInt(n);
        for (int i = 0; i < effects.length; i++) {
            Job job = effects[i];
            if (job != null && !job.isDone()) {
                s.writeInt(job.getKind());
                s = job.writeState(s);
            }
        }
        return s;
    }

    /**
     * Restores only runtime fields; type, template stats and frames are left as they are.
     */
    public SerialStream readState(SerialStream s) throws EOFException
    {
        mode = s.readByte();
        active = s.readBoolean();
        posX = Float.intBitsToFloat(s.readInt());
        posY = Float.intBitsToFloat(s.readInt());
        countdown = s.readInt();
        timer = s.readInt();
        rentBonus = s.readInt();
        glow = s.readInt();
        contract = s.readInt();
        earned = s.readInt();
        blocked = s.readBoolean();

        // Current jobs go back to Job's pool first, so loading replaces them rather than adding to
        // them.
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                Job.recycle(effects[i]);
                effects[i] = null;
            }
        }
        int n = s.readInt();
        for (int i = 0; i < n; i++) {
            // A kind that BuffManager does not know still has its state read into a blank job,
            // which keeps the stream at the next record; that job is then recycled instead of
            // attached.
            Job template = BuffManager.findBuff(s.readInt());
            Job job = Job.obtain();
            if (template != null) {
                Job.copyInto(template, job);
            }
            s = job.readState(s);
            if (template != null) {
                attach(job);
            } else {
                Job.recycle(job);
            }
        }

        // Position was set directly rather than through setPosition, so visibility is recomputed
        // here when a camera is bound.
        if (camera != null) {
            updateInView(camera);
        }
        return s;
    }
}
