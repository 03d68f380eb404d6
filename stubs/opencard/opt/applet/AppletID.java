// Stand-in: opencard.opt.applet.AppletID (OpenCard Framework): an applet AID.
package opencard.opt.applet;

public class AppletID {
    private final byte[] aid;

    public AppletID(byte[] aid) {
        this.aid = (byte[]) aid.clone();
    }

    public byte[] getBytes() {
        return (byte[]) aid.clone();
    }

    public String toString() {
        return cardsim.Reader.hex(aid);
    }
}
