// Stand-in: opencard.core.service.CardServiceScheduler (OpenCard Framework): hands the one channel
// of a card to one applicant at a time.
package opencard.core.service;

import java.io.IOException;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

public class CardServiceScheduler {
    private final SmartCard card;
    private final CardChannel channel;
    private Object owner;
    private int depth;

    CardServiceScheduler(SmartCard card) {
        this.card = card;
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

    /** Powers the card down and up again; returns the new CardID. */
    public CardID reset(CardChannel ch, boolean warm) throws CardTerminalException {
        try {
            byte[] atr = cardsim.Reader.powerUp(ch.getCardTerminal().getName());
            return card.setCardID(atr);
        } catch (IOException e) {
            throw new CardTerminalException(e.getMessage());
        }
    }
}
