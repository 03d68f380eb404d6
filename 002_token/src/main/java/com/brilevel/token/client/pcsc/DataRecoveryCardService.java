/*
 * Card service contract adding a data-recovery client accessor and a username/password
 * authenticate call.
 */
package com.brilevel.token.client.pcsc;

public interface DataRecoveryCardService extends BrilevelCardService {
    public DataRecoveryClient getDC();
    public int authenticate(String username, String password);
}
