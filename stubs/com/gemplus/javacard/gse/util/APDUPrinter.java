// Stand-in: com.gemplus.javacard.gse.util.APDUPrinter (Gemplus GemXpresso tools): prints APDUs in hex.
package com.gemplus.javacard.gse.util;

public class APDUPrinter {
    public APDUPrinter() {
    }

    /** The command buffer may be longer than the APDU; its length is taken from the header. */
    public void printAPDU(byte[] cmd, byte[] resp) {
        printAPDUCmd(cmd);
        System.out.println("<- " + cardsim.Reader.hex(resp));
    }

    public void printAPDUCmd(byte[] cmd) {
        System.out.println("-> " + cardsim.Reader.hex(cmd, 0, commandLength(cmd)));
    }

    static int commandLength(byte[] cmd) {
        if (cmd.length <= 5) return cmd.length;
        int lc = cmd[4] & 0xFF;
        if (cmd.length >= 5 + lc + 1) return 5 + lc + 1;
        return cmd.length;
    }
}
