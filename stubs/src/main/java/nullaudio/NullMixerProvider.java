package nullaudio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, for machines that have none (a build server, a container): a
 * Java Sound mixer whose output lines play in real time into silence. MicroEmulator's MIDI player
 * plays through Java's synthesizer, which writes to such a line, so with this on the class path
 * the game's sounds load, start, loop and stop as on a phone. Not part of the game: the tests and a
 * sound-less run use it.
 */
public final class NullMixerProvider extends MixerProvider {
    private static final NullMixer MIXER = new NullMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER.getMixerInfo() };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo()))
            return MIXER;
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }
}
