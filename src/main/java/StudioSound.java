/*
 * Short synthesized interface sounds. Each call renders a few sine tones into a PCM buffer and
 * plays it on a daemon thread, so the event thread never waits for audio. Nothing plays while
 * sounds are off in StudioTheme, and a machine with no audio line stays silent without an error.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public final class StudioSound {
    private static final float RATE = 44100f;

    private StudioSound() {}

    public static void playClick() { play(new double[][]{{1760, 0, 0.035}}); }

    public static void playToggle(boolean on) {
        play(on ? new double[][]{{660, 0, 0.06}, {990, 0.05, 0.08}} : new double[][]{{990, 0, 0.06}, {660, 0.05, 0.08}});
    }

    public static void playSuccess() {
        play(new double[][]{{784, 0, 0.16}, {988, 0.06, 0.16}, {1175, 0.12, 0.2}});
    }

    public static void playStartup() {
        play(new double[][]{{523, 0, 0.45}, {659, 0.1, 0.4}, {784, 0.2, 0.4}, {1047, 0.3, 0.45}});
    }

    /** Każdy ton: {częstotliwość Hz, początek s, długość s}; tony nakładają się w akord. */
    private static void play(double[][] tones) {
        if (!StudioTheme.isSoundsEnabled()) return;
        Thread t = new Thread(() -> {
            double end = 0;
            for (double[] tone : tones) end = Math.max(end, tone[1] + tone[2]);
            byte[] pcm = new byte[(int) (end * RATE) * 2];
            for (double[] tone : tones) {
                int from = (int) (tone[1] * RATE), len = (int) (tone[2] * RATE);
                for (int i = 0; i < len && from + i < pcm.length / 2; i++) {
                    double env = Math.min(1.0, i / 220.0) * Math.pow(1.0 - (double) i / len, 2);
                    int idx = (from + i) * 2;
                    int mixed = (short) ((pcm[idx + 1] << 8) | (pcm[idx] & 0xFF))
                            + (int) (Math.sin(2 * Math.PI * tone[0] * i / RATE) * env * 5200);
                    mixed = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
                    pcm[idx] = (byte) mixed;
                    pcm[idx + 1] = (byte) (mixed >> 8);
                }
            }
            AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
            try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
                line.open(format);
                line.start();
                line.write(pcm, 0, pcm.length);
                line.drain();
            } catch (Exception | LinkageError ignored) {}
        }, "mz-sound");
        t.setDaemon(true);
        t.start();
    }
}
