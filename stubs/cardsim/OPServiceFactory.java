// Stand-in part: the card service factory that opencard.properties would name for the Gemplus OP
// card services. Every card in a cardsim terminal has the card manager they talk to.
package cardsim;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;

public class OPServiceFactory extends CardServiceFactory {
    private static final CardType OP_CARD = new CardType(0x0201);

    protected CardType getCardType(CardID cid, CardServiceScheduler scheduler) {
        return OP_CARD;
    }

    protected Enumeration getClasses(CardType type) {
        Vector<Class> v = new Vector<Class>();
        if (type == OP_CARD) v.addElement(com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211.class);
        return v.elements();
    }
}
