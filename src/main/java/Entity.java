import javax.microedition.lcdui.Graphics;

/**
 * One piece of the world on the 24-px grid: the player, the shadow, pick-ups, portals, doors,
 * plates, blocks and walkers. col and row are the cell a piece stands on or is moving into;
 * curCol and curRow are the cell it last arrived at.
 */
public class Entity {
  /**
   * First sprite row of each kind in the object sheet: kind 9 spins over three rows, doors have
   * open, shut and solved rows, plates up and down, and kinds 15 up one row a facing.
   */
  public static int[] spriteRows = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 16, 18, 19, 20, 24, 28, 32, 36};

  public int id;
  public int kind;
  public int col;
  public int row;
  public int curCol;
  public int curRow;
  public int pixelX;
  public int pixelY;
  public int state;
  public int param;
  public int action;
  public int arg1;
  public int arg2;
  public int link;
  public int frame;
  public int underTile;
  public boolean elevated;
  public boolean onTop;

  private int direction;
  private int timer;

  public Entity(int id) {
    this.id = id;
  }

  // Pool entities are reused level after level, so everything is reset here.
  public void place(int col, int row, int direction, int kind) {
    this.kind = kind;
    moveTo(col, row, direction);
    param = -1;
    link = -1;
    action = 0;
    arg1 = 0;
    arg2 = 0;
    timer = 0;
    // Doors start shut; drawStarCount opens them.
    frame = kind == 11 ? 1 : 0;
  }

  // The player's param carried the level's target count; it leads nowhere itself.
  public void initPlayer() {
    param = -1;
  }

  public void setDirection(int direction) {
    this.direction = direction;
  }

  public void moveTo(int col, int row, int direction) {
    this.col = col;
    this.row = row;
    curCol = col;
    curRow = row;
    pixelX = col * 24;
    pixelY = row * 24;
    this.direction = direction;
    underTile = GameCanvas.getTile(col, row);
    elevated = false;
    onTop = false;
    state = 0;
  }

  public void startMove(int direction, int tile, boolean elevated, boolean pushed) {
    Entity plate = GameCanvas.entityAt(curCol, curRow);
    if (plate != null && plate.kind == 12 && kind > 9) {
      GameCanvas.deselectEntity(plate);
      // A plate of action 64 and up stays down for good.
      if (plate.action < 64) {
        plate.frame = 0;
        GameCanvas.undoEntityEffect(plate);
      }
    }

    this.direction = direction;
    // Turned a quarter back, the column step of a facing is its row step.
    col += stepX(direction);
    row += stepX(direction + 3);
    underTile = tile;
    onTop = elevated || this.elevated;
    this.elevated = elevated;
    state = 3;
    if (pushed) {
      GameCanvas.playSound(3, 1);
    }
  }

  private static int stepX(int direction) {
    direction &= 3;
    return direction == 1 ? 1 : (direction == 3 ? -1 : 0);
  }

  public void update() {
    switch (state) {
      case 0:
        if (kind == 9) {
          // Stars spin over their three rows.
          timer = (timer + 1) % 12;
          frame = timer >> 2;
        } else if (kind == 16) {
          watchPlayer();
        } else if (kind >= 17) {
          // Walkers rest a moment on each cell and turn round where they are blocked.
          if (timer > 0) {
            --timer;
          } else if (!GameCanvas.tryMove(this, direction)) {
            direction = (direction + 2) & 3;
          }
        }
        break;
      case 1:
      case 2:
        if (--timer <= 0) {
          state = 0;
        }
        break;
      case 3: {
        int speed = this == GameCanvas.player && GameCanvas.fastMode ? 8 : 4;
        pixelX += speed * sign(col * 24 - pixelX);
        pixelY += speed * sign(row * 24 - pixelY);
        if (pixelX == col * 24 && pixelY == row * 24) {
          arrive();
        }
        break;
      }
      case 15:
      case 16:
        if (--timer > 0) {
          break;
        }
        if (GameCanvas.focusEntity == this) {
          GameCanvas.focusEntity = null;
        }
        if (state == 15) {
          state = 0;
        } else if (kind < 10) {
          GameCanvas.onEntityActivated(this);
        } else {
          GameCanvas.destroyEntity(id);
        }
        break;
      default:
        break;
    }
  }

  private static int sign(int value) {
    return value > 0 ? 1 : (value < 0 ? -1 : 0);
  }

  // The shadow takes the newest held item from the player next to it, and once caught it gives
  // the item back and vanishes.
  private void watchPlayer() {
    Entity player = GameCanvas.player;
    int distance = Math.abs(player.curCol - col) + Math.abs(player.curRow - row);
    if (param < 0 && distance == 1 && player.state != 3) {
      param = GameCanvas.popItem();
      if (param >= 0) {
        GameCanvas.playSound(8, 1);
      }
    } else if (param >= 0 && distance == 0) {
      GameCanvas.pushItem(param);
      param = -1;
      activate();
    }
  }

  private void arrive() {
    curCol = col;
    curRow = row;
    onTop = elevated;
    state = 0;
    if (kind >= 17) {
      timer = 4;
    }
    Entity player = GameCanvas.player;
    Entity placed = GameCanvas.entityAt(col, row);
    if (placed != null && placed.kind == 10) {
      Entity exit = GameCanvas.findByKind(10, placed.arg1);
      moveTo(exit.col, exit.row + 1, 2);
      GameCanvas.playSound(6, 1);
    } else if (placed != null && placed.kind == 12 && placed.frame == 0) {
      placed.frame = 1;
      GameCanvas.selectEntity(placed);
      GameCanvas.interactWith(placed);
    }

    if (this == player) {
      for (int index = GameCanvas.triggerCount; --index >= 0; ) {
        Entity item = GameCanvas.triggers[index];
        if (item.col == col && item.row == row && item.state == 0) {
          item.activate();
        }
      }
      for (int index = GameCanvas.propCount; --index >= 0; ) {
        Entity walker = GameCanvas.props[index];
        if (walker.col == col && walker.row == row) {
          caught();
        }
      }
      if (GameCanvas.getTile(col, row) == 47) {
        GameCanvas.completeLevel();
      } else if (placed != null && placed.kind == 11 && placed.param > 0) {
        GameCanvas.selectLevel(placed.param);
      }
    } else if (kind >= 17 && player.col == col && player.row == row) {
      caught();
    }
  }

  private static void caught() {
    GameCanvas.player.state = 6;
    GameCanvas.playSound(7, 1);
  }

  // Starts vanishing; at its end a pick-up takes effect and any piece leaves the world.
  public void activate() {
    state = 16;
    timer = 6;
    if (kind < 10) {
      GameCanvas.playSound(1, 1);
    }
  }

  public void appear() {
    state = 15;
    timer = 6;
  }

  public void cheer() {
    playAnimation(20);
  }

  public void bump() {
    playAnimation(4);
    GameCanvas.playSound(4, 1);
  }

  public void playAnimation(int ticks) {
    state = 2;
    timer = ticks;
  }

  public boolean occupies(int col, int row, boolean elevated, int direction) {
    return state != 16 && this.col == col && this.row == row && this.elevated == elevated;
  }

  public void draw(Graphics g, int viewX, int viewY) {
    // Appearing and vanishing pieces blink.
    if ((state == 15 || state == 16) && (timer & 1) == 0) {
      return;
    }
    int x = pixelX - viewX;
    int y = pixelY - viewY;
    int spriteRow = spriteRows[kind] + (kind >= 15 ? direction : frame);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.clipRect(x, y, 24, 24);
    g.drawImage(GameCanvas.objectSheet, x, y - spriteRow * 24, 20);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
