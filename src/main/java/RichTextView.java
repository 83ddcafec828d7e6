import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RichTextView {
    public Font font;
    public String[] lines;
    public Image[] images;

    public int width;
    public int height;
    public int contentHeight;

    public int alignment;
    public int pageIndex;
    public int[] pageStarts;
    public int lastPage;
    public int topLine;

    public boolean drawn;

    public RichTextView(String text, Image[] images, int width, int height, Font font) {
        this.images = images;
        this.width = width;
        this.height = height;
        this.font = font;
        lines = font.wrapText(text, width);
        paginate();
    }

    public int fitHeight() {
        height = contentHeight;
        return height;
    }

    public void draw(Graphics g, int x, int y) {
        int originalY = y;
        drawn = true;
        int lineIndex = 0;
        int page = 0;

        while (true) {
            if (lineIndex == pageStarts[page] && ++page > pageIndex) {
                return;
            }

            // Lines starting with a backslash carry a one-letter formatting command
            String line = lines[lineIndex];
            char command = '\u0000';
            if (line.length() > 0 && line.charAt(0) == '\\') {
                command = line.charAt(1);
            }

            if (command == 'l') {
                alignment = 0;
            } else if (command == 'i') {
                if (page == pageIndex) {
                    int imageId = Integer.parseInt(line.substring(2, 5));
                    int imgX = x + (width - 24 >> 1);
                    // Ids from 64 upward are 24x24 tiles of the shared object sheet
                    if (imageId < 64) {
                        g.drawImage(this.images[imageId], imgX, y, 20);
                    } else {
                        imageId -= 64;
                        g.setClip(imgX, y, 24, 24);
                        g.drawImage(GameCanvas.objectSheet, imgX, y - imageId * 24, 20);
                        g.setClip(x, originalY, width, this.height);
                    }
                    y += 1 + 24;
                }
            } else if (command == 't') {
                if (page == pageIndex) {
                    int imageId = Integer.parseInt(line.substring(2, 5));
                    int imgX = x + (width - 96 >> 1);
                    if (imageId < 64) {
                        for (int i = 3; --i >= 0;) {
                            g.drawImage(this.images[imageId + i], imgX + 12 * 3 * i, y, 20);
                        }
                    } else {
                        imageId -= 64;
                        for (int i = 3; --i >= 0;) {
                            g.setClip(imgX + 12 * 3 * i, y, 24, 24);
                            g.drawImage(GameCanvas.objectSheet, imgX + 12 * 3 * i, y - (imageId + i) * 24, 20);
                        }
                        g.setClip(x, originalY, width, this.height);
                    }
                    y += 1 + 24;
                }
            } else if (command == 'j') {
                if (page == pageIndex) {
                    int imageId = Integer.parseInt(line.substring(2, 5));
                    int imgX = x + (width - 48 >> 1);
                    y += 2;
                    g.setColor(0xFF000000);
                    g.drawRect(imgX - 2, y - 2, 51, 51);
                    int i;
                    if (imageId < 64) {
                        for (i = 4; --i >= 0;) {
                            g.drawImage(this.images[imageId + i], imgX + 24 * (i & 1), y + 24 * (i >> 1), 20);
                        }
                    } else {
                        imageId -= 64;
                        for (i = 4; --i >= 0;) {
                            g.setClip(imgX + 24 * (i & 1), y + 24 * (i >> 1), 24, 24);
                            g.drawImage(GameCanvas.objectSheet, imgX + 24 * (i & 1), y + 24 * (i >> 1) - (imageId + i) * 24, 20);
                        }
                        g.setClip(x, originalY, width, this.height);
                    }
                    y += 49;
                    y += 3;
                }
            } else if (command == 'd') {
                if (page == pageIndex) {
                    int imageId = Integer.parseInt(line.substring(2, 5));
                    int imgX = x + (width - 24 >> 1);
                    if (imageId < 64) {
                        g.drawImage(this.images[imageId], imgX, y, 20);
                    } else {
                        imageId -= 64;
                        g.setClip(imgX, y, 24, 24);
                        g.drawImage(GameCanvas.objectSheet, imgX, y - imageId * 24, 20);
                        g.setClip(x, originalY, width, this.height);
                    }
                    y += 24;
                }
            } else if (command == 'c') {
                alignment = 1;
            } else if (command == 'r') {
                alignment = 2;
            } else if (command == 0 && page == pageIndex) {
                switch (alignment) {
                case 1:
                    font.drawText(g, line, x + (width >> 1), y, 17);
                    break;
                case 2:
                    font.drawText(g, line, x + width, y, 24);
                    break;
                default:
                    font.drawText(g, line, x, y, 20);
                }
                y += 1 + font.lineHeight;
            }

            lineIndex++;
        }
    }

    public void paginate() {
        int lineCount = lines.length;
        pageStarts = new int[25];
        int pageCount = 0;
        int blockHeight = 0;
        contentHeight = 0;

        for (int i = 0; i < lineCount; i++) {
            String line = lines[i];
            char command = '\u0000';
            if (line.length() > 0 && line.charAt(0) == '\\') {
                command = line.charAt(1);
            }

            boolean newBlock = false;
            int blockInc = 0;
            if (command == 'p') {
                // Explicit page break, ignored at the top of a page
                if (blockHeight > 0) {
                    newBlock = true;
                }
            } else if (command == 'j') {
                blockInc = 1 + 48 + 1 + 3;
                if (i < lineCount - 1) {
                    blockInc++;
                }
                if (blockInc + blockHeight > height) {
                    newBlock = true;
                }
                blockHeight += blockInc;
            } else if ((command == 't') || (command == 'd') || (command == 'i')) {
                blockInc = 24;
                if (i < lineCount - 1) {
                    blockInc++;
                }
                if (blockInc + blockHeight > height) {
                    newBlock = true;
                }
                blockHeight += blockInc;
            } else if (command == 0) {
                blockInc = 1 + font.lineHeight;
                if (blockInc + blockHeight > height) {
                    newBlock = true;
                }
                blockHeight += blockInc;
            }

            if (newBlock || (i == lineCount - 1)) {
                if (blockHeight > contentHeight) {
                    contentHeight = blockHeight;
                }
            }

            if (newBlock) {
                pageStarts[pageCount] = i;
                pageCount++;
                blockHeight = blockInc;
            }
        }

        lastPage = pageCount;
        pageStarts[pageCount] = lineCount;
        pageCount++;
    }

    public void scroll(int direction) {
        if (direction == 2) {
            if (pageIndex < lastPage) {
                pageIndex++;
            }
        } else if (direction == 1 && pageIndex > 0) {
            pageIndex--;
        }
        drawn = false;
    }

    public int getScrollFlags() {
        int flags = 0;
        if (pageIndex > 0) {
            flags |= 1;
        }
        if (pageIndex < lastPage) {
            flags |= 2;
        }
        return flags;
    }
}
