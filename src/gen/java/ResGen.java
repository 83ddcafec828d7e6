/*
 * Generates flat-colour images and note-free MIDI data, and writes them as standalone PNG files
 * plus two packed files, intro.dat and res.dat. Both packed files are sequences of blocks, each a
 * four-byte length followed by the bytes, written in a fixed order that a reader must follow.
 * res.dat ends with the two command lists from the level generator.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

/** Blank placeholder art and silent music: flat colours, valid MIDI files without notes. */
class ResGen {
  static BufferedImage img(int w, int h, boolean alpha) {
    return new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
  }

  static BufferedImage flat(int w, int h, int rgb) {
    BufferedImage b = img(w, h, false);
    fill(b, 0, 0, w, h, rgb);
    return b;
  }

  /**
   * The Src composite replaces pixels, alpha included, instead of blending, so a fill with colour
   * 0 punches a transparent hole.
   */
  static void fill(BufferedImage b, int x, int y, int w, int h, int argb) {
    Graphics2D g = b.createGraphics();
    g.setComposite(AlphaComposite.Src);
    g.setColor(new Color(argb, true));
    g.fillRect(x, y, w, h);
    g.dispose();
  }

  /**
   * Thresholds are checked in order: tile 2 is black, and tile 45 fails t < 43 and lands on t <
   * 47.
   */
  static int tileColour(int t) {
    return t == 2 ? 0xff000000 : t < 18 ? 0xff8a7a5a : t < 43 ? 0xff505868 : t < 47 ? 0xffc08040
        : t < 49 ? 0xff40c040 : t < 62 ? 0xff9a9aa8 : 0xffc0c040;
  }

  static BufferedImage tiles(int size) {
    BufferedImage b = img(4 * size, 16 * size, false);
    // Sixty-four tiles sit in four columns of sixteen rows; tile t is at column t & 3, row t >> 2,
    // so tile 18 is at column 2, row 4.
    for (int t = 0; t < 64; t++) fill(b, (t & 3) * size, (t >> 2) * size, size, size, tileColour(t));
    return b;
  }

  static byte[] png(BufferedImage b) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(b, "png", out);
    return out.toByteArray();
  }

  static void block(DataOutputStream out, byte[] data) throws IOException {
    out.writeInt(data.length);
    out.write(data);
  }

  static byte[] silentMidi() throws Exception {
    Sequence s = new Sequence(Sequence.PPQ, 24);
    Track t = s.createTrack();
    // A tempo event at tick 0 and the end-of-track are the only events, so the file plays nothing.
    t.add(new MidiEvent(new MetaMessage(0x51, new byte[] {0x07, (byte) 0xa1, 0x20}, 3), 0));
    // Four bars of silence: the track ends at tick 384 (8 s at 120 bpm).
    t.add(new MidiEvent(new MetaMessage(0x2f, new byte[0], 0), 384));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MidiSystem.write(s, 0, out);
    return out.toByteArray();
  }

  static void write(File dir) throws Exception {
    ImageIO.write(flat(120, 40, 0x202040), "png", new File(dir, "thq_copyright.png"));
    ImageIO.write(flat(120, 40, 0x204020), "png", new File(dir, "legal_text.png"));
    ImageIO.write(tiles(24), "png", new File(dir, "tiles_3510.png"));
    BufferedImage objects = img(24, 960, true);
    // Forty 24-px rows each get a centred 12-px square of its own hue; OR-ing in the top byte
    // makes it opaque.
    for (int r = 0; r < 40; r++) fill(objects, 6, r * 24 + 6, 12, 12, 0xff000000 | Color.HSBtoRGB(r / 40f, 0.7f, 0.9f));
    ImageIO.write(objects, "png", new File(dir, "objects_3510.png"));

    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "intro.dat")))) {
      block(out, png(flat(100, 12, 0x3050a0)));
      block(out, png(flat(100, 12, 0x3050a0)));
      block(out, png(flat(100, 20, 0x5070c0)));
      block(out, png(flat(16, 16, 0xd0d0d0)));
      block(out, png(flat(16, 16, 0x909090)));
      byte[] midi = silentMidi();
      // Unlike the five image blocks, the music blocks follow a count, and the same MIDI bytes
      // fill all 13.
      out.writeInt(13);
      for (int i = 0; i < 13; i++) block(out, midi);
    }

    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "res.dat")))) {
      block(out, png(tiles(6)));
      BufferedImage markers = img(6, 132, true);
      for (int k = 0; k < 22; k++) fill(markers, 1, k * 6 + 1, 4, 4, 0xff000000 | Color.HSBtoRGB(k / 22f, 0.8f, 0.9f));
      block(out, png(markers));
      block(out, png(flat(24, 24, 0x7a6a4a)));
      block(out, png(flat(24, 24, 0x6a5a3a)));
      BufferedImage highlight = img(24, 24, true);
      fill(highlight, 0, 0, 24, 24, 0xffffff00);
      // Clears the inside, leaving a one-pixel yellow frame.
      fill(highlight, 1, 1, 22, 22, 0);
      block(out, png(highlight));
      block(out, png(flat(8, 8, 0xff4040)));
      BufferedImage hud = img(8, 16, false);
      fill(hud, 0, 0, 8, 8, 0xffe0c040);
      fill(hud, 0, 8, 8, 8, 0xff40a0e0);
      block(out, png(hud));
      block(out, LevelGen.victoryCommands());
      block(out, LevelGen.ambientCommands());
    }
  }
}
