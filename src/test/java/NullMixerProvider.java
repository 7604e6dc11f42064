/*
 * Supplies Java Sound with one silent mixer, so that a synthesizer can open an output line.
 * getMixer returns the same proxy mixer whatever info is asked for. Each getLine call on it builds
 * a new proxy SourceDataLine, whose open state, format and buffer size live in one-element arrays
 * captured by its handler. write sleeps for as long as the bytes would take to play and then
 * reports them all written, so a writer is paced as if by hardware. Methods that neither handler
 * names get false, zero or null from nothing.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test helper: a silent audio mixer, so Java Sound's synthesizer (which MicroEmulator's MIDI
 * player drives) can open a line on a machine without a sound card. Its lines take the audio at
 * the pace it would play and drop it.
 */
public class NullMixerProvider extends MixerProvider {

    /**
     * The body is an anonymous subclass because Mixer.Info's constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("Null mixer", "tests", "drops audio", "1") { };
    /**
     * This is 44.1 kHz, 16-bit, stereo, signed and little-endian, so a frame is 4 bytes and one
     * second is 176400 bytes.
     */
    static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 2, true, false);

    static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(NullMixerProvider.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** What a method of neither proxy handles returns: false, zero or null. */
    static Object nothing(Method m) {
        Class<?> r = m.getReturnType();
        // void and object-returning methods fall through to null.
        return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
                : r == float.class ? (Object) 0f : null;
    }

    static SourceDataLine line() {
        // One-element arrays let the lambda change state that belongs to this line alone.
        final AudioFormat[] format = {FORMAT};
        final boolean[] open = {false};
        final int[] size = {44100};
        return (SourceDataLine) proxy(SourceDataLine.class, (p, m, a) -> {
            switch (m.getName()) {
                case "open":
                    open[0] = true;
                    if (a != null && a.length > 0) format[0] = (AudioFormat) a[0];
                    // This covers open(format, bufferSize); a plain open() keeps FORMAT, and 44100
                    // stays the size until a size is passed.
                    if (a != null && a.length > 1) size[0] = (Integer) a[1];
                    return null;
                case "close": open[0] = false; return null;
                case "isOpen": return open[0];
                case "getFormat": return format[0];
                // available reports the whole buffer, so a writer never waits for room; the pacing
                // comes from write alone.
                case "getBufferSize": case "available": return size[0];
                case "getLineInfo": return new DataLine.Info(SourceDataLine.class, FORMAT);
                case "getControls": return new Control[0];
                case "write":
                    int length = (Integer) a[2];
                    // For example, 4410 bytes at 44100 frames/s × 4 bytes comes to 25 ms. 100
                    // bytes gives 0.57 ms, which truncates to 0 and is raised to the 1 ms minimum.
                    Thread.sleep(Math.max(1, (long) (1000.0 * length / (format[0].getFrameRate() * format[0].getFrameSize()))));
                    return length;
                // Identity hash and equality keep each line distinct in any collection holding
                // several.
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "toString": return "null line";
                default: return nothing(m);
            }
        });
    }

    static final Mixer MIXER = (Mixer) proxy(Mixer.class, (p, m, a) -> {
        switch (m.getName()) {
            case "getMixerInfo": return INFO;
            case "getSourceLineInfo": return new Line.Info[] {new DataLine.Info(SourceDataLine.class, FORMAT)};
            case "getTargetLineInfo": return new Line.Info[0];
            case "getSourceLines": case "getTargetLines": return new Line[0];
            // Only source data lines are claimed, matching getSourceLineInfo; target lines are
            // reported as none.
            case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
            case "getLine": return line();
            case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
            case "getLineInfo": return new Line.Info(Mixer.class);
            case "getControls": return new Control[0];
            // A constant hash is consistent, since there is only one MIXER instance.
            case "hashCode": return 1;
            case "equals": return p == a[0];
            case "toString": return "null mixer";
            default: return nothing(m);
        }
    });

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return MIXER;
    }
}
