/*
 * Pins the conversion of IEEE doubles to 8-byte IBM hexadecimal floats. It checks exact bytes for
 * ordinary values and both zeros, NaN payloads that become SAS missing values keeping their tag,
 * and magnitudes the format cannot hold.
 */
package net.ralsania.sasutils.xpt.write;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class IeeeToIbmTest {

  /**
   * Pads the given bytes with zeros to the 8 bytes convert returns; with no arguments the result
   * is all zeros.
   */
  private static byte[] bytes(int... values) {
    byte[] result = new byte[8];
    for (int i = 0; i < values.length; i++) {
      result[i] = (byte) values[i];
    }
    return result;
  }

  @Test
  void convertsToHexadecimalFloat() {
    // Exponent byte 0x41 is 65 minus the bias 64, so 16 to the power 1 times the fraction 0x10,
    // read as 1/16, gives 1.0. For -2.5 the sign bit turns the exponent byte into 0xC1.
    assertArrayEquals(bytes(0x41, 0x10), IeeeToIbm.convert(1.0));
    assertArrayEquals(bytes(0x40, 0x80), IeeeToIbm.convert(0.5));
    assertArrayEquals(bytes(0xC1, 0x28), IeeeToIbm.convert(-2.5));
    assertArrayEquals(bytes(0x40, 0x19, 0x99, 0x99, 0x99, 0x99, 0x99, 0x9A), IeeeToIbm.convert(0.1));
    // Exponent byte 0 and fraction 1/16 give 16 to the power -65, the smallest normalized value.
    assertArrayEquals(bytes(0x00, 0x10), IeeeToIbm.convert(IeeeToIbm.MIN_MAGNITUDE));
    assertArrayEquals(bytes(), IeeeToIbm.convert(0.0));
    assertArrayEquals(bytes(), IeeeToIbm.convert(-0.0));
  }

  @Test
  void nanBecomesMissingKeepingSasTags() {
    // Missing values put the tag character in the first byte and zeros after it.
    assertArrayEquals(bytes('.'), IeeeToIbm.convert(Double.NaN));
    assertArrayEquals(bytes('A'), IeeeToIbm.convert(Double.longBitsToDouble(0xFFFFFD0000000000L)));
    assertArrayEquals(bytes('Z'), IeeeToIbm.convert(Double.longBitsToDouble(0xFFFFE40000000000L)));
    assertArrayEquals(bytes('_'), IeeeToIbm.convert(Double.longBitsToDouble(0xFFFFFF0000000000L)));
    // The SAS prefix with a tag outside A to Z and _ is plain missing.
    assertArrayEquals(bytes('.'), IeeeToIbm.convert(Double.longBitsToDouble(0xFFFFFE0000000000L)));
    // The earlier version's converter also writes Double.NaN as missing.
    assertArrayEquals(bytes('.'), net.ralsania.sasutils.xpt.IeeeToIbm.convert(Double.NaN));
  }

  @Test
  void refusesMagnitudesOutsideTheFormat() {
    // -1e76 lies above 16 to the power 63 (about 7.2e75), and 1e-80 lies below 16 to the power -65
    // (about 5.4e-79), so both are refused rather than clamped or flushed to zero.
    for (double value : new double[] {
        IeeeToIbm.MAX_MAGNITUDE_EXCLUSIVE, -1e76, Double.POSITIVE_INFINITY, 1e-80, Double.MIN_VALUE}) {
      assertThrows(IllegalArgumentException.class, () -> IeeeToIbm.convert(value), () -> "" + value);
    }
  }
}
