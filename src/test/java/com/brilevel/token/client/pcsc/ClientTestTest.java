/*
 * Puts a DataRecovery card with user "user" and password "DRTKN" into a cardsim terminal through
 * PcscCards. It checks ClientTest's printed output for that card. Directly through the service's
 * DataRecoveryClient, it checks that a wrong password and an unknown user give different login
 * results.
 */
package com.brilevel.token.client.pcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;

/** ClientTest logs in to the card present and prints the login result. */
public class ClientTestTest {

    @Test
    public void printsZeroForTheRightLogin() throws Exception {
        PcscCards.emptyAll();
        PcscCards.card("Simulator", "DataRecovery", 3, "user", "DRTKN");
        String out = PcscCards.output(() -> ClientTest.main(new String[0]));
        // The output must end with "correct..." followed by the login result 0 on its own line.
        assertTrue(out, out.endsWith("correct..." + System.lineSeparator() + "0" + System.lineSeparator()));
    }

    @Test
    public void authenticateTellsWrongPasswordFromUnknownUser() throws Exception {
        // A separate terminal, SimDRTKN3, keeps this test apart from the card the other test puts
        // in Simulator.
        PcscCards.card("SimDRTKN3", "DataRecovery", 3, "user", "DRTKN");
        SmartCard.start();
        CardServiceRegistry.getRegistry().add(new BrilevelCardServiceFactory());
        SmartCard sc = SmartCard.waitForCard(new CardRequest(CardRequest.ANYCARD,
                CardTerminalRegistry.getRegistry().cardTerminalForName("SimDRTKN3"), BrilevelCardService.class));
        DataRecoveryClient dc = ((DataRecoveryCardService) sc.getCardService(BrilevelCardService.class, true)).getDC();
        // Right user with a password one letter off gives the password error; an unknown user with
        // the right password gives the unknown-user error.
        assertEquals(LoginClient.LOGIN_INCORRECT_PASSWORD, dc.authenticate("user", "DRTKM"));
        assertEquals(LoginClient.LOGIN_UNKNOWN_USER, dc.authenticate("drcard", "DRTKN"));
        SmartCard.shutdown();
    }
}
