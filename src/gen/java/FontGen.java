/*
 * Draws every printable ASCII character plus each displayable character of the given string into
 * its own square image, measures its ink, and packs the cropped glyphs left to right into one PNG
 * strip. The first pass must finish before packing, because the crop height is one band shared by
 * all glyphs. The output holds the height twice, the glyph count, a per-glyph table of character,
 * strip offset and width, and then the length-prefixed PNG.
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/** The bitmap font: glyphs of a system font in one black-on-transparent PNG strip. */
class FontGen {
  /**
   * S is the side of each glyph canvas, and B is the baseline row every character is drawn on.
   */
  static final int S = 40, B = 26;

  public static void write(File dir, String chars) throws Exception {
    System.setProperty("java.awt.headless", "true");
    java.awt.Font font = new java.awt.Font("DejaVu Sans", java.awt.Font.PLAIN, 10);
    TreeSet<Character> set = new TreeSet<>();
    for (char c = 32; c < 127; c++) set.add(c);
    for (char c : chars.toCharArray()) if (c >= 32 && font.canDisplay(c)) set.add(c);
    int n = set.size(), top = S, bottom = 0, stripW = 0;
    char[] codes = new char[n];
    int[] left = new int[n], width = new int[n];
    BufferedImage[] glyphs = new BufferedImage[n];
    int i = 0;
    for (char c : set) {
      BufferedImage b = new BufferedImage(S, S, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = b.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setFont(font);
      g.setColor(java.awt.Color.BLACK);
      g.drawString(String.valueOf(c), S / 2, B);
      // Horizontal bounds start at the advance width, so an inkless glyph such as space still
      // keeps its width.
      int l = S / 2, r = S / 2 + g.getFontMetrics().charWidth(c);
      g.dispose();
      for (int y = 0; y < S; y++)
        for (int x = 0; x < S; x++)
          if ((b.getRGB(x, y) >>> 24) != 0) {
            top = Math.min(top, y);
            bottom = Math.max(bottom, y + 1);
            l = Math.min(l, x);
            r = Math.max(r, x + 1);
          }
      codes[i] = c;
      glyphs[i] = b;
      left[i] = l;
      width[i] = r - l;
      stripW += r - l;
      i++;
    }
    int height = bottom - top;
    BufferedImage strip = new BufferedImage(stripW, height, BufferedImage.TYPE_INT_ARGB);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(height);
    out.writeShort(height);
    out.writeShort(n);
    // Offsets are running sums of the widths: widths 3 and 5 put the glyphs at 0 and 3.
    for (int x = 0, k = 0; k < n; x += width[k++]) {
      strip.getGraphics().drawImage(glyphs[k].getSubimage(left[k], top, width[k], height), x, 0, null);
      out.writeChar(codes[k]);
      out.writeShort(x);
      out.writeByte(width[k]);
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(strip, "png", png);
    out.writeInt(png.size());
    png.writeTo(out);
    try (FileOutputStream f = new FileOutputStream(new File(dir, "font.font"))) {
      bytes.writeTo(f);
    }
  }
}
