/*
 * Stand-in: a small working replacement, written for this project, of the AX.25/AFSK1200
 * library (package sivantoledo.ax25) that the app imports. Only what the app uses is here.
 */
package sivantoledo.ax25;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An AX.25 frame without its FCS. Either built from fields for sending, or made from received
 * bytes and then read back with {@link #parse()}.
 */
public class Packet {
    /** Callsigns as "CALL" or "CALL-9". Path entries end in "*" when their H-bit is set. */
    public String destination;
    public String source;
    public String[] path;
    /** The information field. */
    public byte[] payload;

    /** Addresses, control, PID and payload; no FCS. */
    final byte[] bytes;

    /** Builds a frame, e.g. {@code new Packet("APRS", "N0CALL-9", new String[]{"WIDE1-1"}, 3, 0xF0, info)}. */
    public Packet(String destination, String source, String[] path, int control, int pid, byte[] payload) {
        if (path == null) path = new String[0];
        if (payload == null) payload = new byte[0];
        if (path.length > 8) throw new IllegalArgumentException("at most 8 digipeaters");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAddress(out, destination, false);
        writeAddress(out, source, path.length == 0);
        for (int i = 0; i < path.length; i++) writeAddress(out, path[i], i == path.length - 1);
        out.write(control);
        out.write(pid);
        out.write(payload, 0, payload.length);
        this.bytes = out.toByteArray();
        parse(); // fills the fields in their normal form ("CALL-0" reads back as "CALL")
    }

    /** Wraps received frame bytes (without FCS); call {@link #parse()} to fill the fields. */
    public Packet(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** Reads addresses and payload from the frame bytes; throws IllegalArgumentException if malformed. */
    public void parse() {
        int n = bytes.length, pos = 0;
        List<String> addresses = new ArrayList<>();
        boolean last = false;
        while (!last) {
            if (pos + 7 > n || addresses.size() == 10) throw new IllegalArgumentException("bad address field");
            addresses.add(readAddress(pos, addresses.size() >= 2));
            last = (bytes[pos + 6] & 0x01) != 0;
            pos += 7;
        }
        if (addresses.size() < 2 || pos >= n) throw new IllegalArgumentException("frame too short");
        int control = bytes[pos++] & 0xFF;
        // I frames and UI frames carry a PID byte; other frame types do not.
        if ((control & 0x01) == 0 || (control & 0xEF) == 0x03) {
            if (pos >= n) throw new IllegalArgumentException("missing PID");
            pos++;
        }
        destination = addresses.get(0);
        source = addresses.get(1);
        path = addresses.subList(2, addresses.size()).toArray(new String[0]);
        payload = Arrays.copyOfRange(bytes, pos, n);
    }

    private String readAddress(int pos, boolean repeater) {
        StringBuilder call = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            char c = (char) ((bytes[pos + i] & 0xFF) >>> 1);
            if (c != ' ') call.append(c);
        }
        int ssidByte = bytes[pos + 6] & 0xFF;
        int ssid = (ssidByte >>> 1) & 0x0F;
        if (ssid != 0) call.append('-').append(ssid);
        if (repeater && (ssidByte & 0x80) != 0) call.append('*');
        return call.toString();
    }

    private static void writeAddress(ByteArrayOutputStream out, String address, boolean last) {
        if (address == null) throw new IllegalArgumentException("missing address");
        String a = address.trim();
        boolean repeated = a.endsWith("*");
        if (repeated) a = a.substring(0, a.length() - 1);
        int ssid = 0, dash = a.indexOf('-');
        if (dash >= 0) {
            try {
                ssid = Integer.parseInt(a.substring(dash + 1));
            } catch (NumberFormatException e) {
                ssid = -1;
            }
            if (ssid < 0 || ssid > 15) throw new IllegalArgumentException("bad SSID in " + address);
            a = a.substring(0, dash);
        }
        if (a.isEmpty() || a.length() > 6) throw new IllegalArgumentException("bad callsign " + address);
        for (int i = 0; i < 6; i++) out.write((i < a.length() ? a.charAt(i) & 0x7F : ' ') << 1);
        out.write(0x60 | (ssid << 1) | (repeated ? 0x80 : 0) | (last ? 0x01 : 0));
    }

    /** CRC-16/X.25 (reflected poly 0x8408, init 0xFFFF, final xor 0xFFFF), the AX.25 FCS. */
    static int crc(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return crc ^ 0xFFFF;
    }
}
