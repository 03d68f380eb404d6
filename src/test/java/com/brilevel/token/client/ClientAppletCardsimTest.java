/*
 * Checks ClientApplet's card steps against the cardsim reader, each test starting from a terminal
 * reset by ReaderSetup.connect. The steps run in the order load, install, select, and install
 * alone fails with the load error. A card taken out and put back keeps its installed applet, so a
 * new connection can select it without loading.
 */
package com.brilevel.token.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import cardsim.ReaderServer;

/** ClientApplet's OCF start, connect, load, install and select, against the cardsim reader. */
public class ClientAppletCardsimTest {

    private static InternalClient internalClient(ClientApplet app) throws Exception {
        InternalClient ic = new InternalClient(app.cardService, app.keyFile);
        // A new temporary directory per client gives each one its own token.jar path.
        File dir = Files.createTempDirectory("sap").toFile();
        ic.cardJar = new File(dir, "token.jar").getPath();
        return ic;
    }

    @Test
    public void loadInstallSelectOnFreshCard() throws Exception {
        ClientApplet app = ReaderSetup.connect("SimITKN");
        InternalClient ic = internalClient(app);
        app.load(ic);
        app.install(ic);
        app.select(ic);
        assertEquals(ClientApplet.NO_ERROR, app.getStatus());
        // the selected Internal applet answers its status command
        assertEquals(0x9000, ic.send(new opencard.core.terminal.CommandAPDU(new byte[] {0, 0x34, 0, 0, 1, (byte) 0xDE, 4})).sw());
    }

    @Test
    public void installWithoutLoadFails() throws Exception {
        ClientApplet app = ReaderSetup.connect("SimDRTKN");
        try {
            app.install(internalClient(app));
            fail("installed an applet whose package is not on the card");
        } catch (AppletCommException e) {
            // The failed install reports the could-not-load status, since the package was never
            // put on the card.
            assertEquals(ClientApplet.ERROR_COULD_NOT_LOAD_APPLET, app.getStatus());
        }
    }

    @Test
    public void takenOutCardIsSeenAndKeepsItsApplet() throws Exception {
        ClientApplet app = ReaderSetup.connect("SimMTKN2");
        InternalClient ic = internalClient(app);
        app.load(ic);
        app.install(ic);
        ReaderServer.remove("SimMTKN2");
        // Polls up to 50 times at 100 ms, about five seconds, until the removal is noticed; the
        // status check below then expects NO_CARD.
        for (int i = 0; i < 50 && app.isCardIn(); i++) Thread.sleep(100);
        assertEquals(ClientApplet.NO_CARD, app.getStatus());
        ReaderServer.insert("SimMTKN2");
        // Same five-second bound while waiting for the card to be seen again.
        for (int i = 0; i < 50 && !app.isCardIn(); i++) Thread.sleep(100);
        // a later run on the same card selects the applet without loading it again
        ClientApplet next = ReaderSetup.reconnect("SimMTKN2");
        next.select(new InternalClient(next.cardService, next.keyFile));
        assertEquals(ClientApplet.NO_ERROR, next.getStatus());
        // The first connection's OCF is stopped only after the second connection has selected the
        // applet.
        app.stopOCF();
    }

    @Test
    public void itknHostAnswersFromTheItknCard() throws Exception {
        ClientApplet app = ReaderSetup.connect("SimITKN");
        InternalClient ic = internalClient(app);
        app.load(ic);
        app.install(ic);
        // the host selects the Internal applet itself; status command, SW 9000 at the end
        byte[] resp = DataRecoveryApplet.sendItkn(new byte[] {0, 0x34, 0, 0, 1, (byte) 0xDE, 4}, "localhost",
            Integer.getInteger("cardsim.itkn.port").intValue());
        // The status word 9000 is checked as the response's last two bytes, 0x90 then 0x00.
        assertEquals((byte) 0x90, resp[resp.length - 2]);
        assertEquals(0, resp[resp.length - 1]);
    }
}
