/**
 * Handles taps on the town map: selects actors, opens the construction screen
 * on free plots and shows the action panel of the tapped actor.
 * <p>
 * While an actor is selected, the idle effect (id 125) is refreshed on the
 * units found around it.
 */
public class TouchController {

	/** Result returned once by {@link #update(int)}, -1 when there is none. */
	private int pendingResult = -1;

	private Actor selected;

	/**
	 * The camera tied to the controller. This is used for screen/map conversions.
	 */
	private WorldCamera map;

	private MapLoader host;
	
	private int tileWidth;

	private int tileHeight;

	private Job idleState;
	
	/**
	 * -1 when nothing is pending; set to 1 when the tapped actor is in state 1.
	 */
	public static int pendingAction = -1;
	
	/**
	 * Set by a tap that arrives while a panel is open. update() consumes it through resetTurn().
	 */
	private boolean deferred;
	
	/**
	 * Constructor for the controller.
	 */
	public TouchController(MapLoader host) {
		this.host = host;
		this.map = host.getCamera();
		this.tileWidth = 16;
		this.tileHeight = 16;
		// One Job instance, added to every unit reached by applyToAll().
		this.idleState = BuffManager.findBuff(125);
	}

	/**
	 * Modifies the selection if the current game state allows it
	 * (game states 0 and 5).
	 */
	private void selectIfTurn(Actor s) {
		if (GameFlow.getState() == 0 || GameFlow.getState() == 5)
			this.setSelected(s);
	}

	/**
	 * Clears the current selection.
	 */
	public void clearSelection() {
		boolean hadSelection = false;
		if (this.getSelected() != null) {
			hadSelection = true;
		}

		// disable player input
		GameFlow.panelOpen = false;

		// reset pointer
		this.setSelected(null);
		pendingAction = -1;
	}

	/**
	 * Applies the idle effect to the provided {@link Actor} if it is a road-linked,
	 * non-broken unit of type 5.
	 * If the unit already has the effect (125) and its progress is above 50,
	 * the progress is reduced by the effect limit.
	 * If the effect is not present, it is added.
	 */
	private void keepHighlight(Actor s) {
		if (s == null)
			return;

		if (s.getType() == 5) {
			if (s.hasRoad() && !s.isBroken()) {
				// try to retrieve effect by id
				Job state = s.findEffect(125);
				if (state != null) {
					// Progress above 50 is reduced by the limit and floored at 0. Progress 120
					// with limit 30 gives 90; progress 80 with limit 100 gives 0.
					if (state.getProgress() > 50) {
						int i = state.getProgress() - state.getLimit();
						if (i < 0) {
							i = 0;
						}
						state.setProgress(i);
						
					}
				} else {
					// otherwise add the effect
					s.addEffect(BuffManager.findBuff(125));
				}
			}
		}
		
	}

	/**
	 * Handle a tap (pointer press) at the provided screen coordinates.
	 * <p>
	 * Behavior summary:
	 * <ul>
	 *   <li>If an action is already running, the tap is remembered and handled on the next update.</li>
	 *   <li>Convert to map tile coords and try to find an actor under the pointer.</li>
	 *   <li>Select the actor, let it handle the touch, or open the construction screen on a free plot.</li>
	 * </ul>
	 * 
	 * @param xscr screen x coordinate
	 * @param yscr screen y coordinate
	 * @param b whether the tapped actor may handle the touch itself
	 */
	public void onTap(int xscr, int yscr, boolean b) {

		// a tap while an action is running is handled on the next update
		if (GameFlow.panelOpen) {
			// The tap coordinates are dropped; update() later only resets the turn.
			deferred = true;
			return;
		}

		WorldCamera map = this.getMap();
		int xtile = map.toTileX(xscr, this.getTileWidth());
		int ytile = map.toTileY(yscr, this.getTileHeight());

		Actor s = null;
		
		if(Tutorial.isFinished()){
			Actor test = CityMap.getBuildingAt(xtile, ytile);
			// Any tap on an active type-6 actor ends here. Object types 64..87 are the sign
			// actors, keys 40..63 plus 24.
			if(test!= null && test.isActive() && test.getType() == 6){
				// sign buttons
				if((test.getObjectType() >= 64) && (test.getObjectType() <= 87)){
					int temp = CityMap.findButtonAt(xtile, ytile);
					if (temp != -1){
						// Only an unbought sign whose earlier groups are fully bought can be
						// selected, so groups are bought in order.
						if(!SignBoard.isSigned(temp) && !SignBoard.hasFreeSlot(temp)){
							GameFlow.selectSign(temp);
							GameFlow.panelOpen = false;
						}
					}
				}
				return;
			}
		}
		
		// use map quads to find an actor here
		s = CityMap.getBuildingOrNull(xtile, ytile);
		
		// ignore actors that are busy
		if(s != null && s.isActive() ){
			// This nested if has no braces, so the busy checks apply only before the tutorial is
			// finished.
			if(!Tutorial.isFinished())
			if( s.getState() == 5 ||
				s.getState() == 3 ||
					(s.getState() == 1 && s.isBroken()) ||
					s.findEffect(111) != null && Tutorial.getState() != 27){
				return;
			}
		}
		
		// don't allow player to edit something that has no road
		if(s!=null && s.isActive() && !s.hasRoad()){
			return;
		}
		
		
		// act on a hostile unit with a tap
		if(s!=null && s.isActive()&& s.getMode() == 3){
			// Mode 3 actors are handled before construction and selection, and bypass the
			// Game.getNextScreen() check.
			executeAction(s);
			TouchController.pendingAction = -1;
			deferred = false;
			GameFlow.panelOpen = true;
			if (s.getState() == 1)
				TouchController.pendingAction = 1;
			
			return;
		}
		
		// construction
		if(GameFlow.getState() == 0 && getSelected() == null && CityMap.getPlots()[xtile][ytile] != null){
			if(CityMap.getPlots()[xtile][ytile].getKind() == 2 && (CityMap.getBuildings()[xtile][ytile] == null || !CityMap.getBuildings()[xtile][ytile].isActive())){
				
				if(Tutorial.isFinished() && !Camera.isOverSign()){
					MapController.pendingX = xtile;
					MapController.pendingY = ytile;
					
					Game.setPendingBuildShop(true);
					return;
				}
			}
		}
		
		
		// select another actor
		if (s!= null && s.isActive()) {
			if( b){
				// If handleTouch returns true, the tap is consumed and nothing is selected.
				if(s.handleTouch(xscr, yscr)){
					return;
				}
				
			}
			
			// outside the finished town only hostile actors can be picked
			if(!Tutorial.isFinished() && s.getMode() != 3)return;
			
			// Selection only happens in state 0 while no next screen is pending.
			if(GameFlow.getState() == 0 && Game.getNextScreen() == -1){
				this.executeAction(s);
				GameFlow.panelOpen = true;
				Camera.enabled = false;
				this.selectIfTurn(s);
				pendingAction = -1;
				deferred = false;
				
				if(s.getState() == 1) {
					TouchController.pendingAction = 1;
					Camera.enabled = false;
					
					Game.requestRedraw();
				}
			}
		}

	}

	/**
	 * Draws the action panel of the selected actor.
	 * 
	 * @param g graphics context
	 * @param drawPanel whether the panel may be drawn
	 */
	public void paint(GameCanvas g, boolean drawPanel) {
		Actor s = getSelected();
		if (s != null && s.getState() != 5) {
			keepHighlight(s);
			if (drawPanel && GameFlow.panelOpen) {
				UiLayout.paintDialog(g);
			}
		}
	}

	/**
	 * Returns a cost value depending on the given level.
	 * 
	 * @param i level
	 * @return cost for this level
	 */
	public static int levelCost(int i) {
		
		
		// Step function of the level. For example, level 25 costs 313 and level 90 costs 633.
		if (i < 8)
			return 250;
		else if (i < 20)
			return 278;
		else if (i < 30)
			return 313;
		else if (i < 44)
			return 357;
		else if (i < 59)
			return 417;
		else if (i < 75)
			return 500;
		else if (i < 90)
			return 625;
		else
			return 633;
	}

	private void showConstructionDialog(String text, Actor s) {
		Game.skipNextClick = true;
		int c = s.getEarned();
		
		GameFlow.handleCommand(-100);
		UiLayout.showBadgeDialog(text, s.getDuration() - s.getCountdown(), s.getDuration(),c);
	}

	private void showRepairDialog(String b1, Actor s) {
		int tid;
		// State 2 uses text 205; every other state uses 204.
		if (s.getState() == 2) {
			tid = 205;
		} else {
			tid = 204;
		}
		
		if(Tutorial.isFinished()){
			 UiLayout.setBarShown(false);
			 UiLayout.setVisible(false);
		}

		// sound fx
		GameFlow.handleCommand(-105);
		UiLayout.showBadgeText(b1, TextStore
				.getText(tid), s.getRepairCost());
	}
	
	// refresh the idle effect on the units found around the selected actor
	protected void applyToAll(Actor s){
		if (s == null)
			return;
		if(s.getRange() <= 0)
			return;
		// nextBuildingOfType walks the area set just before; the loop ends at the first null.
		CityMap.setScanArea(s, false);
		while(true){
			s = CityMap.nextBuildingOfType(1);
			if (s==null){
				break;
			}
			if(s.hasRoad() && !s.isBroken())
				s.addEffect(idleState);
		}
	}

	/**
	 * Selection setter, moves the selection effect (131) to the new actor.
	 * 
	 * @param s new selection or null
	 */
	protected void setSelected(Actor s) {
		final Actor ac = getSelected();
		if (ac != null) {
			// Effect 131 is removed before it is added, so reselecting the same actor leaves a
			// single copy.
			ac.removeEffectById(131);
		}
		if(s!=null){
			s.addEffect(BuffManager.findBuff(131));
		}
		if (selected != null) {
			if (s == null) {
			}
		}
		selected = s;
	}

	protected Actor getSelected() {
		return selected;
	}

	/**
	 * Game time processing.
	 * @param l delta time in ms
	 */
	public int update(int l) {
		
		if(this.getSelected() != null){
			// The idle effect is refreshed on every update while an actor is selected.
			applyToAll(this.getSelected());
		}
		
		// keep up with the panel if we already handled a click
		if(GameFlow.panelOpen){
			
			Actor s = this.getSelected();
			
			// A selected actor is required whenever panelOpen is true.
			if(s.hasRoad()){
				
				UiLayout.updateDialog(l);
				
				// cancel or finished action
				if(UiLayout.cancelPressed ||					
					(s.getMode() == 3 && s.getCountdown() == 0) ||
					(s.getState() == 1 && s.getMode() == 1 && s.findEffect(111) == null) ||
					(s.getState() == 2 && s.getMode() == 1  && s.findEffect(108) == null) ){
					
					UiLayout.cancelPressed = false;
					pendingAction = -1;
					GameFlow.panelOpen = false;
					Camera.enabled = true;
					return 7;
					
				// confirmed action
				}else if(UiLayout.confirmPressed){
					
					// Confirm acts only for state 1, mode 1; in other cases confirmPressed stays
					// set.
					if(s.getState() == 1 && s.getMode() == 1){
						UiLayout.confirmPressed = false;
						pendingAction = -1;
						GameFlow.panelOpen = false;
						GameFlow.openPanel(s, true);
					}
					
				// delayed tap
				}else if(deferred){
					deferred = false;
					this.resetTurn();
				}

			}
			
		}
		if (pendingResult != -1){
			int r = pendingResult;
			pendingResult = -1;
			return r;
		}
		return 0;
	}
	
	private void resetTurn(){
		// reset any pending action
		TouchController.pendingAction = -1;
		this.clearSelection();
		GameFlow.noop();
		Game.requestRedraw();
	}

	/**
	 * Execute the action for the provided actor.
	 * <p>
	 * Initializes UI/animation and shows the panel matching the actor's
	 * mode and state.
	 */
	private void executeAction(Actor s) {
		if (s == null)
			return;

		Game.clearActionPending();
		
		// Re-enabled by update() when the panel closes.
		Camera.enabled = false;

		// default animations
		Assets.clearSoftKeys();
		Assets.setSoftKey(1, 0);

		String b1 = null;
		if (s.getNameText() > -1) {
			b1 = TextStore.getText(s.getNameText());
		}

		// Without a road, the method returns after the soft keys are set but before any dialog is
		// shown.
		if (!s.hasRoad())
			return;

		
		// display info for this actor
		UiLayout.setCurrentScreen(s);

		// Mode 3 is checked before the broken state, so a broken mode 3 actor still gets the
		// construction dialog.
		if (s.getMode() == 3) {

			if(Tutorial.isFinished()){
				 UiLayout.setBarShown(false);
				 UiLayout.setVisible(false);
			 }
			
			showConstructionDialog(b1, s);
			
			Assets.clearSoftKeys();

			Assets.setSoftKey(2, 1);
			Assets.setSoftKey(7, 3);

			return;
		}

		if(s.isBroken()){
			showRepairDialog(b1, s);
			Game.requestRedraw();
			return;
		}
		
		switch (s.getState()) {
		case 1:
			Job state = s.findEffect(111);
			if (state != null) {
				UiLayout.showTimedDialog(b1, state.getProgress(),
						TrainingScreen.getLevelMillis(s),
						TrainingScreen.getLevelIncome(s),
						TrainingScreen.getLevelXp(s),
						TrainingScreen.getLevelSlotCount(s),
						s.getRentBonus(),
						s.getContract());
			}
			break;

		case 2:
			Job state2 = s.findEffect(108);
			

			CityMap.setScanArea(s, false);
			// Income is scaled by the inhabitant count; income 30 with 4 inhabitants shows 120.
			int i = CityMap.countInhabitants(1, false);
			
			if (state2 != null) {
				UiLayout.showCountdownDialog(b1, state2.getProgress(),
						s.getLevel(), 
						s.getIncome() * i, 
						s.getXp(),
						i
						);
			}
			break;

		case 3:
			// Integer division by 100: a bonus of 250 shows as 2.
			UiLayout.showMessage(b1, s.getBonus() / 100);
			return;

		case 4:
			UiLayout.showTextDialog(b1, s.getBonus() / 100);
			break;

		case 5:
			Game.setPendingMenuScreen(true);
			break;

		default:
			break;
		}
	}
	protected WorldCamera getMap() {
		return map;
	}

	protected int getTileWidth() {
		return tileWidth;
	}

	protected int getTileHeight() {
		return tileHeight;
	}
}
