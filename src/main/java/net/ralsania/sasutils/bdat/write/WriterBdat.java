package net.ralsania.sasutils.bdat.write;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/**
 * Writes a BDAT file with uncompressed pages.
 *
 * <p>A row is the numeric columns first, then the character columns, at byte
 * offsets fixed by the variable widths. The metadata subheaders go on the
 * first page, which also carries as many rows as fit after them; the
 * remaining rows go on data pages.
 */
public class WriterBdat {

    // ---- Fixed constants ----
    private static final byte[] MAGIC = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, (byte) 0xC2, (byte) 0xEA, (byte) 0x81,
            0x60, (byte) 0xB3, 0x14, 0x11, (byte) 0xCF, (byte) 0xBD,
            (byte) 0x92, 0x08, 0x00, 0x09, (byte) 0xC7, 0x31, (byte) 0x8C,
            0x18, 0x1F, 0x10, 0x11
    };
    private static final byte ALIGN_0 = 0x22;
    private static final byte ALIGN_4 = 0x33;
    private static final int FILE_HEADER_SIZE = 8192;
    private static final int PAGE_HEADER_SIZE = 40;
    private static final int SHP_POINTER_SIZE = 24;
    private static final int SIG_SIZE = 8;

    // Default page size
    private static final int MIN_PAGE_SIZE = 8192;
    private static final int DEFAULT_MIN_PAGE_SIZE = 65536;

    // Subheader signatures
    private static final int SIG_ROW_SIZE = 0xF7F7F7F7;      // RowSize
    private static final int SIG_COL_SIZE = 0xF6F6F6F6;      // ColumnSize
    private static final int SIG_COL_NAME = 0xFFFFFFFF;      // ColumnName
    private static final int SIG_COL_TEXT = 0xFFFFFFFD;      // ColumnText
    private static final int SIG_COL_ATTRS = 0xFFFFFFFC;     // ColumnAttributes
    private static final int SIG_COL_FORMAT = 0xFFFFFBFE;    // ColumnFormat
    private static final int SIG_COL_LIST = 0xFFFFFFFE;      // ColList
    private static final int SIG_COUNTS = 0xFFFFFC00;        // Counts

    // Subheader data lengths.
    private static final int ROW_SIZE_LEN = 808;
    private static final int COL_SIZE_LEN = 24;
    private static final int COL_FORMAT_LEN = 64;
    private static final int COUNTS_LEN = 600;
    /**
     * Block and pointer counts are written as 16-bit values.
     */
    private static final int MAX_BLOCKS_PER_PAGE = 32767;

    // Above this the 16-bit remainder field of ColumnAttributes wraps.
    private static final int MAX_VARIABLES = 2047;

    // Upper bound on the text bytes held by one ColumnText subheader.
    private static final int MAX_TEXT_BLOB_BYTES = 32736;

    // ---- Page types ----
    private static final int PAGE_TYPE_META = 0x0000;
    private static final int PAGE_TYPE_DATA = 0x0100;
    private static final int PAGE_TYPE_MIX  = 0x0200;

    // ---- Instance fields ----
    private String datasetName = "";
    private String fileLabel = "";
    private Charset charset = StandardCharsets.UTF_8;

    /**
     * This header encoding byte pairs with the default UTF-8 charset.
     */
    private int encodingId = 20;  // default UTF-8
    private final List<WriterVariable> variables = new ArrayList<>();
    private int requestedPageSize;

    // ---- Writer state (set during beginWrite) ----
    private OutputStream out;
    private long rowCount;
    private int rowLength;
    private int pageSize;
    private int rowsPerPage;
    private long bytesWritten;

    // Current page state
    private int currentRowOnPage;
    private long totalRowsWritten;
    private boolean headerWritten;

    // Mix page state
    private int mixPageRowCapacity;     // rows that fit on the MIX page
    private int mixPageRowsWritten;     // rows written so far on the MIX page
    private byte @Nullable [] mixPageTail; // empty region to write at MIX page end
    private int combinedFingerprint;    // base for page sequence ids
    private int currentPageNumber;      // number of pages issued a sequence id so far

    // Per-variable row offset: byte offset of each column's field within the
    // row (numeric columns in the numeric region, character columns after it).
    private int[] varRowOffsets;

    public WriterBdat() {}

    // --- Configuration ---

    public void setDatasetName(String name) { this.datasetName = name; }
    public void setFileLabel(String label) { this.fileLabel = label; }

    /**
     * Sets the minimum page size. The actual page size may be larger
     * if the metadata and rows require it. Must be a power of 2 and at least
     * MIN_PAGE_SIZE.
     */
    public void setPageSize(int size) {
        // Zero and negative sizes fail here, before the power-of-two test.
        if (size < MIN_PAGE_SIZE) {
            throw new IllegalArgumentException(
                    "Page size must be at least " + MIN_PAGE_SIZE + ", got " + size);
        }
        // For example, 65536 & 65535 = 0, while 12288 & 12287 is non-zero.
        if ((size & (size - 1)) != 0) {
            throw new IllegalArgumentException("Page size must be a power of 2, got " + size);
        }
        // 0 means no size was requested.
        this.requestedPageSize = size;
    }
    public void setCharset(Charset charset, int encodingId) {
        // charset encodes every string, while encodingId only goes into the header, so both must
        // name the same encoding.
        this.charset = charset;
        this.encodingId = encodingId;
    }

    /**
     * Adds a variable to the file.
     *
     * @param name variable name
     * @param type NUMERIC or CHARACTER
     * @param width byte width
     * @return the new WriterVariable for further configuration
     */
    public WriterVariable addVariable(String name, VariableType type,
                                       int width) {
        // The first argument is the variable's position in the list when it is added.
        WriterVariable var = new WriterVariable(variables.size(), name, type,
                width);
        variables.add(var);
        return var;
    }

    // --- Write lifecycle ---

    /**
     * Begins writing. Computes the layout (row length, page structure) and
     * writes the file header and the metadata page. After this call,
     * rows can be written via {@link #writeRow}.
     */
    public void beginWrite(OutputStream out, long rowCount) throws IOException {
        if (variables.isEmpty()) {
            throw new IllegalStateException(
                    "At least one variable must be added before writing");
        }

        this.out = out;
        this.rowCount = rowCount;
        this.bytesWritten = 0;
        this.currentRowOnPage = 0;
        this.totalRowsWritten = 0;
        this.headerWritten = false;
        this.currentPageNumber = 0;

        int varCount = variables.size();
        // 2047 variables give ColumnAttributes a length of 28 + 16 * 2047 = 32780 and a remainder
        // of 32760, which fits a signed short. 2048 would give 32776, which does not.
        if (varCount > MAX_VARIABLES) {
            throw new IllegalStateException("This writer supports at most "
                    + MAX_VARIABLES + " variables, got " + varCount
                    + "; beyond that the ColumnAttributes subheader's 16-bit "
                    + "remainder field wraps and the file silently misdescribes "
                    + "its own columns");
        }
        // Filled here, before the layout loop, because buildSubheaders and encodeRow both read it.
        varRowOffsets = new int[varCount];

        // Row length: numeric columns first (offset 0), then character columns.
        int numOffset = 0;
        // This first pass sums the numeric widths so the character region starts right after them.
        // For example, columns numeric 8, character 10, numeric 8, character 5 get offsets 0, 16,
        // 8, 26 and a row length of 31.
        for (WriterVariable v : variables) {
            if (v.getType() == VariableType.NUMERIC) {
                numOffset += v.getWidth();
            }
        }
        int charOffset = numOffset;
        int curNumOffset = 0;
        for (int i = 0; i < varCount; i++) {
            WriterVariable v = variables.get(i);
            if (v.getType() == VariableType.NUMERIC) {
                varRowOffsets[i] = curNumOffset;
                curNumOffset += v.getWidth();
            } else {
                varRowOffsets[i] = charOffset;
                charOffset += v.getWidth();
            }
        }
        rowLength = charOffset;

        // Start from the requested page size, or the default when none was set.
        this.pageSize = Math.max(requestedPageSize > 0 ? requestedPageSize
                : DEFAULT_MIN_PAGE_SIZE, MIN_PAGE_SIZE);

        // Double the page size until the metadata subheaders plus two rows
        // fit on one page.
        while (true) {
            // Blob capacity is the page body minus one pointer and the 36 bytes before the text,
            // capped at MAX_TEXT_BLOB_BYTES. For example, 8192 gives 8192 - 40 - 24 - 36 = 8092,
            // and 65536 gives 65436, which the cap reduces to 32736.
            TextBlobArray textBlobs = new TextBlobArray(
                    Math.min(MAX_TEXT_BLOB_BYTES, pageSize - PAGE_HEADER_SIZE - SHP_POINTER_SIZE - colTextSubheaderOverhead()));
            List<Subheader> subheaders = buildSubheaders(textBlobs);
            int totalShData = 0;
            for (Subheader sh : subheaders) totalShData += sh.data.length;
            // One pointer per subheader, plus the zero-length terminating entry.
            int totalShPointers = subheaders.size() + 1;
            int totalShFootprint = totalShData + totalShPointers * SHP_POINTER_SIZE;

            // Two rows, plus all subheaders with their pointers and the terminator, must fit on
            // one page. Otherwise the page size doubles and the whole layout is rebuilt, including
            // text blobs whose capacity depends on the page size.
            int minRequired = totalShFootprint + 2 * rowLength;
            if (pageSize - PAGE_HEADER_SIZE >= minRequired) {
                // Data pages hold only the 40-byte header and rows, capped by the 16-bit block
                // count. For example, 65536-byte pages with 100-byte rows hold 65496 / 100 = 654
                // rows.
                this.rowsPerPage = Math.min((pageSize - PAGE_HEADER_SIZE) / rowLength,
                        MAX_BLOCKS_PER_PAGE);

                // MIX page layout: [metadata | data rows].
                List<List<Subheader>> shPages = packSubheadersIntoPages(subheaders);
                int pureMetaPages = shPages.size() - 1;
                List<Subheader> mixPageSubheaders = shPages.get(shPages.size() - 1);

                int mixShBytes = 0;
                for (Subheader sh : mixPageSubheaders) {
                    mixShBytes += sh.data.length + SHP_POINTER_SIZE;
                }
                mixShBytes += SHP_POINTER_SIZE;  // terminating pointer entry

                int mixFreeSpace = pageSize - PAGE_HEADER_SIZE - mixShBytes;
                int mixDataStart = mixDataAreaStart(mixPageSubheaders.size());
                int mixAlignPad = alignPadTo8(mixDataStart);
                // Rows sit between the end of the pointer table (plus alignment) and the start of
                // the subheader data. Example: 7 subheaders with 3000 data bytes on a 65536 page
                // use 3000 + 8 * 24 = 3192 bytes. That leaves 65536 - 40 - 3192 = 62304 bytes,
                // which holds 2009 rows of 31 bytes.
                this.mixPageRowCapacity = (mixFreeSpace - mixAlignPad) / rowLength;
                // Rows and subheader pointers together share the page's block limit.
                this.mixPageRowCapacity = Math.min(this.mixPageRowCapacity,
                        MAX_BLOCKS_PER_PAGE - (mixPageSubheaders.size() + 1));
                // Clamped so the row and block counts below cannot go negative.
                if (mixPageRowCapacity < 0) {
                    mixPageRowCapacity = 0;
                }

                int mixPageRows = (int) Math.min(mixPageRowCapacity, rowCount);

                Subheader rowSizeSh = subheaders.get(0);
                // Offset 120 holds the MIX page's row capacity, not the number of rows actually
                // placed there.
                putLong(rowSizeSh.data, 120, mixPageRowCapacity);

                int mixShNonTrunc = mixPageSubheaders.size(); // SH on MIX page
                int mixShTotal = mixShNonTrunc + 1;           // +1 for the terminating pointer
                int mixBlockCount = mixShTotal + mixPageRows; // meta + mix-page rows
                long remainingRows = rowCount - mixPageRows;
                // This is ceiling division. For example, 1000 remaining rows at 654 per page need
                // 2 data pages.
                int dataPages = (remainingRows > 0 && rowsPerPage > 0) ?
                        (int) ((remainingRows + rowsPerPage - 1) / rowsPerPage) : 0;
                // Total pages: metadata-only pages, the MIX page, then dataPages.
                long pageCount = pureMetaPages + 1L + dataPages;
                int lastPageRows;
                if (dataPages > 0) {
                    // These are the rows left for the final data page; in the example, 1000 - 654
                    // = 346.
                    lastPageRows = (int) (remainingRows - (long) (dataPages - 1) * rowsPerPage);
                } else {
                    lastPageRows = mixPageRows;
                }
                // A final data page counts only its rows. When the MIX page is last, its count
                // includes the subheader pointers as well as the rows.
                int lastPageBlocks = dataPages > 0 ? lastPageRows : mixBlockCount;

                // Page and block layout fields of the RowSize subheader.
                putLong(rowSizeSh.data, 512, 1L);
                putLong(rowSizeSh.data, 520, 2L);
                putLong(rowSizeSh.data, 528, pureMetaPages + 1L);
                putLong(rowSizeSh.data, 536, mixShNonTrunc);
                putLong(rowSizeSh.data, 544, 1L);
                // With no rows, this field and the one at 568 get 3 instead of the computed
                // counts.
                putLong(rowSizeSh.data, 552, rowCount == 0 ? 3L : mixShNonTrunc + 2);
                putLong(rowSizeSh.data, 560, pageCount);
                putLong(rowSizeSh.data, 568, rowCount == 0 ? 3L : lastPageBlocks);
                putLong(rowSizeSh.data, 576, 1L);
                putLong(rowSizeSh.data, 584, variables.size() >= 2 ? 8L : 7L);

                // The value fits a short because rowsPerPage is capped at 32767.
                putShort(rowSizeSh.data, 766, (short) rowsPerPage);
                // Clamped so that counts above Integer.MAX_VALUE do not wrap in this 32-bit field.
                // The full count is at offset 48.
                putInt(rowSizeSh.data, 776, (int) Math.min(rowCount, Integer.MAX_VALUE));

                // This must run before offset 440 is set and before any page is written, because
                // it sets combinedFingerprint, the base for that field and for every page sequence
                // id. The header reaches the stream here, so the check below runs after it is
                // already out.
                writeFileHeader(pageCount);

                // The fingerprint is only known once the file header is built.
                putInt(rowSizeSh.data, 440, combinedFingerprint ^ 1);

                // The Counts subheader and the text references address everything as page 1, and
                // no metadata-only pages are ever written. A second subheader group is therefore
                // rejected.
                if (pureMetaPages != 0) {
                    throw new IllegalStateException("Metadata spilled onto " + shPages.size()
                            + " pages, but the Counts subheader addresses every entry as page 1");
                }
                if (mixPageRows > 0) {
                    writeMixPageHeader(mixPageSubheaders, mixPageRows);
                } else {
                    // When rowCount is 0 or no row fits, the first page is written whole and all
                    // rows go to data pages.
                    writeSubheaderPage(mixPageSubheaders, PAGE_TYPE_META);
                }
                mixPageRowsWritten = 0;
                headerWritten = true;
                break;
            } else {
                // Doubling keeps the size a power of two.
                this.pageSize <<= 1;
            }
        }
    }

    /**
     * Writes one row. Values are in declared column order. A numeric value is
     * a Number or a parseable string; null writes a missing value. A character
     * value is a String or byte[], stored left-aligned and padded with spaces;
     * null writes blanks.
     */
    public void writeRow(@Nullable Object[] values)
            throws IOException {
        if (!headerWritten) {
            throw new IllegalStateException("beginWrite() must be called first");
        }
        if (values.length != variables.size()) {
            throw new IllegalArgumentException(
                    "Expected " + variables.size() + " values, got "
                    + values.length);
        }
        // Catch an overshoot of the declared row count immediately; endWrite
        // catches a shortfall.
        if (totalRowsWritten >= rowCount) {
            // This is checked before encoding, so an extra row leaves the stream untouched.
            throw new IllegalStateException("beginWrite() declared " + rowCount
                    + " rows but writeRow() was called for row "
                    + (totalRowsWritten + 1));
        }

        // Serialize the row.
        byte[] rowBuf = encodeRow(values);

        // mixPageTail is non-null only while the MIX page's rows are being written.
        if (mixPageTail != null) {
            // Writing rows into the MIX page's data area
            writeBytes(rowBuf);
            mixPageRowsWritten++;
            totalRowsWritten++;

            // mixPageRows is min(capacity, rowCount), so one of these conditions becomes true
            // exactly when the rows the tail was cut for have been written. The tail then ends the
            // stream on a page boundary.
            if (mixPageRowsWritten >= mixPageRowCapacity
                    || totalRowsWritten >= rowCount) {
                // MIX page is full — write the tail padding and transition
                // to regular data page handling
                writeBytes(mixPageTail);
                mixPageTail = null;
                // The next row opens a fresh data page with its own header.
                currentRowOnPage = 0;
            }
        } else {
            // Regular data page handling
            if (currentRowOnPage == 0) {
                long remaining = rowCount - totalRowsWritten;
                // The last data page header gets the leftover count, for example 346.
                int pageRows = (int) Math.min(rowsPerPage, remaining);
                writeDataPageHeader(pageRows);
            }

            writeBytes(rowBuf);
            currentRowOnPage++;
            totalRowsWritten++;

            // 40 + rowsPerPage * rowLength never exceeds pageSize, so the pad completes the page.
            if (currentRowOnPage >= rowsPerPage) {
                padToPageBoundary();
                currentRowOnPage = 0;
            }
        }
    }

    /**
     * Finishes writing. Pads the final page. Call after all rows have been written.
     */
    public void endWrite() throws IOException {
        if (!headerWritten) {
            throw new IllegalStateException("beginWrite() must be called before endWrite()");
        }
        if (totalRowsWritten != rowCount) {
            throw new IllegalStateException("beginWrite() declared " + rowCount
                    + " rows but " + totalRowsWritten + " were written; the file "
                    + "header would misreport the row count");
        }

        // This is zero after a full data page or after the MIX tail, both of which already end on
        // a boundary.
        if (currentRowOnPage > 0) {
            padToPageBoundary();
            currentRowOnPage = 0;
        }

        // The stream is flushed but not closed; out stays the caller's to close.
        out.flush();
    }

    // ========================================================================
    // File header
    // ========================================================================

    private void writeFileHeader(long pageCount) throws IOException {
        byte[] header = new byte[FILE_HEADER_SIZE];
        ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);

        // Magic
        System.arraycopy(MAGIC, 0, header, 0, 32);

        // Alignment bytes
        header[32] = ALIGN_4;
        header[33] = ALIGN_0;
        header[35] = ALIGN_4;
        header[36] = ALIGN_4;

        header[37] = 0x01;
        header[38] = 2;
        header[39] = 0x31;

        // Little-endian flag (offset 40)
        header[40] = 0x01;

        // Encoding byte (offset 47)
        byte encByte = (byte) encodingId;
        // Only the low 8 bits of encodingId are kept. The same byte repeats at 70 and 71.
        header[47] = encByte;
        header[48] = 0;
        header[49] = 0;

        header[50] = 0x03;
        header[51] = 0x01;
        header[52] = 0x18;
        header[53] = 0x1F;
        header[54] = 0x10;
        header[55] = 0x11;

        // Bytes 56..63 repeat bytes 32..39.
        System.arraycopy(header, 32, header, 56, 8);

        header[64] = 0x01;
        header[65] = 0x33;
        header[66] = 0x01;
        header[67] = 0x23;
        header[68] = 0x33;
        header[69] = 0x00;
        header[70] = encByte;
        header[71] = encByte;
        header[72] = 0x00;
        header[73] = 0x20;
        header[74] = 0x03;
        header[75] = 0x01;

        // SAS name (offset 84)
        writeString(header, 84, "SAS FILE", 8);

        // Dataset name (offset 92), space-padded
        Arrays.fill(header, 92, 124, (byte) 0x20);

        if (datasetName != null && !datasetName.isEmpty()) {
            // The name is upper-cased with Locale.ROOT and cut to 32 bytes. A shorter name keeps
            // the space padding after it.
            writeString(header, 92, datasetName.toUpperCase(Locale.ROOT), 32);
        }

        // File type (offset 156)
        writeString(header, 156, "DATA    ", 8);

        // 168 + 32 = 200, where the size fields begin.
        int pos = 168;
        pos += 32; // skip

        // Header size, page size and page count (offset 200)
        buf.putInt(pos, FILE_HEADER_SIZE); pos += 4;
        buf.putInt(pos, pageSize); pos += 4;
        buf.putLong(pos, pageCount); pos += 8;
        pos += 8; // skip unknown uint64

        // Fixed timestamp bytes
        byte[] knownTimestamp = {(byte) 0xA1, (byte) 0x84, 0x57, (byte) 0xF8, 0x4B, 0x25, (byte) 0xDF, 0x41};
        // These fill the skipped bytes at 168 and 176. Only the first 4 bytes go to 296.
        System.arraycopy(knownTimestamp, 0, header, 168, 8);
        System.arraycopy(knownTimestamp, 0, header, 176, 8);
        System.arraycopy(knownTimestamp, 0, header, 296, 4);
        System.arraycopy(knownTimestamp, 0, header, 336, 8);

        // Page sequence fingerprint; page sequence ids are derived from the
        // combined value.
        int pwBase = 0x9D38CAED;
        buf.putInt(300, pwBase);
        buf.putInt(304, pwBase);
        buf.putInt(308, pwBase);
        int combined = 0xB988A620;
        buf.putInt(328, combined);
        // Kept for nextPageSeqId and for RowSize offset 440.
        combinedFingerprint = combined;

        // SAS release (offset 224)
        writeString(header, pos, "9.0401M8", 8); pos += 8;

        // Platform (offset 232)
        writeString(header, pos, "Linux", 16); pos += 16;
        // Empty when the property is unset, and cut to 16 bytes.
        writeString(header, pos, System.getProperty("os.version", ""), 16); pos += 16;
        pos += 16; // processor type
        writeString(header, pos, "x86_64", 16);

        writeBytes(header);
    }

    // ========================================================================
    // Subheader construction
    // ========================================================================

    /**
     * Builds all metadata subheaders for the file. Text strings are appended
     * to the text blob array, which may use multiple blobs if the strings
     * exceed the available ColumnText subheader capacity.
     */
    private List<Subheader> buildSubheaders(TextBlobArray textBlobs) {
        // This runs once per page-size attempt. The order of the addString calls fixes every text
        // offset: "DATASTEP", then the names, then formats and labels, then the file label from
        // buildRowSizeSubheader.
        List<Subheader> result = new ArrayList<>();
        int varCount = variables.size();

        // Added first, so it always sits in blob 0 at reference offset 28.
        textBlobs.addString("DATASTEP");

        // --- ColumnName subheader (0xFFFFFFFF) ---
        int colNameLen = 28 + 8 * varCount;
        Subheader colNameSh = new Subheader(SIG_COL_NAME, colNameLen);
        // The remainder is the length minus 20. For example, 3 variables give 52 bytes and a
        // remainder of 32.
        int remainder = colNameLen - 20;
        putShort(colNameSh.data, 8, (short) remainder); // remainder
        // One 8-byte text reference per variable, starting at offset 16.
        int cnpOffset = 16;
        for (WriterVariable v : variables) {
            putTextRef(colNameSh.data, cnpOffset, textBlobs.addString(v.getName()));
            cnpOffset += 8;
        }

        // --- ColumnAttributes subheader (0xFFFFFFFC) ---
        // One 16-byte entry per variable, starting at offset 16.
        int colAttrsLen = 28 + 16 * varCount;
        Subheader colAttrsSh = new Subheader(SIG_COL_ATTRS, colAttrsLen);
        // The short cast would wrap beyond 2047 variables, which beginWrite rejects.
        remainder = colAttrsLen - 20;
        putShort(colAttrsSh.data, 8, (short) remainder); // remainder
        int capOffset = 16;
        // Each 16-byte entry holds an 8-byte row offset, a 4-byte width, a 2-byte flag, a 1-byte
        // type and one zero byte.
        for (int i = 0; i < varCount; i++) {
            WriterVariable v = variables.get(i);
            // row offset + width
            putLong(colAttrsSh.data, capOffset, varRowOffsets[i]);
            capOffset += 8;
            putInt(colAttrsSh.data, capOffset, v.getWidth());
            short nameFlag = 0x0400;
            putShort(colAttrsSh.data, capOffset + 4, nameFlag);
            // variable type: 1 = numeric, 2 = character
            colAttrsSh.data[capOffset + 6] = (byte) (v.getType() == VariableType.NUMERIC ? 1 : 2);
            capOffset += 8;

        }

        // --- ColumnFormat subheaders (0xFFFFFBFE) — one per variable ---
        Subheader[] colFormatShs = new Subheader[varCount];
        for (int i = 0; i < varCount; i++) {
            WriterVariable v = variables.get(i);
            Subheader fmtSh = new Subheader(SIG_COL_FORMAT, COL_FORMAT_LEN);
            // formatWidth
            putShort(fmtSh.data, 24, (short) v.getFormatWidth());
            // formatDecimals
            putShort(fmtSh.data, 26, (short) v.getFormatDecimals());
            // text references of the format name and the label
            int formatRefOffset = 46;
            // Each reference takes 6 bytes: index, offset and length. A missing format name or
            // label leaves its slot zero.
            int labelRefOffset = 52;
            String formatName = v.getFormatName();
            if (formatName != null && !formatName.isEmpty()) {
                putTextRef(fmtSh.data, formatRefOffset, textBlobs.addString(formatName));
            }
            String label = v.getLabel();
            if (label != null && !label.isEmpty()) {
                putTextRef(fmtSh.data, labelRefOffset, textBlobs.addString(label));
            }
            colFormatShs[i] = fmtSh;
        }

        // --- RowSize subheader (0xF7F7F7F7) ---
        Subheader rowSizeSh = buildRowSizeSubheader(textBlobs);

        // --- ColumnSize subheader (0xF6F6F6F6) ---
        Subheader colSizeSh = new Subheader(SIG_COL_SIZE, COL_SIZE_LEN);
        // column count at offset 8
        putLong(colSizeSh.data, 8, varCount);

        // --- ColumnText subheaders (0xFFFFFFFD) ---
        List<Subheader> colTextShs = new ArrayList<>();
        for (TextBlob blob : textBlobs.blobs) {
            // The text starts at byte 36, matching colTextSubheaderOverhead. For example, 100 used
            // bytes give 136 bytes and a remainder of 116.
            int textLen = 36 + blob.used;
            Subheader textSh = new Subheader(SIG_COL_TEXT, textLen);
            remainder = textLen - 20;
            putShort(textSh.data, 8, (short) remainder); // remainder
            // Bytes 20..35 before the text are spaces
            Arrays.fill(textSh.data, 20, 36, (byte) 0x20);
            // Copy blob data
            System.arraycopy(blob.data, 0, textSh.data, 36, blob.used);
            colTextShs.add(textSh);
        }

        // The ColList subheader is only written for two or more variables.
        boolean hasColList = varCount >= 2;

        Subheader colListSh = null;

        if (hasColList) {
            colListSh = buildColListSubheader(varCount);
        }

        // 1-based positions in the emit order: RowSize, ColumnSize, Counts,
        // ColumnText..., ColumnName, ColumnAttributes, ColList.
        int idxColText = 4;
        // With two ColumnText subheaders, ColumnName is at 6, ColumnAttributes at 7 and ColList at
        // 8. These positions must match the result.add order below.
        int idxColName = idxColText + colTextShs.size();
        int idxColAttrs = idxColName + 1;
        int idxColList = idxColAttrs + 1;

        // TextBlobArray creates blob 0 in its constructor, so index 0 is present.
        int firstColTextLen = colTextShs.get(0).data.length;
        Subheader countsSh = buildCountsSubheader(firstColTextLen, hasColList,
                idxColText, idxColName, idxColAttrs, idxColList);
        // Emit order
        result.add(rowSizeSh);
        result.add(colSizeSh);
        result.add(countsSh);
        result.addAll(colTextShs);
        result.add(colNameSh);
        result.add(colAttrsSh);
        if (colListSh != null) result.add(colListSh);
        // The ColumnFormat subheaders follow every position recorded in Counts.
        Collections.addAll(result, colFormatShs);

        // Subheader count, plus 3
        putLong(rowSizeSh.data, 16, result.size() + 3L);

        return result;
    }

    /**
     * Builds the RowSize subheader. Page layout fields are filled in later
     * by {@link #beginWrite}.
     */
    private Subheader buildRowSizeSubheader(TextBlobArray textBlobs) {
        int len = ROW_SIZE_LEN;
        Subheader sh = new Subheader(SIG_ROW_SIZE, len);
        putLong(sh.data, 8, 240L);
        putLong(sh.data, 32, 2240529L);
        putLong(sh.data, 40, rowLength);
        putLong(sh.data, 48, rowCount);
        putLong(sh.data, 72, variables.size());
        boolean hasColList = variables.size() >= 2;
        if (hasColList) {
            // A ColList is built here only for its length, which keeps this field in step with
            // buildColListSubheader. The length minus 28 is its content length.
            int colListLen = buildColListSubheader(variables.size()).data.length;
            putLong(sh.data, 88, colListLen - 28L);
        }
        // Total encoded length of all variable names
        int sumNameLen = 0;
        for (WriterVariable v : variables) {
            // These are byte lengths in the file charset, not character counts.
            sumNameLen += v.getName().getBytes(charset).length;
        }
        putLong(sh.data, 96, sumNameLen);
        // RowSize is rebuilt on every page-size attempt, so this field holds the final size.
        putLong(sh.data, 104, pageSize);
        Arrays.fill(sh.data, 128, 144, (byte) 0xFF);
        if (fileLabel != null && !fileLabel.isEmpty()) {
            TextRef ref = textBlobs.addString(fileLabel);
            // len - 130 is offset 678.
            putTextRef(sh.data, len - 130, ref);
        }
        putShort(sh.data, len - 134, (short) 8);
        putShort(sh.data, len - 132, (short) 4);
        putShort(sh.data, len - 122, (short) 20);
        putShort(sh.data, len - 120, (short) 8);
        putShort(sh.data, len - 110, (short) 12);
        putShort(sh.data, len - 108, (short) 8);
        putShort(sh.data, len - 104, (short) 28);
        putShort(sh.data, len - 102, (short) 8);
        putShort(sh.data, len - 64, (short) 4);
        putShort(sh.data, len - 62, (short) 1);
        putShort(sh.data, len - 60, (short) 1);
        // Longest encoded variable name and label
        int maxNameLen = 0;
        int maxLabelLen = 0;
        for (WriterVariable v : variables) {
            maxNameLen = Math.max(maxNameLen, v.getName().getBytes(charset).length);
            String lbl = v.getLabel();
            // A variable without a label counts as 0.
            if (lbl != null) {
                maxLabelLen = Math.max(maxLabelLen, lbl.getBytes(charset).length);
            }
        }
        putShort(sh.data, len - 58, (short) maxNameLen);
        putShort(sh.data, len - 56, (short) maxLabelLen);
        putShort(sh.data, len - 14, (short) 256);
        return sh;
    }

    /**
     * Builds the ColList subheader (0xFFFFFFFE) for the given column count.
     */
    private Subheader buildColListSubheader(int colCount) {
        // Content is at least 26 bytes. For example, 3 columns give 26 (a 54-byte subheader) and
        // 10 give 48 (76 bytes).
        int contentLen = Math.max(26, 8 + 4 * colCount);
        int totalLen = 28 + contentLen;
        Subheader sh = new Subheader(SIG_COL_LIST, totalLen);
        int remainder = totalLen - 20;
        putShort(sh.data, 8, (short) remainder); // remainder
        putLong(sh.data, 16, contentLen);
        putShort(sh.data, 24, (short) colCount);
        putShort(sh.data, 26, (short) colCount);
        putShort(sh.data, 28, (short) 1);
        putShort(sh.data, 30, (short) colCount);
        return sh;
    }

    /**
     * Builds the Counts subheader (0xFFFFFC00), which lists for each
     * subheader signature the positions of its first and last occurrence.
     */
    private Subheader buildCountsSubheader(int colTextLen, boolean hasColList, int idxColText, int idxColName,
            int idxColAttrs, int idxColList) {
        // Records start at 120 in 40-byte steps. Each holds a negative code, then the page and
        // position of the first occurrence, then those of the last. The page is 1 everywhere.
        Subheader sh = new Subheader(SIG_COUNTS, COUNTS_LEN);
        // The first ColumnText length minus 20 uses the same remainder convention as the other
        // subheaders.
        putLong(sh.data, 8, colTextLen - 20L);
        putLong(sh.data, 16, hasColList ? 4L : 3L);
        putLong(sh.data, 24, 7L);
        putLong(sh.data, 112, 1804L);
        // ColumnAttributes
        putLong(sh.data, 120, -4L);
        putLong(sh.data, 128, 1L);
        putLong(sh.data, 136, idxColAttrs);
        putLong(sh.data, 144, 1L);
        putLong(sh.data, 152, idxColAttrs);
        // ColumnText
        putLong(sh.data, 160, -3L);
        putLong(sh.data, 168, 1L);
        putLong(sh.data, 176, idxColText);
        putLong(sh.data, 184, 1L);
        putLong(sh.data, 192, idxColText);
        // ColumnName
        putLong(sh.data, 200, -1L);
        putLong(sh.data, 208, 1L);
        putLong(sh.data, 216, idxColName);
        putLong(sh.data, 224, 1L);
        putLong(sh.data, 232, idxColName);
        // ColList
        putLong(sh.data, 240, -2L);
        // Without ColList, its occurrence slots stay zero.
        if (hasColList) {
            putLong(sh.data, 248, 1L);
            putLong(sh.data, 256, idxColList);
            putLong(sh.data, 264, 1L);
            putLong(sh.data, 272, idxColList);
        }
        putLong(sh.data, 280, -5L);
        putLong(sh.data, 320, -6L);
        putLong(sh.data, 360, -7L);
        return sh;
    }

    /**
     * Encodes one row into a buffer of {@link #rowLength} bytes.
     */
    private byte[] encodeRow(@Nullable Object[] values) {
        // The whole row is built before anything is written, so a bad value throws with the stream
        // unchanged.
        byte[] rowBuf = new byte[rowLength];
        // Character fields default to spaces.
        for (int i = 0; i < variables.size(); i++) {
            if (variables.get(i).getType() == VariableType.CHARACTER) {
                // Blanks go in first, so a null or short value leaves space padding.
                Arrays.fill(rowBuf, varRowOffsets[i], varRowOffsets[i] + variables.get(i).getWidth(), (byte) 0x20);
            }
        }
        for (int i = 0; i < variables.size(); i++) {
            WriterVariable variable = variables.get(i);
            int offset = varRowOffsets[i];
            Object val = values[i];
            if (variable.getType() == VariableType.NUMERIC) {
                double d;
                if (val == null) {
                    d = missingDouble();
                } else if (val instanceof Number number) {
                    d = number.doubleValue();
                } else {
                    // A string that does not parse throws NumberFormatException.
                    d = Double.parseDouble(val.toString());
                }
                // Numeric fields are written as 8 little-endian bytes.
                ByteBuffer.wrap(rowBuf, offset, 8).order(ByteOrder.LITTLE_ENDIAN).putDouble(d);
            } else if (val != null) {
                byte[] strBytes;
                if (val instanceof byte[] byteArray) {
                    // A byte array is copied as given, without encoding to the file charset.
                    strBytes = byteArray;
                } else {
                    strBytes = val.toString().getBytes(charset);
                }
                // The check counts encoded bytes, so a multi-byte character uses several bytes of
                // the width.
                if (strBytes.length > variable.getWidth()) {
                    throw new IllegalArgumentException("Value for variable '" + variable.getName() + "' encodes to "
                            + strBytes.length + " bytes but the declared width is " + variable.getWidth());
                }
                System.arraycopy(strBytes, 0, rowBuf, offset, strBytes.length);
            }
        }
        return rowBuf;
    }

    /**
     * Returns the byte offset on a MIX page where the subheader pointer table
     * (including its terminating entry) ends.
     */
    static int mixDataAreaStart(int subheaderCount) {
        // Header + (subheaders + terminator) pointers
        // For example, 7 subheaders end at 40 + 8 * 24 = 232. Because 40 and 24 are multiples of 8,
        // the result always is too, and alignPadTo8 returns 0 for it.
        return PAGE_HEADER_SIZE + (subheaderCount + 1) * SHP_POINTER_SIZE;
    }

    /**
     * Returns the number of padding bytes needed to bring the offset to a
     * multiple of 8.
     */
    static int alignPadTo8(int offset) {
        // For example, offset 44 needs 4 bytes and offset 40 needs 0.
        return (offset % 8 != 0) ? (8 - (offset % 8)) : 0;
    }

    /**
     * Packs subheaders into pages, respecting the page capacity. Returns a list of
     * subheader groups, where each group fits on a single page.
     */
    List<List<Subheader>> packSubheadersIntoPages(List<Subheader> subheaders) {
        // Subheaders are packed greedily in list order, and each group reserves one terminating
        // pointer. A new group starts when the next subheader would overflow. The first subheader
        // of a group is placed even if it alone exceeds the capacity.
        List<List<Subheader>> pages = new ArrayList<>();
        List<Subheader> current = new ArrayList<>();
        // Start with the terminating pointer entry reserved
        int bytesUsed = SHP_POINTER_SIZE;
        int capacity = pageSize - PAGE_HEADER_SIZE;

        for (Subheader sh : subheaders) {
            int needed = sh.data.length + SHP_POINTER_SIZE;
            if (bytesUsed + needed > capacity && !current.isEmpty()) {
                pages.add(current);
                current = new ArrayList<>();
                bytesUsed = SHP_POINTER_SIZE;
            }
            current.add(sh);
            bytesUsed += needed;
        }
        if (!current.isEmpty()) {
            pages.add(current);
        }
        return pages;
    }

    // ========================================================================
    // Page writing
    // ========================================================================

    /**
     * Writes a full page of subheaders with no row data, ending the pointer
     * table with a zero-length terminating entry.
     */
    private void writeSubheaderPage(List<Subheader> subheaders, int pageType) throws IOException {
        // Pointers grow forward from byte 40 and data grows backward from the page end. For
        // example, a first subheader of 808 bytes on a 65536 page sits at 64728.
        // writeMixPageHeader uses the same layout.
        byte[] page = new byte[pageSize];
        int shpDataOffset = pageSize;   // data packed from end of page backward
        int shpPtrOffset = PAGE_HEADER_SIZE;

        for (Subheader sh : subheaders) {
            // Signature goes at the START of subheader data
            writeSignature(sh);
            // Pack subheader data from the end of the page backward
            shpDataOffset -= sh.data.length;
            putLong(page, shpPtrOffset, shpDataOffset);
            putLong(page, shpPtrOffset + 8, sh.data.length);
            page[shpPtrOffset + 16] = 0;   // compression: none
            page[shpPtrOffset + 17] = (byte) subheaderType(sh.signature);
            shpPtrOffset += SHP_POINTER_SIZE;
            // Copy subheader data into the page
            System.arraycopy(sh.data, 0, page, shpDataOffset, sh.data.length);
        }

        // Terminating pointer: offset = start of subheader data, length = 0, flag = 1.
        putLong(page, shpPtrOffset, shpDataOffset);
        // The terminator's offset is where the lowest subheader data starts.
        putLong(page, shpPtrOffset + 8, 0);                // length = 0
        page[shpPtrOffset + 16] = 1;                       // flag = 1
        page[shpPtrOffset + 17] = 0;                       // subheader type = 0

        // Page header
        short totalPointers = (short) (subheaders.size() + 1);
        putInt(page, 0, nextPageSeqId());  // page sequence number
        putShort(page, 32, (short) pageType);    // page type
        putShort(page, 34, totalPointers);        // total blocks
        putShort(page, 36, totalPointers);        // subheader pointers

        writeBytes(page);
    }

    /**
     * Writes the start of a MIX page combining metadata subheaders with row data.
     *
     * <p>MIX page layout:
     * <pre>
     *   Bytes 0-39:   40-byte header
     *   Bytes 40+:    SH pointer entries (24 bytes each)
     *   Terminal:     SH pointer with flag=1 (completes the array)
     *   Row data:     after the terminal pointer, aligned to 8 bytes
     *   Tail:         empty region and subheader data at page end (written separately)
     * </pre>
     */
    private void writeMixPageHeader(List<Subheader> subheaders, int mixRowCount) throws IOException {
        // The subheader layout must match writeSubheaderPage and the capacity computed in
        // beginWrite.
        byte[] page = new byte[pageSize];
        int shpDataOffset = pageSize;   // data packed from end of page backward
        int shpPtrOffset = PAGE_HEADER_SIZE;

        for (Subheader sh : subheaders) {
            // Signature goes at the START of subheader data
            writeSignature(sh);
            // Pack subheader data from the end of the page backward
            shpDataOffset -= sh.data.length;
            putLong(page, shpPtrOffset, shpDataOffset);
            putLong(page, shpPtrOffset + 8, sh.data.length);
            page[shpPtrOffset + 16] = 0;   // compression: none
            page[shpPtrOffset + 17] = (byte) subheaderType(sh.signature);
            shpPtrOffset += SHP_POINTER_SIZE;
            // Copy subheader data into the page
            System.arraycopy(sh.data, 0, page, shpDataOffset, sh.data.length);
        }

        // Terminating pointer: offset = start of subheader data, length = 0, flag = 1.
        putLong(page, shpPtrOffset, shpDataOffset);
        putLong(page, shpPtrOffset + 8, 0L);           // length = 0
        page[shpPtrOffset + 16] = 1;                    // flag = 1
        page[shpPtrOffset + 17] = 0;                    // subheader type = 0
        // Advancing past the terminator lets the check below compare against mixDataAreaStart.
        shpPtrOffset += SHP_POINTER_SIZE;

        // Page header
        short totalPointers = (short) (subheaders.size() + 1);
        // Every row on this page counts as a block alongside the pointers.
        short totalBlocks = (short) (totalPointers + mixRowCount);
        putInt(page, 0, nextPageSeqId());  // page sequence number
        putShort(page, 32, (short) PAGE_TYPE_MIX); // pageType = 0x200 (mix)
        putShort(page, 34, totalBlocks);    // total blocks (all metadata + data blocks)
        putShort(page, 36, totalPointers);   // total subheader pointers

        // Align row data to 8-byte boundary
        int dataAreaStart = mixDataAreaStart(subheaders.size());
        // beginWrite sized the row capacity with mixDataAreaStart, so the pointer walk here must
        // end at the same offset.
        if (dataAreaStart != shpPtrOffset) {
            throw new IllegalStateException(
                    "MIX page data-area start mismatch: computed " + dataAreaStart
                            + ", pointer walk ended at " + shpPtrOffset);
        }
        int alignPad = alignPadTo8(dataAreaStart);

        int rowDataStart = dataAreaStart + alignPad;

        // Write page up to data start.
        writeBytes(Arrays.copyOfRange(page, 0, rowDataStart));

        // Save tail for later (after data blocks).
        mixPageTail = Arrays.copyOfRange(page, rowDataStart + mixRowCount * rowLength, pageSize);
    }

    /**
     * Writes a subheader signature at the beginning of the subheader data
     * (not in the pointer entry). Signatures whose unsigned value is at least
     * 0xFF000000 are written sign-extended as 8 bytes, others as 4 bytes.
     */
    private void writeSignature(Subheader sh) {
        int sig32 = sh.signature;
        // Of the signatures here, RowSize and ColumnSize are below 0xFF000000 and take 4 bytes.
        // The others take 8; for example, 0xFFFFFFFD becomes FD FF FF FF FF FF FF FF.
        if ((sig32 & 0xFFFFFFFFL) >= 0xFF000000L) {
            // 8-byte signature (sign-extended from 4-byte value)
            putLong(sh.data, 0, sig32);
        } else {
            putInt(sh.data, 0, sig32);
        }
    }

    private static int subheaderType(int signature) {
        // ColumnText, ColumnName, ColumnAttributes and ColList get type 1; every other signature
        // gets 0.
        if (signature == SIG_COL_TEXT
                || signature == SIG_COL_NAME
                || signature == SIG_COL_ATTRS
                || signature == SIG_COL_LIST) {
            return 1;
        }
        return 0;
    }

    /**
     * Writes a data page header (pageType=0x0100).
     */
    private void writeDataPageHeader(int pageRows) throws IOException {
        // Rows follow directly after these 40 bytes.
        byte[] header = new byte[PAGE_HEADER_SIZE];
        putInt(header, 0, nextPageSeqId()); // page sequence number
        putShort(header, 32, (short) PAGE_TYPE_DATA); // pageType = 0x0100
        // pageRows is at most rowsPerPage, which is at most 32767, so the cast fits.
        putShort(header, 34, (short) pageRows);// total blocks = rows on this page
        putShort(header, 36, (short) 0);       // subheader pointers = 0
        writeBytes(header);
    }

    // ========================================================================
    // Internal data structures and helpers
    // ========================================================================

    /**
     * A subheader: its 4-byte signature and its data, which starts with the
     * written signature. The pointer entry on the page is built separately.
     */
    static class Subheader {
        final int signature;   // 4-byte subheader signature
        final byte[] data;     // subheader bytes as placed on the page

        Subheader(int signature, int len) {
            this.signature = signature;
            this.data = new byte[len];
        }
    }

    /** Bytes of a ColumnText subheader that precede its text. */
    private int colTextSubheaderOverhead() {
        // This must match the 36 bytes that buildSubheaders writes before the text.
        return 8 + 4 + 2 + 2 + 20; // = 36
    }

    /**
     * A reference to text within a ColumnText subheader block.
     */
    private static class TextRef {
        final int index; // ColumnText subheader (blob) index
        final int offset;
        final int length;

        TextRef(int index, int offset, int length) {
            this.index = index;
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * A text blob for ColumnText subheaders.
     * Holds up to {@link #MAX_TEXT_BLOB_BYTES} bytes of text data.
     */
    private static class TextBlob {
        final byte[] data;
        final int capacity;
        int used;
        final int index;

        TextBlob(int index, int capacity) {
            this.index = index;
            this.capacity = capacity;
            this.data = new byte[capacity];
            this.used = 0;
        }
    }

    /**
     * Array of text blobs that sequentially fills them with strings.
     * Each blob is a ColumnText subheader block. If a string doesn't fit
     * in a blob, a new blob is created. Blob capacity is derived from the
     * current page size.
     */
    private class TextBlobArray {
        final List<TextBlob> blobs = new ArrayList<>();
        final int blobCapacity;

        TextBlobArray(int blobCapacity) {
            this.blobCapacity = blobCapacity;
            // Blob 0 exists even if no string is ever added.
            blobs.add(new TextBlob(0, blobCapacity)); // first blob always exists
        }

        /**
         * Adds a string to the current blob or allocates a new blob if needed.
         * Returns a TextRef with blob index, offset and length.
         */
        TextRef addString(String s) {
            byte[] bytes = s.getBytes(charset);
            int len = bytes.length;
            // Strings are padded to a 4-byte boundary in the blob; the
            // reference keeps the unpadded length.
            int paddedLen = (len + 3) / 4 * 4;
            // A string never spans blobs, so one that exceeds a whole blob is rejected. For
            // example, 8192-byte pages allow 8092 bytes.
            if (paddedLen > blobCapacity) {
                throw new IllegalArgumentException("Metadata string of " + len
                        + " bytes exceeds the " + blobCapacity
                        + "-byte ColumnText limit and cannot be written: " + s);
            }

            TextBlob blob = blobs.get(blobs.size() - 1);

            // If the padded string doesn't fit in the current blob,
            // allocate a new one.
            if (blob.used + paddedLen > blob.capacity) {
                // The leftover space in the previous blob stays unused.
                blob = new TextBlob(blobs.size(), blobCapacity);
                blobs.add(blob);
            }

            // The offset is 8 less than the text's position in the subheader data, where text
            // starts at 36. The first string is therefore at 28.
            TextRef ref = new TextRef(blob.index, 28 + blob.used, len);
            System.arraycopy(bytes, 0, blob.data, blob.used, len);
            // For example, a 5-byte string advances the blob by 8; the padding bytes stay zero.
            blob.used += paddedLen;
            return ref;
        }
    }

    // ========================================================================
    // Missing value encoding helpers
    // ========================================================================

    /**
     * Converts a missing-variant byte ('<'=60, '@'=64, 'A'-'Z'=65-90) to a NaN double.
     */
    public static double missingDouble(int missingByteValue) {
        // Tag byte: '<' (0x3C) → FF, '@' (0x40) → FE, 'A'..'Z' (0x41..0x5A)
        // count down from FD; anything else → FE.
        int tag;
        // Any value other than '<', '@' or 'A'..'Z' gets the same tag as '@'.
        if (missingByteValue == 0x3C) tag = 0xFF;
        else if (missingByteValue == 0x40) tag = 0xFE;
        else if (missingByteValue >= 0x41 && missingByteValue <= 0x5A) tag = 0xFE - (missingByteValue - 0x40);
        else tag = 0xFE;
        // The tag lands in bits 40..47, below sixteen set bits that cover the sign and the whole
        // exponent. Every result is therefore a NaN. For '@' the tag is 0xFE and the bits are
        // 0xFFFFFE0000000000; 'A' gives 0xFD and 'Z' gives 0xFE - 26 = 0xE4.
        long bits = 0xFFFF000000000000L | ((long) (tag & 0xFF) << 40);
        return Double.longBitsToDouble(bits);
    }

    /**
     * writeRow uses this '@' encoding for a null numeric value.
     */
    public static double missingDouble() { return missingDouble(0x40); }

    // ========================================================================
    // ByteBuffer helpers and writing utilities
    // ========================================================================

    /** Returns the next page sequence id: the fingerprint XOR the 1-based page counter. */
    private int nextPageSeqId() {
        // The counter is incremented before use, so numbering is 1-based. Call this exactly once
        // per page, in the order the pages reach the stream.
        currentPageNumber++;
        // beginWrite resets the counter. The first page therefore gets fingerprint ^ 1, the same
        // value stored at RowSize offset 440. Later pages get ^ 2, ^ 3 and so on.
        return combinedFingerprint ^ currentPageNumber;
    }

    private static void putInt(byte[] buf, int offset, int value) {
        ByteBuffer.wrap(buf, offset, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
    }

    private static void putLong(byte[] buf, int offset, long value) {
        ByteBuffer.wrap(buf, offset, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(value);
    }

    private static void putShort(byte[] buf, int offset, short value) {
        ByteBuffer.wrap(buf, offset, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(value);
    }

    private static void putTextRef(byte[] buf, int offset, TextRef ref) {
        // Index, offset and length are each truncated to 16 bits.
        putShort(buf, offset, (short) ref.index);     // blob index
        putShort(buf, offset + 2, (short) ref.offset); // text offset
        putShort(buf, offset + 4, (short) ref.length); // text length
    }

    /** Writes a string into a buffer at the given offset, encoded in the file charset. */
    private void writeString(byte[] buf, int offset, String s, int maxLen) {
        byte[] bytes = s.getBytes(charset);
        int len = Math.min(bytes.length, maxLen);
        System.arraycopy(bytes, 0, buf, offset, len);
    }

    /** Writes raw bytes to the output stream, tracking position. */
    private void writeBytes(byte[] data) throws IOException {
        out.write(data);
        // padToPageBoundary measures from this count, so every byte must pass through here.
        bytesWritten += data.length;
    }

    /** Pads the current output position to the next page boundary. */
    private void padToPageBoundary() throws IOException {
        // Positions count from the end of the file header. For example, with 65536-byte pages,
        // 70000 bytes in leaves a remainder of 4464 and a pad of 61072. Nothing is written on a
        // boundary.
        long pos = bytesWritten - FILE_HEADER_SIZE;
        long remainder = pos % pageSize;
        if (remainder != 0) {
            byte[] pad = new byte[(int) (pageSize - remainder)];
            writeBytes(pad);
        }
    }
}
