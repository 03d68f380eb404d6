// Stand-in: opencard.core.service.SmartCard (OpenCard Framework) over the cardsim reader process:
// start/shutdown, waiting for a card, and finding a card service through the registered factories.
package opencard.core.service;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.util.OpenCardPropertyLoadingException;

public class SmartCard {
    private static boolean started;
    /** Insertion state of each terminal whose card this JVM has powered up. */
    private static final Map<String, Integer> powered = new HashMap<String, Integer>();

    private final CardID cardID;
    private final CardServiceScheduler scheduler;
    private final Map<CardServiceFactory, CardType> types = new HashMap<CardServiceFactory, CardType>();

    private SmartCard(CardTerminal terminal) throws CardTerminalException {
        try {
            String name = terminal.getName();
            int st = cardsim.Reader.stateOrFail(name);
            byte[] atr;
            synchronized (powered) {
                // The terminal powers a card up when the framework first meets it.
                Integer p = powered.get(name);
                if (p == null || p.intValue() != st) {
                    atr = cardsim.Reader.powerUp(name);
                    powered.put(name, cardsim.Reader.stateOrFail(name));
                } else {
                    atr = cardsim.Reader.atr(name);
                }
            }
            cardID = new CardID(terminal, atr);
        } catch (IOException e) {
            throw new CardTerminalException(e.getMessage());
        }
        scheduler = new CardServiceScheduler(this);
    }

    public static synchronized void start() throws OpenCardPropertyLoadingException, ClassNotFoundException, CardServiceException, CardTerminalException {
        if (started) return;
        CardTerminalRegistry.getRegistry().load();
        // What opencard.properties would list: the Gemplus OP card services.
        CardServiceRegistry.getRegistry().add(new cardsim.OPServiceFactory());
        started = true;
    }

    public static synchronized void shutdown() throws CardTerminalException {
        CardServiceRegistry.getRegistry().clear();
        started = false;
    }

    public static synchronized boolean isStarted() {
        return started;
    }

    /** Blocks until a card fits the request: ANYCARD a present card, NEWCARD one put in after this call. */
    public static SmartCard waitForCard(CardRequest req) throws CardTerminalException {
        CardTerminal[] terms;
        if (req.getCardTerminal() != null) {
            terms = new CardTerminal[] {req.getCardTerminal()};
        } else {
            java.util.Vector<CardTerminal> v = new java.util.Vector<CardTerminal>();
            for (Enumeration e = CardTerminalRegistry.getRegistry().getCardTerminals(); e.hasMoreElements();)
                v.addElement((CardTerminal) e.nextElement());
            terms = v.toArray(new CardTerminal[0]);
        }
        int[] seen = new int[terms.length];
        for (int i = 0; i < terms.length; i++) {
            seen[i] = req.getWaitBehavior() == CardRequest.NEWCARD ? cardsim.Reader.stateOrFail(terms[i].getName()) : -1;
        }
        // This loop only returns once a card fits, and nothing from the request sets a time limit,
        // whereas in the OpenCard Framework waitForCard gives up and returns null when the
        // request's timeout runs out.
        while (true) {
            for (int i = 0; i < terms.length; i++) {
                int st = cardsim.Reader.stateOrFail(terms[i].getName());
                if ((st & 1) == 0 || st == seen[i]) continue;
                seen[i] = st;
                SmartCard sc = new SmartCard(terms[i]);
                if (sc.fits(req.getCardServiceClass())) return sc;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new CardTerminalException("interrupted while waiting for a card");
            }
        }
    }

    /** The card the event tells of, or null if it is gone or does not fit the request. */
    public static SmartCard getSmartCard(CardTerminalEvent ev, CardRequest req) throws CardTerminalException {
        CardTerminal t = ev.getCardTerminal();
        if (req.getCardTerminal() != null && req.getCardTerminal() != t) return null;
        if ((cardsim.Reader.stateOrFail(t.getName()) & 1) == 0) return null;
        SmartCard sc = new SmartCard(t);
        return sc.fits(req.getCardServiceClass()) ? sc : null;
    }

    public CardID getCardID() {
        return cardID;
    }

    /**
     * The body is empty in this stub, so the card and its services stay usable; in the OpenCard
     * Framework close releases the resources held for the card, and the object is not meant to be
     * used afterwards.
     */
    public void close() throws CardTerminalException {
    }

    public CardService getCardService(Class clazz, boolean block) throws ClassNotFoundException, CardServiceException {
        Class c;
        try {
            c = serviceClass(clazz);
        } catch (CardTerminalException e) {
            throw new CardServiceException(e.getMessage());
        }
        if (c == null) throw new ClassNotFoundException("no card service " + clazz.getName() + " for the card in " + cardID.getCardTerminal().getName());
        CardService s;
        try {
            s = (CardService) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new CardServiceException("cannot create " + c.getName() + ": " + e);
        }
        s.initialize(scheduler, this, block);
        return s;
    }

    private boolean fits(Class clazz) throws CardTerminalException {
        return clazz == null || serviceClass(clazz) != null;
    }

    /** First class of the first factory that knows the card and offers a class of the wanted kind. */
    private Class serviceClass(Class clazz) throws CardTerminalException {
        for (CardServiceFactory f : CardServiceRegistry.getRegistry().factories()) {
            CardType t;
            synchronized (types) {
                t = types.get(f);
                if (t == null) {
                    t = CardServiceRegistry.cardType(f, cardID, scheduler);
                    types.put(f, t);
                }
            }
            if (t == null || t == CardType.UNSUPPORTED) continue;
            for (Enumeration e = CardServiceRegistry.classes(f, t); e.hasMoreElements();) {
                Class c = (Class) e.nextElement();
                if (clazz.isAssignableFrom(c)) return c;
            }
        }
        return null;
    }
}
