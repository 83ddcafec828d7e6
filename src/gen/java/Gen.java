import java.io.File;

/** Writes every generated resource into the folder args[0]. */
public class Gen {
  public static void main(String[] args) throws Exception {
    File dir = new File(args[0]);
    dir.mkdirs();
    String chars = TextGen.write(dir);
    FontGen.write(dir, chars);
    ResGen.write(dir);
    LevelGen.write(dir);
  }
}
