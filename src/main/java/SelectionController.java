/**
 * Turns presses on the city map into selection actions. With nothing selected, a screen point
 * becomes a tile. An eligible building on that tile becomes the selection and opens a choice
 * dialog showing its scaled price; an empty tile is first tried as a plot to select, then as a
 * field plot to remove. While a building is selected, key events only set the static confirm and
 * cancel flags. processActions, which takes elapsed time, reads and clears those flags: confirm
 * removes the building and cancel only drops the selection. setSelected keeps effect 131 on the
 * selected actor alone.
 */
public class SelectionController {
   private Actor current;
   private MapLoader owner;
   private WorldCamera camera;
   private int tileWidth;
   private int tileHeight;
   /**
    * Static flags that input handling sets; processActions clears them when it acts on them.
    */
   public static boolean actionRequested = false;
   public static boolean cancelRequested = false;
   public static boolean selectionChanged = false;
   public static int selectedIndex = -1;

   public SelectionController(MapLoader owner) {
      this.owner = owner;
      this.camera = owner.getCamera();
      this.tileWidth = 16;
      this.tileHeight = 16;
   }

   /**
    * Presses are ignored while a building is selected. Pixels are converted to tiles with the
    * fixed 16 by 16 tile size.
    */
   public void onPointerPressed(int x, int y) {
      if (this.getSelected() == null) {
         WorldCamera cam = this.getCamera();
         int tileX = cam.toTileX(x, this.getTileWidth());
         int tileY = cam.toTileY(y, this.getTileHeight());
         // An enabled button on the tile takes precedence, so neither building nor plot handling
         // runs there.
         if (!CityMap.isButtonEnabled(tileX, tileY)) {
            Actor building = CityMap.getBuildingOrNull(tileX, tileY);
            if (building != null && building.isActive()) {
               // Broken buildings, type 6 and state 5 are not selectable, and pressing one leaves
               // the selection empty.
               if (!building.isBroken() && building.getType() != 6 && building.getState() != 5) {
                  this.setSelected(building);
                  int anim = building.getNameText();
                  UiLayout.showChoiceDialog(UiLayout.getText(anim), this.computeCost(building), building.getState() == 3);
                  selectionChanged = true;
                  UiLayout.setBarShown(false);
                  UiLayout.setVisible(false);
                  Game.requestRedraw();
               } else {
                  this.setSelected((Actor)null);
               }
            } else {
               // Plot selection is tried first; only if it fails is the tile tried as a removable
               // field plot, which spawns the plot price effect at the world point.
               boolean handled = CityMap.selectPlot(tileX, tileY);
               if (!handled) {
                  float worldX = cam.toWorldX(x);
                  float worldY = cam.toWorldY(y);
                  handled = CityMap.removeFieldPlot(tileX, tileY);
                  if (handled) {
                     GameFlow.spawnEffect(GameFlow.getPlotPrice(), -1, worldX, worldY, this.getOwner(), false);
                  }
               } else {
                  MapMarkers.markTileWithSprite(tileX, tileY);
               }

               if (handled) {
                  this.getOwner().resetOverlay();
               }

            }
         }
      }
   }

   public void onKeyEvent(int action, int type, int keyCode) {
      // Key code 53 is MIDP KEY_NUM5. Type 0 with that key, or type 3 with action 0, acts as a
      // press at the camera cursor when nothing is selected. KEY_NUM5 confirms when something is.
      if (type == 0 && keyCode == 53 || type == 3 && action == 0) {
         if (this.getSelected() == null) {
            this.onPointerPressed(Camera.getX(), Camera.getY());
         } else if (type == 0 && keyCode == 53) {
            actionRequested = true;
         }
      }

      if (type == 3 && this.getSelected() != null) {
         if (action == 2) {
            actionRequested = true;
         } else if (action == 7) {
            cancelRequested = true;
         }
      }

   }

   /**
    * Intended to run every update; it always returns 0. A selected building that has reached state
    * 5 is dropped from the selection.
    */
   public int processActions(int elapsed) {
      Actor selected = this.getSelected();
      if (selected != null) {
         if (selected.getState() != 5) {
            boolean adjust = false;
            // Removing a state 4 building whose mode is not 3 also takes its bonus from other
            // buildings and recomputes the community bonus.
            if (selected.getState() == 4 && selected.getMode() != 3) {
               adjust = true;
            }

            UiLayout.updateDialog(elapsed);
            if (actionRequested) {
               actionRequested = false;
               UiLayout.confirmPressed = false;
               selectionChanged = false;
               // Effects and markers still read the building here, so they must run before it is
               // idled and removed from the map; clearing the selection afterwards strips effect
               // 131 from it.
               GameFlow.spawnEffectAt(selected);
               MapMarkers.markArea(selected);
               if (adjust) {
                  this.adjustOthers(selected);
               }

               selected.setIdle();
               CityMap.removeBuilding(selected, true);
               this.setSelected((Actor)null);
               if (adjust) {
                  MenuScreen.updateCommunityBonus();
               }

               Camera.enabled = true;
               Game.requestRedraw();
            } else if (cancelRequested) {
               cancelRequested = false;
               UiLayout.cancelPressed = false;
               selectionChanged = false;
               this.setSelected((Actor)null);
               Camera.enabled = true;
               Game.requestRedraw();
            }
         } else {
            this.setSelected((Actor)null);
         }
      }

      return 0;
   }

   /**
    * Walks the world's actor list from the end and subtracts the removed building's bonus from
    * every actor in state 1.
    */
   private void adjustOthers(Actor removed) {
      GameObjectController actors = removed.getWorld().getSpriteManager();

      for(int i = actors.getCount() - 1; i >= 0; --i) {
         Actor other = actors.get(i);
         if (other.getState() == 1) {
            other.setRentBonus(other.getRentBonus() - removed.getBonus(), false);
         }
      }

   }

   public void drawSelection(GameCanvas canvas, boolean withPanel) {
      Actor selected = this.getSelected();
      if (selected != null && selected.getState() != 5) {
         this.keepHighlight(selected);
         if (withPanel && GameFlow.panelOpen) {
            UiLayout.paintDialog(canvas);
         }
      }
   }

   public void draw(GameCanvas canvas) {
      this.drawSelection(canvas, false);
   }

   public void drawOverlay(GameCanvas canvas) {
      if (this.getSelected() != null) {
         UiLayout.paintDialog(canvas);
      }

   }

   /**
    * The dialog shows the actor's price passed through GameFlow.scaleSize with arguments 0 and
    * true.
    */
   private int computeCost(Actor actor) {
      int cost = 0;
      return GameFlow.scaleSize(actor.getPrice(), 0, true);
   }

   /**
    * Closes the panel and clears both the selection, which drops effect 131, and the selected
    * index.
    */
   public void reset() {
      boolean hadSelection = false;
      if (this.getSelected() != null) {
         hadSelection = true;
      }

      GameFlow.panelOpen = false;
      this.setSelected((Actor)null);
      selectedIndex = -1;
   }

   /**
    * Keeps effect 125 on a selected type 5 building that has a road and is not broken. If the
    * effect is absent it is added; if its progress is above 50, the limit is subtracted with a
    * floor of 0, so progress 70 with limit 30 becomes 40 and with limit 100 becomes 0.
    */
   private void keepHighlight(Actor actor) {
      if (actor != null && actor.getType() == 5 && actor.hasRoad() && !actor.isBroken()) {
         Job effect = actor.findEffect(125);
         if (effect != null) {
            if (effect.getProgress() > 50) {
               int progress = effect.getProgress() - effect.getLimit();
               if (progress < 0) {
                  progress = 0;
               }

               effect.setProgress(progress);
            }
         } else {
            actor.addEffect(BuffManager.findBuff(125));
         }
      }

   }

   /**
    * The old actor loses effect 131 before the new one gains it, so selecting the same actor again
    * removes the effect and then adds it back.
    */
   protected void setSelected(Actor actor) {
      if (this.getSelected() != null) {
         this.getSelected().removeEffectById(131);
      }

      if (actor != null) {
         actor.addEffect(BuffManager.findBuff(131));
      }

      if (this.current != null && actor == null) {
      }

      this.current = actor;
   }

   protected MapLoader getOwner() {
      return this.owner;
   }

   protected Actor getSelected() {
      return this.current;
   }

   protected WorldCamera getCamera() {
      return this.camera;
   }

   protected int getTileWidth() {
      return this.tileWidth;
   }

   protected int getTileHeight() {
      return this.tileHeight;
   }
}
