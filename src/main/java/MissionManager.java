/*
 * Tracks progress for the fixed set of missions in raw and drives a two-state screen for browsing
 * them and claiming their rewards. Game events arrive through onGameEvent and checkValueMissions
 * and go to updateProgress. updateProgress bumps a per-row counter, and on reaching the target
 * onMissionComplete moves the box to mode 3 and activates dependent missions. updateBtns orders
 * the boxes into claimable, mode 1 and mode 2 groups for banner navigation. press_key only sets
 * flags that update consumes, and paint draws whichever state is current. All state is static.
 * init must run before update, paint or updateBtns, because index_of reads the missionID table
 * built there; save and load carry the counters, claim flags and the candidate and item slots.
 */
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

public class MissionManager {
    /**
     * 0 is the mission list and 1 is the reward screen; update, paint, refreshSofts and press_key
     * act only on these two values.
     */
    private static int currentDrawState =0;
    /**
     * paint does nothing until init has finished.
     */
    private static boolean initDone=false;
    // id, parent id, required hero level, target count, threshold, value, icon index, icon mask index
    public static int [][] raw=
    {
	    {2,-1,  1,      1,      0,      35000,  56,    57},
	    {28,2,  1,      1,      0,      25000,  104,   105},
	    {18,2,  1,      1,      3,      30000,  84,    85},
	    {19,18, 1,      1,      10,     35000,  86,    87},
	    {20,19, 1,      1,      16,     60000,  88,    89},
	    {23,-1, 1,      1,      12,     25000,  94,    95},
	    {24,23, 1,      1,      16,     60000,  96,    97},
	    {7,-1,  1,      1,      0,      35000,  62,    63},
	    {25,7,  1,      1,      30,     40000,  98,    99},
	    {8,-1,  1,      1,      0,      35000,  64,    65},
	    {21,8,  1,      1,      12,     35000,  90,    91},
	    {29,8,  1,      50,     0,      55000,  106,   107},
	    {10,-1, 1,      2,      0,      35000,  68,    69},
		{11,-1, 13,     3,      0,      40000,  70,    71},
	    {12,-1, 24,     1,      0,      40000,  72,    73},
	    {13,-1, 6,      1,      0,      40000,  74,    75},
	    {16,-1, 23,     3,      0,      250000, 80,    81},
	    {17,-1, 3,      1,      0,      35000,  82,    83},
	    {26,-1, 18,     1,      90,     50000, 100,   101},
	    {5,-1,  1,      2,      0,      40000,  58,    59},
	    {6,5,   1,      20,     0,      50000,  60,    61},
	    {30,-1, 4,      10,     0,      30000, 108,   109},
	    {31,30, 4,      50,     0,      35000, 110,   111},
	    {32,31, 4,      100,    0,      40000, 112,   113},
	    {33,32, 4,      200,    0,      45000, 114,   115},
	    {34,-1, 20,     1,      0,      55000, 116,   117},
	    {37,-1, 10,     1,      1000000,   35000, 122,   123},
	    {35,-1, 10,     1,      10000000, 125000, 118,   119},
	    {38,-1, 1,      1,      1000000,35000,    124,   125},
	    {39,38, 1,      1,      5000000,55000,    126,   127},
	    {40,39, 1,      1,      10000000,125000,  128,   129},
	    {36,-1, 17,     1,      6,      200000,   120,   121},
	    {100,-1, 1,     10,      0,      50000,   130,   131},
	};
    
    // maps a mission id to its row in raw
    private static int[] missionID;
    
    /**
     * Five candidate slots, where -1 means empty; filled by addCandidate and written by save and
     * read by load.
     */
    private static int[] indices;
    /**
     * Id of the mission whose reward screen is open; read when the reward is confirmed in state 1.
     */
    private static int goalId;
    /**
     * One box per raw row, at the same index, so missionID lookups also address this array.
     */
    private static PopupBox[] missions;
    
    /**
     * Three slots of distinct ids counted toward mission 36, where -1 means empty.
     */
    private static int[] itemID;
    /**
     * Ids of unclaimed mode 3 boxes; like btnActive and btnLocked it is filled from the front and
     * ends at the first -1.
     */
    private static int[] btnList;
    private static int[] btnActive;
    private static int[] btnLocked;
    /**
     * Navigation order used by the banners; boxId indexes it. Its capacity of 3*raw.length leaves
     * trailing -1 entries, so the boxId+1 look-ahead in press_key stays in bounds.
     */
    private static int[] btnToItem;
    
    /**
     * Progress per raw row, complete once it reaches raw[row][3]; allocated only when null so that
     * values from load survive init.
     */
    private static int[] counterList;
    private static boolean[] boxFlags;  
    /**
     * True once a row's reward has been paid; isClaimed reads it and init restores mode 4 from it.
     */
    private static boolean[] claim;
    
    private static FrameData allCompletedBox;
    private static Sprite imDoor;
    private static Sprite imWaitAnm;
    private static String[] waitingLines;
    private static NumberLabel rewardDrawer;
  
    /**
     * Reward-screen positions set by layoutRewardScreen: door at (cox,coy), wrapped text at
     * (cx,cy), waiting animation at (cwx,cwy).
     */
    private static int cx = 0,cy = 0,cox = 0,coy = 0,cwx = 0,cwy = 0;
    /**
     * Index into btnToItem of the box on screen, clamped by updateBtns.
     */
    private static int boxId=0;
    private static int btnGroupCount;
    
    private static String title,title2,title3,title4,waitingInfo;
    /**
     * press_key sets this and update consumes it, so box selection is handled on the next update
     * tick rather than inside the key callback.
     */
    private static boolean buttonPressed;
    private static boolean rewardConfirmed;
    public static int numCompleteBox = 0;
    /**
     * True when updateBtns finds no box in mode 1, 2 or 3, so the all-completed dialog replaces
     * the banner list.
     */
    private static boolean diableMenuEnabled = false;
    /**
     * Makes the next update call refreshSofts once.
     */
    private static boolean updateRequired = false;

    public static int getState(){
    	return currentDrawState;
    }
   
    /**
     * Entering state 1 restarts the waiting animation; any state change requests a soft-key
     * refresh.
     */
    public static void updateBoxState(int state){
    	if(state==1 && imWaitAnm!=null)
    		imWaitAnm.play(0, -1, false);
    	currentDrawState = state;
    	updateRequired = true;
    }
    public static FrameData get_FrameData(){
    	return allCompletedBox;
    }
    /**
     * Drops every per-mission array so the next init or load rebuilds them; the sprites and
     * strings are kept.
     */
    public static void reset()
    {
    	currentDrawState =0;
    	boxId = 0;
    	indices = null;
    	itemID = null;
    	missionID = null;
    	missions = null;
    	btnList = null;
    	btnActive = null;
    	btnLocked = null;
    	btnToItem = null;           
    	counterList = null;
    	boxFlags = null;
    	claim = null;
    	allCompletedBox = null;
    	numCompleteBox = 0;
    	initDone = false;
    }
    
    /**
     * Builds the id lookup and one box per raw row, then replays saved progress. Slot arrays and
     * counters are only allocated when null, so load may run before init.
     */
    public static void init()
    {
    	PopupBox.initResources();
    	int size = 5;
    	
    	if (indices == null)
        {
            indices = new int[size];
            for (int x = 0; x < size; x++)
            {
                indices[x] = -1;
            }
        }
    	int temp = 3;
    	if(itemID == null){
    		    itemID = new int[temp];
    	        for (int x = 0; x < temp; x++)
    	        	itemID[x] = -1;
    	}

        // Starts with raw.length+1 entries of -1 and grows below when an id does not fit; ids
        // absent from raw stay -1.
        missionID = new int[raw.length+1];
        for (int i = 0; i < missionID.length; i++) missionID[i] = -1;
        missions = new PopupBox[raw.length];
        btnList = new int[raw.length];
        btnActive = new int[raw.length];
        btnLocked = new int[raw.length];
        // Three times the row count, leaving room for the trailing -1 sentinels that navigation
        // relies on.
        btnToItem = new int[3*raw.length];
        if (counterList == null){
        	counterList = new int[raw.length];
        }
        if (boxFlags == null){
        	boxFlags = new boolean[raw.length];
        }
        if (claim == null){
        	claim = new boolean[raw.length];
        }

        title = UiLayout.getText(211);
        title2 = UiLayout.getText(218);
        title3 = UiLayout.getText(219);
        for (int i = 0; i < raw.length; i++)
        {
        
            // Grows the lookup to id+1 entries, padding the new slots with -1. For example, id 100
            // enlarges the 34-entry table to 101.
            if (raw[i][0] >= missionID.length)
            {
                int[] copy =  new int[raw[i][0]+1];
                for (int k = missionID.length; k < copy.length; k++) copy[k] = -1;
                System.arraycopy(missionID,0, copy, 0, missionID.length);
                missionID = copy;
                
            }
            missionID[raw[i][0]] = i;
            missions[i] = new PopupBox(raw[i][0], raw[i][6],raw[i][7],raw[i][5],0,raw[i][3],raw[i][2],raw[i][1]);
            // Root missions whose level requirement is met start in mode 1.
            if(raw[i][1] == -1 && raw[i][2] <= Hero.getLevel()){
            	missions[i].setMode(1);
            }
            
        }
        // Completion is applied before the claim check, so a claimed mission first gets mode 3 and
        // then ends in mode 4.
        for (int i = 0; i <missions.length; i++)
        {
            PopupBox m = missions[i];
            
            if (MissionManager.isComplete(m.getItemId()))
            {
                onMissionComplete(m.getItemId());
            }
            if (MissionManager.isClaimed(m.getItemId()))
            {
                markCompleted(m);
            }
        }
        
        // Sprites are loaded only once and survive reset.
        if(imDoor == null){
        	imDoor = UiLayout.getSprite(0x200C0);
        }
        if(imWaitAnm == null){
        	imWaitAnm = UiLayout.getSprite(0x20030);
        }
        waitingInfo = UiLayout.getText(0xd7);
    	
        
        initDone = true;
    }
    
    // lays out the reward screen: door sprite and wrapped text at the top, waiting animation centred below
    private static void layoutRewardScreen(int reward) {
    	int screenW = Assets.getScreenWidth();
    	int screenH = Assets.getScreenHeight();
    	int top = DCmDollars.getTitleLabel().getLineHeight()+16;
    	title4 = TextStore.getText(0x122);
    	cox = 8;
    	coy = top;
    	int wh = imWaitAnm.getBottomBound();
    	int ww = imWaitAnm.getRightBound();
    	// The wrap width leaves the door width plus three 8-pixel gaps out of the cell width.
    	waitingLines = FrameData.wrapText(waitingInfo,DCmDollars.getHighlightLabel(), UiLayout.cellSizeNinety()-3*cox-imDoor.getRightBound());
    	cx = cox+imDoor.getRightBound()+8;
    	cy = top;
    	int hh = waitingLines.length*DCmDollars.getHintLabel().getLineHeight();
    	int bh = imDoor.getBottomBound();
    	int towh = bh>hh?(top+bh):(top+hh); // bottom of the door or the text, whichever is lower
    	towh += 8;
    	int total = towh+wh;
    	rewardDrawer = new NumberLabel(reward,1);
    	rewardDrawer.setRenderer(UiLayout.getPopupMenu());
    	cwy = towh;
    	cwx = screenW/2-ww/2;
    	rewardDrawer.setFlags(3);
    	// The reward number is centred on the waiting animation and is moved again below if
    	// centring applies.
    	rewardDrawer.setOffset(cwx+ww/2,cwy+wh/2);
    	// When the content is shorter than the screen, everything shifts down to centre it. For
    	// example, with screen height 320, top 30, door height 60, text height 45 and animation
    	// height 50: towh is 30+60+8=98, total is 148, and the offset is (320-148)/2=86, so coy
    	// becomes 116 and cwy becomes 184.
    	if(total<screenH){
	    	
	    	int yoffset = (screenH-total)/2;
	    	coy+=yoffset;
	    	cy+=yoffset;
	    	cwy+=yoffset;
	    	rewardDrawer.setOffsetY(cwy+wh/2);
    	}
    }


    /**
     * Releases the reward-screen text and number once the reward has been paid.
     */
    private static void clearMissionBox(){
        title4=null;
        waitingLines=null;
        rewardDrawer=null;
    }
    /**
     * Mission 39 needs 38 complete and 40 needs 39 complete, and this order lets one call satisfy
     * a chain. With money 6,000,000, mission 38 (threshold 1,000,000, target 1) completes, making
     * 39 available; 39 (5,000,000) then completes too, while 40 (10,000,000) is not reached.
     */
    public static void checkValueMissions(int money)
    {
         
        if (money >= getCost(38))
        {
            updateProgress(38);
            
        }
      
        if (money >= getCost(39))
        {
            updateProgress(39);
            
        }
      
        if (money >= getCost(40))
        {
             
            updateProgress(40);
           
        }
    }
    public static boolean initOK(){
    	return initDone;
    }
   
    /**
     * Linear search of the five candidate slots.
     */
    public static boolean hasCandidate(int candidateId)
    {
        for (int i = 0; i < 5; i++)
        {
            if (indices[i] == candidateId)
            {
                return true;
            }
        }
        return false;
    }

   
    /**
     * Fills the first empty slot; when all five are used the id is dropped.
     */
    public static void addCandidate(int candidateId)
    {
        for (int i = 0; i < 5; i++)
        {
            if (indices[i] == -1)
            {
                indices[i] = candidateId;
                return;
            }
        }
    }

    /**
     * Counts each distinct id once toward mission 9, and only while that mission is available and
     * incomplete.
     */
    private static void updateCadidate(int id)
    {
        if (!isComplete(9) && isAvailable(9))
        {
            if (!hasCandidate(id))
            {
                addCandidate(id);
                updateProgress(9);
            }
        }
    }

    
    public static boolean hasItemID(int itemId)
    {
        for (int i = 0; i < 3; i++)
        {
            if (itemID[i] == itemId)
            {
                return true;
            }
        }
        return false;
    }

    
    /**
     * True only when none of the three slots holds -1.
     */
    public static boolean isFull(){
    	
    		for (int i = 0; i < 3; i++)
            {
                if (itemID[i] == -1)
                {
                	return false;
                }
            }
    	
    	return true;
    	
    }
    
    /**
     * Fills the first empty slot and drops the id when all three are taken.
     */
    public static void addItemID(int itemId)
    {
        for (int i = 0; i < 3; i++)
        {
            if (itemID[i] == -1)
            {
                itemID[i] = itemId;
                return;
            }
        }
    }

    /**
     * Mission 36 advances only when a third distinct id fills the slots; with its target of 1 that
     * completes it. Ids seen before the mission is available are not recorded.
     */
    private static void updateProgressIfHasItemID(int id)
    {
        if (!isComplete(36) && isAvailable(36))
        {
            if (!hasItemID(id))
            {
                addItemID(id);
                if(isFull()){
                	updateProgress(36);
                }
            }
        }
    }
    
    
    
    /**
     * Rebuilds navigation: re-applies completions, buckets boxes by mode, concatenates the
     * non-empty groups in btnToItem and re-centres the banners.
     */
    public static void updateBtns(){
    	
    	int boxLength = raw.length;
        clearBtns();
        for (int i = 0; i < boxLength; i++)
        {
        	int id = missions[i].getItemId();
            if (isComplete(id))
            {
                onMissionComplete(id);
            }
        }
        int btnR = 0;
        int btnG = 0;
        int btnY = 0;
        // Mode 4 boxes, and mode 3 boxes already claimed, are left out of every list.
        for (int i=0;i<raw.length;++i) {
        	if(missions[i].getMode() == 3){
        		if(!isClaimed(missions[i].getItemId())){
	        		btnList[btnR++] = missions[i].getItemId();
        		}
        	}else if(missions[i].getMode() == 1){
        		btnActive[btnG++] = missions[i].getItemId();
        		if(counterList!=null)
        			missions[i].setCurrent(counterList[i]);
        	}else if(missions[i].getMode() == 2){
        		btnLocked[btnY++] = missions[i].getItemId();        		
        	}
        }
        // Counts groups from the first non-empty one onward. For example, with btnR=0, btnG=2 and
        // btnY=1 the count is 2, so btnToItem holds the two mode 1 ids followed by the one mode 2
        // id.
        btnGroupCount = 3;
        if(btnR == 0){
        	--btnGroupCount;
        	if(btnG == 0){
        		--btnGroupCount;
        		if(btnY == 0){
        			--btnGroupCount;
        		}
        	}
        	
        }
        // With nothing to list, the all-completed dialog is shown instead.
        if(btnR==0 && btnG == 0 && btnY == 0){
        	diableMenuEnabled = true;
        	create_all_completed_box();
        }else
        	diableMenuEnabled = false;
        if(btnGroupCount>0){
        	if(btnGroupCount == 3){
        		appendMissionIds(btnList);
        		appendMissionIds(btnActive);
        		appendMissionIds(btnLocked);
        	}else if(btnGroupCount == 2){
        		appendMissionIds(btnActive);
        		appendMissionIds(btnLocked);
        	}else if(btnGroupCount == 1){
        		appendMissionIds(btnLocked);
        	}
    	}
        // num is the count of filled entries, up to the first -1.
        int num = 0;
        while(num<btnToItem.length&&btnToItem[num]!=-1){
        	++num;
        }
        // Keeps the selection valid after a claimed box drops out. When num is 0, boxId is left
        // unchanged.
        if(boxId>=num && num>0)
        	boxId = num-1;
        UiLayout.setupBanner(Assets.getScreenWidth()/2, Assets.getScreenHeight()/2, PopupBox.getWidth(), boxId, num-1, false, false);

    }
         
    /**
     * Stops at the first -1, because the lists are filled from the front after clearBtns.
     */
    private static void appendMissionIds(int[] list){
    	for(int i=0;i<list.length;++i){
    		int tmp = list[i];
    		if(tmp== -1)
    			return;
    		appendMission(missions[index_of(tmp)]);
    	}
    }
    
    
    /**
     * Appends into the first free slot; the id is not added if no slot is free.
     */
    public static void appendMission(PopupBox P){
    
    	for(int i=0;i<btnToItem.length;++i){
    		if(btnToItem[i] == -1){
    			btnToItem[i] = P.getItemId();
    			
    			return;
    		}
    	}
    }
    
    /**
     * Resets all four lists to -1 so the fill loops and the -1 scans start empty.
     */
    public static void clearBtns(){
    	for(int i=0;i<btnList.length;++i){
    		btnList[i]= -1;
    		btnActive[i]=-1;
    		btnLocked[i]=-1;
    	}
    	for(int i=0;i<btnToItem.length;++i)
    		btnToItem[i] = -1;
    }
    
    
    /**
     * Records the claim in both flag arrays and sets mode 4, so updateBtns stops listing the box.
     * numCompleteBox grows on every call, including the replay in init.
     */
    public static void markCompleted(PopupBox m)
    {
        PopupBox popupBox = m;
        int id = popupBox.getItemId();
        MissionManager.numCompleteBox++;
        MissionManager.boxFlags[index_of(id)] = true;
        MissionManager.claim[index_of(id)] = true;
        popupBox.setMode(4);
        
    }
    /**
     * The dialog is created once and reused on later calls.
     */
    private static void create_all_completed_box(){
    	if(allCompletedBox == null){
    		Game.setDialogType(3);
    		allCompletedBox=Game.createDialog(null, TextStore.getText(0xd9), null, false, true);
    	}    	
    }
    /**
     * Refreshes the dialog only while it is the one on screen.
     */
    public static void restore_all_finished(){
    	if(diableMenuEnabled && (allCompletedBox!=null))
    		allCompletedBox.refresh();
    }
    
    /**
     * Centres the dialog. For example, a 200-pixel-wide box on a 240-pixel screen is drawn at
     * x=20.
     */
    private static void draw_all_completed_box(Graphics g){
    	int x = (Assets.getScreenWidth()-allCompletedBox.getWidth())/2;
    	int y = (Assets.getScreenHeight()-allCompletedBox.getHeight())/2;
    	
    	Game.drawFrame(g, x, y, allCompletedBox.getWidth(), allCompletedBox.getHeight(),allCompletedBox.getWidth(), allCompletedBox.getHeight());
        allCompletedBox.drawFrame(g,x,y);
    }
    public static void clearPadFlags() {
    	buttonPressed = false;
    }
    
    /**
     * Runs one frame: applies any pending soft-key refresh, then handles the input flags that
     * press_key set for the current state.
     */
    public static void update(int gameTime){
    	if(updateRequired){
    		refreshSofts();
    		updateRequired = false;	
    	}
    	
    	if(currentDrawState ==0){
    		if(diableMenuEnabled){
    			allCompletedBox.getRow(gameTime);
    		}else{
    			UiLayout.tickBanners(gameTime);
    			
    			// Mode 1 opens a dialog with the help text and mode 2 one with the detail text.
    			// Mode 3 opens the reward screen for that mission.
    			if(buttonPressed)
    			{
    				buttonPressed = false;
    				int buttonID = btnToItem[boxId];
    				int realItemIndex = MissionManager.index_of(buttonID);
    				PopupBox popupBox = MissionManager.missions[realItemIndex];
    				
    				if(popupBox.getMode() == 1 || popupBox.getMode() == 2){
    					Game.setDialogType(3);
    					if(popupBox.getMode() == 1){
    						Game.createDialog(popupBox.getText(),popupBox.getHelpText(), null, false, false);
    					}else{	
    						Game.createDialog(popupBox.getText(), popupBox.getDetail(), null, false, false);	
    					}
    					Game.requestRedraw();
    				}else if(popupBox.getMode() == 3){
    					MissionManager.goalId = buttonID;
    					layoutRewardScreen(popupBox.getReward());
    					UiLayout.hideBanners();
    					requestUpdate();
    					MissionManager.updateBoxState(1);
    				}
    			}    			
    		}
    	}else if(currentDrawState==1){
    		if(imWaitAnm!=null)
    			imWaitAnm.advance(gameTime);
    		// Pays the reward, marks the box as claimed and rebuilds the list, hides the reward
    		// marker if nothing is left to claim, returns to state 0 and saves the settings.
    		if(rewardConfirmed){
    			rewardConfirmed = false;
    			 PopupBox S = MissionManager.missions[MissionManager.index_of(MissionManager.goalId)];
    			 
    			 Hero.addMoney(S.getReward());
    			 // change mission box to "Got"
    			 markCompleted(S);
    			 MissionManager.updateBtns();
    			 refreshRewardMarker();
 				 clearMissionBox();
 				 requestUpdate();
 				 UiLayout.showBanner();
 				 MissionManager.updateBoxState(0);
 				 Settings.persist();
    		}
    	}
    }
       
    
    
    /**
     * The bottom caption depends on showString, which refreshSofts sets from the selected box's
     * mode.
     */
    public static void paint(GameCanvas g)
    {
    	
    	if(!initDone) return;
    	Game.beginPaint();	
    	if(currentDrawState==0){
    		System.out.println("STATE_SCROLLINGSTATE_SCROLLING");
    		Graphics xg = g.getGraphics();
            System.out.println("mission title");
            DCmDollars.getTitleLabel().drawString(xg, title, Assets.getScreenWidth()/2, 8, 17);

            
            if(diableMenuEnabled)
            {
                System.out.println("Allcompleted Box");
                draw_all_completed_box(xg);
            }else{
            	int buttonID = btnToItem[boxId];
            	int realItemIndex = MissionManager.index_of(buttonID);
            	PopupBox m = MissionManager.missions[realItemIndex];
            	m.paint(g);
            	UiLayout.paintBanners(g);
            }
            
            // title3 is shown for mode 1 or 2 boxes and title2 for a claimable box.
            if(!showString){
            	DCmDollars.getTitleLabel().drawString(xg, title3, Assets.getScreenWidth()/2, Assets.getScreenHeight() - 50, 17);
            }else{
            	DCmDollars.getTitleLabel().drawString(xg, title2, Assets.getScreenWidth()/2, Assets.getScreenHeight() - 50, 17);
            }
            
    	}else if(currentDrawState ==1){
    		g.getGraphics();
    		System.out.println("STATE_REWARD::STATE_REWARD");
    		paintRewardScreen(g);
    	}

    		
    }
    /**
     * Needs layoutRewardScreen to have run first, because it uses the positions, wrapped lines and
     * rewardDrawer set there.
     */
    private static void paintRewardScreen(GameCanvas g){
    	Graphics c = g.getGraphics();
    	DCmDollars.getTitleLabel().drawString(g.getGraphics(),title4, Assets.getScreenWidth()/2, 8, 17);
    	imDoor.paint(c, cox, coy);
    	BitmapFont font = DCmDollars.getHighlightLabel();
    	int x = cx;
    	int y = cy;
    	// Draws each wrapped line one line height below the previous one.
    	for(int i=0;i<waitingLines.length;++i){
    		font.drawString(c, waitingLines[i], x, y, 20);
    		y += font.getLineHeight();
    	}
    	imWaitAnm.paint(c,cwx,cwy);
    	rewardDrawer.draw(g, -1, -1);
    
    }
    
    /**
     * Skips work while a dialog is open, so the dialog's soft keys are left in place.
     */
    public static void refreshSofts(){
    	if(Game.hasDialog()) return;
    	Assets.clearSoftKeys();
    	
    	if(currentDrawState ==0){
    		if(diableMenuEnabled){
    			Assets.setSoftKey(5,3);
    		}else{
    			int buttonID = btnToItem[boxId];
    			int realItemIndex = MissionManager.index_of(buttonID);
            	PopupBox m = MissionManager.missions[realItemIndex];
            	// Modes 1 and 2 get soft key 48 and mode 3 gets 46; press_key accepts either as a
            	// select. Other modes get only the key that clears.
            	switch (m.getMode())
            	{
                case 1:
                case 2:   
                	showString = false;
                	Assets.setSoftKey(5,3);
		        	Assets.setSoftKey(48,1);
		        	break;
                case 3:
                	showString = true;
	        		Assets.setSoftKey(46,1);
                	Assets.setSoftKey(5,3);
                	break;
                default:
                	break;
            	}
    		}
    	}else if (currentDrawState ==1){
    		Assets.setSoftKey(5,3);
    	}
    }
    private static boolean showString = false; 
    /**
     * In state 0, key codes 52, 53 and 54 (the number keys 4, 5 and 6) move left, select and move
     * right. In state 1, only soft key 5 confirms the reward.
     */
    public static void press_key(int dir,int type,int keyCode){
    	if (currentDrawState== 0)
    	{
    		if(diableMenuEnabled){
    			allCompletedBox.setRow(dir, type);
    		}else{    			
    			if(type == 3){
                    switch(dir){
                    case 48:
                    case 46:
                        buttonPressed = true;
                        break;
                    }
                    
                }else if(type==0){
                	// Select only counts when the left soft key currently offers an action.
                	if(keyCode == 53 && (Assets.getSoftKey(1) == 48||Assets.getSoftKey(1) == 46)){
                		buttonPressed = true;
                	}else if(keyCode == 52){
                		if(boxId>0){
	    					UiLayout.prevBanner();
	    					--boxId;
	    					requestUpdate();
                		}
    				}else if(keyCode == 54 && btnToItem[boxId+1]!=-1){
                		UiLayout.nextBanner();
                		boxId++;
                		requestUpdate();
                	}
                }
    		}
    		
    	}else if(currentDrawState==1){
    		if(type ==3){
    			if(dir ==5){
    				rewardConfirmed = true;
    			}
    		}
    	}
    }

    public static void requestUpdate()
    {
        updateRequired = true;
    }
    
    
    
    /**
     * Returns -1 for ids not in raw. Ids beyond the lookup's length are not range-checked.
     */
    private static int index_of(int missionID){
    	return MissionManager.missionID[missionID];
    }
    
    /**
     * Advances an available, incomplete mission by one. For example, mission 29 (target 50): calls
     * 1 to 49 update the displayed count, and call 50 completes it, moves it to mode 3 and returns
     * true.
     */
    public static final boolean updateProgress(int m)
    {
        int index = index_of(m);
        if (!isComplete(m) && MissionManager.isAvailable(m))
        {
        	++counterList[index];
        	if(isComplete(m)){	
        		onMissionComplete(m);
        		return true;
        	}else
        		missions[index].setCurrent(counterList[index]);
        }
        return false;
    }

    /**
     * Unknown ids count as not complete.
     */
    public static final boolean isComplete(int m)
    {
        int idx = index_of(m);
       
        if (idx == -1) return false;
        return counterList[idx] >= raw[idx][3];
    }

    /**
     * A root mission needs only the hero level; a child also needs its parent complete, though not
     * necessarily claimed.
     */
    public static final boolean isAvailable(int m)
    {
        int idx = index_of(m);
        if (idx == -1) return false;
        if (raw[idx][1] == -1)
        {
            return raw[idx][2] <= Hero.getLevel();
        }
        else 
        {
            return raw[idx][2] <= Hero.getLevel() && isComplete(raw[idx][1]);
        }
    }
    
    /**
     * m must be an id in raw; -1 would index the array out of range.
     */
    public static final boolean isClaimed(int m)
    {
        int index = index_of(m);
        return claim[index];
    }

    /**
     * Sets m to mode 3, then gives mode 1 to every incomplete root mission whose level is met and
     * to every incomplete direct child of m that meets its level. For example, completing 18
     * activates 19 once the level allows it.
     */
    private static final void onMissionComplete(int m)
    {
    	int idx = index_of(m);
    	PopupBox popupBox = missions[idx];
    	popupBox.setMode(3);
        int i = 0;
        
        for (; i < raw.length;++i)
        {
        	if(!isComplete(raw[i][0])){
        		if (raw[i][1] == -1)
        		{
        	        if (raw[i][2] <= Hero.getLevel())
        	        {
        	        	missions[i].setMode(1);
        	        }
        			
        		}else if(raw[i][2] <= Hero.getLevel() && raw[i][1] == m){
					missions[i].setMode(1);
				}

        	}    
        }
    }
    
    
    /**
     * Moves mode 2 root missions to mode 1 once the hero's level reaches their requirement; child
     * missions are left to onMissionComplete.
     */
    public static final void activateUnlockedMissions()
    {
        int c = raw.length;
        for (int i = 0; i < c;++i)
        {
            if (!isComplete(raw[i][0]) && raw[i][1] == -1  && raw[i][2] <= Hero.getLevel() && missions[i].getMode() == 2)
            {
                missions[i].setMode(1);
            }
        }
    }

    
    /**
     * Maps the actor's object type to the missions it advances. Some types also feed the candidate
     * or item-slot counters through their own distinct-id checks.
     */
    public static void onGameEvent(Actor actor)
    {
        int missionId = actor.getObjectType();
        switch (missionId)
        {
            case 2:
            	
                updateProgress(7);
                break;
            case 3:
            	
                updateProgress(13);
                break;
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            	
                updateProgress(10);
                break;
            case 30:
                updateProgress(11);
                break;
            case 33:
           
                updateProgress(12);
                break;
            case 34:
               
                updateProgress(17);
                updateProgressIfHasItemID(missionId);
                break;
            case 35:
                updateProgress(17);
                updateProgressIfHasItemID(missionId);
                break;
            case 17:
                updateProgress(2);
                updateCadidate(missionId);
                break;
            case 18:   
                updateProgress(8);
                updateCadidate(missionId);
                break;
            case 19:
                updateCadidate(missionId);
                break;
            case 20:
                updateCadidate(missionId);
                break;
            case 21:
                updateCadidate(missionId);
                break;
            case 22:
                updateCadidate(missionId);
                break;
            case 23:
                updateCadidate(missionId);
                break;
            case 24:
            	updateCadidate(missionId);
                break;
            case 25:
            	updateCadidate(missionId);
                break;
            case 26:
            	updateCadidate(missionId);
                break;
            case 36:
            	
                updateProgress(17);
                updateProgressIfHasItemID(missionId);
                break;
            case 13:
            	updateProgress(16);
            	break;
            case 5:
            	updateProgress(14);
            	break;
            case 15:
            	updateProgress(15);
            	break;
            default:
            	break;
        }
    }

    public static void reloadText()
    {
        title = UiLayout.getText(211);
        title2 = UiLayout.getText(218);
        title3 = UiLayout.getText(219);
        if(missions!=null)
        for (int i = 0; i < missions.length; i++)
        {
            missions[i].reload();
        }
        waitingInfo = UiLayout.getText(215);	
    }
    
    
    
    /**
     * Writes the count, then for each row its counter, flag and claim, then the five candidate
     * slots and the three item slots; load reads them back in the same order.
     */
    public static SerialStream save(SerialStream ds){    	
    	ds.writeInt(counterList.length);
    	for(int i=0;i<counterList.length;++i){
    		ds.writeInt(counterList[i]);
    		ds.writeBoolean(boxFlags[i]);
    		ds.writeBoolean(claim[i]);
    	}
    	for(int i=0;i<5;++i)
    		ds.writeInt(indices[i]);
    	for(int i=0;i<3;++i)
    		ds.writeInt(itemID[i]);
    		
    	return ds;
    }
    
    /**
     * Missing arrays are created, so this may run before init. The saved count must not exceed
     * raw.length; rows past the saved count keep their current values.
     */
    public static SerialStream load(SerialStream ds)throws EOFException{
    	int len = ds.readInt();
    	if(counterList == null)        
    		counterList = new int[raw.length];
      

    	if(boxFlags == null)
    		boxFlags = new boolean[raw.length];
   

    	if(claim == null)
    		claim = new boolean[raw.length];
    	
    	if(indices == null)
    		indices = new int[5];
    
        if(itemID == null)
    		itemID = new int[3];
    	
    	
    	for(int i=0;i<len;++i){
    		counterList[i] = ds.readInt();
    		boxFlags[i] = ds.readBoolean();
     		claim[i] = ds.readBoolean();
    	}
    	for(int i=0;i<5;++i)
    		indices[i] = ds.readInt();
    	for(int i=0;i<3;++i)
    		itemID[i] = ds.readInt();
    	
    	return ds;
    }
    
    /**
     * Returns threshold column 4, or 0 for ids not in raw.
     */
    public static int getCost(int missionId)
    {
    	if (MissionManager.index_of(missionId) == -1) return 0;
    	return raw[MissionManager.index_of(missionId)][4];
    }
    
    /**
     * Returns column 6, the same value init passes to PopupBox as its second argument; the id must
     * exist in raw.
     */
    public static int getNameTextId(int missionId)
    {
    	return raw[MissionManager.index_of(missionId)][6];
    }
    /**
     * Only hides the marker; it never shows it.
     */
    public static void refreshRewardMarker(){
    	if(!hasUnclaimedReward())
    		UiLayout.setMarkerShown(false);
    }

    /**
     * True when any mission is complete but not yet claimed.
     */
    public static boolean hasUnclaimedReward(){
    	for (int i = 0; i < raw.length; i++)
        {
    		int id = missions[i].getItemId();
    		if (isComplete(id) && !isClaimed(id)){
    			return true;
    		}
        }
    	return false;
    }
   
}
