/*
 * Counts the frames it is given against a nanoTime clock instead of playing them. Write sleeps in
 * 2 ms steps until the buffer has room, and position, isRunning and available are all derived from
 * written, base and startNanos.
 */
package nullaudio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * An output line of the stand-in device. What is written goes into a buffer that drains in real
 * time at the format's frame rate, into silence: write blocks while the buffer is full, and the
 * position moves with the clock, as on a sound card.
 */
final class NullLine implements SourceDataLine {
    private final NullMixer mixer;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
    private AudioFormat format;
    private int bufferSize;
    private boolean open;
    private boolean running;
    private long written;
    private long base;
    private long startNanos;

    NullLine(NullMixer mixer) {
        this.mixer = mixer;
    }

    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open(AudioFormat format, int bufferSize) {
        synchronized (this) {
            if (open)
                return;
            this.format = format;
            int second = (int) format.getFrameRate() * format.getFrameSize();
            this.bufferSize = bufferSize > 0 ? bufferSize : second / 2;
            written = base = 0;
            open = true;
        }
        mixer.opened(this, true);
        send(LineEvent.Type.OPEN);
    }

    public void start() {
        synchronized (this) {
            if (!open || running)
                return;
            startNanos = System.nanoTime();
            running = true;
        }
        send(LineEvent.Type.START);
    }

    public void stop() {
        synchronized (this) {
            if (!running)
                return;
            base = position();
            running = false;
        }
        send(LineEvent.Type.STOP);
    }

    public void close() {
        stop();
        synchronized (this) {
            if (!open)
                return;
            open = false;
            notifyAll();
        }
        mixer.opened(this, false);
        send(LineEvent.Type.CLOSE);
    }

    /** Frames played: the clock since start, never past what was written. */
    private synchronized long position() {
        if (!running)
            return base;
        long played = base + (System.nanoTime() - startNanos) * (long) format.getFrameRate() / 1000000000L;
        return Math.min(played, written);
    }

    /**
     * Java Sound's write throws IllegalArgumentException when length is not a whole number of
     * frames, but this stub drops the leftover bytes and reports only the whole frames as written.
     */
    public int write(byte[] data, int offset, int length) {
        int frameSize = Math.max(1, format.getFrameSize());
        long frames = length / frameSize;
        long capacity = Math.max(frames, bufferSize / frameSize);
        synchronized (this) {
            if (running && position() >= written) { // the buffer ran dry: the clock restarts here
                base = written;
                startNanos = System.nanoTime();
            }
        }
        while (isOpen() && written - position() + frames > capacity)
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return 0;
            }
        synchronized (this) {
            if (!open)
                return 0;
            written += frames;
        }
        return (int) (frames * frameSize);
    }

    public int available() {
        int frameSize = Math.max(1, format.getFrameSize());
        return (int) Math.max(0, bufferSize - (written - position()) * frameSize);
    }

    public void drain() {
        while (isRunning())
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
    }

    public synchronized void flush() {
        written = position();
        base = written;
        startNanos = System.nanoTime();
    }

    public int getFramePosition() {
        return (int) position();
    }

    public long getLongFramePosition() {
        return position();
    }

    public long getMicrosecondPosition() {
        return (long) (position() * 1000000.0 / format.getFrameRate());
    }

    public synchronized boolean isRunning() {
        return running && position() < written;
    }

    public boolean isActive() {
        return isRunning();
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return new DataLine.Info(SourceDataLine.class, format);
    }

    /**
     * A Java Sound data line opened without arguments uses a default format, but this stub throws
     * instead.
     */
    public void open() {
        throw new IllegalArgumentException("an output line opens with its format");
    }

    public synchronized boolean isOpen() {
        return open;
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
        listeners.add(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    private void send(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, position());
        for (LineListener listener : listeners)
            listener.update(event);
    }
}
