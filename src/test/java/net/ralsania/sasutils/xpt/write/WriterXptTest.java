/*
 * Checks the transport-file writer by reading its output as 80-byte ASCII records. Library, member
 * and namestr headers are compared as fixed text, and each variable's 140-byte namestr as
 * big-endian shorts and ints at fixed offsets. Rows follow packed back to back and space-padded to
 * a record boundary. A second writer using beginAppend must add a member to the same stream
 * without a new library header. The other tests pin refusals for row shape, numbers out of range,
 * writing before beginWrite, names and lengths, and formats that do not fit the variable type.
 */
package net.ralsania.sasutils.xpt.write;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.ralsania.sasutils.VariableType;

import org.junit.jupiter.api.Test;

class WriterXptTest {

  /**
   * NAME is 6 bytes and AGE 8, so each row is 14 bytes with NAME first.
   */
  private static WriterXpt classWriter() {
    WriterXpt writer = new WriterXpt();
    writer.setDatasetName("CLASS");
    WriterXptVariable name = writer.addVariable("NAME", VariableType.CHARACTER, 6);
    name.setLabel("Pupil name");
    name.setFormat("$CHAR6.");
    writer.addVariable("AGE", VariableType.NUMERIC, 8).setFormat("BEST12.2");
    return writer;
  }

  private static String text(byte[] file, int from, int length) {
    return new String(file, from, length, StandardCharsets.US_ASCII);
  }

  /**
   * Returns the whole 80-byte record at the given zero-based index.
   */
  private static String record(byte[] file, int index) {
    return text(file, index * 80, 80);
  }

  @Test
  void writesHeadersNamestrsAndRowsInEightyByteRecords() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WriterXpt writer = classWriter();
    writer.beginWrite(out, 2);
    writer.writeRow(new Object[] {"Alice", 1.0});
    writer.writeRow(new Object[] {null, null});
    writer.endWrite();
    byte[] file = out.toByteArray();

    // 3 library, 4 member, 1 namestr header, 4 of namestrs (280 bytes), 1 obs header, 1 of rows
    assertEquals(14 * 80, file.length);
    assertEquals("HEADER RECORD*******LIBRARY HEADER RECORD!!!!!!!" + "0".repeat(30) + "  ", record(file, 0));
    assertEquals("SAS     SAS     SASLIB  ", text(file, 80, 24));
    // The trailing 140 is the namestr length that the 140-byte slices below rely on.
    assertEquals("HEADER RECORD*******MEMBER  HEADER RECORD!!!!!!!000000000000000001600000000140  ", record(file, 3));
    assertEquals("SAS     CLASS   SASDATA ", text(file, 5 * 80, 24));
    // The 2 in this header is the variable count.
    assertEquals("HEADER RECORD*******NAMESTR HEADER RECORD!!!!!!!000000000200000000000000000000  ", record(file, 7));
    assertEquals("HEADER RECORD*******OBS     HEADER RECORD!!!!!!!" + "0".repeat(30) + "  ", record(file, 12));

    // Namestrs are read big-endian, ByteBuffer's default. Type sits at 0, length at 4 and variable
    // number at 6. Name, label and format name sit at 8, 16 and 56, format width and decimals at
    // 64 and 66, and the offset within the row at 84.
    ByteBuffer name = ByteBuffer.wrap(file, 8 * 80, 140).slice();
    assertEquals(2, name.getShort(0)); // character
    assertEquals(6, name.getShort(4));
    assertEquals(1, name.getShort(6));
    assertEquals("NAME    Pupil name" + " ".repeat(30) + "$CHAR   ", text(file, 8 * 80 + 8, 56));
    assertEquals(6, name.getShort(64));
    assertEquals(0, name.getInt(84));
    ByteBuffer age = ByteBuffer.wrap(file, 8 * 80 + 140, 140).slice();
    assertEquals(1, age.getShort(0)); // numeric
    assertEquals(2, age.getShort(6));
    assertEquals("BEST    ", text(file, 8 * 80 + 140 + 56, 8));
    assertEquals(12, age.getShort(64));
    assertEquals(2, age.getShort(66));
    // AGE starts at byte 6 of the row, right after the 6-byte NAME.
    assertEquals(6, age.getInt(84));

    int rows = 13 * 80;
    // The first row is Alice padded to 6 bytes, then 1.0 in IBM form. The null row gives six
    // spaces and a missing numeric that begins with a period.
    assertEquals("Alice ", text(file, rows, 6));
    assertArrayEquals(new byte[] {0x41, 0x10, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(file, rows + 6, rows + 14));
    assertEquals("      .", text(file, rows + 14, 7));
    // Two 14-byte rows use 28 bytes, and the rest of the record is filled with spaces.
    assertEquals(" ".repeat(80 - 28), text(file, rows + 28, 80 - 28));
  }

  @Test
  void appendsMemberWithoutLibraryHeader() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WriterXpt first = classWriter();
    first.beginWrite(out, 1);
    first.writeRow(new Object[] {"Alice", 12});
    first.endWrite();
    int firstLength = out.size();

    WriterXpt second = new WriterXpt();
    second.setDatasetName("SCORES");
    second.addVariable("SCORE", VariableType.NUMERIC, 3);
    // beginAppend continues the same stream after the first member, and the result must still be
    // whole 80-byte records.
    second.beginAppend(out, 1);
    second.writeRow(new Object[] {0.5});
    second.endWrite();
    byte[] file = out.toByteArray();

    assertEquals(0, file.length % 80);
    assertTrue(record(file, firstLength / 80).startsWith("HEADER RECORD*******MEMBER  HEADER RECORD!!!!!!!"));
    // The second member's name lands in its third record, as CLASS did in the first member.
    assertEquals("SAS     SCORES  SASDATA ", text(file, firstLength + 2 * 80, 24));
    // LIBRARY may appear only in the first record.
    assertEquals(-1, text(file, 80, file.length - 80).indexOf("LIBRARY"));
    // five member header records, two of the 140-byte namestr, the obs header, then the row
    int row = firstLength + 8 * 80;
    // SCORE has length 3, so only the first three bytes of 0.5's IBM form are stored, and the
    // padding spaces start right after.
    assertArrayEquals(new byte[] {0x40, (byte) 0x80, 0, ' '}, Arrays.copyOfRange(file, row, row + 4));
  }

  @Test
  void refusesRowsThatDoNotFitTheVariables() throws IOException {
    WriterXpt writer = classWriter();
    writer.beginWrite(new ByteArrayOutputStream(), 1);
    assertThrows(IllegalArgumentException.class, () -> writer.writeRow(new Object[] {"Alice"}));
    // Alexandra has 9 characters, more than NAME's 6, and 1e80 lies beyond the IBM range with an
    // error message that names the variable.
    assertThrows(IllegalArgumentException.class, () -> writer.writeRow(new Object[] {"Alexandra", 1}));
    IllegalArgumentException tooLarge =
        assertThrows(IllegalArgumentException.class, () -> writer.writeRow(new Object[] {"Al", 1e80}));
    assertTrue(tooLarge.getMessage().startsWith("Variable 'AGE': "));

    WriterXpt unwritten = classWriter();
    assertThrows(IllegalStateException.class, () -> unwritten.writeRow(new Object[] {"Al", 1}));
  }

  @Test
  void variablesRefuseWhatTheFileCannotHold() {
    WriterXpt writer = new WriterXpt();
    // Refused here: names over 8 characters, numeric lengths 2 and 9 (3 and 8 are accepted
    // elsewhere), and character lengths 0 and 32768.
    assertThrows(IllegalArgumentException.class, () -> writer.addVariable("NINECHARS", VariableType.NUMERIC, 8));
    assertThrows(IllegalArgumentException.class, () -> writer.addVariable("AGE", VariableType.NUMERIC, 2));
    assertThrows(IllegalArgumentException.class, () -> writer.addVariable("AGE", VariableType.NUMERIC, 9));
    assertThrows(IllegalArgumentException.class, () -> writer.addVariable("NAME", VariableType.CHARACTER, 0));
    assertThrows(IllegalArgumentException.class, () -> writer.addVariable("NAME", VariableType.CHARACTER, 32768));

    // Eight characters but sixteen bytes in UTF-8: refused when the namestr is built.
    writer.setCharset(StandardCharsets.UTF_8);
    // addVariable accepts this name because it counts characters. The byte length is checked only
    // when beginWrite builds the namestrs, even with zero rows.
    writer.addVariable("ÄÄÄÄÄÄÄÄ", VariableType.NUMERIC, 8);
    assertThrows(IllegalArgumentException.class, () -> writer.beginWrite(new ByteArrayOutputStream(), 0));
  }

  @Test
  void formatsAreParsedAndMustFitTheType() {
    WriterXpt writer = new WriterXpt();
    WriterXptVariable age = writer.addVariable("AGE", VariableType.NUMERIC, 8);
    // A format of digits only parses to an empty name, width 8 and decimals 2.
    age.setFormat("8.2");
    assertEquals("", age.getFormat());
    assertEquals(8, age.getFormatWidth());
    assertEquals(2, age.getFormatDecimals());
    assertThrows(IllegalArgumentException.class, () -> age.setFormat("$CHAR8."));
    assertEquals(8, age.getFormatWidth()); // a refused format keeps the one before

    WriterXptVariable name = writer.addVariable("NAME", VariableType.CHARACTER, 8);
    // Numeric formats, whether named or a bare width like 12., are refused on a character
    // variable.
    assertThrows(IllegalArgumentException.class, () -> name.setFormat("BEST", 12, 0));
    assertThrows(IllegalArgumentException.class, () -> name.setFormat("12."));
  }
}
