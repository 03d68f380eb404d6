// Stand-in: opencard.core.event.CardTerminalEvent (OpenCard Framework).
package opencard.core.event;

import opencard.core.terminal.CardTerminal;

public class CardTerminalEvent extends java.util.EventObject {
    public static final int CARD_INSERTED = 1;
    public static final int CARD_REMOVED = 2;

    private final int id;
    private final int slot;

    public CardTerminalEvent(CardTerminal source, int id, int slot) {
        super(source);
        this.id = id;
        this.slot = slot;
    }

    public CardTerminal getCardTerminal() {
        return (CardTerminal) getSource();
    }

    public int getSlotID() {
        return slot;
    }

    public int getID() {
        return id;
    }
}
