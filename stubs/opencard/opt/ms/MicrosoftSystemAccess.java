// Stand-in: opencard.opt.ms.MicrosoftSystemAccess (OpenCard Framework, Microsoft VM privileges).
package opencard.opt.ms;

public class MicrosoftSystemAccess extends opencard.core.util.SystemAccess {
    public MicrosoftSystemAccess() {
    }
}
