// Stand-in: opencard.core.terminal.CardID (OpenCard Framework): the terminal and ATR of a card.
package opencard.core.terminal;

public class CardID {
    private final CardTerminal terminal;
    private final byte[] atr;

    public CardID(CardTerminal terminal, byte[] atr) {
        this.terminal = terminal;
        this.atr = atr;
    }

    public CardTerminal getCardTerminal() {
        return terminal;
    }

    /** The K historical bytes after the interface bytes; K = low nibble of T0. */
    public byte[] getHistoricals() {
        if (atr.length < 2) return new byte[0];
        int k = atr[1] & 0x0F;
        int y = (atr[1] >> 4) & 0x0F;
        int i = 2;
        while (true) {
            int td = -1;
            if ((y & 1) != 0) i++;
            if ((y & 2) != 0) i++;
            if ((y & 4) != 0) i++;
            if ((y & 8) != 0) td = i++;
            if (td < 0 || td >= atr.length) break;
            y = (atr[td] >> 4) & 0x0F;
        }
        int n = Math.max(0, Math.min(k, atr.length - i));
        byte[] h = new byte[n];
        if (n > 0) System.arraycopy(atr, i, h, 0, n);
        return h;
    }
}
