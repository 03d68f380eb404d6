/*
 * Loads and installs a DataRecovery applet on a reset SimDRTKN2 card through the cardsim Reader.
 * It then restarts OCF with BrilevelCardServiceFactory registered. The test checks that the
 * service handed out for that card is a DataRecoveryCardService.
 */
package com.brilevel.token.client.pcsc;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cardsim.Reader;
import cardsim.ReaderServer;
import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

/** A pcsc program's OCF start and card type detection through BrilevelCardServiceFactory. */
public class BrilevelCardServiceFactoryCardsimTest {

    @Test
    public void findsTheTypeOfTheInstalledAppletBySelectProbes() throws Exception {
        ReaderServer.start();
        ReaderServer.reset("SimDRTKN2");
        byte[] pkg = Reader.unhex("DEC8110018FF00000000000000000101");
        byte[] aid = Reader.unhex("DEC8110018FF00000000000000000103");
        // The load data ties the applet AID to the name DataRecovery; both load and install must
        // return 9000 before OCF looks at the card.
        assertTrue(Reader.load("SimDRTKN2", pkg, "com.brilevel.token\n" + Reader.hex(aid) + "=DataRecovery") == 0x9000);
        assertTrue(Reader.install("SimDRTKN2", pkg, aid, aid) == 0x9000);

        // Shutting down first drops OCF state left by earlier tests, so the factory is added to a
        // freshly started registry.
        SmartCard.shutdown();
        SmartCard.start();
        CardServiceRegistry.getRegistry().add(new BrilevelCardServiceFactory());
        CardTerminal t = CardTerminalRegistry.getRegistry().cardTerminalForName("SimDRTKN2");
        SmartCard sc = SmartCard.waitForCard(new CardRequest(CardRequest.ANYCARD, t, BrilevelCardService.class));
        Object service = sc.getCardService(BrilevelCardService.class, false);
        assertTrue(service instanceof DataRecoveryCardService);
        // Shutdown at the end leaves OCF stopped for the following tests.
        SmartCard.shutdown();
    }
}
