/*
 * Drives the pcsc ManagementStationApplet as a page would, through init, start, calls and stop,
 * against cards set up by PcscCards. It also runs the applet once as a child process whose main
 * reads logins from standard input. In Simulator, a DataRecovery card gives DRTKN, an Internal
 * card ITKN, and a removed card NO_CARD. Without an ITKN, messages come from the stand-alone
 * internal client, and the state query throws AppletCommException.
 */
package com.brilevel.token.client.pcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;

import org.junit.Test;

import com.brilevel.token.client.AppletCommException;

import cardsim.ReaderServer;

/** The pcsc ManagementStationApplet as a page drives it, and its main with logins on standard input. */
public class ManagementStationAppletTest {

    @Test
    public void pageFollowsTheCardLogsInAndBuildsItknMessages() throws Exception {
        PcscCards.emptyAll();
        PcscCards.card("Simulator", "DataRecovery", 3, "user", "DRTKN");
        ManagementStationApplet msa = new ManagementStationApplet();
        msa.init();
        msa.start();
        try {
            assertEquals(ManagementStationApplet.CARDTYPE_DRTKN, msa.getCardType());
            assertEquals(LoginClient.LOGIN_OK, msa.getDC().authenticate("user", "DRTKN"));
            // no ITKN in the reader: the builders come from the stand-alone client
            assertTrue(msa.getIC() instanceof InternalStandAloneClient);
            // The message builders return command bytes; stringify turns them into lowercase hex
            // for comparison.
            assertEquals("0034020001de9c", msa.stringify(msa.getAuthPubKeyMessage()));
            assertEquals("0028000001def0", msa.stringify(msa.getStartDrSignKeyMessage()));
            ReaderServer.remove("Simulator");
            // Each one-second sleep gives the applet time to notice the removal or the reinsertion
            // before getCardType is asked again.
            Thread.sleep(1000);
            assertEquals(ManagementStationApplet.CARDTYPE_NO_CARD, msa.getCardType());
            ReaderServer.insert("Simulator");
            Thread.sleep(1000);
            assertEquals(ManagementStationApplet.CARDTYPE_DRTKN, msa.getCardType());
        } finally {
            // stop runs in finally, so a failed assertion does not leave the applet running for
            // the next test.
            msa.stop();
        }
    }

    @Test
    public void itknAppletStateOfTheInternalCard() throws Exception {
        PcscCards.emptyAll();
        // An Internal card is set up with no user or password.
        PcscCards.card("Simulator", "Internal", 2, null, null);
        ManagementStationApplet msa = new ManagementStationApplet();
        msa.init();
        msa.start();
        try {
            assertEquals(ManagementStationApplet.CARDTYPE_ITKN, msa.getCardType());
            assertEquals(1, msa.itknGetAppletState());
        } finally {
            msa.stop();
        }
    }

    @Test(expected = AppletCommException.class)
    public void itknAppletStateWithoutAnItknIsTheCardError() throws Exception {
        // no ITKN connected: the stand-alone client's send fails
        new ManagementStationApplet().itknGetAppletState();
    }

    @Test
    public void shareGroupsOfNineWithThresholdTwo() {
        // Worked: choosing 2 of 9 gives 9 × 8 / 2 = 36 groups.
        assertEquals(36, new ManagementStationApplet().numShareGroups(9, 2));
    }

    @Test
    public void mainLogsInUntilThePasswordIsRight() throws Exception {
        PcscCards.emptyAll();
        PcscCards.card("Simulator", "DataRecovery", 3, "user", "DRTKN");
        Process p = PcscCards.child("com.brilevel.token.client.pcsc.ManagementStationApplet");
        OutputStream in = p.getOutputStream();
        // main loads the default user drcard/DRTKN into the card, still in manufacture, then logs in
        in.write("drcard\nDRTKM\ndrcard\nDRTKN\n".getBytes());
        in.close();
        String out = QueryCardTest.text(p.getInputStream());
        assertEquals(out, 0, p.waitFor());
        // The refused login with DRTKM must be printed before the accepted one.
        assertTrue(out, out.indexOf("Incorrect Password") < out.indexOf("correct..."));
        assertTrue(out, out.contains("----- end of management station applet -----"));
    }
}
