package engine.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** The bytes of one file read from the jar. */
public class ResourceFile {
    private byte[] data;

    ResourceFile(byte[] data) {
        this.data = data;
    }

    public byte[] getBytes() {
        return data;
    }

    /** Decodes the file as a PNG image. */
    public Image toImage() {
        return Image.createImage(data, 0, data.length);
    }

    /** A player for the file as a MIDI tune. */
    public Player createPlayer() throws IOException, MediaException {
        return Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
    }
}
