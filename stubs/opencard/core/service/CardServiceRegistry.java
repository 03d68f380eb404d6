// Stand-in: opencard.core.service.CardServiceRegistry (OpenCard Framework): the card service
// factories, asked in the order they were added.
package opencard.core.service;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

public class CardServiceRegistry {
    private static final CardServiceRegistry registry = new CardServiceRegistry();
    private final Vector<CardServiceFactory> factories = new Vector<CardServiceFactory>();

    public static CardServiceRegistry getRegistry() {
        return registry;
    }

    public synchronized void add(CardServiceFactory f) {
        factories.addElement(f);
    }

    synchronized void clear() {
        factories.removeAllElements();
    }

    synchronized Vector<CardServiceFactory> factories() {
        return new Vector<CardServiceFactory>(factories);
    }

    static CardType cardType(CardServiceFactory f, CardID cid, CardServiceScheduler s) throws CardTerminalException {
        return f.getCardType(cid, s);
    }

    static Enumeration classes(CardServiceFactory f, CardType t) {
        return f.getClasses(t);
    }
}
