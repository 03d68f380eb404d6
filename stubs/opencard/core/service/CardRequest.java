// Stand-in: opencard.core.service.CardRequest (OpenCard Framework): which card SmartCard.waitForCard
// waits for.
package opencard.core.service;

import opencard.core.terminal.CardTerminal;

public class CardRequest {
    /** A card already present will do. */
    public static final int ANYCARD = 1;
    /** Only a card put in after the request. */
    public static final int NEWCARD = 2;

    private int waitBehavior = ANYCARD;
    private CardTerminal terminal;
    private Class serviceClass;

    public CardRequest() {
    }

    public CardRequest(int waitBehavior, CardTerminal terminal, Class cardServiceClass) {
        this.waitBehavior = waitBehavior;
        this.terminal = terminal;
        this.serviceClass = cardServiceClass;
    }

    public void setCardTerminal(CardTerminal terminal) {
        this.terminal = terminal;
    }

    public CardTerminal getCardTerminal() {
        return terminal;
    }

    public int getWaitBehavior() {
        return waitBehavior;
    }

    public Class getCardServiceClass() {
        return serviceClass;
    }
}
