/*
 * Exercises the SAS7BDAT writer end to end. A helper configures a two-variable dataset, rows are
 * written between beginWrite and endWrite into a byte array, and the bytes are read back as
 * little-endian fields at fixed offsets. The layout check walks the header, the first mixed page
 * and every later data page, carrying a running row number so that each row is found once and in
 * order. The other tests pin the refusals: row counts that differ from the one given to
 * beginWrite, rows before beginWrite or of the wrong shape, page sizes, and variable names,
 * lengths and formats.
 */
package net.ralsania.sasutils.bdat.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.ralsania.sasutils.VariableType;

import org.junit.jupiter.api.Test;

class WriterBdatTest {

    /**
     * Each row takes 16 bytes, so 1000 rows need 16000 bytes, more than one 8192-byte page, and
     * rows spill onto data pages after the first.
     */
    private static final int ROWS = 1000;

    private static WriterBdat classWriter() {
        WriterBdat writer = new WriterBdat();
        writer.setDatasetName("class");
        writer.setPageSize(8192);
        writer.addVariable("NAME", VariableType.CHARACTER, 8).setLabel("Pupil name");
        writer.addVariable("AGE", VariableType.NUMERIC, 8).setFormat("BEST12.");
        return writer;
    }

    /**
     * Row 1 gives null and row 2 the tagged missing value A, so both missing encodings get
     * written. Every other row gives row + 0.5, for example 0.5 for row 0.
     */
    private static Object age(int row) {
        return row == 1 ? null : row == 2 ? (Object) WriterBdat.missingDouble('A') : (Object) (row + 0.5);
    }

    /** A row is the numeric AGE first, then the character NAME. */
    private static void assertRow(ByteBuffer file, int offset, int row) {
        // Null and missing A must appear as these raw bit patterns, and every other row as the
        // exact bits of row + 0.5.
        long expected = row == 1 ? 0xFFFFFE0000000000L
                : row == 2 ? 0xFFFFFD0000000000L : Double.doubleToRawLongBits(row + 0.5);
        assertEquals(expected, file.getLong(offset), "AGE of row " + row);
        byte[] name = new byte[8];
        file.get(offset + 8, name);
        // NAME is space-padded to its 8 bytes, so P7 is expected as P7 followed by six spaces.
        assertEquals(String.format("%-8s", "P" + row), new String(name, StandardCharsets.UTF_8));
    }

    @Test
    void writesRowsOnTheFirstPageAndOnDataPagesAfterIt() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WriterBdat writer = classWriter();
        writer.beginWrite(out, ROWS);
        for (int row = 0; row < ROWS; row++) {
            writer.writeRow(new Object[] {"P" + row, age(row)});
        }
        writer.endWrite();
        ByteBuffer file = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);

        assertEquals(8192, file.getInt(200)); // header size
        int pageSize = file.getInt(204);
        assertEquals(8192, pageSize);
        long pageCount = file.getLong(208);
        // 16000 bytes of rows plus the metadata fill three 8192-byte pages after an 8192-byte
        // header, so the file is 32768 bytes.
        assertEquals(3, pageCount);
        assertEquals(8192 + pageCount * pageSize, file.capacity());

        // The first page holds the metadata and as many rows as fit after its pointers.
        assertEquals(0x200, file.getShort(8192 + 32));
        int pointers = file.getShort(8192 + 36);
        // On the first page the count at offset 34 covers pointers and rows together, so the row
        // count is the difference.
        int firstPageRows = file.getShort(8192 + 34) - pointers;
        // Rows begin right after the 24-byte subheader pointers, which follow the 40-byte page
        // header.
        int rowsStart = 8192 + 40 + pointers * 24;
        // Rows 1 and 2 cover the two missing encodings, and the last index shows the page holds
        // exactly its reported count.
        for (int row : new int[] {0, 1, 2, firstPageRows - 1}) {
            assertRow(file, rowsStart + row * 16, row);
        }
        int row = firstPageRows;
        for (int page = 1; page < pageCount; page++) {
            int pageStart = 8192 + page * pageSize;
            // Data pages count only rows at offset 34 and start them at offset 40; just the first
            // and last row of each page are checked.
            assertEquals(0x100, file.getShort(pageStart + 32));
            int pageRows = file.getShort(pageStart + 34);
            assertRow(file, pageStart + 40, row);
            assertRow(file, pageStart + 40 + (pageRows - 1) * 16, row + pageRows - 1);
            row += pageRows;
        }
        // The running total must reach exactly ROWS, so no row is lost or repeated across pages.
        assertEquals(ROWS, row);
    }

    @Test
    void refusesRowCountsThatDifferFromBeginWrite() throws IOException {
        WriterBdat tooMany = classWriter();
        tooMany.beginWrite(new ByteArrayOutputStream(), 1);
        tooMany.writeRow(new Object[] {"P0", 1});
        // One row was declared, so the second writeRow fails at once rather than at endWrite.
        assertThrows(IllegalStateException.class, () -> tooMany.writeRow(new Object[] {"P1", 2}));

        WriterBdat tooFew = classWriter();
        tooFew.beginWrite(new ByteArrayOutputStream(), 2);
        tooFew.writeRow(new Object[] {"P0", 1});
        // Two rows were declared but only one written, so endWrite refuses.
        assertThrows(IllegalStateException.class, tooFew::endWrite);
    }

    @Test
    void refusesRowsThatDoNotFitTheVariables() throws IOException {
        WriterBdat writer = classWriter();
        writer.beginWrite(new ByteArrayOutputStream(), 1);
        assertThrows(IllegalArgumentException.class, () -> writer.writeRow(new Object[] {"P0"}));
        // Five characters take ten bytes in UTF-8, more than the 8-byte NAME.
        assertThrows(IllegalArgumentException.class, () -> writer.writeRow(new Object[] {"ÄÄÄÄÄ", 1}));
        // writeRow on a writer that was never begun is a state error, not an argument error.
        assertThrows(IllegalStateException.class, () -> classWriter().writeRow(new Object[] {"P0", 1}));
    }

    @Test
    void refusesPageSizesThatAreNotPowersOfTwo() {
        WriterBdat writer = new WriterBdat();
        assertThrows(IllegalArgumentException.class, () -> writer.setPageSize(12288));
        // 4096 is a power of two yet is refused too, so sizes below the 8192 used above are out.
        assertThrows(IllegalArgumentException.class, () -> writer.setPageSize(4096));
    }

    @Test
    void variablesRefuseWhatTheFileCannotHold() {
        WriterBdat writer = new WriterBdat();
        // Refused here: names over 32 characters, a numeric length of 4, and character lengths of
        // 0 or 32768.
        assertThrows(IllegalArgumentException.class, () -> writer.addVariable("N".repeat(33), VariableType.NUMERIC, 8));
        assertThrows(IllegalArgumentException.class, () -> writer.addVariable("AGE", VariableType.NUMERIC, 4));
        assertThrows(IllegalArgumentException.class, () -> writer.addVariable("NAME", VariableType.CHARACTER, 0));
        assertThrows(IllegalArgumentException.class, () -> writer.addVariable("NAME", VariableType.CHARACTER, 32768));

        // setFormat splits the text into name, width and decimals, so BEST12.2 gives BEST, 12 and
        // 2.
        WriterVariable age = writer.addVariable("AGE", VariableType.NUMERIC, 8);
        age.setFormat("BEST12.2");
        assertEquals("BEST", age.getFormatName());
        assertEquals(12, age.getFormatWidth());
        assertEquals(2, age.getFormatDecimals());
        // A character format on a numeric variable is refused.
        assertThrows(IllegalArgumentException.class, () -> age.setFormat("$CHAR8."));
        assertEquals("BEST", age.getFormatName()); // a refused format keeps the one before

        WriterVariable name = writer.addVariable("NAME", VariableType.CHARACTER, 8);
        // The three-argument form checks the type too, so DATE on a character variable is refused.
        assertThrows(IllegalArgumentException.class, () -> name.setFormat("DATE", 9, 0));
    }
}
