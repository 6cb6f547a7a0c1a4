package se.jalmezo.jce.provider.ms;

import java.security.interfaces.RSAPrivateCrtKey;

final class Util {

	private Util() {
	}

	/**
	 * Returns the subjectPublicKey bytes of a DER SubjectPublicKeyInfo. Truncated input throws
	 * ArrayIndexOutOfBoundsException, not the checked Exception.
	 */
	static byte[] getRawX509PublicKey(byte[] pubKeyBytes) throws Exception {

		int idx = 0;

		// there is a sequence of the subjectPublicKeyInfo
		if (pubKeyBytes[idx] != (byte) 0x30) {
			throw new Exception(
					"Missing SEQUENCE tag for variable 'subjectPublicKeyInfo'. Invalid key data.");
		}
		idx++;
		// DER length: a first byte above 0x80 is 0x80 plus the count of length bytes that follow,
		// so those bytes are skipped; the content is entered, not skipped.
		if ((pubKeyBytes[idx] & 0xff) > 0x80) {
			int idx_inc = (pubKeyBytes[idx] & 0xff) - 0x80;
			idx += idx_inc + 1;
		} else
			idx++;

		// there is a sequence of the algorithm
		if (pubKeyBytes[idx] != (byte) 0x30) {
			throw new Exception(
					"Missing SEQUENCE tag for variable 'algorithm'. Invalid key data.");
		}
		idx++;
		// The algorithm SEQUENCE is skipped whole, so its content length must be added to the
		// header size.
		if ((pubKeyBytes[idx] & 0xff) >= 0x80) {
			int idx_inc = (pubKeyBytes[idx] & 0xff) - 0x80;
			int value_inc = 0;
			for (int k = idx_inc; k > 0; k--) {
				// Each length byte adds its own value plus (k - 1) * 0x100 rather than being
				// shifted, so a long-form length decodes exactly only when it fits in one byte.
				// Two bytes 0x01 0x2C give 0x2C + 0x100 + 0x01 = 301.
				value_inc += (pubKeyBytes[idx + k] & 0xff)
						+ ((k - 1) * 0x100);
			}
			idx += idx_inc + value_inc + 1;
		} else
			idx += pubKeyBytes[idx] + 1;

		// there is a bit string containing the subjectPublicKey
		if (pubKeyBytes[idx] != (byte) 0x03) {
			throw new Exception(
					"Missing BITSTRING tag for variable 'subjectPublicKey'. Invalid key data.");
		}
		idx++;
		if ((pubKeyBytes[idx] & 0xff) > 0x80) {
			int idx_inc = (pubKeyBytes[idx] & 0xff) - 0x80;
			idx += idx_inc + 1;
		} else
			idx++;

		// skip 00
		while (pubKeyBytes[idx] == (byte) 0x00) {
			idx++;
		}

		// Everything up to the end of the input is returned, so trailing bytes after the BIT
		// STRING are kept.
		int len = pubKeyBytes.length - idx;
		byte[] out = new byte[len];
		for (int i = 0; i < len; i++) {
			out[i] = pubKeyBytes[idx];
			idx++;
		}
		return out;
	}

	/**
	 * Reverses the bytes of a byte array.
	 * 
	 * @param in
	 *            byte array to be reversed
	 * @return inverted order byte array
	 */
	static byte[] reverse(byte[] in) {
		byte[] out = new byte[in.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = in[out.length - i - 1];
		}
		return out;
	}

	/**
	 * Converts a HEX string formated as follows: abcd1234cafe .. into a byte
	 * array.
	 * 
	 * @exception NumberFormatException
	 *                An exception is generated if the first of two character
	 *                belonging to a byte is non-hexadecimal, e.g. 0x, or if the
	 *                string contains an odd number of characters i.e. a nibble
	 *                is missing.
	 */
	static byte[] convertHexStr2ByteArray(String strTobeConverted)
			throws NumberFormatException {

		// Checked first so that substring never runs past the end on the final byte.
		if ((strTobeConverted.length() & 1) != 0) {
			throw new NumberFormatException(
					"The string contains an non-even number of hexadecimal characters i.e. a nibble is missing.");
		}

		// An empty string yields an empty array.
		byte[] b = new byte[strTobeConverted.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// NB: does not test for 0x
			b[i] = (byte) Integer.parseInt(strTobeConverted.substring(2 * i, 2
					* i + 2), 16);
		}
		return b;
	}

	/**
	 * Appends two byte arrays. Copies "len2" bytes in "src2" starting at offset
	 * "offset2" and appends them to the first "len1" bytes of "src1".
	 */
	static byte[] appendArray(byte[] src1, int len1, byte[] src2, int offset2,
			int len2) {
		// The caller must ensure len1 <= src1.length and that src2 holds offset2 + len2 bytes.
		byte[] out = new byte[len1 + len2];
		int i = 0;
		for (i = 0; i < len1; i++) {
			out[i] = src1[i];
		}
		for (int j = 0; j < len2; j++) {
			out[i + j] = src2[offset2 + j];
		}
		return out;
	}

	/**
	 * Returns a copy of input byte array.
	 */
	static byte[] copyArray(byte[] in) {
		if (in == null) {
			return null;
		}
		byte[] out = new byte[in.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = in[i];
		}
		return out;
	}

	/**
	 * Returns a sub array from input byte array.
	 */
	static byte[] subArray(byte[] in, int offset, int len) {
		byte[] out = new byte[len];
		for (int i = 0; i < out.length; i++) {
			out[i] = in[i + offset];
		}
		return out;
	}

	/**
	 * Returns the crypto keys assembled in a fixed byte order convention, as
	 * follows: Modulus LSB-first (keydata) Prime1 LSB-first (keydata) Prime2
	 * LSB-first (keydata) Prime1Exponent LSB-first (keydata) Prime2Exponent
	 * LSB-first (keydata) Coefficient LSB-first (keydata) PrivateExponent
	 * LSB-first (keydata) PublicExponent LSB-first (keydata).
	 */
	static byte[][] getRSAPrivateCRTKeyInfo(RSAPrivateCrtKey key) {

		byte[][] result = new byte[8][0];
		byte[] tmpVal = null;
		String tmpStr;

		// determine buffer lengths
		int bitLength = key.getModulus().bitLength();
		// Rounds an odd bit length up to even so halving for the primes stays exact.
		if ((bitLength & 1) == 1) {
			bitLength++;
		}

		// modulus
		tmpStr = key.getModulus().toString(16);
		// bitLength / 4 hex digits are bitLength / 8 bytes, the modulus size; left padding keeps
		// every field a fixed width. Values longer than the width are not truncated.
		if (tmpStr.length() != bitLength / 4) {
			for (int j = bitLength / 4 - tmpStr.length(); j > 0; j--) {
				tmpStr = "0" + tmpStr;
			}

		}
		tmpVal = Util.convertHexStr2ByteArray(tmpStr);
		result[0] = Util.reverse(tmpVal);
		// prime 1
		tmpStr = key.getPrimeP().toString(16);
		// Primes, exponents and coefficient are padded to half the modulus size. A 2048-bit
		// modulus gives 256 bytes here and 128 bytes for these.
		if (tmpStr.length() != bitLength / 8) {
			for (int j = bitLength / 8 - tmpStr.length(); j > 0; j--) {
				tmpStr = "0" + tmpStr;
			}

		}
		tmpVal = Util.convertHexStr2ByteArray(tmpStr);
		result[1] = Util.reverse(tmpVal);
		// prime 2
		tmpStr = key.getPrimeQ().toString(16);
		if (tmpStr.length() != bitLength / 8) {
			for (int j = bitLength / 8 - tmpStr.length(); j > 0; j--) {
				tmpStr = "0" + tmpStr;
			}

		}
		tmpVal = Util.convertHexStr2ByteArray(tmpStr);
		result[2] = Util.reverse(tmpVal);
		// primeExponentP
		tmpStr = key.getPrimeExponentP().toString(16);
		if (tmpStr.length() != bitLength / 8) {
			for (int j = bitLength / 8 - tmpStr.length(); j > 0; j--) {
				tmpStr = "0" + tmpStr;
			}

		}
		tmpVal = Util.convertHexStr2ByteArray(tmpStr);
		result[3] = Util.reverse(tmpVal);
		// primeExponentQ
		tmpStr = key.getPrimeExponentQ().toString(16);
		if (tmpStr.length() != bitLength / 8) {
			for (int j = bitLength / 8 - tmpStr.length(); j > 0; j--) {
				tmpStr = "0" + tmpStr;
			}

		}
		tmpVal = Util.convertHexStr2ByteArray(tmpStr);
		result[4] = Util.reverse(tmpVal);
		// crtCoefficient
		tmpStr = key.getCrtCoefficient().toString(16);
		if (tmpStr.length() != bitLength / 8) {
			for (int j = bitLength / 8 - tmpStr.length(); j > 0; j--) {
				tmpStr = "0" + tmpStr;
			}

		}
		tmpVal = Util.convertHexStr2ByteArray(tmpStr);
		result[5] = Util.reverse(tmpVal);
		// private exp
		tmpStr = key.getPrivateExponent().toString(16);
		if (tmpStr.length() != bitLength / 4) {
			for (int j = bitLength / 4 - tmpStr.length(); j > 0; j--) {
				tmpStr = "0" + tmpStr;
			}

		}
		tmpVal = Util.convertHexStr2ByteArray(tmpStr);
		result[6] = Util.reverse(tmpVal);
		// public exp
		tmpStr = key.getPublicExponent().toString(16);
		// The public exponent is padded to 8 hex digits, i.e. 4 bytes; 65537 becomes 00010001,
		// stored as 01 00 01 00.
		if (tmpStr.length() != 8) {
			for (int j = 8 - tmpStr.length(); j > 0; j--) {
				tmpStr = "0" + tmpStr;
			}

		}
		tmpVal = Util.convertHexStr2ByteArray(tmpStr);
		result[7] = Util.reverse(tmpVal);

		return result;
	}

}
