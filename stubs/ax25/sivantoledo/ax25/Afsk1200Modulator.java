/*
 * Stand-in: a small working replacement, written for this project, of the AX.25/AFSK1200
 * library (package sivantoledo.ax25) that the app imports. Only what the app uses is here.
 */
package sivantoledo.ax25;

import java.util.BitSet;

/**
 * Bell 202 AFSK modulator (1200 Hz mark, 2200 Hz space, 1200 baud). Frames are sent as HDLC:
 * flags, bit-stuffed frame bytes and FCS (LSB first), NRZI coded (a 0 bit toggles the tone).
 *
 * <pre>
 * mod.prepareToTransmit(packet);
 * float[] buf = mod.getTxSamplesBuffer();
 * for (int n; (n = mod.getSamples()) > 0; ) play(buf, n);
 * </pre>
 */
public class Afsk1200Modulator {
    private static final int BAUD = 1200, MARK = 1200, SPACE = 2200;
    private static final float AMPLITUDE = 0.9f;
    private static final int TRAILING_FLAGS = 3;

    private final int sampleRate;
    private final float[] buffer;
    private int txDelayMs = 250;

    /** Bits to send, before NRZI. */
    final BitSet bits = new BitSet();
    int bitCount;
    private int ones;

    private int bitIndex, clock;
    private boolean mark;
    private double phase;

    public Afsk1200Modulator(int sampleRate) {
        if (sampleRate < 8000) throw new IllegalArgumentException("sample rate too low: " + sampleRate);
        this.sampleRate = sampleRate;
        this.buffer = new float[1024];
    }

    /** Length of the flag preamble sent before each frame (at least two flags are always sent). */
    public void setTxDelayMs(int ms) {
        txDelayMs = Math.max(0, ms);
    }

    /** Queues one frame: TX-delay flags, frame, FCS, trailing flags. */
    public void prepareToTransmit(Packet packet) {
        reset();
        int leadFlags = Math.max(2, (txDelayMs * BAUD / 8 + 999) / 1000);
        for (int i = 0; i < leadFlags; i++) addByte(0x7E, false);
        byte[] frame = packet.bytes;
        int fcs = Packet.crc(frame, 0, frame.length);
        for (byte b : frame) addByte(b & 0xFF, true);
        addByte(fcs & 0xFF, true);
        addByte(fcs >>> 8, true);
        for (int i = 0; i < TRAILING_FLAGS; i++) addByte(0x7E, false);
    }

    /** Queues only HDLC flags for the given number of seconds (at least one). */
    public void prepareToTransmitFlags(int seconds) {
        reset();
        int flags = Math.max(1, seconds) * BAUD / 8;
        for (int i = 0; i < flags; i++) addByte(0x7E, false);
    }

    /** The buffer that {@link #getSamples()} refills on every call. */
    public float[] getTxSamplesBuffer() {
        return buffer;
    }

    /** Writes the next chunk of samples (-1..1) into the buffer; returns their count, 0 when done. */
    public int getSamples() {
        int n = 0;
        double markStep = 2 * Math.PI * MARK / sampleRate, spaceStep = 2 * Math.PI * SPACE / sampleRate;
        while (n < buffer.length) {
            // Each bit lasts sampleRate/BAUD samples (18.375 at 22050 Hz): clock counts in
            // units of 1/(sampleRate*BAUD) seconds, so the fraction carries over exactly.
            if (clock <= 0) {
                if (bitIndex >= bitCount) break;
                if (!bits.get(bitIndex++)) mark = !mark;
                clock += sampleRate;
            }
            clock -= BAUD;
            phase += mark ? markStep : spaceStep;
            if (phase > 2 * Math.PI) phase -= 2 * Math.PI;
            buffer[n++] = (float) (AMPLITUDE * Math.sin(phase));
        }
        return n;
    }

    private void reset() {
        bits.clear();
        bitCount = bitIndex = clock = ones = 0;
        mark = true;
        phase = 0;
    }

    private void addByte(int value, boolean stuff) {
        for (int i = 0; i < 8; i++) {
            boolean one = ((value >>> i) & 1) != 0;
            addBit(one);
            if (!stuff || !one) {
                ones = 0;
            } else if (++ones == 5) {
                addBit(false);
                ones = 0;
            }
        }
    }

    private void addBit(boolean one) {
        bits.set(bitCount++, one);
    }
}
