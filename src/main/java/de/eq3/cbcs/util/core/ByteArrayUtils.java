package de.eq3.cbcs.util.core;

/**
 * Conversions between byte arrays, hex strings and big-endian numbers.
 */
public final class ByteArrayUtils {

    private ByteArrayUtils() {
        // Hidden constructor for utility class
    }

    /**
     * The bytes of a hex string such as "B12345"; an odd length is read as if led by a 0.
     */
    public static byte[] getBytes(final String hex) {
        final String even = hex.length() % 2 == 0 ? hex : "0" + hex;
        final byte[] bytes = new byte[even.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed in base 16, so lower case works too, and a non-hex pair throws
            // NumberFormatException. For example, "ABC" becomes "0ABC", giving 0A BC.
            bytes[i] = (byte) Integer.parseInt(even.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The lowest length bytes of value, big-endian.
     */
    public static byte[] getBytes(final int value, final int length) {
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The byte cast keeps the low byte of each shift. A negative value gives its
            // two's-complement bytes, so -1 with length 2 gives FF FF.
            bytes[i] = (byte) (value >>> (8 * (length - 1 - i)));
        }
        return bytes;
    }

    /**
     * Reads length bytes from offset as a big-endian unsigned number.
     */
    public static int readInt(final byte[] bytes, final int offset, final int length) {
        int value = 0;
        for (int i = offset; i < offset + length; i++) {
            // With more than 4 bytes the first ones shift out of the int. Four bytes with the top
            // bit set give a negative int.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static void validateParameterLength(final byte[] parameter, final int length, final String name)
            throws InvalidParameterLengthException {
        if (parameter == null || parameter.length != length) {
            throw new InvalidParameterLengthException(name + " must have " + length + " bytes");
        }
    }

    /**
     * The upper-case hex string of the bytes, e.g. "B12345".
     */
    public static String getHexString(final byte[] bytes) {
        final StringBuilder hex = new StringBuilder();
        for (final byte b : bytes) {
            // A negative byte prints as its unsigned value, so -1 becomes "FF".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
