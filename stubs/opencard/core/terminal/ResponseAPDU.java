// Stand-in: opencard.core.terminal.ResponseAPDU (OpenCard Framework): data followed by SW1 SW2.
package opencard.core.terminal;

public class ResponseAPDU extends APDU {
    public ResponseAPDU(byte[] buffer) {
        super(buffer);
    }

    public int sw1() {
        return apdu_buffer[apdu_length - 2] & 0xFF;
    }

    public int sw2() {
        return apdu_buffer[apdu_length - 1] & 0xFF;
    }

    /** The status word (SW1 << 8) | SW2, in 0..0xFFFF. */
    public int sw() {
        return (sw1() << 8) | sw2();
    }
}
