/*
 * Holds shared constants only: key-type identifiers, header flag bits, the byte layout of a crypto
 * header, and instruction, P1 and P2 codes for update-card commands. Each header offset is derived
 * from the one before it, so changing a field length moves every later offset and the total header
 * length.
 */
package com.brilevel.token;

public class CryptoConstants {

  /* Key Types for key table */
  public static final short DCR_KEYID_TYPE_BEGIN = (short) 0x0000;

  /** Key types */
  public static final short DCR_SECRET_SHARE_ID = (short) 0x0300;
  /**
   * Each listed key type has a zero low byte and lies between DCR_KEYID_TYPE_BEGIN and
   * DCR_KEYID_TYPE_END.
   */
  public static final short DCR_KEYID_MASTER_KEY_ID = (short) 0x0800;
  public static final short DCR_DRSS_KEY_ID = (short) 0x0900;
  public static final short DCR_SEP_ID = (short) 0x0D00;
  public static final short DCR_RECOVERY_POLICY_KEY_ID = (short) 0x1200;
  public static final short DCR_KEYID_TYPE_END = (short) 0x1800;

  /*  Crypto Headers Values */
  /*  the Type is two bytes
   */
  public static final byte NO_FLAGS = (byte) 0x0;
  /**
   * Each flag is a single distinct bit, so any combination of them fits in the one-byte flags
   * field.
   */
  public static final byte SECRET_SHAREABLE_KEY = (byte) 0x01;
  public static final byte REPLICABLE_KEY = (byte) 0x02;
  public static final byte CLEARTEXT_RECOVERABLE_KEY = (byte) 0x04;
  public static final byte DRTKN_ACTION_AUTHORIZATION_KEY = (byte) 0x08;

  public static final byte VERSION = (byte) 0x00;

  /** Crypto Header Field Lengths */
  public static final short CH_TYPE_LENGTH = (short) 0x02;
  public static final short CH_FLAGS_LENGTH = (short) 0x01;
  public static final short CH_VERSION_LENGTH = (short) 0x01;
  public static final short CH_ID_LENGTH = (short) 0x10;

  public static final short CH_TYPE_OFFSET = (short) 0x00;
  /**
   * Worked layout: type at 0, flags at 2, version at 3, the 16-byte id at 4 and data at 20. A
   * header is therefore 20 bytes, and MIN_SHARE_LENGTH comes to 76.
   */
  public static final short CH_FLAGS_OFFSET = (short) (CH_TYPE_OFFSET + CH_TYPE_LENGTH);
  public static final short CH_VERSION_OFFSET = (short) (CH_FLAGS_OFFSET + CH_FLAGS_LENGTH);
  public static final short CH_ID_OFFSET = (short) (CH_VERSION_OFFSET + CH_VERSION_LENGTH);
  public static final short CH_DATA_OFFSET = (short) (CH_ID_OFFSET + CH_ID_LENGTH);
  /** total length of a crypto header. */
  public static final short CRYPTO_HEADER_LENGTH = CH_DATA_OFFSET;

  /** Misc */
  public static final short MIN_SHARE_LENGTH = (short)(CRYPTO_HEADER_LENGTH + 56);

  /** Update Card APDU ins/p1/p2 values */
  public static final byte UC_CLA = (byte) 0x04;

  public static final byte UC_INS_CHANGEAKS = (byte) 0x70;
  public static final byte UC_INS_MK = (byte) 0x82;
  public static final byte UC_P1_LOADMK_STORE = (byte) 0x02;
  public static final byte UC_P1_LOADMK_LOAD = (byte) 0x03;

  public static final byte UC_INS_SENDSHARE = (byte) 0x88;
  public static final byte UC_INS_SENDKEY = (byte) 0x86;
  public static final byte UC_P1_DR_SS_KEY = (byte) 0x01;
  public static final byte UC_P2_DATA_SHARE_KEY = (byte) 0x00;
  public static final byte UC_P2_AUTHORIZATION_SHARE_KEY = (byte) 0x01;

}
