/*
 * Card service contract that also hands out its admin client through getAC.
 */
package com.brilevel.token.client.pcsc;

public interface AdminCardService extends BrilevelCardService {
    public AdminClient getAC();
}
