// Stand-in: visa.openplatform.OPSystem (Open Platform card runtime). Records the
// ATR historical bytes an applet sets, for the card-reader stand-in to read.
package visa.openplatform;

public class OPSystem {
    /** The historical bytes last set, or null. */
    public static byte[] atrHistBytes;

    public static boolean setATRHistBytes(byte[] b, short off, byte len) {
        byte[] h = new byte[len];
        System.arraycopy(b, off, h, 0, len);
        atrHistBytes = h;
        return true;
    }
}
