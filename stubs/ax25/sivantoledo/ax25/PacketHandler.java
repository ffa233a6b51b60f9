/*
 * Stand-in: a small working replacement, written for this project, of the AX.25/AFSK1200
 * library (package sivantoledo.ax25) that the app imports. Only what the app uses is here.
 */
package sivantoledo.ax25;

/** Receives each frame that a demodulator decoded with a good FCS (frame bytes, FCS removed). */
public interface PacketHandler {
    void handlePacket(byte[] bytes);
}
