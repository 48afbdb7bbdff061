/**
 * Holds the buff objects and the building prototype set. Both are built
 * through a step-based cooperative-loading routine.
 */
public class BuffManager {
	/**
	 * Sized 35: six buff slots at indices 0 to 5, then 29 extra objects at 6 to 34.
	 */
	private static Job[] buffs;
	private static int lastResult = 0;
	private static boolean active = false;
	private static boolean ready = false;
	private static int extraCount = 0;
	private static boolean slotsFilled = false;
	private static int nextSlot = 0;
	private static boolean extraFilled = false;
	private static ActionHandler pendingTarget;
	private static MapLoader prototypeSet;

	public static boolean isActive() {
		return active;
	}

	/** Clears all buff state so they can be created again. */
	public static void reset() {
		// lastResult and ready are left as they are.
		active = false;
		buffs = null;
		slotsFilled = false;
		extraFilled = false;
		nextSlot = 0;
		extraCount = 0;
		prototypeSet = null;
		pendingTarget = null;
		MapLoader.resetItemAndPhase();
	}

	public static void advance(boolean visible) {
		// Counting pass only: it stores the step total and builds nothing.
		lastResult = step(null, visible, true);
	}

	public static int getResult() {
		return lastResult;
	}

	/**
	 * Step-based cooperative init of buff objects.
	 * Each call advances the loading state machine. When countOnly is true,
	 * reports estimated step count. When false, performs one unit of work.
	 * Returns the result (steps when counting, 0 otherwise).
	 */
	public static int step(ActionHandler target, boolean visible, boolean countOnly) {
		// Each working call does at most one unit and returns 0, so the blocks below run in load
		// order; the prototype set needs pendingTarget stored first. With visible false nothing is
		// built and the call activates at once.
		int result = 0;

		// Step 0: Store target
		if (visible) {
			if (countOnly) {
				result++;
			} else if (pendingTarget == null) {
				pendingTarget = target;
				return 0;
			}
		}

		// Step 1: Allocate buff array
		if (visible) {
			if (countOnly) {
				result++;
			} else if (buffs == null) {
				buffs = new Job[35];
				GameData.onBuffsAllocated();
				return 0;
			}
		}

		// Step 2: Create the buff slots (6 in total)
		if (visible) {
			if (countOnly) {
				result += 6;
			} else if (!slotsFilled) {
				int idx = nextSlot;
				Job obj = Job.obtain();
				// Kinds 107 to 112 for slots 0 to 5.
				obj.setKind(107 + nextSlot);
				obj.setLevel(GameData.buffLevels[idx] + 4);
				obj.setLimit(GameData.buffLimits[idx]);

				if (GameData.buffNextIds[idx] != -1) {
					obj.setNextId(GameData.buffNextIds[idx]);
				}
				if (GameData.buffEndIds[idx] != -1) {
					obj.setEndId(GameData.buffEndIds[idx]);
				}

				obj.setSlot(0);
				buffs[idx] = obj;
				nextSlot++;
				if (nextSlot == 6) {
					slotsFilled = true;
					return 0;
				}
				return 0;
			}
		}

		// Step 3: Create extra skill objects (29 in total)
		if (visible) {
			if (countOnly) {
				result += 29;
			} else if (!extraFilled) {
				int idx = 6 + extraCount;
				Job obj = Job.obtain();
				// Kinds 113 to 141, which fills the rest of the 35 entries.
				obj.setKind(113 + extraCount);
				obj.setLimit(GameData.buffLimits[idx]);

				if (idx == 18) {
					obj.setPrevId(104);
				}
				if (GameData.buffEndIds[idx] != -1) {
					obj.setEndId(GameData.buffEndIds[idx]);
				}
				if (GameData.buffDrawIds[idx] != -1) {
					obj.setDrawId(GameData.buffDrawIds[idx]);
				}

				// -1 means no sprite of its own, so a fixed shared sprite id is used.
				if (GameData.buffSpriteIds[idx] != -1) {
					obj.setStream(SpriteCache.getSprite(GameData.buffSpriteIds[idx], false));
				} else {
					obj.setStream(SpriteCache.getSprite(131240, false));
				}

				// Level adjustment based on the group value
				byte grp = GameData.buffGroups[idx];
				int lvl = GameData.buffLevels[idx];
				// Lower groups get a bigger bonus: group 0 adds 4, group 3 adds 1, any other value
				// adds nothing. Level 5 in group 1 becomes 8.
				if (grp == 3) {
					lvl++;
				} else if (grp == 2) {
					lvl += 2;
				} else if (grp == 1) {
					lvl += 3;
				} else if (grp == 0) {
					lvl += 4;
				}
				obj.setLevel(lvl);

				obj.setSlot(1);
				buffs[idx] = obj;
				extraCount++;
				if (extraCount == 29) {
					extraFilled = true;
					GameData.onSkillsCreated();
					return 0;
				}
				return 0;
			}
		}

		// Step 4: Create the MapLoader object set and load it
		if (visible) {
			if (countOnly) {
				result++;
			} else if (prototypeSet == null) {
				prototypeSet = new MapLoader(pendingTarget);
				GameData.onObjectSetCreated();
				return 0;
			}

			if (countOnly) {
				result += MapLoader.countLoadSteps(true);
			} else if (!prototypeSet.isLoaded()) {
				prototypeSet.advanceLoad(true, true);
				if (prototypeSet.isLoaded()) {
					GameData.onObjectSetLoaded();
				}
				return 0;
			}
		}

		// Step 5 / Final: activate
		if (countOnly) {
			result++;
			return result;
		}
		if (visible) {
			IdGenerator.resetCounter();
		}
		active = true;
		if (visible) {
			ready = true;
		}
		return 0;
	}

	/** Finds a buff object by its kind/type identifier. */
	public static Job findBuff(int kind) {
		// Returns null both before allocation and when no entry has the kind.
		if (buffs != null) {
			for (int i = 0; i < buffs.length; i++) {
				if (buffs[i] != null && kind == buffs[i].getKind()) {
					return buffs[i];
				}
			}
		} else {
			System.out.println("WARNING: Finding Buffs when smBuffs == null");
		}
		return null;
	}

	/** Finds a prototype actor by type, activating it if not already released. */
	public static Actor findPrototype(int kind) {
		return loadPrototype(kind, true);
	}

	/**
	 * Finds a prototype object by type. If requested and the object is not
	 * already released, it is released and its mode time is set to 1.
	 * Also assigns a fresh ID and clears the frozen flag.
	 */
	public static Actor loadPrototype(int kind, boolean activate) {
		// Requires step 4 to have created prototypeSet. A fresh id is taken on every call, even
		// when activate is false.
		GameObjectController objMgr = prototypeSet.getSpriteManager();
		Actor obj = objMgr.findByType(kind);
		if (obj != null) {
			// Activate the object if requested
			if (activate && !obj.isReleased()) {
				obj.release();
				obj.setModeTime(1);
			}
			obj.setId(IdGenerator.next(obj.getType()));
			obj.setFrozen(false);
			return obj;
		}
		return null;
	}

	/** Advances active prototype objects by delta time. Expired objects get unloaded. */
	public static void tickPrototypes(int delta) {
		GameObjectController objMgr = prototypeSet.getSpriteManager();
		for (int i = 0; i < objMgr.getCount(); i++) {
			Actor obj = objMgr.get(i);
			int time = obj.getModeTime();
			// Time 0 means inactive. Once past 120000 the animations are unloaded and the timer
			// goes back to 0. A time of 1 set on activation starts this timer.
			if (time > 0) {
				if (time > 120000) {
					obj.unloadAnimations();
					obj.setModeTime(0);
				} else {
					obj.setModeTime(time + delta);
				}
			}
		}
	}
}
