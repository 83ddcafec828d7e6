/*
 * Converts each text file into a .dat table holding a line count and then each line, and returns
 * the distinct code points used across all of them, in ascending order.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

// Turns src/gen/text/*.txt (UTF-8, one string a line) into .dat string tables.
public class TextGen {
  public static String write(File dir) throws Exception {
    File[] files = new File("src/gen/text").listFiles((d, n) -> n.endsWith(".txt"));
    // listFiles gives null when the folder is missing or unreadable, so that case stops generation
    // here.
    if (files == null) throw new FileNotFoundException("src/gen/text");
    Arrays.sort(files);
    dir.mkdirs();
    TreeSet<Integer> chars = new TreeSet<>();
    for (File file : files) {
      List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      String name = file.getName().replaceAll("\\.txt$", ".dat");
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
          new FileOutputStream(new File(dir, name))))) {
        out.writeInt(lines.size());
        for (String line : lines) {
          // writeUTF writes a two-byte length and then modified UTF-8, so a line whose encoding
          // exceeds 65535 bytes throws.
          out.writeUTF(line);
          line.codePoints().forEach(chars::add);
        }
      }
    }
    StringBuilder used = new StringBuilder();
    for (int c : chars) used.appendCodePoint(c);
    return used.toString();
  }
}
