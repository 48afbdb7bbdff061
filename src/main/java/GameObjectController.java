import java.io.EOFException;

/**
 * Manager for all active game objects.
 * Maintains a flat array of {@link Actor}s and provides batch operations for
 * updating, rendering, sorting, cleaning up and saving.
 *
 * When the camera has moved more than 12 units since the last full update
 * (or a full update was requested), every object is updated against the camera.
 * Otherwise only visible objects are updated, and the rest only now and then.
 *
 * Actors are obtained from the {@link Actor#obtain} pool and recycled
 * via {@link #clear()} or {@link #tickCleanup(int)}.
 */
public class GameObjectController {
	private Actor[] objects;
	private int count;

	/** Whether the next renderAll must update every object against the camera */
	private boolean resortNeeded;
	/** Last camera position used for distance-based staggering */
	private float lastX;
	private float lastY;
	/** Frame counter for staggering distant objects */
	private int frameCounter;
	/** Accumulator for periodic cleanup */
	private int tickAccum;

	public Actor[] getObjects() {
		return this.objects;
	}

	public GameObjectController() {
		// Starts with 30 slots; entries from count upward stay null.
		objects = new Actor[30];
		count = 0;
	}

	/**
	 * Adds an actor to the controller, growing the backing array if needed.
	 * The array grows by 10 slots when full.
	 */
	public Actor add(Actor actor, MapLoader world) {
		if (count == objects.length) {
			// Grows by 10 only when full, so the 31st add leaves 40 slots.
			Actor[] expanded = new Actor[count + 10];
			for (int i = 0; i < objects.length; i++) {
				expanded[i] = objects[i];
			}
			objects = expanded;
		}
		objects[count] = actor;
		count++;
		actor.setWorld(world);
		return actor;
	}

	/**
	 * Creates a new actor of the given type with animation frame data.
	 * Animation index 0 = idle (always required).
	 *
	 * @param type       The object type ID
	 * @param anims      Animation array where [0] = idle animation
	 * @param world      The active MapLoader
	 * @param forcePlay  If true, the new actor is released right away
	 * @return The newly created and registered actor
	 */
	public Actor createObject(byte type, int[][] anims, MapLoader world, boolean forcePlay) {
		// An empty idle animation is only logged and the actor is still created. forcePlay has no
		// effect when anims is null.
		if (anims != null && anims[0].length == 0) {
			System.err.println("[ERROR] GameObjectController.addGameObject() malformed animations. Idle missing");
		}

		Actor actor = Actor.obtain(type);
		if (anims != null) {
			actor.setFrameData(anims);
			if (forcePlay) {
				actor.release();
			}
		}
		// world must not be null; its camera may be.
		if (world.getCamera() != null) {
			actor.updateScreenPos(world.getCamera());
		}
		add(actor, world);
		return actor;
	}

	/**
	 * Copies an actor's state into a new registered object of the same type.
	 */
	public Actor cloneObject(Actor source, MapLoader world) {
		if (source == null) {
			TextBox.show(true, "[ERR] Cannot clone NULL object");
			return null;
		}
		Actor copy = Actor.obtain(source.getType());
		Actor.copyState(source, copy);
		copy.setWorld(world);
		add(copy, world);
		return copy;
	}

	/**
	 * Removes an actor from the controller. Returns true if found and removed.
	 * The backing array is compacted after removal.
	 */
	public boolean remove(Actor actor) {
		for (int i = 0; i < objects.length; i++) {
			if (actor == objects[i]) {
				// Later entries shift down one, keeping draw order; only the first match is
				// removed.
				for (int j = i; j < objects.length - 1; j++) {
					objects[j] = objects[j + 1];
				}
				objects[objects.length - 1] = null;
				count--;
				return true;
			}
		}
		return false;
	}

	/** Ticks all objects by the given delta. */
	public void tickAll(int dt) {
		for (int i = 0; i < count; i++) {
			objects[i].addFrameTicks(dt);
		}
	}

	/** Updates camera-relative screen positions for all objects. */
	public void applyCamera(WorldCamera camera) {
		for (int i = 0; i < count; i++) {
			Actor actor = objects[i];
			if (actor != null) {
				actor.updateInView(camera);
			}
		}
	}

	/** Draws all objects with back and front effect layers. */
	public void renderAll(GameCanvas canvas, WorldCamera camera) {
		boolean alpha = Game.isDrawEnabled();
		// lastX and lastY change only on forced updates, so slow panning still forces a full
		// update once total drift since then exceeds 12.
		boolean forceUpdate = resortNeeded ||
			FixedMath.approxDistance((int) camera.getX(), (int) camera.getY(),
				(int) lastX, (int) lastY) > 12;

		for (int i = 0; i < count; i++) {
			Actor actor = objects[i];
			if (actor != null) {
				int owner = actor.getObjectType();
				// Type 37 is drawn only while drawing is enabled; every other type is always
				// drawn.
				if (alpha && owner == 37 || owner != 37) {
					if (forceUpdate) {
						actor.updateInView(camera);
					} else if (frameCounter++ % 10 == 0) {
						if (actor.isVisible()) {
							actor.updateScreenPos(camera);
						} else if (actor.isDrawable()) {
							actor.updateInView(camera);
						}
					} else if (actor.isVisible()) {
						actor.updateScreenPos(camera);
					}
					actor.drawBackEffects();
					actor.render(canvas);
				}
			}
		}

		// Separate pass so front effects sit over every actor body, not just their own.
		for (int i = 0; i < count; i++) {
			Actor actor = objects[i];
			if (actor != null) {
				int owner = actor.getObjectType();
				if (alpha && owner == 37 || owner != 37) {
					actor.drawFrontEffects();
				}
			}
		}

		if (forceUpdate) {
			lastX = camera.getX();
			lastY = camera.getY();
			resortNeeded = false;
		}
	}

	/** Makes the next renderAll update every object against the camera. */
	public void markResort(Actor actor) {
		// The actor argument is not used.
		resortNeeded = true;
	}

	/** Finds the first object matching the given type ID, or null. */
	public Actor findByType(int type) {
		// Assumes no null entries below count, as do findIdle and findById.
		for (int i = 0; i < count; i++) {
			if (objects[i].getObjectType() == type) {
				return objects[i];
			}
		}
		return null;
	}

	/** Finds the first object in state 1 that is not broken, or null. */
	public Actor findIdle() {
		for (int i = 0; i < count; i++) {
			if (objects[i].getState() == 1 && !objects[i].isBroken()) {
				return objects[i];
			}
		}
		return null;
	}

	/** Finds the first object with the given id, or null. */
	public Actor findById(int id) {
		for (int i = 0; i < count; i++) {
			if (objects[i].getId() == id) {
				return objects[i];
			}
		}
		return null;
	}

	public int getCount() {
		return count;
	}

	public Actor get(int i) {
		return objects[i];
	}

	/** Sorts all objects by Y position using bubble sort. */
	public void sortByX() {
		for (int i = 0; i < count - 1; i++) {
			Actor a = objects[i];
			Actor b = objects[i + 1];
			if (b.getPosY() < a.getPosY()) {
				objects[i] = b;
				objects[i + 1] = a;
				// Restart sort from the swap point
				i -= 2;
				if (i < -1) {
					i = -1;
				}
			}
		}
	}

	/**
	 * Runs a single swap pass over non-idle neighbours, ordering by Y and
	 * then by X when the Y values are nearly equal.
	 */
	public void sortStep(WorldCamera camera) {
		for (int i = 0; i < count - 1; i++) {
			Actor a = objects[i];
			Actor b = objects[i + 1];
			// Pairs involving an idle actor are left in place; repeated calls bring the order
			// closer to sorted one pass at a time.
			if (!a.isIdle() && !b.isIdle()) {
				float nextY = b.getPosY();
				float nextX = b.getPosX();
				float currY = a.getPosY();
				float currX = a.getPosX();
				// Y values within 0.0001 count as equal and fall back to X.
				if (nextY < currY || Math.abs(nextY - currY) < 0.0001F && nextX < currX) {
					objects[i] = b;
					objects[i + 1] = a;
				}
			}
		}
	}

	/** Recycles all objects back to the Actor pool and clears the array. */
	public void clear() {
		for (int i = 0; i < count; i++) {
			Actor.recycle(objects[i]);
			objects[i] = null;
		}
		count = 0;
	}

	/**
	 * Periodically culls idle objects that are not frozen.
	 * Runs once the accumulated time reaches 1000. Pushes those objects to the
	 * end of the array, then lets {@link #compact()} recycle them.
	 */
	public void tickCleanup(int dt) {
		tickAccum += dt;
		// Leftover time is dropped: ticks of 600 and 600 trigger cleanup at 1200 and restart from
		// 0.
		if (tickAccum >= 1000) {
			tickAccum = 0;
			int shift = 0;

			for (int i = 0; i < count; i++) {
				Actor actor = objects[i];
				// Swaps the next candidate into i, parking culled actors past count while kept
				// actors keep their order. [A*, B, C*, D] with A and C culled ends as [B, D, A, C]
				// with count 2.
				if (shift > 0) {
					objects[i] = objects[i + shift];
					objects[i + shift] = actor;
					actor = objects[i];
				}
				if (!actor.isFrozen() && actor.isIdle()) {
					shift++;
					// Recheck this index, which will hold a different actor.
					i--;
					count--;
				}
			}
			compact();
		}
	}

	// --- Private helpers ---

	/** Recycles any objects still in the array beyond current count. */
	private void compact() {
		for (int i = count; i < objects.length; i++) {
			Actor actor = objects[i];
			if (actor != null) {
				Actor.recycle(actor);
				objects[i] = null;
			}
		}
	}

	// --- Serialization ---

	public SerialStream save(SerialStream stream) {
		int interactiveCount = 0;
		for (int i = 0; i < count; i++) {
			if (objects[i].isInteractive()) {
				interactiveCount++;
			}
		}

		// Layout that load reads back: count, then for each interactive actor its id, frozen flag,
		// object type and state.
		stream.writeInt(interactiveCount);
		for (int i = 0; i < count; i++) {
			Actor actor = objects[i];
			if (actor.isInteractive()) {
				stream.writeInt(actor.getId());
				stream.writeBoolean(actor.isFrozen());
				stream.writeInt(actor.getObjectType());
				stream = actor.writeState(stream);
			}
		}
		return stream;
	}

	public SerialStream load(SerialStream stream, MapLoader world) throws EOFException {
		int savedCount = stream.readInt();
		Actor target = null;

		for (int i = 0; i < savedCount; i++) {
			int id = stream.readInt();
			boolean frozen = stream.readBoolean();
			int skillType = stream.readInt();

			if (frozen) {
				// Object exists in the world, just update its state
				target = findById(id);
				if (target != null) {
					IdGenerator.observe(id);
					stream = target.readState(stream);
					target.removeEffectById(131);

					// Frozen actors must also be non-idle to go back on the map; rebuilt ones only
					// need to be active.
					if (target.isActive() && !target.isIdle()) {
						CityMap.addBuilding(target, false, false);
						CityMap.addToMap(target);
					} else {
						CityMap.removeBuilding(target, false);
					}
				} else {
					// No longer in the world: its state is read past
					Actor gone = Actor.obtain((byte) 0);
					stream = gone.readState(stream);
					Actor.recycle(gone);
				}
			} else {
				// Object is rebuilt from a clone of the skill object
				Actor skill = BuffManager.findPrototype(skillType);
				Actor clone = cloneObject(skill, world);
				clone.setId(id);
				clone.setFrozen(frozen);
				IdGenerator.observe(id);

				stream = clone.readState(stream);
				clone.removeEffectById(131);
				target = clone;

				if (target.isActive()) {
					CityMap.addBuilding(target, false, false);
					CityMap.addToMap(target);
				} else {
					CityMap.removeBuilding(target, false);
				}
			}
		}
		return stream;
	}
}
