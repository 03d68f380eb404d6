// Stand-in: opencard.core.terminal.CardTerminalException (OpenCard Framework).
package opencard.core.terminal;

public class CardTerminalException extends Exception {
    public CardTerminalException() {
        super();
    }

    public CardTerminalException(String message) {
        super(message);
    }
}
