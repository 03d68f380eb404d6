// Stand-in: opencard.core.terminal.APDU (OpenCard Framework), a byte buffer with a length.
package opencard.core.terminal;

public abstract class APDU {
    protected byte[] apdu_buffer;
    protected int apdu_length;

    public APDU(byte[] buffer) {
        apdu_buffer = buffer;
        apdu_length = buffer.length;
    }

    public APDU(int size) {
        apdu_buffer = new byte[size];
        apdu_length = 0;
    }

    /** The live backing array; its capacity can exceed getLength(). */
    public byte[] getBuffer() {
        return apdu_buffer;
    }

    /** A copy of exactly getLength() bytes. */
    public byte[] getBytes() {
        byte[] b = new byte[apdu_length];
        System.arraycopy(apdu_buffer, 0, b, 0, apdu_length);
        return b;
    }

    public int getLength() {
        return apdu_length;
    }

    public void setLength(int length) {
        if (length < 0 || length > apdu_buffer.length)
            throw new IndexOutOfBoundsException("APDU length " + length + " outside 0.." + apdu_buffer.length);
        apdu_length = length;
    }

    public void append(byte b) {
        if (apdu_length >= apdu_buffer.length)
            throw new IndexOutOfBoundsException("APDU buffer full (" + apdu_buffer.length + ")");
        apdu_buffer[apdu_length++] = b;
    }

    public void append(byte[] bytes) {
        if (apdu_length + bytes.length > apdu_buffer.length)
            throw new IndexOutOfBoundsException("APDU buffer full (" + apdu_buffer.length + ")");
        System.arraycopy(bytes, 0, apdu_buffer, apdu_length, bytes.length);
        apdu_length += bytes.length;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < apdu_length; i++) {
            if (i > 0 && i % 16 == 0) sb.append('\n');
            else if (i > 0) sb.append(' ');
            sb.append(Character.forDigit((apdu_buffer[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(apdu_buffer[i] & 0xF, 16));
        }
        return sb.toString().toUpperCase();
    }
}
