/*
 * Loads a map in small steps and then updates, draws, saves and restores its sprites. advanceLoad
 * is called once per step: the first call clears the sprite manager, further calls go to loadStep
 * until it sets initialized, then a tile layer and a tiled background are made, and a final call
 * sets loaded. loadStep first creates the camera. In one mode it then builds an actor for each
 * object type and fills it over 13 phases; in the other it places static objects and level objects
 * copied from prototypes looked up through BuffManager. The phase and object counters are static,
 * so they persist across instances until resetAllCounters clears them.
 */
import java.io.EOFException;

public class MapLoader 
{
    // =========================================================================
    // CONSTANTS
    // =========================================================================
    
    // Map size in tiles, used to limit the camera
    public static final int spawnTileX = GameData.mapWidth;
    public static final int spawnTileY = GameData.mapHeight;
    
    // Tile dimension in pixels
    private static final int TILE_SIZE = 16;

    // =========================================================================
    // INSTANCE STATE
    // =========================================================================
    
    private WorldCamera camera;
    
    /**
     * Told of every actor created here through onAction(5, actor) before it gets an id; addToLayer
     * also forwards through it.
     */
    private ActionHandler mActionHandler;
    
    /**
     * Set only by the last advanceLoad step, after the background exists.
     */
    private boolean loaded;
    
    private TiledBackground background;
    
    /**
     * Cleared when a load starts and set by updateSprites; render draws nothing while it is false.
     */
    private boolean hasUpdated;
    
    protected GameObjectController spriteManager;
    
    // Template used to create NPC/skill objects
    private static final int[][] DEFAULT_FRAMES = { {131240} };

    /**
     * Only zero versus nonzero matters: zero makes the next advanceLoad clear the sprite manager.
     */
    private int loadProgress;
    /**
     * Set by loadStep once its mode has no work left; until then advanceLoad spends every call in
     * loadStep.
     */
    private boolean initialized;
    
    // =========================================================================
    // STATIC DATA FILLING STATE
    // =========================================================================
    
    private static byte objectLoadIndex;
    /**
     * Phase 0 to 12 of the object-type fill, or 13 once it is done, while objectLoadIndex walks
     * the types inside a phase.
     */
    private static byte dataFieldIndex;
    /**
     * Next entries of placedTypes and staticObjects to place, one per step.
     */
    private static int placedObjectIndex;
    private static int staticObjectIndex;
    
    private int instanceId = 1024;
    
    private TileLayerRenderer tileLayer;
    
    // =========================================================================
    // CONSTRUCTOR & INITIALIZATION
    // =========================================================================
    
    public MapLoader(ActionHandler eventHandler)
    {
        this.loaded = false;
        this.loadProgress = 0;
        this.setEventHandler(eventHandler);
        // Created here so that the first advanceLoad step can clear it.
        spriteManager = new GameObjectController();
    }

    /**
     * Reset static object filling counters.
     */
    public static void resetItemAndPhase()
    {
    	// Resets only the object-type fill; the placement counters keep their values.
    	objectLoadIndex = 0;
    	dataFieldIndex = 0;
    }
    
    public static void resetAllCounters()
    {
    	resetItemAndPhase();
        placedObjectIndex = 0;
        staticObjectIndex = 0;
    }

    public boolean isLoaded() {
        return loaded;
    }
    
    // =========================================================================
    // STEP-BASED LOADING
    // =========================================================================
    
    /**
     * Count the number of loading steps required.
     * 
     * @param differentLoad If true, count the object data phases, else the placed objects
     * @return Total number of loading steps
     */
    public static int countLoadSteps(boolean differentLoad)
    {
    	int count = 0;

        // Fixed steps come first, then the work for the mode, then three more. Example: 10 object
        // types give 4 + 13 × 10 + 3 = 137, while 5 static and 20 placed objects give (4 + 5 + 20
        // + 3 + 3) / 2 = 17 by integer division.
        count += 3;
        count += 1; 
        
        if (differentLoad)
        {
        	// Each table is loaded only to read its length and is freed again right away.
        	GameData.loadObjectTypes();
            count += 13 * GameData.objectTypes.length;
        	GameData.freeObjectTypes();
        }
        else
        {
        	GameData.loadStaticObjects();
            count += GameData.staticObjects.length;
            GameData.freeStaticObjects();
            
            GameData.loadPlacedObjects();
            count += GameData.placedTypes.length;
            GameData.freePlacedObjects();
            
            count += 3;
        }
        
        count += 3; 
        
        if (!differentLoad) {
            count /= 2;
        }
        
        return count;
    }

    /**
     * Advance the loading process by one step.
     * 
     * @param differentLoad If true, load the object data phases, else the placed objects
     * @param forceLoad Passed on to the data loading step
     */
    public void advanceLoad(boolean differentLoad, boolean forceLoad)
    {
    	// First step of a load: rendering is held back and old sprites are cleared.
    	if (loadProgress == 0) {
        	hasUpdated = false;
    		spriteManager.clear();
            loadProgress++;
            return;
        }

        // One loadStep per call until the data is in.
        if (!initialized)
        {
        	 loadStep(differentLoad, forceLoad);
             return;
        }
        
    	// The tile layer and the background each take a call of their own, and the call after them
    	// only sets loaded.
    	if (tileLayer == null) {
            tileLayer = new MapLayer(16, 16);
          	return;
          }
    	
        if (background == null) {
        	// Clipped to the screen size; onViewportChanged repeats this after a resize.
        	background = new TiledBackground(SpriteCache.getSprite(131148, true));
            background.setClip(Assets.getScreenWidth(), Assets.getScreenHeight());
        	return;
        }
            
        loaded = true;
    }
    
    /**
     * Execute one loading step for static data.
     * 
     * @param differentLoad If true, fill the object data phases, else add the placed objects
     * @param forceLoad Not used
     */
    private void loadStep(boolean differentLoad, boolean forceLoad)
    {
        // The camera comes first, since placed objects need it to convert tile positions.
        if (camera == null)
        {
            camera = new WorldCamera();
            camera.setViewport(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
        	return;
        }
        
        // Each call handles one object type in the current phase.
        if (differentLoad)
        {
            // Fill one data field of one object per step (13 phases)
            if (dataFieldIndex < 13)
            {
                byte itemType = GameData.objectTypes[objectLoadIndex];
                int rhs = getCategory(itemType);
                
                // Phase 0 creates the actor for every type through addSprite. Category 0 types are
                // fully set up here and skipped in all later phases.
                if (dataFieldIndex == 0)
                {
                    addSprite(itemType, rhs);
                    if (rhs == 0) {
                    	Actor actor = BuffManager.findPrototype(itemType);
                    	actor.addEffect(BuffManager.findBuff(112));
                    	actor.setRange(5);
	                    actor.setActive(true);
	                    actor.setDrawable(true);
	                    actor.setSelectable(false);
	                    actor.setFrozen(true);
	                    actor.setSlot(-1);
                    }
                }
                else if (rhs != 0)
                {
                    // Phases 1 to 12 each copy one attribute from a GameData table onto this
                    // type's prototype; a type without a prototype is skipped.
                    Actor actor = BuffManager.findPrototype(itemType);
                    
                    if (actor != null)
                    {
                        switch (dataFieldIndex)
                        {
                            case 1:
                                actor.setWidth(GameData.sizes[itemType][0]);
                                actor.setHeight(GameData.sizes[itemType][1]);
                                break;
                            case 2:
                                actor.setPrice(GameData.prices[itemType]);
                                break;
                            case 3:
                                actor.setLevelNeeded(GameData.levelsNeeded[itemType]);
                                break;
                            case 4:
                                actor.setNameText(GameData.nameTexts[itemType]);
                                break;
                            case 5:
                            {
                                // Seconds become milliseconds, e.g. 3 becomes 3000.
                                int seconds = GameData.cooldowns[itemType];
                                int millis = seconds * 1000;
                                if (seconds > 1) {
                                    millis = (int) (millis * 1.0F);
                                }
                                actor.setCooldown(millis);
                                break;
                            }
                            case 6:
                                actor.setIncome(GameData.incomes[itemType]);
                                break;
                            case 7:
                                // Tables that can be shorter than the range of type ids are
                                // checked first, and a type past their end is left as it is.
                                if (itemType < GameData.houseTiers.length) {
                                    actor.setHouseTier(GameData.houseTiers[itemType]);
                                }
                                break;
                            case 8:
                                if (itemType < GameData.ranges.length) {
                                    actor.setRange(GameData.ranges[itemType]);
                                }
                                break;
                            case 9:
                                if (itemType < GameData.areaRadii.length) {
                                    actor.setAreaRadius(GameData.areaRadii[itemType]);
                                    // Categories 3 and 4 also take the radius as their bonus.
                                    if (rhs == 3 || rhs == 4) {
                                        actor.setBonus(GameData.areaRadii[itemType]);
                                    }
                                }
                                break;
                            case 10:
                                if (itemType < GameData.durations.length) {
                                    actor.setDuration(GameData.durations[itemType] * 1000);
                                }
                                break;
                            case 11:
                                // Three rows of the type's frame id followed by one row with its
                                // last frame id.
                                actor.setFrameData(new int[][] { {GameData.frameIds[itemType]}, {GameData.frameIds[itemType]}, {GameData.frameIds[itemType]}, {GameData.lastFrameIds[itemType]} });
                                actor.refreshFrames();
                                break;
                            case 12:
                                if (itemType < GameData.xpGained.length) {
                                    actor.setXp(GameData.xpGained[itemType]);
                                }
                                actor.setParentId(-1);
                                break;
                            default:
                                break;
                        }
                        
                        boolean shouldAdd = true;
                        boolean shouldDraw = true;
                        boolean canModify = true;
                        boolean canRemove = true;
                        
                        // Category 6 stays active but is not drawn; every other category keeps all
                        // four flags true, and the flags are set again in each phase.
                        switch (rhs)
                        {
                            case 6:
                                shouldAdd = true;
                                shouldDraw = false;
                                break;
                            default:
                                break;
                        }
                        
                    	actor.setActive(shouldAdd);
                    	actor.setDrawable(shouldDraw);
                    	actor.setSelectable(canModify);
                    	actor.setFrozen(canRemove);
                    	actor.setSlot(-1);
                    }
                }
                
                // After the last type the phase advances and the stage tables switch: stage n is
                // loaded when phase n begins and stage n-1 is unloaded, and after phase 12 stage
                // 12 is unloaded.
                objectLoadIndex++;
                if (objectLoadIndex == GameData.objectTypes.length)
                {
                	objectLoadIndex = 0;
                	dataFieldIndex++;
                	switch (dataFieldIndex)
                	{
                		case 1: GameData.loadStage1(); break;
                		case 2: GameData.unloadStage1(); GameData.loadStage2(); break;
                		case 3: GameData.unloadStage2(); GameData.loadStage3(); break;
                		case 4: GameData.unloadStage3(); GameData.loadStage4(); break;
                		case 5: GameData.unloadStage4(); GameData.loadStage5(); break;
                		case 6: GameData.unloadStage5(); GameData.loadStage6(); break;
                		case 7: GameData.unloadStage6(); GameData.loadStage7(); break;
                		case 8: GameData.unloadStage7(); GameData.loadStage8(); break;
                		case 9: GameData.unloadStage8(); GameData.loadStage9(); break;
                		case 10: GameData.unloadStage9(); GameData.loadStage10(); break;
                		case 11: GameData.unloadStage10(); GameData.loadStage11(); break;
                		case 12: GameData.unloadStage11(); GameData.loadStage12(); break;
                		default: GameData.unloadStage12(); break;
                	}
                }
                
                // Once phase 13 is reached, the same call falls through and sets initialized.
                if (dataFieldIndex < 13)
                	return;
            }
        }
        else
        {
            // Load placed static objects
            if (GameData.staticObjects != null &&
                    staticObjectIndex < GameData.staticObjects.length)
            {
                // Static objects come first, one per call, as object id 64 + index with category
                // 6; the table is freed after the last one.
                addPlacedSprite(64 + staticObjectIndex, 6, staticObjectIndex);
                staticObjectIndex++;
                
                if (staticObjectIndex == GameData.staticObjects.length) {
                	GameData.freeStaticObjects();
                }
                
                return;
            }
            
            // Load placed objects
            if (GameData.placedTypes != null &&
                    placedObjectIndex < GameData.placedTypes.length)
            {
                // Level objects follow, one per call, with the category taken from their type id.
                byte objectId = GameData.placedTypes[placedObjectIndex];
                
                addPlacedSprite(objectId,
                		getCategory(objectId),
                        placedObjectIndex);
                placedObjectIndex++;
                
                if (placedObjectIndex == GameData.placedTypes.length) {
                	GameData.freePlacedObjects();
                }
                
                return;
            }
        }

        // All loading complete
        initialized = true;
    }

    /**
     * Determine object type based on ID range.
     * 
     * @param objectId Object ID
     * @return Category code (0-5 for different types, -1 for unknown)
     */
    private static int getCategory(int objectId)
    {
    	// Example: id 30 lies in 27 to 33 and gives 3, id 38 gives 0, and ids below 0 or above 38
    	// give -1.
    	int category = -1;
        if (objectId >= 0
                && objectId <= 16) {
        	category = 1;
    	}
        else
    	if (objectId >= 17
                && objectId <= 26) {
    	    category = 2;
    	}
    	else
    	if (objectId >= 27
                && objectId <= 33) {
        	category = 3;
        }
    	else
    	if (objectId >= 34
                && objectId <= 36) {
        	category = 4;
    	}
    	else
        if (objectId == 37) {
        	category = 5;
    	}
    	else
        if (objectId == 38) {
        	category = 0;
    	}
        
        return category;
    }
    
    // =========================================================================
    // SPRITE CREATION
    // =========================================================================
    
    /**
     * Create and add a game sprite to the map.
     * 
     * @param bgFrameId Skill/item ID
     * @param spriteType Category of the sprite (0 creates a type 1 object, others type 5)
     */
    public void addSprite(int bgFrameId, int spriteType)
    {
    	Actor actor;

        // Category 0 gets an object of kind 1 with xp 1; every other category gets kind 5.
        if (spriteType == 0)
        {
        	actor = spriteManager.createObject((byte)1, MapLoader.DEFAULT_FRAMES, this, true);
        	actor.setXp(1);
        }
        else
        {
        	actor = spriteManager.createObject((byte)5, MapLoader.DEFAULT_FRAMES, this, true);
        }

        actor.setObjectType(bgFrameId);
        actor.setCategory(spriteType);
        
    	// The handler sees the actor before its id is assigned; ids come from IdGenerator per
    	// actor type.
    	mActionHandler.onAction(5, actor);
        actor.setId(IdGenerator.next(actor.getType()));

        // Added to CityMap with both flags false, unlike placed objects.
        CityMap.addBuilding(actor, false, false);
    }

    /**
     * Create and add a placed object to the map.
     * 
     * @param objectId Object sprite ID
     * @param spriteType Type category (6 for static objects)
     * @param index Object index in level data
     */
    public void addPlacedSprite(int objectId,
    		int spriteType, int index)
    {
        // Defaults for every attribute. The branches below overwrite only the ones their kind
        // uses, and all of them are applied to the actor afterwards.
        int type = objectId;
        int slot = -1;
        boolean active = true;
        boolean drawable = true;
        boolean selectable = true;
        boolean frozen = true;
        int placedValue = -1;
        int range = 0;
        int bonus = 0;
        int height = -1;
        int width = -1;
        int price = 0;
        int cooldown = -1;
        int nameText = 0;
        int income = 0;
        int levelNeeded = -1;
        int duration = 60;
        int areaRadius = 500;
        int houseTier = -1;
        int xp = -1;
        int parentId = -1;
        int effectId = -1;
    	byte mapX;
        byte mapY;
        Actor actor;

    	// For static objects the position is the stored map position minus the map origin, cast to
    	// a byte, so each tile offset must fit in -128 to 127.
    	if (spriteType == 6)
    	{
            // Placed static object, location converted to tile coordinates
            mapX = (byte) (GameData.staticObjects[index][0] -
            		GameData.originX);
            mapY = (byte)(GameData.staticObjects[index][1] -
            		GameData.originY);
            
            active = true;
            drawable = false;
            int scale = 0;
            // Static objects are not drawn and get the buff found for 135.
            effectId = 135;
            int[][] frames = MapLoader.DEFAULT_FRAMES;
            
            actor = spriteManager.createObject((byte)6, frames, this, true);
        	actor.setScale(scale);
        	actor.setXp(1);
    	}
    	else
    	{
            // Placed object copied from its template
    		Actor template = BuffManager.findPrototype(type);

            // Level objects copy size, level, cooldown, name, frames and xp from the prototype of
            // their type, which the object-type load must already have created.
            mapX = (byte) (GameData.placedPositions[index][0] -
            		GameData.originX);
            mapY = (byte)(GameData.placedPositions[index][1] -
            		GameData.originY);
            
            width = template.getWidth();
            height = template.getHeight();
            levelNeeded = template.getLevelNeeded();
            cooldown = template.getCooldown();
            nameText = template.getNameText();
            int[][] frames = template.getFrameTable();
            xp = template.getXp();
            // Category 1 adds price, income, house tier and the placed value. Category 2 adds
            // price, income, range, area radius, duration and the placed value. Category 3 takes
            // price and range and uses the prototype's area radius as its bonus; other categories
            // copy nothing more.
            switch (spriteType)       
            {  												
                case 1:
                    price = template.getPrice(); 
                	income = template.getIncome();
                	houseTier = template.getHouseTier();
                	placedValue = GameData.placedValues[index];
                	break;
                case 2:
                    price = template.getPrice();
                	income = template.getIncome();
                	range = template.getRange();
                	areaRadius = template.getAreaRadius();
                	duration = template.getDuration();
                	placedValue = GameData.placedValues[index];
                	break;
                case 3:
                    price = template.getPrice(); 
                	range = template.getRange();
                	bonus = template.getAreaRadius();
                	break;
                default:
                    break;
            }
            actor = spriteManager.createObject((byte)5, frames, this, true);
    	}
    	
        if (actor != null) 
        {
        	actor.setCategory(spriteType);
        	actor.setObjectType(type);
        	actor.setSlot(slot);
        	actor.setActive(active);
        	actor.setDrawable(drawable);
        	actor.setSelectable(selectable);
        	actor.setFrozen(frozen);
        	actor.setHeight(height);
        	actor.setWidth(width);
        	actor.setRange(range);
        	actor.setBonus(bonus);
        	actor.setPrice(price);
        	actor.setCooldown(cooldown);
        	actor.setNameText(nameText);
        	actor.setIncome(income);
        	actor.setLevelNeeded(levelNeeded);
        	actor.setDuration(duration);
        	actor.setAreaRadius(areaRadius);
        	actor.setHouseTier(houseTier);
        	actor.setPlacedValue(placedValue);
        	if (effectId != -1) {
        		actor.addEffect(BuffManager.findBuff(effectId));
        	}
        	actor.setXp(xp);
        	actor.setParentId(parentId);
            // The handler is told after all attributes are set but before the id is assigned.
            mActionHandler.onAction(5, actor);

            // Move the sprite to its tile position
        	if (mapX != -1 || mapY != -1) {
        		// Skipped only when both offsets are -1. Offsets are scaled by the camera size of
        		// 16 pixels, so tile (3, 2) lands at 3 and 2 times that size.
        		actor.setPosition(mapX * camera.toFloatX(16), mapY * camera.toFloatY(16));
            }
            
        	actor.setId(IdGenerator.next(actor.getType()));
        	// Placed objects are added to CityMap with the first flag true and are also put on the
        	// map.
        	CityMap.addBuilding(actor, true, false);
        	CityMap.addToMap(actor);
        }
    }

    // =========================================================================
    // DISPOSAL
    // =========================================================================
    
    /**
     * Let the camera follow the leader and reset the map layer.
     */
    public void dispose()
    {
    	// If there is a leader, the camera follows it, snaps to it and is limited to the map; the
    	// camera must already exist, so this is for after loading.
    	Actor leader = Hero.getMarker();
        if (leader != null) 
        {
            leader.setMode((byte) 1);
            camera.setTarget(leader, 1);
            camera.snapToTarget(false);
            
            centerCamera();
        }
        
        if (tileLayer != null) 
        {
            tileLayer.reset();
        }
        camera.setFrozen(false);
    }
    
    /**
     * Limit the camera to the map area.
     */
    private void centerCamera() 
    {
        if (this.camera.getTarget() != null) 
        {
            // Advancing by zero time updates the camera before the limits are set.
            this.camera.advance(0, false);
            
            int vw = Assets.getScreenWidth();
            int vh = Assets.getScreenHeight();
            // Limits run from half a screen up to the map size minus one screen. Example: a 240 ×
            // 320 screen on a 50 × 40 tile map gives lower limits of 120 and 160 and upper limits
            // of 800 − 240 = 560 and 640 − 320 = 320, before conversion to camera units.
            int hw = vw >> 1;
            int hh = vh >> 1;
            float qx = this.camera.toFloatX(hw);
            float qy = this.camera.toFloatY(hh);
            float py = this.camera.toFloatX(spawnTileX * TILE_SIZE - vw);
            float px = this.camera.toFloatY(spawnTileY * TILE_SIZE - vh);
            
            this.camera.setBounds(qx, qy, py, px);
        }
    }
    
    // =========================================================================
    // UPDATE
    // =========================================================================
    
    /**
     * Update all sprites on the map.
     * 
     * @param frameTime Frame time
     */
    public void updateSprites(int frameTime)
    {
        // Sorting runs before ticking, and setting hasUpdated lets render draw from now on.
        getSpriteManager().sortStep(getCamera());
        hasUpdated = true;

        int originalTime = frameTime;
        int repeat = 1;
        
        // Long frames are halved and the sprites ticked again until the step is at most 1000
        while (repeat != 0)
        {
            // Example: 3000 is ticked as 1500, then 750, then 750 once the step is no longer above
            // 1000, which is 3000 in all; a frame of at most 1000 is ticked once in full.
            if (frameTime > 1000)
            {
            	frameTime /= 2;
            }
            else
            {
            	repeat = 0;
            }
            
        	for (int i = 0; i < getSpriteManager().getCount(); i++)
        	{
        		Actor actor = getSpriteManager().get(i);

        		// Actors in mode 0 are not ticked, and neither is the selected object while screen
        		// 28 is shown.
        		if (actor.getMode() != 0 && (Game.getScreen() != 28 || actor != Game.getSelectedObject()))
        		{
        			actor.tick(frameTime);
        		}
        	}
        }

        int elapsed = originalTime;
        
        // Cleanup, the second tick and the camera use the full frame time, not the split steps.
        getSpriteManager().tickCleanup(elapsed);
        getSpriteManager().tickAll(elapsed);
        camera.advance(elapsed, false);
    }

    // =========================================================================
    // RENDERING
    // =========================================================================
    
    /**
     * Render the map and all sprites.
     * 
     * @param g Graphics context
     */
    public void render(GameCanvas g, boolean pro)
    {
        // Nothing is drawn until updateSprites has run since the load started.
        if (!hasUpdated) {
    	   return;
        }
        // Draw order is the background and tile layer, then GameFlow's paint, then the sprites.
        renderBackground(g, pro);

        GameFlow.paint(g);  

        getSpriteManager().renderAll(g,
        		camera);
             
        // Restore the default canvas state
        g.setRotation(0);
        // 1024 and 0xFF808080 are the scale and blend values CanvasGraphics itself reports, since
        // 0xFF808080 equals -8355712.
        g.setScale(1024, 1024);
        g.setBlendColor(0xFF808080);
    }

    /**
     * Render the background tiled image and map layer.
     * 
     * @param g Graphics context
     */
    private void renderBackground(GameCanvas g, boolean pro)
    {
        int screenW = Assets.getScreenWidth();
        int screenH = Assets.getScreenHeight();
        
        // Get camera position in screen coordinates
        int px = camera.toScreenX(0.0f);
        int py = camera.toScreenY(0.0f);

        // Render background
        background.setScroll(px, py);
        // The background is scrolled by the screen position of world point 0 so that it moves with
        // the map, and the tile layer is drawn over it.
        background.paintTiles(g);
        
        // Render map layer
        tileLayer.render(g,
        		camera, pro);
    }

    /**
     * Reset the tile renderer overlay.
     */
    public void resetOverlay() {
        // Needs the tile layer, which exists only after its load step.
        tileLayer.reset();
    }

    // =========================================================================
    // GETTERS & SETTERS
    // =========================================================================
    
    /**
     * Add an object to the sprite manager.
     * 
     * @param attachedObject Object to add
     * @return Added object
     */
    public Actor attachSprite(Actor attachedObject)
    {
    	// Returns whatever the sprite manager's add returns.
    	return spriteManager.add(attachedObject, this);
    }
    
    /**
     * Get the loaded NPC/skill object.
     * 
     * @param actorId Actor ID
     * @return NPC/skill object
     */
    public Actor getSprite(int actorId)
    {
    	// Looks up by type through findByType, not by id.
    	return spriteManager.findByType(actorId);
    }
    
    /**
     * Get the camera.
     * 
     * @return Camera instance
     */
    public WorldCamera getCamera()
    {
        return camera;
    }
    
    /**
     * Set the event handler for map callbacks.
     * 
     * @param handler Event handler
     */
    public void setEventHandler(ActionHandler handler)
    {
        this.mActionHandler = handler;
    }
    
    public void addToLayer(int spriteLayer, Actor actor)
    {
    	// The layer number is passed as the action code.
    	mActionHandler.onAction(spriteLayer, actor);
    }

    /**
     * Get the sprite manager.
     * 
     * @return Sprite manager instance
     */
    public GameObjectController getSpriteManager()
    {
        return spriteManager;
    }
    
    /**
     * Handle map view size changes.
     */
    public void onViewportChanged()
    {
        // Call after a screen size change; the camera, the background clip and the sprites are all
        // updated, so loading must be finished.
        camera.setViewSize(Assets.getScreenWidth(), Assets.getScreenHeight());
        background.setClip(Assets.getScreenWidth(), Assets.getScreenHeight());
        spriteManager.applyCamera(camera);
    }
    
    public SerialStream applyEvent(SerialStream aStream)
    {
        // Write order is the plot grid, then the GameFlow state, then the sprites; applyEventOnMap
        // reads in the same order.
        SerialStream stream = GameFlow.saveState(CityMap.writePlotGrid(aStream));
        return spriteManager.save(stream);
    }
    
    public SerialStream applyEventOnMap(SerialStream aStream)
    throws EOFException
    {
        // Reads in the order applyEvent writes, and may raise EOFException when the stream ends
        // early.
        SerialStream stream = GameFlow.loadState(CityMap.readPlotGrid(aStream, this));
        return spriteManager.load(stream, this);
    }

}
