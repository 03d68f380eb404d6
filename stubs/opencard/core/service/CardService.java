// Stand-in: opencard.core.service.CardService (OpenCard Framework).
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;

public abstract class CardService {
    private CardServiceScheduler scheduler;
    private SmartCard card;
    private boolean blocking;
    private CardChannel channel;

    protected CardService() {
    }

    protected void initialize(CardServiceScheduler scheduler, SmartCard smartcard, boolean blocking) throws CardServiceException {
        this.scheduler = scheduler;
        this.card = smartcard;
        this.blocking = blocking;
    }

    protected void allocateCardChannel() {
        try {
            CardChannel ch = scheduler.allocateCardChannel(this, blocking);
            if (ch == null) throw new InvalidCardChannelException("card channel in use");
            channel = ch;
        } catch (CardTerminalException e) {
            throw new InvalidCardChannelException(e.getMessage());
        }
    }

    protected void releaseCardChannel() {
        scheduler.releaseCardChannel(channel);
    }

    public final CardChannel getCardChannel() {
        return channel;
    }

    public SmartCard getCard() {
        return card;
    }
}
