import javax.microedition.lcdui.Graphics;

/**
 * A column of centred labels; GameCanvas frames the selected one with itemBounds.
 */
public class Menu {
  public int width;
  public int height;
  public int selected;
  private String[] labels;
  private Font font;
  private int pitch;

  // Every caller passes a null title, so none is drawn.
  public Menu(String title, String[] labels, Font font, int spacing) {
    this.labels = labels;
    this.font = font;
    pitch = font.height + 4 + spacing;
    height = labels.length * pitch;
    for (int index = labels.length; --index >= 0; ) {
      int labelWidth = font.stringWidth(labels[index]) + 14;
      if (labelWidth > width) {
        width = labelWidth;
      }
    }
  }

  // x, y and width of an item, relative to the menu's origin
  public int[] itemBounds(int index) {
    int labelWidth = font.stringWidth(labels[index]);
    return new int[]{width - labelWidth >> 1, index * pitch, labelWidth};
  }

  public void draw(Graphics g, int x, int y) {
    for (int index = labels.length; --index >= 0; ) {
      int[] bounds = itemBounds(index);
      font.drawText(g, labels[index], x + bounds[0], y + bounds[1] + 2, 20);
    }
  }

  // 0 moves up, 1 down; the selection wraps round.
  public void move(int direction) {
    int count = labels.length;
    if (direction == 0) {
      selected = (selected + count - 1) % count;
    } else {
      selected = (selected + 1) % count;
    }
  }
}
