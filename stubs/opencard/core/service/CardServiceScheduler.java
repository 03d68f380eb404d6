// Stand-in: opencard.core.service.CardServiceScheduler (OpenCard Framework): hands the one channel
// of a card to one applicant at a time.
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;

public class CardServiceScheduler {
    private final CardChannel channel;
    private Object owner;
    private int depth;

    CardServiceScheduler(SmartCard card) {
        this.channel = new CardChannel(card.getCardID().getCardTerminal());
    }

    public synchronized CardChannel allocateCardChannel(Object applicant, boolean block) throws CardTerminalException {
        while (owner != null && owner != applicant) {
            if (!block) return null;
            try {
                wait();
            } catch (InterruptedException e) {
                throw new CardTerminalException("interrupted while waiting for the card channel");
            }
        }
        owner = applicant;
        depth++;
        return channel;
    }

    public synchronized void releaseCardChannel(CardChannel ch) {
        if (ch == null || owner == null) return;
        if (--depth == 0) {
            owner = null;
            notifyAll();
        }
    }
}
