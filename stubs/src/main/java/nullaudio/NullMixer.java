/*
 * Offers any number of source lines in signed PCM of either byte order or in unsigned
 * little-endian PCM. Each getLine builds a new NullLine, and those lines report their open and
 * close back through opened.
 */
package nullaudio;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/** The stand-in device's mixer: it hands out output lines for PCM audio in any rate and layout. */
final class NullMixer implements Mixer {
    private static final int ANY = AudioSystem.NOT_SPECIFIED;
    private static final Line.Info LINES = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, true),
            new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, false) }, 0, ANY);
    private final Mixer.Info info = new Mixer.Info("Null audio", "whackamole stubs", "Plays into silence", "1.0") {
    };
    private final List<Line> open = new ArrayList<Line>();

    public Mixer.Info getMixerInfo() {
        return info;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] { LINES };
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info wanted) {
        return isLineSupported(wanted) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info wanted) {
        return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info wanted) {
        return wanted.matches(LINES);
    }

    public Line getLine(Line.Info wanted) {
        if (!isLineSupported(wanted))
            throw new IllegalArgumentException("no such line: " + wanted);
        return new NullLine(this);
    }

    public int getMaxLines(Line.Info wanted) {
        return isLineSupported(wanted) ? ANY : 0;
    }

    synchronized void opened(Line line, boolean isOpen) {
        if (isOpen)
            open.add(line);
        else
            open.remove(line);
    }

    public synchronized Line[] getSourceLines() {
        return open.toArray(new Line[0]);
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    /**
     * In this stub open and close do nothing, isOpen is always true and listeners are dropped,
     * whereas a Java Sound mixer tracks its open state and reports it to its listeners.
     */
    public void open() {
    }

    public void close() {
    }

    public boolean isOpen() {
        return true;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls");
    }

    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
