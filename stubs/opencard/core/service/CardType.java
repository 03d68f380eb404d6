// Stand-in: opencard.core.service.CardType (OpenCard Framework).
package opencard.core.service;

public class CardType {
    public static final CardType UNSUPPORTED = new CardType(0);

    private final int type;

    public CardType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
