/*
 * Reads a set of MIDI tracks from a stream and plays one track at a time through a single reusable
 * player slot. Call load first, because it fills the static track table and the one-element player
 * array that play and stop use. Before that, both calls fail, and their exceptions are swallowed.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {
    private static Player[] players;
    private static byte[][] midiData;
    private static int currentTrack;

    public void load(DataInputStream stream) {
        try {
            currentTrack = -1;
            // The stream holds a track count, then for each track an int byte length followed by
            // that many bytes.
            int trackCount = stream.readInt();
            midiData = new byte[trackCount][];
            for (int i = 0; i < trackCount; i++) {
                int length = stream.readInt();
                midiData[i] = new byte[length];
                stream.readFully(midiData[i]);
            }
            players = new Player[1];
            ByteArrayInputStream input = new ByteArrayInputStream(midiData[0]);
            players[0] = Manager.createPlayer(input, "audio/midi");
            players[0].realize();
            players[0].prefetch();
        } catch (Exception e) {
        }

    }

    public void play(int trackIndex, int loops) {
        try {
            // Close the previous player first, so only one track ever holds the audio resources.
            // close() is allowed in every state, also once a finished track was closed by the host.
            if (players[0] != null) {
                players[0].close();
                players[0] = null;
            }
            // setLoopCount rejects 0, so 0 becomes -1, which repeats until stopped. For example,
            // play(2, 0) loops track 2 indefinitely.
            if (loops == 0) {
                loops = -1;
            }
            ByteArrayInputStream input = new ByteArrayInputStream(midiData[trackIndex]);
            players[0] = Manager.createPlayer(input, "audio/midi");
            players[0].realize();
            players[0].prefetch();
            players[0].setLoopCount(loops);
            players[0].start();
            // This is set only after start returns, so if any step throws, it keeps the previous
            // index.
            currentTrack = trackIndex;
            input.close();
        } catch (Exception e) {
        }

    }

    public void stop() {
        try {
            if (players[0] != null) {
                players[0].stop();
            }
        } catch (Exception e) {
        }
    }
}
