// Stand-in: opencard.core.service.CardChannel (OpenCard Framework): sends APDUs to the card in one
// terminal of the cardsim reader process.
package opencard.core.service;

import java.io.IOException;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class CardChannel {
    private final CardTerminal terminal;

    CardChannel(CardTerminal terminal) {
        this.terminal = terminal;
    }

    /** Sends the first getLength() bytes and returns data + SW exactly. */
    public ResponseAPDU sendCommandAPDU(CommandAPDU cmd) throws InvalidCardChannelException, CardTerminalException {
        try {
            return new ResponseAPDU(cardsim.Reader.transmit(terminal.getName(), cmd.getBytes()));
        } catch (IOException e) {
            throw new CardTerminalException(e.getMessage());
        }
    }
}
