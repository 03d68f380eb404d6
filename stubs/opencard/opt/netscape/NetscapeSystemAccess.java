// Stand-in: opencard.opt.netscape.NetscapeSystemAccess (OpenCard Framework, Netscape privileges).
package opencard.opt.netscape;

public class NetscapeSystemAccess extends opencard.core.util.SystemAccess {
    public NetscapeSystemAccess() {
    }
}
