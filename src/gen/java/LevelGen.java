import java.io.*;

/**
 * Level packs lvs1.dat to lvs5.dat (five levels a pack, the last pack levels 20 and 21) and the
 * two command lists of res.dat. A level is a map of characters: the tiles below, with pieces on
 * them; extra placements (portals, doors, plates) and spawns are listed beside it.
 */
public class LevelGen {
  // Map characters and their tiles: ground, wall, signpost, tutorial sign, closed exit, door,
  // plate and portal cells, dark ground, lock, raised path, steps, flowers, water.
  static final String TILE_CHARS = ".#STEDPOdL=/f~";
  static final int[] TILES = {0, 18, 40, 42, 48, 43, 44, 45, 13, 63, 50, 60, 17, 19};
  // Piece characters and the kind they spawn: star, block, heavy block, key, trinkets, lamp (on
  // dark ground), fast, reversed and normal sweets, shadow, walkers facing right.
  static final String PIECE_CHARS = "*bBk1235lrvwhmz";
  static final int[] PIECES = {9, 13, 14, 0, 1, 2, 3, 5, 4, 6, 7, 8, 19, 24, 28};

  static final int PLATE = 12, PORTAL = 10, DOOR = 11;

  // One level: its map, the player's cell and target count, extra placements {kind, col, row,
  // param, action, arg1, arg2} and extra spawns {col, row, kind}.
  static byte[][] level(String[] map, int target, int[][] placed, int[][] spawned) {
    int width = map[0].length();
    ByteArrayOutputStream tiles = new ByteArrayOutputStream();
    ByteArrayOutputStream placements = new ByteArrayOutputStream();
    ByteArrayOutputStream scripts = new ByteArrayOutputStream();
    tiles.write(width);
    tiles.write(map.length);
    scripts.write(0);
    for (int row = 0; row < map.length; row++) {
      if (map[row].length() != width) throw new IllegalArgumentException("row " + row + ": " + map[row]);
      for (int col = 0; col < width; col++) {
        char c = map[row].charAt(col);
        int piece = PIECE_CHARS.indexOf(c);
        if (c == '@') {
          placements.writeBytes(new byte[]{15, (byte) col, (byte) row, (byte) target, 0, 0, 0});
          tiles.write(0);
        } else if (piece >= 0) {
          scripts.writeBytes(new byte[]{(byte) col, (byte) row, (byte) PIECES[piece]});
          tiles.write(c == 'l' ? 13 : 0);
        } else {
          int tile = TILE_CHARS.indexOf(c);
          if (tile < 0) throw new IllegalArgumentException("tile " + c);
          tiles.write(TILES[tile]);
        }
      }
    }
    for (int[] p : placed) {
      for (int value : p) placements.write(value);
    }
    for (int[] s : spawned) {
      for (int value : s) scripts.write(value);
    }
    return new byte[][]{tiles.toByteArray(), scripts.toByteArray(), placements.toByteArray()};
  }

  static byte[][] hub() {
    int[][] doors = new int[21][];
    for (int level = 1; level <= 21; level++) {
      int col = level <= 11 ? 2 * level - 1 : 2 * (level - 11);
      int need = level == 21 ? 140 : (level - 1) * 5;
      doors[level - 1] = new int[]{DOOR, col, level <= 11 ? 1 : 5, level, 0, need, 0};
    }
    return level(new String[]{
        "#######################",
        "#D#D#D#D#D#D#D#D#D#D#D#",
        "#.....................#",
        "#...T.....@.....S.....#",
        "#.....................#",
        "##D#D#D#D#D#D#D#D#D#D.#",
        "#.....................#",
        "#.....................#",
        "#######################"}, 0, doors, new int[0][]);
  }

  static byte[][][] levels() {
    return new byte[][][]{
      hub(),
      // 1: stars, a block, the exit far from the last star.
      level(new String[]{
          "##################",
          "#T##############E#",
          "#................#",
          "#@.*....*....#...#",
          "#..*.....*...#.*.#",
          "#..*.........#.*.#",
          "#..........b.....#",
          "##################"}, 7, new int[0][], new int[0][]),
      // 2: a chain of blocks on a plate spawning a block, a heavy block holding a wall open, a
      // one-shot plate opening a cage far away.
      level(new String[]{
          "################",
          "#T###########E##",
          "#........*.#...#",
          "#@.bb...P..#.*.#",
          "#..........#...#",
          "#.##########.*.#",
          "#.*..B....P#..##",
          "#P.*...*...#.#*#",
          "################"}, 7, new int[][]{
              {PLATE, 8, 3, 13, 0, 10, 2},
              {PLATE, 10, 6, 0, 1, 11, 3},
              {PLATE, 1, 7, 0, 65, 14, 6}}, new int[0][]),
      // 3: portals, a plate re-aiming one, a key and its lock, a lamp on dark ground, a plate
      // flooding a pool with planks.
      level(new String[]{
          "################",
          "#T#O###O###E#O##",
          "#...#.....#dddd#",
          "#@*.#.*k.P#dldd#",
          "#.P.#..*..#d*d*#",
          "#.b.#.L.~~#*ddd#",
          "#...##*####dddd#",
          "################"}, 7, new int[][]{
              {PORTAL, 3, 1, 1, 0, 2, 0},
              {PORTAL, 7, 1, 2, 0, 1, 0},
              {PORTAL, 13, 1, 3, 0, 2, 0},
              {PLATE, 2, 4, 0, 3, 1, 3},
              {PLATE, 9, 3, 1, 2, 8, 5}}, new int[0][]),
      // 4: sweets, trinkets and the shadow in a pen of flowers, a walker pushing a block, a
      // walker that catches, the raised path.
      level(new String[]{
          "##################",
          "#T############E###",
          "#@.r.w.v.w.......#",
          "#.......1.....*..#",
          "####fffffff##.####",
          "####f.2...f##.*..#",
          "####f..h..f##...*#",
          "####fffffff##.####",
          "###m.b..#####.*..#",
          "#z...........##.##",
          "#/===/...*.*.....#",
          "##################"}, 7, new int[0][], new int[][]{{3, 10, 9}}),
      // 5: a chain of crates onto a plate that opens the wall, a heavy block leading a crate.
      level(new String[]{
          "##############",
          "#T#########E##",
          "#........*#..#",
          "#@.bbb..P.#*.#",
          "#.........#..#",
          "#.###.#####.*#",
          "#.B.b..P..#*.#",
          "#*...*....#..#",
          "##############"}, 7, new int[][]{
              {PLATE, 8, 3, 0, 1, 10, 4},
              {PLATE, 7, 6, 9, 0, 9, 6}}, new int[0][]),
      // 6: a crate opens the cave; in the dark a heavy block holds a spawning plate.
      level(new String[]{
          "##############",
          "#T##########E#",
          "#@..#dddddd#d#",
          "#.b.#dlddd##d#",
          "#...#dd#ddddd#",
          "#.P.#dd#d#Bdd#",
          "#..b#dd#ddddd#",
          "#*..#dddddPdd#",
          "##############"}, 7, new int[][]{
              {PLATE, 2, 5, 0, 1, 4, 7},
              {PLATE, 10, 7, 9, 0, 12, 3}}, new int[][]{
              {8, 2, 9}, {5, 5, 9}, {11, 5, 9}, {8, 7, 9}, {12, 7, 9}}),
      // 7: a golden plate walls off the start, a golden star, a crate holds planks over the water.
      level(new String[]{
          "################",
          "#T###########E##",
          "#@..#.....*.~..#",
          "#...#.##.#..~.*#",
          "#....P..b...~..#",
          "#.#.#.##.#..~*.#",
          "#*..#..*..P.~..#",
          "#..P#.......~.*#",
          "################"}, 7, new int[][]{
              {PLATE, 5, 4, 18, 65, 4, 4},
              {PLATE, 10, 6, 1, 2, 12, 2},
              {PLATE, 3, 7, 9, 64, 3, 2}}, new int[0][]),
      // 8: two keys, three locks: only one order reaches the exit.
      level(new String[]{
          "################",
          "#T###########E##",
          "#@..k...*..#..*#",
          "#..........#...#",
          "##L###L###L##.##",
          "#*..#....#.....#",
          "#.b.#..*.#..*..#",
          "#k.P#*...#....*#",
          "################"}, 7, new int[][]{
              {PLATE, 3, 7, 0, 1, 4, 6}}, new int[0][]),
      // 9: the shadow in her orchard, a key for the lock, a heavy block leading a crate.
      level(new String[]{
          "###############",
          "#T#######E#####",
          "#@..k.*#......#",
          "#.fffff#.BbP*.#",
          "#.f2.1f#......#",
          "#.f.h.f###L####",
          "#.fffff...*...#",
          "#*.....*....*.#",
          "###############"}, 7, new int[][]{
              {PLATE, 11, 3, 9, 0, 12, 2}}, new int[0][]),
      // 10: wind-up toys pace their alleys; a crate on a plate opens the last pocket.
      level(new String[]{
          "################",
          "#T############E#",
          "#@..*........*.#",
          "#.#z.........#.#",
          "#....*...b...*.#",
          "###.#z.......#.#",
          "#.*.b........P.#",
          "#.##############",
          "#*...#....*....#",
          "################"}, 7, new int[][]{
              {PLATE, 13, 6, 0, 1, 14, 7}}, new int[0][]),
      // 11: crates carried over bridges, high above a jam of crates and a star.
      level(new String[]{
          "################",
          "#T##########E###",
          "#@...~~~~~~....#",
          "#.b../====/.P..#",
          "#.*..~~~~~~..*.#",
          "#..b.~~~~~~f..f#",
          "#...*/====/..P.#",
          "#*...~~~~~~fm.f#",
          "################"}, 7, new int[][]{
              {PLATE, 12, 3, 9, 0, 14, 2},
              {PLATE, 13, 6, 9, 0, 11, 4}}, new int[][]{
              {6, 3, 13}, {7, 3, 13}, {8, 3, 13}, {9, 3, 13}, {7, 6, 9}}),
      // 12: a blue sweet at the door, a crate pushed with reversed keys, water, then a red sweet.
      level(new String[]{
          "#################",
          "#T#############E#",
          "#@..#.*...#.....#",
          "#...#..b..w..*..#",
          "#.*.#.....#####r#",
          "#...v..P..#*....#",
          "#...#.....#.###.#",
          "#...#*....#..*..#",
          "#################"}, 7, new int[][]{
              {PLATE, 7, 5, 9, 0, 9, 7}}, new int[0][]),
      // 13: a crate sent through a portal, a plate re-aiming the hub portal, a golden star.
      level(new String[]{
          "################",
          "########O###E#O#",
          "#TO#O##...#....#",
          "#.....#..*#....#",
          "#...b.#P..#*...#",
          "#..@..##O.#....#",
          "#.....#P..#....#",
          "#.b...#...#..*.#",
          "#P...*#*..#....#",
          "################"}, 7, new int[][]{
              {PORTAL, 2, 2, 1, 0, 3, 0},
              {PORTAL, 4, 2, 2, 0, 4, 0},
              {PORTAL, 8, 1, 3, 0, 1, 0},
              {PORTAL, 8, 5, 4, 0, 2, 0},
              {PORTAL, 14, 1, 5, 0, 2, 0},
              {PLATE, 1, 8, 0, 3, 2, 5},
              {PLATE, 7, 6, 9, 0, 9, 8},
              {PLATE, 7, 4, 9, 64, 9, 2}}, new int[0][]),
      // 14: a walking toy pushes its crate; heavy blocks lead crates but crates cannot push them.
      level(new String[]{
          "###############",
          "#T###########E#",
          "#m.b....#.....#",
          "#.....*.#....*#",
          "#@......#.#b#.#",
          "#..Bb.P.#..B..#",
          "#.......#*#P#*#",
          "#*..*...#.....#",
          "###############"}, 7, new int[][]{
              {PLATE, 6, 5, 0, 1, 8, 5},
              {PLATE, 11, 6, 9, 0, 11, 7}}, new int[0][]),
      // 15: the lamp in the attic, a golden plate laying planks, a crate flooding the pool.
      level(new String[]{
          "################",
          "#T##########E###",
          "#@..#dddd~ddddd#",
          "#...#dddd~dbdPd#",
          "#k..#dldd~ddddd#",
          "#....dddd~d~~~d#",
          "#...#dddd~d~d~d#",
          "#.*.#dddd~d~~~L#",
          "#...#Pddd~ddd#d#",
          "################"}, 7, new int[][]{
              {PLATE, 5, 8, 1, 66, 9, 5},
              {PLATE, 13, 3, 1, 2, 12, 5}}, new int[][]{
              {8, 2, 9}, {5, 7, 9}, {12, 6, 9}, {14, 8, 9}, {10, 8, 9}, {13, 2, 9}}),
      // 16: three locks, two keys and portals: a crate re-aims the way to the last lock.
      level(new String[]{
          "#################",
          "#T###O########E##",
          "#.........k.#...#",
          "#.@...*.....#..*#",
          "#...........#...#",
          "#O#L###O#L###...#",
          "#....*#...*.#...#",
          "#.....#....#L#..#",
          "#.b.P.#.........#",
          "#*...k#.*...#*..#",
          "#################"}, 7, new int[][]{
              {PORTAL, 5, 1, 1, 0, 1, 0},
              {PORTAL, 1, 5, 2, 0, 1, 0},
              {PORTAL, 7, 5, 3, 0, 1, 0},
              {PLATE, 4, 8, 0, 3, 2, 3}}, new int[0][]),
      // 17: reversed keys beside the wind-up alleys; water halfway, then blue again.
      level(new String[]{
          "################",
          "#T############E#",
          "#@.v..b......P.#",
          "#.#z.........#*#",
          "#...*..........#",
          "###.#z.......#.#",
          "#.*.....w...*..#",
          "#.##############",
          "#*...#....*.*.v#",
          "################"}, 7, new int[][]{
              {PLATE, 13, 2, 0, 1, 14, 7}}, new int[0][]),
      // 18: a red sweet round the shadow's orchard, water before the crate, a portal and a lock.
      level(new String[]{
          "##################",
          "#T###O########E###",
          "#@r......*#.....*#",
          "##...k....#..*...#",
          "#..fffff..##O#L###",
          "#.#f.2.f..#......#",
          "#w#f3h5f..#......#",
          "#..fffff..#..b.P.#",
          "#.........#......#",
          "#*.......*#*.....#",
          "##################"}, 7, new int[][]{
              {PORTAL, 5, 1, 1, 0, 2, 0},
              {PORTAL, 12, 4, 2, 0, 1, 0},
              {PLATE, 15, 7, 9, 0, 16, 9}}, new int[0][]),
      // 19: crates and a heavy block over two bridges onto three plates; a golden star.
      level(new String[]{
          "##################",
          "#T###########E####",
          "#@.*..~~~~###.####",
          "#.....~~~~########",
          "#...b./==/......P#",
          "#.....~~~~.......#",
          "#P....~~~~*......#",
          "#.....~~~~.......#",
          "#..b.B/==/....P..#",
          "#*....~~~~..P...*#",
          "##################"}, 7, new int[][]{
              {PLATE, 16, 4, 9, 0, 13, 4},
              {PLATE, 1, 6, 9, 64, 2, 4},
              {PLATE, 14, 8, 0, 1, 13, 3},
              {PLATE, 12, 9, 9, 0, 15, 6}}, new int[0][]),
      // 20: everything: crates, the dark, sweets, portals, planks, the shadow, toys, a bridge, a lock.
      level(new String[]{
          "######################",
          "#T##O##########O######",
          "#@....#vddddd#..fffff#",
          "#.....#dldBdd#*.f2h3f#",
          "#.bb.P#dddddd#.rf.1.f#",
          "#*....#dddPwk#*.fffff#",
          "##O###################",
          "#...../===/..........#",
          "#.P......P#.#z.....#.#",
          "#...~~~~~.#..........#",
          "#.b.~~*~~.#####E###L##",
          "#...~~~~~.#......*...#",
          "##m.b....##..........#",
          "######################"}, 7, new int[][]{
              {PORTAL, 4, 1, 1, 0, 2, 0},
              {PORTAL, 2, 6, 2, 0, 1, 0},
              {PORTAL, 15, 1, 3, 0, 2, 0},
              {PLATE, 5, 4, 0, 1, 6, 2},
              {PLATE, 10, 5, 9, 0, 12, 2},
              {PLATE, 9, 8, 1, 66, 4, 9},
              {PLATE, 2, 8, 0, 3, 2, 3}}, new int[][]{
              {9, 4, 9}, {7, 7, 13}, {8, 7, 13}, {9, 7, 13}}),
    };
  }

  // Level 21, the last: its scene plays and turns the world over.
  static byte[][] lastLevel() {
    return level(new String[]{
        "#########",
        "###E#####",
        "#.......#",
        "#.b.b.b.#",
        "#...@...#",
        "#.b.b.b.#",
        "#.......#",
        "#########"}, 0, new int[0][], new int[0][]);
  }

  public static void write(File dir) throws IOException {
    byte[][][] all = levels();
    byte[][][] packs = new byte[22][][];
    System.arraycopy(all, 0, packs, 0, all.length);
    packs[21] = lastLevel();
    for (int pack = 0; pack < 5; pack++) {
      try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "lvs" + (pack + 1) + ".dat")))) {
        for (int level = pack * 5; level < Math.min(pack * 5 + 5, 22); level++) {
          if (packs[level] == null) continue;
          for (byte[] array : packs[level]) {
            out.writeInt(array.length);
            out.write(array);
          }
        }
      }
    }
  }

  // Records of arg0, op, arg1, arg2: wait, step down, look at the first door, back, cheer, welcome.
  public static byte[] ambientCommands() {
    return new byte[]{0, 102, 10, 0, 0, 100, 2, 1, 12, 104, 1, 1, 0, 102, 10, 0, 12, 103, 0, 0,
        0, 116, 0, 0, 0, 121, 0, 0};
  }

  // Wait, cheer, shake, every piece vanishes, then the world turns over (118).
  public static byte[] victoryCommands() {
    return new byte[]{0, 102, 20, 0, 0, 116, 0, 0, 0, 108, 20, 0, 0, 111, 0, 0, 0, 102, 20, 0,
        0, 118, 0, 0};
  }
}
