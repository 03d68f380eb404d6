// Stand-in: opencard.core.terminal.CommandAPDU (OpenCard Framework).
package opencard.core.terminal;

public class CommandAPDU extends APDU {
    public CommandAPDU(byte[] buffer) {
        super(buffer);
    }

    public CommandAPDU(int size) {
        super(size);
    }
}
