package com.brilevel.token.client;

import java.math.BigInteger;

/**
 * Class of static functions for use in this package.
 * 
 */
public class Utility {
//******************************************************************************
//STATIC METHODS
//******************************************************************************
	/**
	 * Lexographic comparison of two arrays (of individual signed bytes).
	 * Returns an integer > 0 if the first array is greater, < 0 if it
	 * is less, or 0 if they're equal.
	 */
	public static int arrayCompare(
        byte[] array1, int offset1, byte[] array2, int offset2, int length) {
		// The sign of each byte counts in the ordering, so 0x80 sorts below 0x7F. Only negative
		// arguments are checked here; reading past either array's end throws from the array access
		// instead.
		if ((array1 == null) || (array2 == null)) {
			throw new NullPointerException();
		} else if ((offset1 < 0) || (offset2 < 0) || (length < 0)) {
			throw new IndexOutOfBoundsException();
		} else {
			for (int i = 0; i < length; i ++) {
				if (array1[offset1 + i] != array2[offset2 + i]) {
					// The result is only ever -1, 0 or 1, never the difference of the bytes.
					return (array1[offset1 + i] < array2[offset2 + i]) ? -1 : 1;
				} // end if not equal
			} // end loop through array
			return 0;
		} // end else arrays exist and within bounds
	} // end arrayCompare
	
	/** Convenience method that converts a BigInteger to a byte array
	 * of a particular length. We pad the left with zeroes.
	 */
	public static byte[] biToByteArray(BigInteger bi, int size) {
		// toByteArray gives the shortest big-endian two's-complement form, which can carry an
		// extra leading sign byte: 255 gives {0x00, 0xFF}.
		byte[] tempb = bi.toByteArray();
		if (tempb.length != size) { // need to adjust size of bytes
			byte[] temp = new byte[tempb.length]; // copies old value to "temp"
			System.arraycopy(tempb, 0, temp, 0, tempb.length);
			tempb = new byte[size]; // allocates new bytes	
			// Leading bytes may be dropped only if they are zero, so 255 with size 1 gives {0xFF},
			// but 256 with size 1 throws.
			if (temp.length >= size) { // too big
				for (int i = 0; i < (temp.length - size); i++) {
					if (temp[i] != 0) {
						throw new IndexOutOfBoundsException(
							bi.bitLength()
							+ " bits of big integer "
							+ "won't fit in byte array of " + size);						    					    
					} // end if not really padding zero
				} // end loop through to verify assumption
				System.arraycopy(
					temp, temp.length - size, tempb, 0, size);
			} else { // too small, pad on the left
				// The value is right-aligned with zero bytes in front: 1 with size 4 gives {0, 0,
				// 0, 1}.
				System.arraycopy(
					temp, 0, tempb, size - temp.length, temp.length);
			} // end else too small
		} // end if need to adjust size
		return tempb;
	} // end biToByteArray(BigInteger, int)

	
	/**
	 * Returns a printable string of the hexadecimal value of the argument
	 * (modulo 256).
	 */
	public static String hexByte(int inp) {
		// The mask keeps sign extension out, so a byte of -1 gives "ff" and not eight digits.
		return hexDigits(inp & 255, 2);
	} // end hexByte
	
	/**
		* Returns the hexadecimal representation of the argument, padded with
		* zeroes on the left so that it's <code>length</code> digits long.
	*/
	public static String hexDigits(int inp, int length) {
		String retval = Integer.toHexString(inp);
		StringBuffer buf = new StringBuffer();
		// This only pads and never truncates. A longer value is returned whole, and any negative
		// int gives eight lowercase digits.
		while (buf.length() + retval.length() < length) {
			buf.append("0");
		} // end while need leading zeroes
		return buf.toString() + retval;
	} // end hexDigits
	
	/** Prints a binary representation of the byte to the console. */
	public static void printBinary(byte inp) {
		for (int i = 7; i >= 0; i--) {
			// Bits are printed most significant first, always eight digits. The &1 discards the
			// sign-extended high bits.
			System.out.print((inp >> i) & 1);
		} // end loop over bits in one byte
	} // end printBinary

	/** Prints a bytearray, preceded by a line of text describing it
		to the console. */
	public static void printByteArray(String name, byte[] inp) {
		System.out.println(name);
		printByteArray(inp);
	} // end printByteArray(String, byte[])

	/** Prints the first <code>length</code> bytes of <code>inp</code>,
		starting at <code>offset</code>, preceded by a line of text describing
		it to the console. */
	public static void printByteArray(String name, byte[] inp, int offset, int length) {
		System.out.println(name);
		printByteArray(inp, offset, length);
	} // end printByteArray(String, byte[], int, int)

	/**
		* Prints a visually interpreted byte array to the console.  Helpful
		* for debugging.
		*/
	public static void printByteArray(byte[] inp) {
		if (inp == null) {
			System.out.println("null!");
			return;
		} // end if null, foo on you
		printByteArray(inp, 0, inp.length);
	} // end printByteArray(byte[])

	/** Prints the first <code>length</code> bytes of <code>inp</code>,
		starting at <code>offset</code>, to the console. */
	public static void printByteArray(byte[] inp, int offset, int length) {
		if (inp == null) {
			System.out.println("null!");
			return;
		} // end if null, foo on you
		// offset and length are not checked. A range past the end throws after the earlier bytes
		// have already been printed.
		for (int i = offset; i < (length + offset); i++) {
			System.out.print(hexByte(inp[i]));
			System.out.print(" ");
		} // end loop
		System.out.println(".");
	} // end printByteArray(byte[], int, int)

	/** Returns a human-friendly printable string version of a bytearray. */
	public static String printByteArrayToString(byte[] inp) {
		String retval;
		if (inp == null) {
			retval = "null";
		} else {
			// Each byte takes two hex digits and a space, so the result ends with a trailing
			// space.
			StringBuffer buf = new StringBuffer(inp.length * 3); // ddXXdd...
			for (int i = 0; i < inp.length; i++) {
				buf.append(hexByte(inp[i]));
				buf.append(" ");
			} // end loop through all bytes
			retval = buf.toString();
		}
		return retval;
	} // end printByteArrayToString

	/** Removes white space from a string. */
	public static String removeWhitespace(String inp) {

        StringBuffer buf = new StringBuffer(inp);

        // Walking from the end means a deletion shifts only characters already visited.
        int x = buf.length() - 1;
        while (x >= 0) {
            if (Character.isWhitespace(buf.charAt(x)))
                buf.deleteCharAt(x);
            x --;
        }

        return buf.toString();
    }

} // end Utility class
