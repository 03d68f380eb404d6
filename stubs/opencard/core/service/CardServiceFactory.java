// Stand-in: opencard.core.service.CardServiceFactory (OpenCard Framework).
package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

public abstract class CardServiceFactory {
    public CardServiceFactory() {
    }

    protected abstract CardType getCardType(CardID cid, CardServiceScheduler scheduler) throws CardTerminalException;

    protected abstract Enumeration getClasses(CardType type);
}
