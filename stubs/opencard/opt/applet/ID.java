// Stand-in: opencard.opt.applet.ID (OpenCard Framework). Only imported (by 002 client Applet), never used.
package opencard.opt.applet;

public class ID {
}
