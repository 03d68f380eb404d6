// Stand-in: opencard.core.terminal.CardTerminalRegistry (OpenCard Framework): the terminals of the
// cardsim reader process, one object per name.
package opencard.core.terminal;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import opencard.core.event.CTListener;
import opencard.core.event.EventGenerator;

public class CardTerminalRegistry {
    private static final CardTerminalRegistry registry = new CardTerminalRegistry();
    private final Map<String, CardTerminal> terminals = new LinkedHashMap<String, CardTerminal>();

    public static CardTerminalRegistry getRegistry() {
        return registry;
    }

    /** Asks the reader process for its terminal names (called by SmartCard.start). */
    public synchronized void load() throws CardTerminalException {
        for (String name : cardsim.Reader.terminalsOrFail()) {
            if (!terminals.containsKey(name)) terminals.put(name, new CardTerminal(name));
        }
    }

    public synchronized Enumeration getCardTerminals() {
        return new Vector<CardTerminal>(terminals.values()).elements();
    }

    public synchronized CardTerminal cardTerminalForName(String name) {
        return terminals.get(name);
    }

    public void addCTListener(CTListener l) {
        EventGenerator.getGenerator().addCTListener(l);
    }

    public void removeCTListener(CTListener l) {
        EventGenerator.getGenerator().removeCTListener(l);
    }
}
