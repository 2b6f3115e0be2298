/*
 * Supplies a javax.sound.sampled MixerProvider with one mixer built as a dynamic proxy. That mixer
 * offers a single SourceDataLine, also a proxy. The line accepts writes, discards the bytes and
 * sleeps for as long as they would take to play. Each proxy handles a handful of methods by name.
 * Every other call gets a default value for its return type from nothing.
 */
package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for the phone's loudspeaker: one audio line that takes the sound and plays it
 * nowhere, at the pace of real time, so that the host's MIDI player runs on a machine without a
 * sound card. Registered in META-INF/services for the tests only.
 */
public class SilentAudio extends MixerProvider {

    /**
     * Mixer.Info's constructor is protected, so the empty anonymous subclass is needed to create
     * it.
     */
    private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "plays nowhere", "1") {
    };
    /**
     * The only line offered is 44.1 kHz, 16-bit, stereo, signed, little-endian PCM.
     */
    private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * The requested info is ignored, and every call returns a new proxy.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] {Mixer.class}, new InvocationHandler() {
            public Object invoke(Object mixer, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("getMixerInfo")) {
                    return INFO;
                } else if (name.equals("getSourceLineInfo")) {
                    // With no argument every source line is listed. With a requested Line.Info,
                    // the line is listed only if it matches, so a request for another line class
                    // gets an empty array.
                    return args == null || LINE.matches((Line.Info) args[0]) ? new Line.Info[] {LINE} : new Line.Info[0];
                } else if (name.equals("isLineSupported")) {
                    return LINE.matches((Line.Info) args[0]);
                } else if (name.equals("getLine")) {
                    // Every getLine call returns a fresh line, whatever info was asked for.
                    return line();
                } else if (name.equals("getLineInfo")) {
                    return new Line.Info(Mixer.class);
                }
                return nothing(method);
            }
        });
    }

    private static SourceDataLine line() {
        return (SourceDataLine) Proxy.newProxyInstance(SourceDataLine.class.getClassLoader(), new Class[] {SourceDataLine.class}, new InvocationHandler() {
            // The format starts out the same as LINE and is replaced only by open(format).
            private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
            private boolean open;

            public Object invoke(Object line, Method method, Object[] args) throws InterruptedException {
                String name = method.getName();
                if (name.equals("open")) {
                    // open() without arguments keeps the current format.
                    if (args != null && args.length > 0) {
                        format = (AudioFormat) args[0];
                    }
                    open = true;
                } else if (name.equals("close")) {
                    open = false;
                } else if (name.equals("isOpen")) {
                    return open;
                } else if (name.equals("getFormat")) {
                    return format;
                } else if (name.equals("getLineInfo")) {
                    return LINE;
                } else if (name.equals("getBufferSize") || name.equals("available")) {
                    // A constant 4096 is reported both for the buffer size and for the free space.
                    return 4096;
                } else if (name.equals("write")) {
                    // write(byte[], int, int) carries its byte count in the third argument.
                    int length = ((Integer) args[2]).intValue();
                    // The sleep is bytes × 1000 / (frames per second × bytes per frame), in
                    // milliseconds. For 4096 bytes at 44100 Hz with 4-byte frames this is 4096000
                    // / 176400 ≈ 23.2, cast down to 23 ms. Returning length reports every byte as
                    // written.
                    Thread.sleep((long) (length * 1000 / (format.getFrameRate() * format.getFrameSize())));
                    return length;
                }
                return nothing(method);
            }
        });
    }

    /**
     * Returns false, 0, 0L or 0f for those primitive types and an empty array for array types.
     * Every other return type, void and objects included, gets null.
     */
    private static Object nothing(Method method) {
        Class type = method.getReturnType();
        if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        } else if (type.isArray()) {
            return Array.newInstance(type.getComponentType(), 0);
        }
        return null;
    }
}
