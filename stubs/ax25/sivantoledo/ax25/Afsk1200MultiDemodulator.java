/*
 * Stand-in: a small working replacement, written for this project, of the AX.25/AFSK1200
 * library (package sivantoledo.ax25) that the app imports. Only what the app uses is here.
 */
package sivantoledo.ax25;

import java.util.Arrays;

/**
 * Bell 202 AFSK 1200 baud receiver. The input is correlated with 1200 Hz and 2200 Hz over a
 * window of 1.4 bit periods (in quadrature, so the tone phase does not matter). Several slicers
 * then compare the two tone levels with different space-tone weights, which covers audio whose
 * mark and space levels differ (de-emphasis, pre-emphasis, mic/line filtering). Each slicer has
 * its own clock-recovery PLL, NRZI and HDLC decoder. Frames with a good FCS are handed to the
 * {@link PacketHandler} without the FCS; a frame that several slicers decode is delivered once.
 */
public class Afsk1200MultiDemodulator {
    private static final int BAUD = 1200, MARK = 1200, SPACE = 2200;
    private static final float[] SPACE_WEIGHTS = {1.0f, 0.7f, 1.4f, 0.5f, 2.0f};
    private static final float WINDOW_BITS = 1.4f; // tested 0.8 .. 2 bits: 1.3 .. 1.5 decode best
    private static final int MIN_FRAME = 17;   // 2 addresses, control, FCS
    private static final int MAX_FRAME = 400;  // AX.25 allows 330 with 8 digipeaters

    private final PacketHandler handler;
    private final int window;
    private final float[] markCos, markSin, spaceCos, spaceSin;
    private final float[] history;             // the last `window` samples, stored twice
    private int historyPos;
    private final Slicer[] slicers;
    private final double bitStep;
    private final int dedupSamples;

    private long sampleCount;
    private byte[] lastFrame;
    private long lastFrameTime;

    public Afsk1200MultiDemodulator(int sampleRate, PacketHandler handler) {
        if (sampleRate < 8000) throw new IllegalArgumentException("sample rate too low: " + sampleRate);
        this.handler = handler;
        this.bitStep = (double) BAUD / sampleRate;
        this.dedupSamples = sampleRate / 20;
        window = Math.round(WINDOW_BITS * sampleRate / BAUD);
        markCos = new float[window];
        markSin = new float[window];
        spaceCos = new float[window];
        spaceSin = new float[window];
        for (int k = 0; k < window; k++) {
            markCos[k] = (float) Math.cos(2 * Math.PI * MARK * k / sampleRate);
            markSin[k] = (float) Math.sin(2 * Math.PI * MARK * k / sampleRate);
            spaceCos[k] = (float) Math.cos(2 * Math.PI * SPACE * k / sampleRate);
            spaceSin[k] = (float) Math.sin(2 * Math.PI * SPACE * k / sampleRate);
        }
        history = new float[2 * window];
        slicers = new Slicer[SPACE_WEIGHTS.length];
        for (int i = 0; i < slicers.length; i++) slicers[i] = new Slicer(SPACE_WEIGHTS[i]);
    }

    /** Demodulates count samples (-1..1); decoded frames go to the handler from this call. */
    public void addSamples(float[] samples, int count) {
        for (int i = 0; i < count; i++) {
            historyPos = historyPos + 1 == window ? 0 : historyPos + 1;
            history[historyPos] = history[historyPos + window] = samples[i];
            // history[historyPos + 1 .. historyPos + window] holds the latest samples, oldest first.
            float mc = 0, ms = 0, sc = 0, ss = 0;
            for (int k = 0, j = historyPos + 1; k < window; k++, j++) {
                float x = history[j];
                mc += x * markCos[k];
                ms += x * markSin[k];
                sc += x * spaceCos[k];
                ss += x * spaceSin[k];
            }
            float mark = (float) Math.sqrt(mc * mc + ms * ms);
            float space = (float) Math.sqrt(sc * sc + ss * ss);
            sampleCount++;
            for (Slicer s : slicers) s.sample(mark - s.spaceWeight * space);
        }
    }

    /** True while some slicer is locked to a 1200 baud signal and inside HDLC framing. */
    public boolean dcd() {
        for (Slicer s : slicers) if (s.locked && s.frameBits >= 0) return true;
        return false;
    }

    private void deliver(byte[] frame) {
        // The slicers see the same closing flag within a bit or two of each other.
        if (lastFrame != null && sampleCount - lastFrameTime < dedupSamples && Arrays.equals(frame, lastFrame)) return;
        lastFrame = frame;
        lastFrameTime = sampleCount;
        if (handler != null) handler.handlePacket(frame.clone());
    }

    /** One tone-decision slicer with its own bit clock, NRZI and HDLC state. */
    private final class Slicer {
        final float spaceWeight;
        // Clock recovery: phase runs 0..1 per bit; level changes should fall at 0.5, and the
        // bit is sampled when phase wraps, midway between changes.
        private double phase, jitter = 0.25;
        private boolean level, lastBitLevel, locked;
        private int bitsSinceEdge;
        // HDLC: frameBits < 0 means "not inside a frame" (before a flag, or after an abort).
        private int ones, frameBits = -1;
        private final byte[] frame = new byte[MAX_FRAME + 2];

        Slicer(float spaceWeight) {
            this.spaceWeight = spaceWeight;
        }

        void sample(float decision) {
            boolean now = decision > 0;
            if (now != level) {
                level = now;
                double error = phase - 0.5;
                phase -= error * (locked ? 0.2 : 0.5);
                // Average timing error: about 0.25 for noise, near 0 for a clean signal.
                jitter += (Math.abs(error) - jitter) * 0.1;
                locked = jitter < (locked ? 0.15 : 0.1);
                bitsSinceEdge = 0;
            }
            phase += bitStep;
            if (phase >= 1.0) {
                phase -= 1.0;
                if (++bitsSinceEdge > 12) locked = false; // no transition: not HDLC, lost carrier
                hdlcBit(level == lastBitLevel);
                lastBitLevel = level;
            }
        }

        private void hdlcBit(boolean one) {
            if (one) {
                if (ones < 7) ones++;
                if (ones == 7) frameBits = -1;     // seven ones: abort, or idle / noise
                else if (ones < 6) putBit(true);   // a sixth one can only belong to a flag
                return;
            }
            if (ones == 6) flag();
            else if (ones != 5) putBit(false);     // a zero after five ones is stuffing
            ones = 0;
        }

        private void putBit(boolean one) {
            if (frameBits < 0) return;
            if (frameBits == 8 * frame.length) {
                frameBits = -1;
                return;
            }
            if (one) frame[frameBits >> 3] |= (byte) (1 << (frameBits & 7));
            else frame[frameBits >> 3] &= (byte) ~(1 << (frameBits & 7));
            frameBits++;
        }

        private void flag() {
            // The flag's leading 0 and five 1s were stored as data; drop them.
            int bits = frameBits - 6;
            if (frameBits >= 0 && bits % 8 == 0 && bits / 8 >= MIN_FRAME) {
                int n = bits / 8 - 2;
                int fcs = (frame[n] & 0xFF) | (frame[n + 1] & 0xFF) << 8;
                if (Packet.crc(frame, 0, n) == fcs) deliver(Arrays.copyOf(frame, n));
            }
            frameBits = 0;
        }
    }
}
