/*
 * Turns phone key codes into key numbers, keeping a held flag per key and a 16-slot ring queue of
 * presses that nextKey drains in order. Save data lives as records of the single record store
 * named save, and sound calls pass straight to one MidiPlayer. The key methods are synchronized,
 * so callers on different threads share one consistent queue.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keys, the save records and the sound, all static. Key numbers: 0-9 the digit keys, 10-13 up,
 * down, left and right, 14 fire, 15 the right soft key, 18 the left soft key.
 */
public class Input {
  private static boolean[] held = new boolean[19];
  private static int[] queue = new int[16];
  private static int queueStart;
  private static int queueLength;
  private static MidiPlayer music = new MidiPlayer();

  private static int toKey(int keyCode) {
    // ASCII '0' to '9' map to 0 to 9; any code not listed gives -1 and is ignored.
    if (keyCode >= 48 && keyCode <= 57) {
      return keyCode - 48;
    }
    switch (keyCode) {
      case -1:
        return 10;
      case -2:
        return 11;
      case -3:
        return 12;
      case -4:
        return 13;
      case -5:
        return 14;
      case -7:
        return 15;
      case -6:
        return 18;
      default:
        return -1;
    }
  }

  public static synchronized void keyPressed(int keyCode) {
    int key = toKey(keyCode);
    if (key < 0) {
      return;
    }
    held[key] = true;
    // With 16 presses unread, further presses are dropped but still mark the key held.
    if (queueLength < queue.length) {
      queue[(queueStart + queueLength++) % queue.length] = key;
    }
  }

  public static synchronized void keyReleased(int keyCode) {
    int key = toKey(keyCode);
    if (key >= 0) {
      held[key] = false;
    }
  }

  public static boolean isDown(int key) {
    return held[key];
  }

  // Answers -66 when no key is queued.
  public static synchronized int nextKey() {
    if (queueLength == 0) {
      return -66;
    }
    int key = queue[queueStart];
    queueStart = (queueStart + 1) % queue.length;
    --queueLength;
    return key;
  }

  public static synchronized void clearQueue() {
    queueLength = 0;
  }

  public static void flushKeys() {
    clearQueue();
  }

  public static synchronized void resetKeys() {
    clearQueue();
    for (int key = held.length; --key >= 0; ) {
      held[key] = false;
    }
  }

  public static byte[] readRecord(int index) {
    try {
      RecordStore store = RecordStore.openRecordStore("save", true);
      byte[] data = null;
      if (store.getNumRecords() > index) {
        // Record ids start at 1, so slot index lives at id index + 1; a missing slot or any
        // failure yields null.
        data = store.getRecord(index + 1);
      }
      store.closeRecordStore();
      return data;
    } catch (Exception ex) {
      return null;
    }
  }

  public static boolean writeRecord(int index, byte[] data) {
    try {
      RecordStore store = RecordStore.openRecordStore("save", true);
      // Missing slots are filled with copies of data, so writing index 2 to an empty store adds
      // ids 1 to 3 before setting id 3.
      while (store.getNumRecords() <= index) {
        store.addRecord(data, 0, data.length);
      }
      store.setRecord(index + 1, data, 0, data.length);
      store.closeRecordStore();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public static void loadSounds(DataInputStream stream) {
    music.load(stream);
  }

  // A count of 0 loops the track forever.
  public static void playSound(int sound, int count) {
    music.play(sound, count);
  }

  public static void stopSound() {
    music.stop();
  }
}
