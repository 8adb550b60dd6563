package net.ralsania.sasutils.xpt.write;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;

/**
 * Converts IEEE 754 doubles into IBM 370 hexadecimal floating-point, the eight-byte number
 * format used in a {@code .xpt} file. A NaN becomes a missing value; an infinity has no
 * representation and is refused like any other unstorable magnitude.
 *
 * <p>The layout of a hexadecimal float: one sign bit, a seven-bit characteristic (a power of 16
 * biased by 64) and a 56-bit fraction, the hexadecimal point to the left of the fraction.
 * Normalized values have the first hexadecimal digit of the fraction non-zero; the one exception
 * is zero itself, which is 8 null bytes. Its range is 16^-65 (about 5.4 times 10^-79) to 16^63
 * (about 7.24 times 10^75).
 */
public final class IeeeToIbm {

  /**
   * Smallest non-zero magnitude the format holds, 16^-65; smaller non-zero values are refused,
   * see {@link #unrepresentableReason(double)}.
   */
  public static final double MIN_MAGNITUDE = 5.397605346934028e-79;

  /** Threshold at and above which the format refuses; 16^63 itself is not representable. */
  public static final double MAX_MAGNITUDE_EXCLUSIVE = 7.237005577332262E75;

  private IeeeToIbm() {}

  /** IBM characteristic bias and the bit layouts of both formats. */
  private static final int CHARACTERISTIC_BIAS = 64;

  private static final int FRACTION_BITS = 56;
  private static final int IEEE_SIGNIFICAND_BITS = 53;
  private static final int IEEE_EXPONENT_BIAS = 1023;

  private static final long IEEE_FRACTION_MASK = (1L << 52) - 1;
  private static final long IEEE_HIDDEN_BIT = 1L << 52;

  /** Raw-bit markers of a SAS missing-value double. */
  private static final int SAS_MISSING_PREFIX = 0xFFFF;

  private static final int SAS_TAG_UNDERSCORE = 0xFF;
  private static final int SAS_TAG_A = 0xFD;
  private static final int SAS_TAG_Z = 0xE4;

  /**
   * What the format cannot store, or {@code null} when {@code ieee} fits.
   *
   * <p>A too-small value would otherwise come out as zero, a too-large one as a different value.
   */
  public static @Nullable String unrepresentableReason(double ieee) {
    // Both zeros fit. A NaN fails every comparison below and also returns null, and convert turns
    // it into a missing value.
    if (ieee == 0) {
      return null;
    }
    double magnitude = Math.abs(ieee);
    if (magnitude >= MAX_MAGNITUDE_EXCLUSIVE) {
      return ieee
          + " is too large for the XPT numeric format: IBM 370 hexadecimal floating point "
          + "holds no magnitude at or above 16^63 ("
          + MAX_MAGNITUDE_EXCLUSIVE
          + "), so writing it would silently store a different, smaller value";
    }
    if (magnitude < MIN_MAGNITUDE) {
      return ieee
          + " is too small for the XPT numeric format: IBM 370 hexadecimal floating point "
          + "holds no non-zero magnitude below 16^-65 ("
          + MIN_MAGNITUDE
          + "), so writing it would silently store zero";
    }
    return null;
  }

  /**
   * Converts a double to its eight IBM hexadecimal-float bytes; a NaN becomes a missing value.
   *
   * @param ieee the value to convert
   * @return the eight raw big-endian bytes
   * @throws IllegalArgumentException when {@code ieee} is unstorable, see {@link
   *     #unrepresentableReason(double)}
   */
  public static byte[] convert(double ieee) {
    long ieeeBits = Double.doubleToRawLongBits(ieee);
    // NaN is handled before the zero test and the conversion, which would treat its all-ones
    // exponent as a number.
    if (Double.isNaN(ieee)) {
      return missingFor(ieeeBits);
    }
    long xptBits = ieeeBits & 0x8000000000000000L; // keep the sign, it is bit 63 in IBM too
    if ((ieeeBits & 0x7FFFFFFFFFFFFFFFL) == 0) {
      return new byte[8]; // +0 and -0 both become plain zero
    }

    // Checked before the significand is built, and every subnormal double lies below
    // MIN_MAGNITUDE, so past this point the hidden bit always belongs.
    String reason = unrepresentableReason(ieee);
    if (reason != null) {
      throw new IllegalArgumentException(reason);
    }

    // Hexadecimal exponents count powers of 16, so the binary exponent is rounded up to a
    // multiple of four and the significand shifted to match.
    long significand = (ieeeBits & IEEE_FRACTION_MASK) | IEEE_HIDDEN_BIT; // 53 bits wide
    // binaryExponent places the value at 0.1xxx (binary) times 2^binaryExponent. For 1.0 the
    // stored exponent 1023 gives 1, hexExponent 1, alignment 3 and shift 0, so the bytes are 41 10
    // 00 00 00 00 00 00.
    int binaryExponent = (int) ((ieeeBits & 0x7FFFFFFFFFFFFFFFL) >>> 52) - IEEE_EXPONENT_BIAS + 1;
    // floorDiv rounds toward negative infinity, so this is a true ceiling of binaryExponent / 4;
    // plain division would give 0 instead of -1 for -6.
    int hexExponent = Math.floorDiv(binaryExponent + 3, 4);
    int alignment = 4 * hexExponent - binaryExponent; // leading zero bits of the first hex digit
    // The shift is 3 - alignment, between 0 and 3, so all 53 significand bits fit the 56-bit
    // fraction and the top bit lands in the first hex digit, keeping it non-zero.
    long fraction = significand << (FRACTION_BITS - (IEEE_SIGNIFICAND_BITS + alignment));
    // The magnitude bounds keep hexExponent within -64..63, so the characteristic stays in 0..127
    // and never reaches the sign bit.
    long characteristic = hexExponent + CHARACTERISTIC_BIAS;

    return toBytes(xptBits | (characteristic << FRACTION_BITS) | fraction);
  }

  /** A SAS missing-value double (a quiet NaN) to its tag; a NaN without the tag signature is generic missing. */
  private static byte[] missingFor(long ieeeBits) {
    if ((int) (ieeeBits >>> 48) == SAS_MISSING_PREFIX) {
      // & binds before |, so this takes the seven bits 40..46 and forces the top bit on.
      int tag = (int) (ieeeBits >>> 40) & 0x7F | 0x80; // bit 47 always on
      if (tag == SAS_TAG_UNDERSCORE) {
        return missingTagged('_');
      }
      if (tag >= SAS_TAG_Z && tag <= SAS_TAG_A) {
        // The tags count down from A: 0xFD gives A and 0xE4 gives Z.
        return missingTagged((char) ('A' + (SAS_TAG_A - tag)));
      }
    }
    // This also covers NaNs with the prefix but a tag outside the mapped ones.
    return missing();
  }

  private static byte[] toBytes(long value) {
    // ByteBuffer is big-endian by default, so the sign and characteristic come first.
    return ByteBuffer.allocate(8).putLong(value).array();
  }

  /** Plain missing number: the character {@code .} in the first position, zero bytes behind. */
  public static byte[] missing() {
    byte[] bytes = new byte[8];
    bytes[0] = '.';
    return bytes;
  }

  /**
   * Tagged missing number, {@code .A} to {@code .Z} and {@code ._}: the tag in the first
   * position, zero bytes behind.
   *
   * @param tag the tag of SAS missings: a letter {@code A}-{@code Z} or underscore
   * @return the eight bytes of the missing value
   */
  public static byte[] missingTagged(char tag) {
    byte[] bytes = new byte[8];
    // The tag is not checked; only the low eight bits of the char are kept.
    bytes[0] = (byte) tag;
    return bytes;
  }

}
