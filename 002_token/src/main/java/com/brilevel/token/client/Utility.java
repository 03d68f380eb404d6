package com.brilevel.token.client;

import java.math.BigInteger;

/**
 * Utilities for debug and UI...
 */
public class Utility
{


    /**
     * newline definition to use in output
     */
    public static final
        String newline = System.getProperty("line.separator");

    /**
     * Comparison of two bytes arrays that is dependent solely on the
     * data in the successive array index. Returns -1, 0, or 1 depending
     * on whether the first array is the smaller, equal or larger than
     * the second array.
     */
    public static int arrayCompare(byte[] first, int firstOffset,
                                   byte[] second, int secondOffset, int length)
    {
        if (first != null && second != null) {
            if (firstOffset >= 0 && secondOffset >= 0 && length >= 0) {
                for (int i = 0; i < length; i++) {
                    if (first[firstOffset+i] != second[secondOffset+i]) {
                        if (first[firstOffset+i] < second[secondOffset+i]) {
                            // second is larger
                            return -1;
                        } else {
                            // first is larger
                            return 1;
                        }
                    }
                }
            } else {
                throw new IndexOutOfBoundsException();
            }
        } else {
            throw new NullPointerException();
        }
        // its a match!
        return 0;
    }

    /**
     * Given a big integer, returns a byte array of the given size
     * from the INTEGER value padding it with zeros or stripping
     * the sign byte if specified and necessary.
     */
    public static byte[] biToByteArray(BigInteger bi, int size)
    {
        // first lets get the raw big integer byte array...
        byte[] buffer = bi.toByteArray();

        // if it is the desired size then we're done.
        if (buffer.length != size) {
            // otherwise we have to fit in the given byte array.

            // we're going to have to create one or the other...
            byte[] temp = buffer;
            buffer = new byte[size];
            
            // if the value is larger than the holder, strip leading bytes
            if (temp.length >= size) {
                // first determine if we can strip it down
                for (int i = 0; i < temp.length-size; i++) {
                    if (temp[i] != 0) {
                        throw new IndexOutOfBoundsException(bi.bitLength()+
                                                            " bits of big integer won't fit in byte array of "+size);
                    }
                }
                
                // we must have a sign byte
                System.arraycopy(temp, temp.length-size, buffer, 0, size);
            } else {
                
                // otherwise we won't hit the end, pad with nulls
                System.arraycopy(temp, 0, buffer, size-temp.length, temp.length);
            }
        }
        return buffer;
    }

    /**
     * Return a hex String representation of the byte value.
     */
    public static String hexByte(int byteValue)
    {
        return hexDigits(byteValue & 0xFF, 2);
    }

    /**
     * Return a hex string of the integer value but of the given length.
     */
    public static String hexDigits(int value, int length)
    {
        String hex = Integer.toHexString(value);
        StringBuffer buf = new StringBuffer();
        while (buf.length()+hex.length() < length) {
            buf.append("0");
        }
        return new StringBuffer(buf.toString() + hex).toString();
    }

    /**
     * Print out a byte as a binary
     */
    public static void printBinary(byte b)
    {
        for (int sh = 7; sh >= 0; sh--) {
            System.out.print((b >> sh) & 0x1);
        }
    }

    /**
     * Print the byte array
     */
    public static void printByteArray(String label, byte[] b)
    {
        System.out.println(label);
        printByteArray(b);
    }

    /**
     * Print the byte array
     */
    public static void printByteArray(String label, byte[] b,
                                      int boff, int len)
    {
        System.out.println(label);
        printByteArray(b, boff, len);
    }

    /**
     * prints in hex the whole buffer...
     */
    public static void printByteArray(byte[] b)
    {
        if (b == null) {
            System.out.println("null!");
            return;
        }
        printByteArray(b, 0, b.length);
    }

    /**
     * prints in hex the given part of the buffer...
     */
    public static void printByteArray(byte[] b, int boff, int len)
    {
        if (b == null) {
            // infamous null
            System.out.println("null!");
            return;
        }
        for (int i = boff; i < len+boff; i++) {
            System.out.print(Utility.hexByte(b[i]));
            System.out.print(" ");
        }
        System.out.println(".");
    }

    /**
     * Returns a String representing the byte array
     */
    public static String printByteArrayToString(byte[] b)
    {
        if (b == null) {
            return "null";
        }
        StringBuffer retval = new StringBuffer(b.length*3);
        for (int i = 0; i < b.length; i++) {
            retval.append(Utility.hexByte(b[i]));
            retval.append(" ");
        }
        return retval.toString();
    }

    /**
     * Removes all whitespace from the string. Used to strip
     * away unneded if slopy encoded data.
     */
    public static String removeWhitespace(String inp)
    {
        StringBuffer sb = new StringBuffer(inp);
        for (int index = sb.length()-1; index >= 0; index--) {
            if (Character.isWhitespace(sb.charAt(index))) {
                sb.deleteCharAt(index);
            }
        }
        return sb.toString();
    }
}
