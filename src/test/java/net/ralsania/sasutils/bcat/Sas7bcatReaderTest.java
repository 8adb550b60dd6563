/*
 * Checks the SAS7BCAT catalog reader against a bundled catalog resource. One test parses it and
 * compares the whole result as text. The other writes broken copies into a temporary directory and
 * expects IOExceptions with exact messages.
 */
package net.ralsania.sasutils.bcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Sas7bcatReaderTest {

	/** Three label sets, see the README of the test data. */
	private static Path catalog() throws Exception {
		return Path.of(Sas7bcatReaderTest.class.getResource("/labels.sas7bcat").toURI());
	}

	@Test
	void readsValueLabelSets() throws Exception {
		// The expected text fixes the reader's iteration order, which is sorted neither by name
		// nor by value. It also shows that a character set keeps its leading $ and that a special
		// missing key appears as .A.
		assertEquals("{SEXF={1=Male, 2=Female, .A=Refused}, $YESNO={Y=Yes, N=No}, "
				+ "AGEGROUPLONGNAME={2.5=Two and a half, -3=Minus three, 100=Hundred}}",
				Sas7bcatReader.parse(catalog()).toString());
	}

	@Test
	void refusesFilesThatAreNotWholeCatalogs(@TempDir Path dir) throws Exception {
		byte[] bytes = Files.readAllBytes(catalog());

		Path notCatalog = dir.resolve("zeros.sas7bcat");
		// The zero-filled file has the same length as the real catalog, so the content alone, not
		// the size, causes the refusal.
		Files.write(notCatalog, new byte[bytes.length]);
		IOException badMagic = assertThrows(IOException.class, () -> Sas7bcatReader.parse(notCatalog));
		assertEquals("Not a valid SAS7BCAT file (bad magic number)", badMagic.getMessage());

		// Cut inside the first index page, which starts after the 1024-byte header and one page.
		Path cut = dir.resolve("cut.sas7bcat");
		Files.write(cut, Arrays.copyOf(bytes, 1024 + 4096 + 100));
		IOException early = assertThrows(IOException.class, () -> Sas7bcatReader.parse(cut));
		assertEquals("Unexpected end of file", early.getMessage());
	}
}
