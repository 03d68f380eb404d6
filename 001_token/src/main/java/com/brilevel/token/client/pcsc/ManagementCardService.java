/*
 * Card service contract that also hands out a ManagementClient through getMC.
 */
package com.brilevel.token.client.pcsc;

public interface ManagementCardService extends BrilevelCardService {
  ManagementClient getMC();
}
