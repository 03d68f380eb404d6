// Stand-in: opencard.core.event.CTListener (OpenCard Framework).
package opencard.core.event;

public interface CTListener {
    void cardInserted(CardTerminalEvent ctEvent);

    void cardRemoved(CardTerminalEvent ctEvent);
}
