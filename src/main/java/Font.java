/*
 * Loads a bitmap font from a binary resource and draws strings by clipping each glyph out of one
 * shared image strip. Text is measured glyph by glyph from per-char widths looked up by binary
 * search. wrap and wrapText break text into lines no wider than a pixel width, and wrapText also
 * keeps backslash commands on lines of their own. The static offsets array nudges the chars of
 * every font's drawChars call sideways.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Bitmap font: glyphs clipped out of one image strip; format written by FontGen. */
public class Font {
  /**
   * Shared by every Font: when non-null, entry i moves the i-th char of each drawChars call
   * sideways without changing its advance; chars past its end get no shift.
   */
  public static int[] offsets;
  public int height;
  public int lineHeight;
  private char[] codes;
  private int[] stripX;
  private int[] widths;
  private int spaceWidth;
  private Image strip;

  public Font(String path) throws IOException {
    // Reads shorts for height, lineHeight and glyph count, then per glyph a char, its x in the
    // strip and an unsigned byte width, then an int length and that many PNG bytes; glyph chars
    // must come in ascending order for indexOf.
    DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
    height = in.readShort();
    lineHeight = in.readShort();
    int count = in.readShort();
    codes = new char[count];
    stripX = new int[count];
    widths = new int[count];
    for (int i = 0; i < count; i++) {
      codes[i] = in.readChar();
      stripX[i] = in.readShort();
      widths[i] = in.readUnsignedByte();
    }
    byte[] png = new byte[in.readInt()];
    in.readFully(png);
    in.close();
    strip = Image.createImage(png, 0, png.length);
    int space = indexOf(' ');
    // With no space glyph the gap is a third of the height, e.g. 12 gives 4; it is also the
    // advance of every char the font lacks.
    spaceWidth = space < 0 ? height / 3 : widths[space];
  }

  // Binary search in the sorted codes; -1 when the font lacks the char
  private int indexOf(char c) {
    int lo = 0, hi = codes.length - 1;
    while (lo <= hi) {
      int mid = (lo + hi) >> 1;
      if (codes[mid] == c) {
        return mid;
      } else if (codes[mid] < c) {
        lo = mid + 1;
      } else {
        hi = mid - 1;
      }
    }
    return -1;
  }

  private int charWidth(char c) {
    int i = indexOf(c);
    return i < 0 ? spaceWidth : widths[i];
  }

  private int charsWidth(char[] chars) {
    int w = 0;
    for (int i = 0; i < chars.length; i++) {
      w += charWidth(chars[i]);
    }
    return w;
  }

  public int stringWidth(String s) {
    return charsWidth(s.toCharArray());
  }

  public void drawText(Graphics g, String s, int x, int y, int anchor) {
    drawChars(g, s.toCharArray(), x, y, anchor);
  }

  public void drawString(Graphics g, String s, int x, int y, int anchor) {
    drawChars(g, s.toCharArray(), x, y, anchor);
  }

  public void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
    // RIGHT moves x left by the whole width, HCENTER by half of it rounded down (31 gives 15);
    // otherwise x is the left edge. Only BOTTOM moves y, so any other vertical anchor draws from
    // the top.
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= charsWidth(chars);
    } else if ((anchor & Graphics.HCENTER) != 0) {
      x -= charsWidth(chars) >> 1;
    }
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= height;
    }
    // The caller's clip is saved so each glyph can be clipped to its own cell and the clip put
    // back at the end.
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    int[] shift = offsets;
    for (int i = 0; i < chars.length; i++) {
      int k = indexOf(chars[i]);
      if (k < 0) {
        x += spaceWidth;
        continue;
      }
      // i counts every char, drawn or not, so offsets line up with positions in chars.
      int gx = x + (shift != null && i < shift.length ? shift[i] : 0);
      g.setClip(cx, cy, cw, ch);
      g.clipRect(gx, y, widths[k], height);
      // The whole strip is drawn shifted so this glyph's column lands at gx; the clip hides the
      // rest.
      g.drawImage(strip, gx - stripX[k], y, Graphics.TOP | Graphics.LEFT);
      x += widths[k];
    }
    g.setClip(cx, cy, cw, ch);
  }

  public String[] wrap(String text, int width) {
    Vector lines = new Vector();
    wrapInto(lines, text, width);
    return toArray(lines);
  }

  // Commands stand on lines of their own; the text between them is word-wrapped
  public String[] wrapText(String text, int width) {
    Vector lines = new Vector();
    int start = 0, i = 0, n = text.length();
    while (i < n) {
      int len = text.charAt(i) == '\\' ? commandLength(text, i) : 0;
      if (len > 0) {
        wrapInto(lines, text.substring(start, i), width);
        lines.addElement(text.substring(i, i + len));
        i += len;
        start = i;
      } else {
        i++;
      }
    }
    wrapInto(lines, text.substring(start), width);
    return toArray(lines);
  }

  /**
   * A backslash plus c, l, r or p is a 2-char command; plus i, t, j or d it needs three digits
   * after it, making 5; anything else gives 0 and the backslash stays text. E.g. ab\t012cd gives
   * the lines ab, \t012 and cd.
   */
  private static int commandLength(String text, int i) {
    if (i + 1 >= text.length()) {
      return 0;
    }
    char c = text.charAt(i + 1);
    if ("clrp".indexOf(c) >= 0) {
      return 2;
    }
    if ("itjd".indexOf(c) < 0 || i + 5 > text.length()) {
      return 0;
    }
    for (int k = i + 2; k < i + 5; k++) {
      if (text.charAt(k) < '0' || text.charAt(k) > '9') {
        return 0;
      }
    }
    return 5;
  }

  private void wrapInto(Vector lines, String text, int width) {
    String line = "";
    int i = 0, n = text.length();
    // Runs of spaces collapse: words are rejoined with single spaces, and no line starts or ends
    // with one.
    while (i < n) {
      if (text.charAt(i) == ' ') {
        i++;
        continue;
      }
      int end = i;
      while (end < n && text.charAt(end) != ' ') {
        end++;
      }
      String word = text.substring(i, end);
      i = end;
      String joined = line.length() == 0 ? word : line + ' ' + word;
      if (stringWidth(joined) <= width) {
        line = joined;
        continue;
      }
      if (line.length() > 0) {
        lines.addElement(line);
      }
      // A word wider than the line is cut where it stops fitting
      while (word.length() > 1 && stringWidth(word) > width) {
        // cut is the longest prefix that fits, but never under one char, so a glyph wider than the
        // line still moves on; if four chars fit, abcdefghij yields abcd and efgh, and ij starts
        // the next line, where more words may join it.
        int cut = word.length() - 1;
        while (cut > 1 && stringWidth(word.substring(0, cut)) > width) {
          cut--;
        }
        lines.addElement(word.substring(0, cut));
        word = word.substring(cut);
      }
      line = word;
    }
    if (line.length() > 0) {
      lines.addElement(line);
    }
  }

  private static String[] toArray(Vector v) {
    String[] a = new String[v.size()];
    v.copyInto(a);
    return a;
  }
}
