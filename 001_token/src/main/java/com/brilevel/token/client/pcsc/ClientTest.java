/*
 * Starts the OpenCard framework, registers the Brilevel card service factory, waits for any card
 * and gets a BrilevelCardService for it. The service's runtime type picks whether it authenticates
 * through the management client or the data recovery client, and the result is printed before the
 * framework shuts down. Each framework exception is caught and printed with its stack trace.
 */
package com.brilevel.token.client.pcsc;

import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.util.OpenCardPropertyLoadingException;

/**
 * Main class to do a few simple tests so we can be sure it hasn't
 * been totally broken on a terminal, perhaps? Doesn't do so much.
 */

public class ClientTest {

//******************************************************************************
//STATIC METHODS
//******************************************************************************
    static Class brilevelCardServiceClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lookup can be
     * used inside an expression.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

	public static void main(String[] args) throws InterruptedException {
        byte[] atr = null;
		try {
			// start the opencard framework.
			SmartCard.start();

			CardServiceRegistry csr = CardServiceRegistry.getRegistry();
			csr.add(new BrilevelCardServiceFactory());

			// request a smart card object
			SmartCard sc = SmartCard.waitForCard(new CardRequest(CardRequest.ANYCARD, null, null));

            // The service class is looked up once and cached in brilevelCardServiceClass; the true
            // argument is the framework's blocking flag.
            BrilevelCardService dcrcs = (BrilevelCardService) sc.getCardService(brilevelCardServiceClass != null ? brilevelCardServiceClass : (brilevelCardServiceClass = classForName("com.brilevel.token.client.pcsc.BrilevelCardService")), true);

            // The two checks are independent, so a service of both types would authenticate twice.
            if (dcrcs instanceof ManagementCardService) {
                System.out.println(((ManagementCardService) dcrcs).getMC().authenticate("user", "MTKNMTKN"));
            }

            if (dcrcs instanceof DataRecoveryCardService) {
                System.out.println(((DataRecoveryCardService) dcrcs).getDC().authenticate("user", "DRTKN"));
            }

			// deallocate resources
			SmartCard.shutdown();
		} catch (OpenCardPropertyLoadingException plfe) {
			// When any exception is caught, SmartCard.shutdown is skipped, because that call sits
			// at the end of the try block.
			System.out.println("OpenCardPropertyLoadingException: ");
			System.out.println(plfe.getMessage());
			plfe.printStackTrace();
		} catch (ClassNotFoundException cnfe) {
			System.out.println("ClassNotFoundException: ");
			System.out.println(cnfe.getMessage());
			cnfe.printStackTrace();
		} catch (CardServiceException cse) {
			System.out.println("CardServiceException: ");
			System.out.println(cse.getMessage());
			cse.printStackTrace();
		} catch (CardTerminalException cte) {
			System.out.println("CardTerminalException: ");
			System.out.println(cte.getMessage());
			cte.printStackTrace();
		}
	} // end main
} // end ClientTest class
