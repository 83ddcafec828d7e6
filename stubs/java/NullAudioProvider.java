/*
 * Offers one mixer made as a dynamic proxy, and that mixer hands out source lines made the same
 * way; each line keeps its own format, open flag and frame count, and write sleeps for the frames'
 * playing time before dropping them.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines without one (the tests): a mixer whose output lines take
 * audio in real time and drop it, so that the emulator's MIDI players can open and play.
 */
public class NullAudioProvider extends MixerProvider {
  private static final Mixer.Info INFO = new Mixer.Info("Null audio", "stubs", "drops all audio", "1") {
  };

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[]{INFO};
  }

  public Mixer getMixer(Mixer.Info info) {
    return (Mixer) device(Mixer.class);
  }

  private static Object device(Class type) {
    return Proxy.newProxyInstance(NullAudioProvider.class.getClassLoader(), new Class[]{type}, new InvocationHandler() {
      private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
      private boolean open;
      private long frames;

      public Object invoke(Object self, Method method, Object[] args) throws Exception {
        String name = method.getName();
        Class result = method.getReturnType();
        if (name.equals("getMixerInfo")) {
          return INFO;
        } else if (name.equals("getSourceLineInfo") || name.equals("getLineInfo")) {
          DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
          return result.isArray() ? new Line.Info[]{info} : info;
        } else if (name.equals("isLineSupported")) {
          return ((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class);
        } else if (name.equals("getLine")) {
          return device(SourceDataLine.class);
        } else if (name.equals("open")) {
          if (args != null && args.length > 0 && args[0] instanceof AudioFormat) {
            format = (AudioFormat) args[0];
          }
          open = true;
        } else if (name.equals("close")) {
          open = false;
        } else if (name.equals("isOpen") || name.equals("isRunning") || name.equals("isActive")) {
          return open;
        } else if (name.equals("getFormat")) {
          return format;
        } else if (name.equals("getMaxLines")) {
          return AudioSystem.NOT_SPECIFIED;
        } else if (name.equals("getBufferSize") || name.equals("available")) {
          return 4096 * format.getFrameSize();
        } else if (name.equals("write")) {
          // Takes the bytes as fast as a real card would play them.
          int length = (Integer) args[2];
          int count = length / format.getFrameSize();
          frames += count;
          Thread.sleep((long) (count * 1000 / format.getFrameRate()));
          return length;
        } else if (name.equals("getFramePosition")) {
          return (int) frames;
        } else if (name.equals("getLongFramePosition")) {
          return frames;
        } else if (name.equals("getMicrosecondPosition")) {
          return (long) (frames * 1000000 / format.getFrameRate());
        } else if (name.equals("hashCode")) {
          return System.identityHashCode(self);
        } else if (name.equals("equals")) {
          return self == args[0];
        }
        // Any other call, such as start, stop, drain or flush, does nothing here and gives an
        // empty array, false, zero or null, where a real line would act on its buffer.
        if (result.isArray()) {
          return java.lang.reflect.Array.newInstance(result.getComponentType(), 0);
        }
        if (result == boolean.class) {
          return Boolean.FALSE;
        } else if (result == int.class) {
          return Integer.valueOf(0);
        } else if (result == long.class) {
          return Long.valueOf(0);
        } else if (result == float.class) {
          return Float.valueOf(0);
        }
        return null;
      }
    });
  }
}
