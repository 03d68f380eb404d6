// Stand-in: opencard.core.event.EventGenerator (OpenCard Framework). Polls the cardsim reader
// process and tells the listeners when a card is taken out of or put into a terminal.
package opencard.core.event;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;

public class EventGenerator {
    private static final EventGenerator generator = new EventGenerator();
    private final Vector<CTListener> listeners = new Vector<CTListener>();
    private Thread poller;

    public static EventGenerator getGenerator() {
        return generator;
    }

    public synchronized void addCTListener(CTListener l) {
        if (!listeners.contains(l)) listeners.addElement(l);
        if (poller == null) {
            poller = new Thread("cardsim-events") {
                public void run() {
                    poll(this);
                }
            };
            poller.setDaemon(true);
            poller.start();
        }
    }

    public synchronized void removeCTListener(CTListener l) {
        listeners.removeElement(l);
        if (listeners.isEmpty()) poller = null;
    }

    /** Calls cardInserted on the listener for every card present now. */
    public void createEventsForPresentCards(CTListener l) throws CardTerminalException {
        for (Enumeration e = CardTerminalRegistry.getRegistry().getCardTerminals(); e.hasMoreElements();) {
            CardTerminal t = (CardTerminal) e.nextElement();
            // This stub checks and reports only slot 0 of each terminal, unlike OpenCard
            // terminals, which can have several slots.
            if (cardsim.Reader.presentOrFail(t.getName()))
                l.cardInserted(new CardTerminalEvent(t, CardTerminalEvent.CARD_INSERTED, 0));
        }
    }

    private void poll(Thread self) {
        Map<String, Integer> states = new HashMap<String, Integer>();
        while (true) {
            synchronized (this) {
                if (poller != self) return;
            }
            for (Enumeration e = CardTerminalRegistry.getRegistry().getCardTerminals(); e.hasMoreElements();) {
                CardTerminal t = (CardTerminal) e.nextElement();
                int st = cardsim.Reader.state(t.getName());
                if (st < 0) continue; // reader process not reachable now
                Integer old = states.put(t.getName(), st);
                if (old == null || old.intValue() == st) continue;
                // state = 2 * insertions + (present ? 1 : 0)
                if ((old.intValue() & 1) == 1) fire(new CardTerminalEvent(t, CardTerminalEvent.CARD_REMOVED, 0));
                if ((st & 1) == 1) fire(new CardTerminalEvent(t, CardTerminalEvent.CARD_INSERTED, 0));
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                return;
            }
        }
    }

    private void fire(CardTerminalEvent ev) {
        Vector<CTListener> ls;
        synchronized (this) {
            ls = new Vector<CTListener>(listeners);
        }
        for (CTListener l : ls) {
            if (ev.getID() == CardTerminalEvent.CARD_INSERTED) l.cardInserted(ev);
            else l.cardRemoved(ev);
        }
    }
}
