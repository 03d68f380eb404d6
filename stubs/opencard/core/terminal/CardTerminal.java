// Stand-in: opencard.core.terminal.CardTerminal (OpenCard Framework): one named slot of the
// cardsim reader process (see cardsim.ReaderServer).
package opencard.core.terminal;

public class CardTerminal {
    private final String name;

    CardTerminal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return "cardsim";
    }

    public String getAddress() {
        return cardsim.Reader.address();
    }

    public String toString() {
        return name;
    }
}
