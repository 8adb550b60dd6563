package net.ralsania.sasutils.xpt;

/**
 * Conversion from IEEE 754 double precision floating point values to SAS V5 XPORT (IBM floating point).
 */
public final class IeeeToIbm  {

    private IeeeToIbm () { }

    /**
     * Convert an IEEE 754 double to IBM floating point format as used in SAS V5 XPORT files.
     *
     * @param value the IEEE 754 double value
     * @return 8-byte array in IBM floating point big-endian format
     */
    public static byte[] convert(double value) {
        var xport = new byte[8];
        // IBM zero is all zero bytes. Negative zero keeps only the sign bit, as 0x80 in the first
        // byte.
        if (value == 0.0) {
            // Handle signed zero
            var raw = Double.doubleToRawLongBits(value);
            if (raw < 0) {
                xport[0] = (byte) 0x80;
            }
            return xport;
        }

        // Get the raw IEEE bits
        long bits = Double.doubleToRawLongBits(value);

        // Convert to big-endian on the host system
        byte[] ieeeBE = longToBigEndian(bits);

        // Check for missing values (IEEE: 0xFFFF...)
        if (ieeeBE[0] == (byte) 0xFF && ieeeBE[1] == (byte) 0xFF) {
            // Return the saved missing value character
            byte misschar = (byte) (~ieeeBE[2] & 0xFF);
            // A negative NaN whose first two bytes are 0xFF carries its missing tag as the
            // complement of the third byte. The tag becomes the first output byte and the rest
            // stays zero.
            xport[0] = (misschar == (byte) 0xD2) ? (byte) 'm' : misschar;
            return xport;
        }
        // Any other NaN, such as Double.NaN, is a plain missing value.
        if (Double.isNaN(value)) {
            return missing();
        }

        // Now convert to IBM format
        // Extract the high word (word1) and low word (word2) from the raw IEEE bits.
        int ieee1 = (int) (bits >>> 32);  // high word = word1
        int ieee2 = (int) bits;            // low word = word2

        // Check for infinity
        if ((ieee1 & 0x7FFFFFFF) == 0x7FF00000 && ieee2 == 0x00000000) {
            // Put in largest or smallest appropriate IBM number
            int xport1 = (ieee1 & 0x80000000) | 0x7FFFFFFF;
            // Infinity becomes the largest IBM magnitude with the original sign kept: 7F FF FF FF
            // FF FF FF FF, or FF... when negative.
            int xport2 = 0xFFFFFFFF;
            putBigEndian(xport, xport1, xport2);
            return xport;
        }

        // Convert to SAS V5 XPORT
        int xport1 = ieee1 & 0xFFFFF;
        int xport2 = ieee2;

        // Unbiased IEEE exponent
        int ieeeExp = ((ieee1 >> 20) & 0x7FF) - 1023;
        // IBM exponents are powers of 16. The binary exponent is split into a multiple of 4 and a
        // remainder 0-3, and the mantissa is shifted by that remainder. For -1, the mask gives 3
        // and ">> 2" floors to -1, so 2^-1 = 16^-1 * 2^3.
        int shift = ieeeExp & 0x03;
        // Restores the implicit leading 1 at bit 20, so the unshifted fraction is 1/16.
        xport1 |= 0x100000;

        if (shift != 0) {
            xport1 <<= shift;
            // Moves the top "shift" bits of the low word into the bottom of the high word before
            // the low word is shifted.
            xport1 |= (xport2 >>> (32 - shift)) & ((1 << shift) - 1);
            xport2 <<= shift;
        }

        // Excess-64 exponent, plus one because the fraction starts at 1/16. Example: 1.0 gives 41
        // 10 00 00 00 00 00 00, and 0.5 gives 40 80 00 00 00 00 00 00.
        int ibmExp = (ieeeExp >> 2) + 65;
        xport1 |= ((ibmExp & 0x7F) | ((ieee1 >>> 24) & 0x80)) << 24;

        // Subnormals have an unbiased exponent of -1023, so they fall here and become positive
        // zero with the sign dropped.
        if (ieeeExp < -260) {
            return new byte[8];  // underflow
        } else if (ieeeExp > 248) {
            // overflow: largest magnitude with the original sign
            xport[0] = (byte) (0x7F | ((ieee1 >>> 24) & 0x80));
            for (int i = 1; i < 8; i++) xport[i] = (byte) 0xFF;
            return xport;
        }

        putBigEndian(xport, xport1, xport2);
        return xport;
    }

    /**
     * Create an IBM floating point representation of a missing numeric value (".").
     */
    public static byte[] missing() {
        // Missing is marked only by '.' in the first byte; the other seven bytes are zero.
        byte[] xport = new byte[8];
        xport[0] = '.';
        return xport;
    }

    /**
     * Create an IBM floating point representation with the given missing-value tag character.
     */
    public static byte[] missingTagged(char tag) {
        byte[] xport = new byte[8];
        // Only the low 8 bits of the char are kept.
        xport[0] = (byte) tag;
        return xport;
    }

    /**
     * Write two 32-bit ints as big-endian bytes to the given position.
     */
    private static void putBigEndian(byte[] buf, int hi, int lo) {
        // Bytes 0-7 are always filled, high word first.
        buf[0] = (byte) (hi >>> 24);
        buf[1] = (byte) (hi >>> 16);
        buf[2] = (byte) (hi >>> 8);
        buf[3] = (byte) hi;
        buf[4] = (byte) (lo >>> 24);
        buf[5] = (byte) (lo >>> 16);
        buf[6] = (byte) (lo >>> 8);
        buf[7] = (byte) lo;
    }

    /**
     * Convert a long to big-endian byte array.
     */
    private static byte[] longToBigEndian(long value) {
        var b = new byte[8];
        for (var i = 0; i < 8; i++) {
            // Most significant byte first, whatever the host byte order.
            b[i] = (byte) (value >>> (56 - 8 * i));
        }
        return b;
    }

}
