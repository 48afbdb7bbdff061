/*
 * Keeps the city's tile grids as static state: a building grid whose cells point at the Actor
 * covering them, a plot grid of road (kind 1) and field (kind 2) MacroInfo tiles, and a grid of
 * terrain tiles that reject building. runPhase fills these in stages 0 to 6, and
 * writePlotGrid/readPlotGrid save and restore the plot grid. Each road plot holds a distance in
 * its index: 0 next to the pending building, one more per linked road step, and -1 when no path
 * exists. Placing, removing or rebuilding roads re-propagates these distances and reports them to
 * adjacent buildings through linkRoad. Rent-bonus and inhabitant queries share one resumable scan
 * cursor, so setScanArea must come first and starting another scan midway loses the current one.
 */
import java.io.EOFException;

public class CityMap {
  /**
   * Building whose orthogonally adjacent road plots become distance seeds with cost 0; set by
   * rebuildPlots and read by placeRoadPlot.
   */
  private static Actor pendingBuilding;
  /**
   * Indexed [x][y]; a multi-tile actor is stored in every cell of its footprint, so several cells
   * can share one reference.
   */
  private static Actor[][] buildings;
  private static MacroInfo[][] plotBackup;
  /**
   * Indexed [x][y]; a null cell has no plot, and kind 1 cells use getIndex() as their road
   * distance.
   */
  private static MacroInfo[][] plots;
  private static boolean[][] unbuildable;
  private static Sprite roadSprite;
  private static Sprite fieldSprite;
  private static Sprite grassSprite;
  private static Sprite iconSprite;
  private static Sprite overlaySprite;
  /**
   * Raised by placeFieldPlot, lowered by placeRoadPlot when it replaces a non-road plot and by
   * removeFieldPlot, and overwritten with the stored field count by readPlotGrid.
   */
  private static int plotCount;
  private static Actor centerBuilding;
  /**
   * Buff jobs looked up lazily by id and used as per-scan marker effects in searchBuildings; they
   * are kept across reset().
   */
  private static Job buildingFilter;
  private static Job inhabitantFilter;
  /**
   * Scan rectangle in tile coordinates plus the cursor inside it, shared by nextBuildingOfType and
   * countInhabitants.
   */
  private static int scanX;
  private static int scanY;
  private static int scanWidth;
  private static int scanHeight;
  private static int cursorX;
  private static int cursorY;
  /**
   * Road tile picked by selectPlot; hasPendingPick makes removePendingPlot act at most once per
   * pick.
   */
  private static int selectedX;
  private static int selectedY;
  private static boolean hasPendingPick;
  
  /**
   * Drops the grids and sprites so the next runPhase pass allocates and loads them again; scan
   * state, filters, selection and plotBackup are left untouched.
   */
  public static void reset() {
    pendingBuilding = null;
    buildings = (Actor[][]) null;
    plots = (MacroInfo[][]) null;
    unbuildable = (boolean[][]) null;
    roadSprite = null;
    fieldSprite = null;
    grassSprite = null;
    iconSprite = null;
    overlaySprite = null;
    plotCount = 0;
  }
  
  /**
   * Stages are meant to run in order: stage 1 sizes the building grid, stage 2 creates the plot
   * grid and its sprites, stage 6 fills the terrain flags that canBuildOn and isBuildBlocked read.
   * Values outside 0 to 6 do nothing.
   */
  public static void runPhase(int initStage) {
    switch (initStage) {
      case 0:
        GameData.prepareTerrain();
        break;
      case 1:
        allocateBuildings(MapLoader.spawnTileX, MapLoader.spawnTileY);
        break;
      case 2:
        initPlotGrid();
        break;
      case 3:
        loadOverlaySprites();
        break;
      case 4:
        GameData.prepareObjects();
        break;
      case 5:
        GameData.prepareDecorations();
        break;
      case 6:
        initBlockedTiles();
        return;
    } 
  }
  
  private static void setPendingBuilding(Actor b) {
    pendingBuilding = b;
  }
  
  /**
   * Hit-tests the tile against each buttonRects row of x, y, width, height, shifted by the grid
   * origin, on half-open ranges. For example, a row {10, 5, 3, 2} with origin (2, 0) covers x 8 to
   * 10 and y 5 to 6. The result is 40 plus the row index, or -1 when no row matches.
   */
  public static int findButtonAt(int i, int j) {
    for (int l = 0; l < GameData.buttonRects.length; l++) {
      byte b = GameData.buttonRects[l][0];
      byte b1 = GameData.buttonRects[l][1];
      byte b2 = GameData.buttonRects[l][2];
      byte b3 = GameData.buttonRects[l][3];
      int left = b - GameData.originX;
      int top = b1 - GameData.originY;
      if (i >= left && i < left + b2 && j >= top && j < top + b3)
        return 40 + l; 
    } 
    
    return -1;
  }
  
  /**
   * True only when a button covers the tile and its sign is not set; the fit and block checks
   * treat such tiles as occupied.
   */
  public static boolean isButtonEnabled(int i, int j) {
    int button = findButtonAt(i, j);
    if (button == -1)
      return false; 
    return !SignBoard.isSigned(button);
  }
  
  /**
   * Only object types 64 to 87 inclusive are stamped into the building grid.
   */
  public static void addToMap(Actor b) {
    if (b != null && b.getObjectType() >= 64 && b.getObjectType() <= 87)
      fillGrid(buildings, b); 
  }
  
  /**
   * Marks the caption-sized area centred on the actor's pixel position, widened by one tile on
   * every side, and skips cells outside the map size. The caption layout is computed first so its
   * size is known.
   */
  private static void fillGrid(Actor[][] grid, Actor b) {
    if (UiLayout.isFirstRun())
      UiLayout.layoutCaption();
    
    int width = UiLayout.getCaptionWidth();
    int height = UiLayout.getCaptionHeight();
    int cols = width / 16;
    int rows = height / 16;
    // Example: caption 48x32 at position (100, 80) gives 3 columns, 2 rows, start (4, 4), so with
    // padding the cells x 3 to 7 and y 3 to 6 are filled. The int cast truncates toward zero.
    int startX = (int)((b.getPosX() - width / 2) / 16.0F);
    int startY = (int)((b.getPosY() - height / 2) / 16.0F);
    int padX = 1;
    int padY = 1;
    
    int x0, y0;
    x0 = startX - padX;
    y0 = startY - padY;
    
    for (int row = 0; row < rows + 2 * padY; row++) {
      for (int col = 0; col < cols + 2 * padX; col++) {
        if (x0 + col < 0 || x0 + col > GameData.mapWidth - 1 || y0 + row < 0 || y0 + row > GameData.mapHeight - 1)
          continue; 
        grid[x0 + col][y0 + row] = b;
      } 
    } 
  }
  
  /**
   * Unlike getBuildingOrNull, there is no bounds or null check here.
   */
  public static Actor getBuildingAt(int i, int j) {
    return buildings[i][j];
  }
  
  /**
   * Allocates only once; later calls keep the existing grid and its contents.
   */
  private static void allocateBuildings(int w, int h) {
    if (buildings == null)
      buildings = new Actor[w][h]; 
  }
  
  /**
   * Only type-5 actors are placed; the third argument is not read.
   */
  public static void addBuilding(Actor b, boolean updateBonuses, boolean param3) {
    if (b == null || b.getType() != 5)
      return; 
    placeBuilding(buildings, b, updateBonuses);
  }
  
  /**
   * With updateBonuses, a state-1 building recomputes its own rent bonus, and a state-3 building
   * adds its bonus to every state-1 building within its range. The footprint is then stamped,
   * clipped to the map, and a building that needs a road is linked to a connected road on its
   * edge.
   */
  private static void placeBuilding(Actor[][] grid, Actor b, boolean updateBonuses) {
    if (b == null || b.getType() != 5)
      return; 
    if (grid == null)
      return; 
    if (updateBonuses)
      switch (b.getState()) {
      case 1:
        updateRentBonus(b);
        break;
      case 3:
        setScanArea(b, false);
        Actor tempActor = null;
        // Uses the resumable scan from setScanArea, so the loop must run until null to finish the
        // scan and clear its markers.
        while ((tempActor = nextBuildingOfType(1)) != null)
          tempActor.setRentBonus(tempActor.getRentBonus() + b.getBonus(), true); 
        break;
      } 
    
    for (int row = 0; row < b.getHeight(); row++) {
      for (int col = 0; col < b.getWidth(); col++) {
        if (b.getTileX() + col <= GameData.mapWidth - 1 && b.getTileY() + row <= GameData.mapHeight - 1 && b.getTileX() + col >= 0 && b.getTileY() + row >= 0)
          grid[b.getTileX() + col][b.getTileY() + row] = b; 
      } 
    } 
    
    if (b.needsRoad())
      attachToNeighbours(b); 
  }
  
  /**
   * Recomputes the bonus of each active state-1 object known to the loader's sprite manager.
   */
  public static void updateRentBonuses(MapLoader loader) {
    Actor[] objects = loader.getSpriteManager().getObjects();
    if (objects != null)
      for (int i = 0; i < objects.length; i++) {
        if (objects[i] != null && objects[i].isActive() && objects[i].getState() == 1)
          updateRentBonus(objects[i]); 
      }  
  }
  
  /**
   * The bonus starts from the community bonus, then adds the bonus of each state-3 building found
   * within 5 tiles whose range rectangle overlaps b. A provider with a longer range but no tile
   * inside that 5-tile window is not counted.
   */
  private static void updateRentBonus(Actor b) {
    setScanArea(b, true);
    Actor tempActor = null;
    for (b.setRentBonus(MenuScreen.getCommunityBonus(), false); (tempActor = nextBuildingOfType(3)) != null;) {
      if (overlapsBuilding(b, tempActor))
        b.setRentBonus(b.getRentBonus() + tempActor.getBonus(), true); 
    } 
  }
  
  /**
   * Checks the left and right columns of the footprint row by row, then the top and bottom rows,
   * excluding corners, and stops at the first linked road.
   */
  private static boolean attachToNeighbours(Actor b) {
    int tx = b.getTileX();
    int ty = b.getTileY();
    
    for (int off = 0; off < b.getHeight(); off++) {
      if (tryAttachPlot(tx - 1, ty + off, b))
        return true; 
      if (tryAttachPlot(tx + b.getWidth(), ty + off, b))
        return true; 
    } 
    
    for (int off = 0; off < b.getWidth(); off++) {
      if (tryAttachPlot(tx + off, ty - 1, b))
        return true; 
      if (tryAttachPlot(tx + off, ty + b.getHeight(), b))
        return true; 
    } 
    
    return false;
  }
  
  /**
   * Links only to a road plot whose distance is set (index above -1), which means it has a path to
   * a building.
   */
  private static boolean tryAttachPlot(int x, int y, Actor b) {
    if (!isInBounds(plots, x, y))
      return false; 
    MacroInfo plot = plots[x][y];
    if (plot != null && plot.getKind() == 1 && plot.getIndex() > -1) {
      b.linkRoad(plots[x][y]);
      return true;
    } 
    return false;
  }
  
  public static Actor[][] getBuildings() {
    return buildings;
  }
  
  public static void removeBuilding(Actor b, boolean updateBonuses) {
    if (b == null || b.getType() != 5)
      return; 
    removeFromGrid(buildings, b, updateBonuses);
  }
  
  /**
   * A state-3 building first takes its bonus back from the state-1 buildings in its range, undoing
   * placeBuilding.
   */
  private static void removeFromGrid(Actor[][] grid, Actor b, boolean updateBonuses) {
    if (b == null || b.getType() != 5)
      return; 
    if (grid == null)
      return; 
    if (updateBonuses && b.getState() == 3) {
      setScanArea(b, false);
      Actor nextActor = null;
      while ((nextActor = nextBuildingOfType(1)) != null)
        nextActor.setRentBonus(nextActor.getRentBonus() - b.getBonus(), true); 
    } 
    
    for (int row = 0; row < b.getHeight(); row++) {
      for (int col = 0; col < b.getWidth(); col++) {
        // Clears only cells that still point at b, so cells now taken by another actor keep that
        // actor.
        if (b.getTileX() + col <= GameData.mapWidth - 1 && b.getTileY() + row <= GameData.mapHeight - 1 && b.getTileX() + col >= 0 && b.getTileY() + row >= 0 && grid[b.getTileX() + col][b.getTileY() + row] == b)
          grid[b.getTileX() + col][b.getTileY() + row] = null; 
      } 
    } 
  }
  
  /**
   * Only upper bounds are checked, so callers must pass non-negative coordinates.
   */
  public static Actor getBuildingOrNull(int x, int y) {
    if (buildings != null && x < buildings.length && y < buildings[x].length)
      return buildings[x][y]; 
    return null;
  }
  
  /**
   * The rectangle is the footprint grown by the margin on every side: the building's range, or 5
   * when defaultMargin is set. Example: tile (10, 10), size 2x2, range 3 gives origin (7, 7) and
   * size 8x8, so tiles 7 to 14. The cursor is rewound to the top-left corner.
   */
  public static void setScanArea(Actor b, boolean defaultMargin) {
    if (b == null)
      return; 
    centerBuilding = b;
    int margin = b.getRange();
    if (defaultMargin)
      margin = 5; 
    scanX = b.getTileX() - margin;
    scanY = b.getTileY() - margin;
    scanWidth = b.getWidth() + (margin << 1);
    scanHeight = b.getHeight() + (margin << 1);
    cursorX = scanX;
    cursorY = scanY;
    if (buildingFilter == null)
      buildingFilter = BuffManager.findBuff(110); 
    if (inhabitantFilter == null)
      inhabitantFilter = BuffManager.findBuff(109); 
  }
  
  /**
   * Returns the next building of the given state in the current scan area, or null when the area
   * is exhausted.
   */
  public static Actor nextBuildingOfType(int type) {
    if (buildingFilter == null)
      buildingFilter = BuffManager.findBuff(110); 
    return searchBuildings(type, buildingFilter);
  }
  
  // Resumable scan around centerBuilding; once exhausted, the scan area is reset
  // and the filter effect is cleared from every matching building.
  private static Actor searchBuildings(int type, Job filter) {
    // Resumes from cursorX/cursorY; tiles off the building grid are skipped on both axes.
    Actor actorOfInterest = null;
    
    for (; cursorY < scanY + scanHeight; cursorY++) {
      if (cursorY >= buildings[0].length || cursorY <= -1)
        continue; 
      for (; cursorX < scanX + scanWidth; cursorX++) {
        if (cursorX >= buildings.length || cursorX <= -1)
          continue; 
        actorOfInterest = getBuildingOrNull(cursorX, cursorY);
        // The cursor is not advanced before returning, so the next call re-reads the same tile.
        // Because a multi-tile actor appears in many cells, the addEffect result is what decides
        // whether a cell yields its actor again.
        if (actorOfInterest != null && actorOfInterest != centerBuilding && actorOfInterest.getState() == type && actorOfInterest.addEffect(filter, true) != filter)
          return actorOfInterest; 
      } 
      
      cursorX = scanX;
    } 
    
    // The clearing pass uses the centre's range when positive and 5 otherwise, then removes the
    // marker from every matching building in that rectangle.
    int margin = 5;
    if (centerBuilding.getRange() > 0)
      margin = centerBuilding.getRange(); 
    scanX = centerBuilding.getTileX() - margin;
    scanY = centerBuilding.getTileY() - margin;
    scanWidth = centerBuilding.getWidth() + (margin << 1);
    scanHeight = centerBuilding.getHeight() + (margin << 1);
    cursorX = scanX;
    cursorY = scanY;
    
    for (; cursorY < scanY + scanHeight; cursorY++) {
      if (cursorY >= buildings[0].length || cursorY <= -1)
        continue; 
      for (; cursorX < scanX + scanWidth; cursorX++) {
        if (cursorX >= buildings.length || cursorX <= -1)
          continue; 
        actorOfInterest = getBuildingOrNull(cursorX, cursorY);
        if (actorOfInterest != null && actorOfInterest != centerBuilding && actorOfInterest.getState() == type)
          actorOfInterest.removeEffectById(filter.getKind());
      } 
      
      cursorX = scanX;
    } 
    
    // The cursor now sits past the last row, so further calls only repeat the clearing pass and
    // return null until setScanArea is called again.
    return null;
  }
  
  /**
   * Sums getLevelSlotCount over the scan area's buildings of the given state, skipping mode 3 and
   * buildings carrying any of three listed effects. setScanArea must be called first, and the loop
   * always drains the scan, which clears its markers.
   */
  public static int countInhabitants(int type, boolean verbose) {
    Actor b = null;
    int result = 0;
    
    while (true) {
      if (inhabitantFilter == null)
        inhabitantFilter = BuffManager.findBuff(109); 
      b = searchBuildings(type, inhabitantFilter);
      if (b == null)
        break; 
      if (b.getMode() == 3 || b.findEffect(134) != null || b.findEffect(138) != null || b.findEffect(140) != null)
        continue; 
      result += TrainingScreen.getLevelSlotCount(b);
      if (verbose)
        System.out.println("Building FOUND (x:" + b.getTileX() + " y:" + b.getTileY() + ") Inhabitants total:" + result); 
    } 
    
    return result;
  }
  
  public static MacroInfo[][] getPlotBackup() {
    return plotBackup;
  }
  
  /**
   * Sizes the plot grid from the map, loads the road, field and grass sprites once, then creates
   * road plots and field plots from the map's plot types in two separate sweeps.
   */
  private static void initPlotGrid() {
    int width = GameData.mapWidth;
    int height = GameData.mapHeight;
    
    if (plots == null)
      plots = new MacroInfo[width][height]; 
    if (roadSprite == null)
      roadSprite = SpriteCache.getSprite(131286, false); 
    if (fieldSprite == null)
      fieldSprite = SpriteCache.getSprite(131272, false); 
    if (grassSprite == null)
      grassSprite = SpriteCache.getSprite(131117, false); 
    
    int y, x;
    
    for (y = 0; y < height; y++) {
      for (x = 0; x < width; x++) {
        if (GameData.getPlotType(x, y) == 1)
          placeRoadPlot(x, y); 
      } 
    } 
    
    for (y = 0; y < height; y++) {
      for (x = 0; x < width; x++) {
        if (GameData.getPlotType(x, y) == 2)
          placeFieldPlot(x, y); 
      } 
    } 
  }
  
  public static MacroInfo[][] getPlots() {
    return plots;
  }
  
  /**
   * Returns the cell only when it is a road plot; field and empty cells give null. Only upper
   * bounds are checked.
   */
  public static MacroInfo getPlotAt(int x, int y) {
    MacroInfo plot = null;
    if (plots != null && x < plots.length && y < plots[x].length)
      plot = plots[x][y]; 
    if (plot != null && plot.getKind() == 1)
      return plot; 
    return null;
  }
  
  /**
   * Makes the cell a road, reusing an existing plot. Replacing a non-road plot first unlinks its
   * field neighbours and lowers plotCount.
   */
  public static void placeRoadPlot(int x, int y) {
    if (plots[x][y] == null) {
      plots[x][y] = MacroInfo.obtain(roadSprite);
    } else if (plots[x][y].getKind() == 1) {
      plots[x][y].init(roadSprite);
    } else {
      relaxPlotCosts(plots, x, y, false, false, false);
      plots[x][y].init(roadSprite);
      plotCount--;
    } 
    
    plots[x][y].setKind((byte)1);
    
    // Links the tile with every adjacent road, diagonals included, and gets the lowest set
    // distance among its four orthogonal road neighbours, or -1.
    int cost = relaxPlotCosts(plots, x, y, true, true, false);
    // A tile beside the pending building becomes a seed at 0. Otherwise it takes neighbour
    // distance plus one and spreads it. An isolated tile that touches no building stays unset.
    if (cost != -1) {
      if (isLinkable(x, y, pendingBuilding)) {
        cost = 0;
        setPlotCost(x, y, 0);
      } 
      updateRoadDistances(plots, x, y, cost);
    } else if (isLinkable(x, y, pendingBuilding)) {
      setPlotCost(x, y, 0);
      updateRoadDistances(plots, x, y, 0);
    } 
    
    Game.requestRefresh();
  }
  
  /**
   * Neighbours lose their links to the tile before reconnection starts, so the search cannot step
   * back into the tile being removed; the plot is then cleared and recycled.
   */
  public static void removePendingPlot() {
    if (hasPendingPick) {
      hasPendingPick = false;
      int x = selectedX, y = selectedY;
      
      if (plots[x][y] != null && plots[x][y].getKind() == 1) {
        int cost = relaxPlotCosts(plots, x, y, false, true, false);
        setPlotCost(x, y, -1);
        tryConnectPlot(x, y, cost, true);
        plots[x][y].setKind((byte)0);
        MacroInfo.recycle(plots[x][y]);
        plots[x][y] = null;
      } 
    } 
  }
  
  /**
   * Records the pick only for a road plot and requests a refresh; other cells return false and
   * leave any earlier pick in place.
   */
  public static boolean selectPlot(int x, int y) {
    if (plots != null && x < plots.length && y < plots[x].length && plots[x][y] != null && plots[x][y].getKind() == 1) {
      selectedX = x;
      selectedY = y;
      hasPendingPick = true;
      Game.requestRefresh();
      return true;
    } 
    return false;
  }
  
  /**
   * Direction 0 is up (y - 1), 1 right, 2 down, 3 left. The step is taken only when that link flag
   * is set, with no bounds or null check, and only a road is returned.
   */
  public static MacroInfo getNeighbourPlot(int x, int y, int dir) {
    if (plots[x][y].getKind() == 1)
      switch (dir) {
        case 0:
          if (!plots[x][y].linksUp())
            return null; 
          y--;
          if (plots[x][y].getKind() == 1)
            return plots[x][y]; 
          break;
        case 1:
          if (!plots[x][y].linksRight())
            return null; 
          x++;
          if (plots[x][y].getKind() == 1)
            return plots[x][y]; 
          break;
        case 2:
          if (!plots[x][y].linksDown())
            return null; 
          y++;
          if (plots[x][y].getKind() == 1)
            return plots[x][y]; 
          break;
        case 3:
          if (!plots[x][y].linksLeft())
            return null; 
          x--;
          if (plots[x][y].getKind() == 1)
            return plots[x][y]; 
          break;
      }  
    return null;
  }
  
  /**
   * Clears every road distance, makes b the pending building and rebuilds distances from the roads
   * touching it.
   */
  public static void rebuildPlots(Actor b) {
    int x, y;
    for (x = 0; x < plots.length; x++) {
      for (y = 0; y < plots[0].length; y++) {
        if (plots[x][y] != null && plots[x][y].getKind() == 1)
          setPlotCost(x, y, -1); 
      } 
    } 
    
    setPendingBuilding(b);
    int startX = b.getTileX();
    int startY = b.getTileY();
    int width = b.getWidth();
    int height = b.getHeight();
    
    // Corner cells of this ring touch b only diagonally, so isLinkable rejects them; edge roads
    // become seeds at 0 and link to b.
    for (x = startX - 1; x < startX + width + 1; x++) {
      for (y = startY - 1; y < startY + height + 1; y++) {
        if (x >= 0 && y >= 0 && x <= plots.length - 1 && y <= plots[0].length - 1 && plots[x][y] != null && plots[x][y].getKind() == 1 && isLinkable(x, y, pendingBuilding)) {
          setPlotCost(x, y, 0);
          b.linkRoad(plots[x][y]);
        } 
      } 
    } 
    
    // Spreading starts only after all seeds are 0, so each seed starts from 0 and later seeds are
    // not overwritten halfway.
    for (x = startX - 1; x < startX + width + 1; x++) {
      for (y = startY - 1; y < startY + height + 1; y++) {
        if (x >= 0 && y >= 0 && x <= plots.length - 1 && y <= plots[0].length - 1 && plots[x][y] != null && plots[x][y].getKind() == 1 && isLinkable(x, y, pendingBuilding))
          updateRoadDistances(plots, x, y, plots[x][y].getIndex()); 
      } 
    } 
  }
  
  /**
   * True when any orthogonal neighbour cell in the building grid holds b, compared by reference.
   */
  private static boolean isLinkable(int x, int y, Actor b) {
    if (x - 1 >= 0 && isBuildingAt(buildings, b, x - 1, y))
      return true; 
    if (x + 1 < buildings.length && isBuildingAt(buildings, b, x + 1, y))
      return true;
    if (y - 1 >= 0 && isBuildingAt(buildings, b, x, y - 1))
      return true;
    if (y + 1 < buildings[0].length && isBuildingAt(buildings, b, x, y + 1))
      return true; 
    return false;
  }
  
  private static boolean isBuildingAt(Actor[][] grid, Actor b, int x, int y) {
    if (x < grid.length && y < grid[0].length && grid[x][y] == b)
      return true; 
    return false;
  }
  
  /**
   * A non-seed tile takes dist plus one, lowered to one more than its smallest set neighbour
   * distance. The search then recurses into linked neighbours that are unset or more than one step
   * farther. Example: seed A at 0 linked to B and C, both -1: B becomes 1, then C becomes 2. A
   * second identical sweep re-checks neighbours changed by the first.
   */
  public static void updateRoadDistances(MacroInfo[][] grid, int x, int y, int dist) {
    MacroInfo neighbour = null;
    if (grid[x][y].getIndex() != 0) {
      dist++;
      setPlotCost(x, y, dist);
      for (int dir = 0; dir < 4; dir++) {
        neighbour = getNeighbourPlot(x, y, dir);
        if (neighbour != null && neighbour.getIndex() != -1)
          if (neighbour.getIndex() < dist - 1) {
            dist = neighbour.getIndex() + 1;
            setPlotCost(x, y, dist);
          }  
      } 
    } 
    
    for (int dir = 0; dir < 4; dir++) {
      neighbour = getNeighbourPlot(x, y, dir);
      if (neighbour != null && (
        neighbour.getIndex() == -1 || neighbour.getIndex() > dist + 1))
        updateRoadDistances(grid, offsetX(x, dir), offsetY(y, dir), dist); 
    } 
    
    for (int dir = 0; dir < 4; dir++) {
      neighbour = getNeighbourPlot(x, y, dir);
      if (neighbour != null && neighbour.getIndex() > dist + 1)
        updateRoadDistances(grid, offsetX(x, dir), offsetY(y, dir), dist); 
    } 
  }
  
  /**
   * Only road plots change; the four orthogonal building cells are then told about the new
   * distance.
   */
  private static void setPlotCost(int x, int y, int cost) {
    MacroInfo plot = plots[x][y];
    if (plot.getKind() == 1) {
      plot.setIndex(cost);
      if (x - 1 >= 0)
        notifyPlotChange(buildings[x - 1][y], plot); 
      if (x + 1 < buildings.length)
        notifyPlotChange(buildings[x + 1][y], plot); 
      if (y - 1 >= 0)
        notifyPlotChange(buildings[x][y - 1], plot); 
      if (y + 1 < buildings[0].length)
        notifyPlotChange(buildings[x][y + 1], plot); 
    } 
  }
  
  /**
   * When the building rejects this plot but still needs a road, it searches its edges for another
   * connected road.
   */
  private static void notifyPlotChange(Actor b, MacroInfo plot) {
    if (b != null && !b.linkRoad(plot) && 
      b.needsRoad())
      attachToNeighbours(b); 
  }
  
  /**
   * Walks outward from the tile, clearing distances, until it reaches a plot whose distance equals
   * dist or touches one. From there distances spread again. With force, the first two shortcuts
   * are skipped and neighbours already at dist are kept as anchors.
   */
  private static boolean tryConnectPlot(int x, int y, int dist, boolean force) {
    if (dist != -1 && plots[x][y].getKind() == 1 && plots[x][y].getIndex() == dist) {
      updateRoadDistances(plots, x, y, dist);
      return true;
    } 
    
    if (!force) {
      MacroInfo neighbour = null;
      for (int dir = 0; dir < 4; dir++) {
        neighbour = getNeighbourPlot(x, y, dir);
        if (neighbour != null && neighbour.getIndex() == dist) {
          updateRoadDistances(plots, x, y, dist);
          return true;
        } 
      } 
    } 
    
    // Clearing before recursing stops neighbours from using this tile's old distance.
    setPlotCost(x, y, -1);
    
    MacroInfo neighbour = null;
    for (int dir = 0; dir < 4; dir++) {
      neighbour = getNeighbourPlot(x, y, dir);
      if (neighbour != null && (!force || 
        neighbour.getIndex() != dist) && 
        neighbour.getIndex() != -1) {
        boolean connected = tryConnectPlot(offsetX(x, dir), offsetY(y, dir), dist, false);
        if (!force && connected)
          return true; 
      } 
    } 
    
    return false;
  }
  
  /**
   * offsetX and offsetY use the same direction codes as getNeighbourPlot.
   */
  private static int offsetX(int x, int dir) {
    switch (dir) {
      case 1:
        return x + 1;
      case 3:
        return x - 1;
    } 
    return x;
  }
  
  private static int offsetY(int y, int dir) {
    switch (dir) {
      case 0:
        return y - 1;
      case 2:
        return y + 1;
    } 
    return y;
  }
  
  public static Sprite getGrassSprite() {
    return grassSprite;
  }
  
  /**
   * Same lookup as getPlotAt, but for field plots.
   */
  public static MacroInfo getFieldPlotAt(int x, int y) {
    MacroInfo plot = null;
    if (plots != null && x < plots.length && y < plots[x].length)
      plot = plots[x][y]; 
    if (plot != null && plot.getKind() == 2)
      return plot; 
    return null;
  }
  
  /**
   * Only empty cells are filled; the new field is linked with neighbouring fields, diagonals
   * included, and counted in plotCount.
   */
  public static void placeFieldPlot(int x, int y) {
    if (plots != null && x < plots.length && y < plots[x].length && 
      plots[x][y] == null) {
      plots[x][y] = MacroInfo.obtain(fieldSprite);
      plots[x][y].setKind((byte)2);
      plotCount++;
      relaxPlotCosts(plots, x, y, true, false, false);
    } 
  }
  
  /**
   * Removes whatever plot the cell holds, unlinking neighbouring fields first, and lowers
   * plotCount whatever the plot's kind.
   */
  public static boolean removeFieldPlot(int x, int y) {
    if (plots != null && x < plots.length && y < plots[x].length && 
      plots[x][y] != null) {
      relaxPlotCosts(plots, x, y, false, false, false);
      MacroInfo.recycle(plots[x][y]);
      plots[x][y] = null;
      plotCount--;
      return true;
    } 
    return false;
  }
  
  private static void loadOverlaySprites() {
    if (iconSprite == null)
      iconSprite = SpriteCache.getSprite(131256, false); 
    if (overlaySprite == null)
      overlaySprite = SpriteCache.getSprite(131273, false); 
  }
  
  public static Sprite getIconSprite() {
    return iconSprite;
  }
  
  public static Sprite getOverlaySprite() {
    return overlaySprite;
  }
  
  /**
   * canBuildOn returns true for a tile that rejects the building, so the fit holds only when every
   * footprint tile returns false and the footprint lies inside the plot grid.
   */
  public static boolean canFitBuilding(Actor b) {
    int startX, endX, x;
    
    if ((startX = b.getTileX()) < 0) {
      return false;
    }
    
    if (startX + (endX = b.getWidth()) > plots.length) {
      return false;
    }
    
    int startY, endY, y;
    if ((startY = b.getTileY()) < 0) {
      return false;
    }
    
    if (startY + (endY = b.getHeight()) > plots[0].length) {
      return false;
    }
    
    for (x = startX; x < startX + endX; ++x) {
      for (y = startY; y < startY + endY; ++y) {
        if (canBuildOn(b, x, y)) {
          return false;
        }
      }
    }
    
    return true;
  }
  
  /**
   * True when the footprint lies inside the grid and at least one tile accepts the building.
   */
  public static boolean hasFreeSpace(Actor b) {
    int startX, endX, x;
    
    if ((startX = b.getTileX()) < 0)
      return false; 
    if (startX + (endX = b.getWidth()) > plots.length)
      return false; 
    int startY, endY, y;
    if ((startY = b.getTileY()) < 0)
      return false; 
    if (startY + (endY = b.getHeight()) > plots[0].length)
      return false; 
    for (x = startX; x < startX + endX; x++) {
      for (y = startY; y < startY + endY; y++) {
        if (!canBuildOn(b, x, y))
          return true; 
      } 
    } 
    return false;
  } 
  
  /**
   * A tile is blocked when its tile id has an obstacle or feature index.
   */
  private static void initBlockedTiles() {
    int width = GameData.mapWidth;
    int height = GameData.mapHeight;
    int x, y, type;
    if (unbuildable == null)
      unbuildable = new boolean[width][height]; 
    for (y = 0; y < height; y++) {
      for (x = 0; x < width; x++) {
        type = GameData.getTileId(x, y);
        if (GameData.getObstacleIndex(type) == -1 && GameData.getFeatureIndex(type) == -1) {
          unbuildable[x][y] = false;
          continue;
        } 
        unbuildable[x][y] = true;
      } 
    } 
  }
  
  /**
   * Checks both axes, using column 0 for the height of the grid.
   */
  private static boolean isInBounds(MacroInfo[][] grid, int x, int y) {
    if (x >= 0 && x < grid.length) {
      if (y >= 0 && y < grid[0].length)
        return true;
      return false;
    }
    return false;
  }
  
  /**
   * Visits the 3x3 block around (x, y). isRecursion limits it to road neighbours and computes the
   * lowest set distance among the four orthogonal ones, starting from the tile's own index.
   * Without it, only field neighbours are touched. ignoreEmpty lets any non-null neighbour through
   * when isRecursion is set. isLinking adds mirrored link flags on both tiles; otherwise only the
   * neighbour's flag is removed.
   */
  private static int relaxPlotCosts(MacroInfo[][] grid, int x, int y, boolean isLinking, boolean isRecursion, boolean ignoreEmpty) {
    int leastCost = grid[x][y].getIndex();
    for (int nx = x - 1; nx <= x + 1; nx++) {
      for (int ny = y - 1; ny <= y + 1; ny++) {
        if (!isInBounds(grid, nx, ny) || grid[nx][ny] == null)
          continue; 
        if (nx != x || ny != y)
          if (ignoreEmpty || !isRecursion || grid[nx][ny].getKind() == 1) {
            if (isRecursion || grid[nx][ny].getKind() == 2) {
              int dx = nx - x + 1;
              int dy = ny - y + 1;
              // Diagonals give an offset sum of 0 or ±2, so only the four orthogonal neighbours
              // reach this distance check.
              if (isRecursion && grid[nx][ny].getKind() == 1 && grid[nx][ny].getIndex() > -1)
                if (Math.abs(nx - x + ny - y) == 1) {
                  if (leastCost > -1 && grid[nx][ny].getIndex() < leastCost) {
                    leastCost = grid[nx][ny].getIndex();
                  } else if (leastCost == -1) {
                    leastCost = grid[nx][ny].getIndex();
                  } 
                }  
              // MASKS is indexed by offset plus one. The neighbour up-left gets MASKS[0][0] and
              // this tile the mirrored MASKS[2][2].
              if (isLinking) {
                grid[nx][ny].addFlags(MacroInfo.MASKS[dx][dy]);
                grid[x][y].addFlags(MacroInfo.MASKS[2 - dx][2 - dy]);
                continue;
              } 
              grid[nx][ny].removeFlags(MacroInfo.MASKS[dx][dy]);
            } 
          }  
      } 
    } 
    return leastCost;
  }
  
  /**
   * Compares b's footprint with other's footprint grown by other's range, on half-open ranges.
   * Example: b at x 10, width 2, against other at x 14, range 2: 10 + 2 <= 12, so no overlap; with
   * range 3 they overlap.
   */
  private static boolean overlapsBuilding(Actor b, Actor other) {
    int tx = b.getTileX();
    int ty = b.getTileY();
    int rx = b.getWidth();
    int ry = b.getHeight();
    
    int otherTx = other.getTileX() - other.getRange();
    int otherTy = other.getTileY() - other.getRange();
    int otherR = other.getWidth() + (other.getRange() << 1);
    int otherL = other.getHeight() + (other.getRange() << 1);
    
    if (tx + rx <= otherTx)
      return false; 
    if (ty + ry <= otherTy)
      return false; 
    if (otherTx + otherR <= tx)
      return false; 
    if (otherTy + otherL <= ty)
      return false; 
    return true;
  }
  
  /**
   * True means the tile rejects the building. States 1, 2 and 4 need a field without a road or an
   * active building. State 3 needs only no road and no active building. State 5 is like state 1
   * but only in tutorial state 4. Other states always reject.
   */
  private static boolean canBuildOn(Actor b, int x, int y) {
    if (unbuildable[x][y])
      return true;
    if (isButtonEnabled(x, y))
      return true; 
    boolean hasRoad = false;
    boolean hasField = false;
    
    if (plots[x][y] != null) {
      if (plots[x][y].getKind() == 1) {
        hasRoad = true;
      } else if (plots[x][y].getKind() == 2) {
        hasField = true;
      } 
    } 
    
    switch (b.getState()) {
      case 1:
      case 2:
      case 4:
        if (!hasRoad && hasField && (buildings[x][y] == null || buildings[x][y] != null && !buildings[x][y].isActive()))
          return false;
        break;
      case 3:
        if (!hasRoad && (buildings[x][y] == null || buildings[x][y] != null && !buildings[x][y].isActive()))
          return false;
        break;
      case 5:
        if (!hasRoad && hasField && (buildings[x][y] == null || buildings[x][y] != null && !buildings[x][y].isActive()) && Tutorial.getState() == 4)
          return false;
        break;
    } 
    
    return true;
  }
  
  /**
   * Checks run in order: beyond the building grid, a decoration (tileMap is indexed [y][x]),
   * blocked terrain, row 60 or below, an unsigned button, then occupancy by build type. Unlisted
   * build types are never blocked by occupancy.
   */
  public static boolean isBuildBlocked(int x, int y, int buildType) {
    Actor occupant = null;
    
    if (buildings != null && (x >= buildings.length || y >= buildings[x].length))
      return true; 
    if (GameData.getDecorationIndex(GameData.tileMap[y][x]) != -1)
      return true; 
    if (x >= 0 && x < unbuildable.length && y >= 0 && y < unbuildable[0].length && 
      unbuildable[x][y])
      return true; 
    if (y >= 60)
      return true; 
    if (isButtonEnabled(x, y))
      return true; 
    
    // An inactive type-6 occupant does not count as an occupant.
    if ((occupant = getBuildingOrNull(x, y)) != null && occupant.getType() == 6 && !occupant.isActive())
      occupant = null; 
    
    MacroInfo roadPlot = getPlotAt(x, y);
    MacroInfo fieldPlot = getFieldPlotAt(x, y);
    boolean blocked = false;
    
    switch (buildType) {
      case 1:
        blocked = (occupant != null || roadPlot != null);
        break;
      case 2:
        blocked = (occupant != null || fieldPlot != null || roadPlot != null);
        break;
      case 3:
      case 6:
      case 4:
        blocked = (fieldPlot == null || occupant != null || roadPlot != null);
        break;
      case 5:
        blocked = (occupant != null || roadPlot != null);
        break;
    } 
    
    return blocked;
  }
  
  public static int getPlotCount() {
    System.out.println("getPlotCount() " + plotCount);
    return plotCount;
  }
  
  /**
   * Writes height then width as bytes, then the field count and the total count of non-empty
   * plots, then each plot in row order as x, y, an is-road flag and the plot's own state.
   */
  public static SerialStream writePlotGrid(SerialStream output) {
    output.writeByte(plots[0].length);
    output.writeByte(plots.length);
    int fieldCount = 0;
    int totalCount = 0;
    
    int y;
    for (y = 0; y < plots[0].length; y++) {
      for (int x = 0; x < plots.length; x++) {
        if (plots[x][y] != null && plots[x][y].getKind() != 0) {
          if (plots[x][y].getKind() == 2)
            fieldCount++; 
          totalCount++;
        } 
      } 
    } 
    
    output.writeInt(fieldCount);
    output.writeInt(totalCount);
    
    for (y = 0; y < plots[0].length; y++) {
      for (int x = 0; x < plots.length; x++) {
        if (plots[x][y] != null && plots[x][y].getKind() != 0) {
          output.writeByte(x);
          output.writeByte(y);
          output.writeBoolean((plots[x][y].getKind() == 1));
          output = plots[x][y].writeState(output);
        } 
      } 
    } 
    
    return output;
  }
  
  /**
   * Reads the format of writePlotGrid in the same order. The stored field count becomes plotCount,
   * and any non-road entry comes back as a field using the sprites from stage 2.
   */
  public static SerialStream readPlotGrid(SerialStream input, MapLoader loader) throws EOFException {
    if (input != null) {
      byte sizeY = input.readByte();
      byte sizeX = input.readByte();
      plotCount = input.readInt();
      int entries = input.readInt();
      
      int i, j, x, y;
      if (plots != null) {
        for (i = 0; i < plots[0].length; i++) {
          for (j = 0; j < plots.length; j++) {
            if (plots[j][i] != null) {
              MacroInfo.recycle(plots[j][i]);
              plots[j][i] = null;
            } 
          } 
        } 
      }
      
      // The new grid takes its size from the stream, not from the map size.
      plots = new MacroInfo[sizeX][sizeY];
      
      for (i = 0; i < entries; i++) {
        x = input.readByte();
        y = input.readByte();
        
        if (input.readBoolean()) {
          plots[x][y] = MacroInfo.obtain(roadSprite);
          plots[x][y].setKind((byte)1);
        } else {
          plots[x][y] = MacroInfo.obtain(fieldSprite);
          plots[x][y].setKind((byte)2);
        } 
        input = plots[x][y].readState(input);
      } 
    } 
    
    // Runs even when input is null, in which case the plot grid is left unchanged.
    loader.resetOverlay();
    
    return input;
  }
}
