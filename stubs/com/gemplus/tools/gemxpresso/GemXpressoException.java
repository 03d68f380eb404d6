// Stand-in: com.gemplus.tools.gemxpresso.GemXpressoException (Gemplus GemXpresso tools).
package com.gemplus.tools.gemxpresso;

public class GemXpressoException extends Exception {
    public GemXpressoException(String message) {
        super(message);
    }
}
