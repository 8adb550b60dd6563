package net.ralsania.sasutils.xpt;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.ralsania.sasutils.VariableType;

/**
 * Streaming writer for SAS V5 XPORT (Transport V5) files.
 * <p>
 * Generates complete XPORT files from scratch without requiring an existing sample.
 * Supports arbitrary character and numeric variable definitions.
 * <p>
 * Usage:
 * <pre>
 * var w = new WriterXpt();
 * w.setDatasetName("MYDATA");
 * w.addVariable("ID", VariableType.CHARACTER, 5);
 * w.addVariable("AGE", VariableType.NUMERIC, 8);
 * w.beginWrite(outputStream, 0);
 * w.writeRow(new Object[]{"SUBJ1", 45.0});
 * w.writeRow(new Object[]{"SUBJ2", 32.0});
 * w.endWrite();
 * </pre>
 */
public class WriterXpt {

    /**
     * Every record is 80 bytes. finishRecord pads short output with spaces up to the next
     * multiple.
     */
    private static final int RECORD_LEN = 80;
    /**
     * Namestrs are not a multiple of 80, so they run across record boundaries and only the last
     * one is padded. Example: 3 variables take 420 bytes, padded to 480.
     */
    private static final int NAMESTR_LEN = 140;

    private String datasetName = "DATASET";
    private String fileLabel = "";
    private final List<WriterXptVariable> variables = new ArrayList<>();
    private OutputStream out;
    private int rowLength;
    /**
     * Counts only bytes written since the last beginWrite or beginAppend. All record padding is
     * computed from it.
     */
    private long bytesWritten;

    /**
     * The pattern yields exactly 16 characters, matching the 16-character timestamp fields below.
     */
    private static final DateTimeFormatter TIMESTAMP_FMT =
            DateTimeFormatter.ofPattern("ddMMMyy:HH:mm:ss", Locale.ENGLISH);

    // ---- Configuration ----

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }

    public void setFileLabel(String fileLabel) {
        this.fileLabel = (fileLabel != null) ? fileLabel : "";
    }

    // ---- Variable definition ----

    /**
     * Add a variable definition. Column position is automatically computed.
     *
     * @param name  variable name, up to 32 characters; only the first 8 are written
     * @param type  NUMERIC or CHARACTER
     * @param width byte width in the row; 3-8 for numeric, 1-N for character
     * @return the created WriterXptVariable for further configuration
     */
    public WriterXptVariable addVariable(String name, VariableType type, int width) {
        // The list position becomes the 1-based variable number and fixes the column order in
        // every row. Duplicate names are not rejected.
        var var = new WriterXptVariable(variables.size(), name, type, width);
        variables.add(var);
        return var;
    }

    // ---- Writing lifecycle ----

    /**
     * Initialize the XPORT file and write headers and namestr records.
     * Must be called before {@link #writeRow(Object[])}.
     *
     * @param out      output stream to write to
     * @param rowCount number of observations (not used)
     */
    public void beginWrite(OutputStream out, long rowCount) throws IOException {
        // There must be at least one variable before any header is written.
        if (variables.isEmpty()) {
            throw new IllegalStateException("At least one variable must be added before writing");
        }
        this.out = out;
        // Reset here so 80-byte alignment is measured from the start of this write. When
        // appending, the existing content must already end on a record boundary.
        this.bytesWritten = 0;

        // Compute row length
        initRowLength();

        // One UTC timestamp is shared by all header records of this member.
        var timestamp = formatTimestamp(LocalDateTime.now(ZoneOffset.UTC));

        // The library header must come before the first member. beginAppend skips it and writes
        // only the member part.
        writeLibraryHeader(timestamp);
        writeMemberData(timestamp);
    }

    /**
     * Initialize for appending a member to an existing XPORT file
     * (writes member headers, namestr records and observation header, without the library header).
     *
     * @param out      output stream to append to
     * @param rowCount expected number of observations (not used)
     */
    public void beginAppend(OutputStream out, long rowCount) throws IOException {
        if (variables.isEmpty()) {
            throw new IllegalStateException("At least one variable must be added before writing");
        }
        this.out = out;
        this.bytesWritten = 0;

        // Compute row length
        initRowLength();

        var timestamp = formatTimestamp(LocalDateTime.now(ZoneOffset.UTC));

        writeMemberData(timestamp);
    }

    private void initRowLength() {
        // The sum of all widths. Example: ID 5 plus AGE 8 gives 13 bytes per row.
        rowLength = 0;
        for (var v : variables) {
            rowLength += v.getWidth();
        }
    }

    private void writeLibraryHeader(String timestamp) throws IOException {
        // "HEADER RECORD*******LIBRARY HEADER RECORD!!!!!!!000000000000000000000000000000  "
        writeHeaderRecord("LIBRARY", 0, 0, 0, 0, 0, 0);
        // Real header: "SAS     SAS     SASLIB  9.4     Linux   " + 24 spaces + 16-char timestamp
        writeLibraryRealHeader(timestamp);
        // Modification timestamp record
        writeRecord(pad(timestamp, RECORD_LEN));
    }

    private void writeMemberData(String timestamp) throws IOException {
        // "HEADER RECORD*******MEMBER  HEADER RECORD!!!!!!!000000000000000001600000000140  "
        writeHeaderRecord("MEMBER", 0, 0, 0, 160, 0, NAMESTR_LEN);
        // "HEADER RECORD*******DSCRPTR HEADER RECORD!!!!!!!000000000000000000000000000000  "
        writeHeaderRecord("DSCRPTR", 0, 0, 0, 0, 0, 0);
        // Member descriptor
        writeMemberRecord(timestamp);
        // File label record
        writeFileLabelRecord(timestamp);
        // "HEADER RECORD*******NAMESTR HEADER RECORD!!!!!!!00000" + %05d(nvar) + "00000000000000000000  "
        writeNamestrHeader();
        // Namestr records
        writeNamestrs();
        // "HEADER RECORD*******OBS     HEADER RECORD!!!!!!!000000000000000000000000000000  "
        writeObsHeader();
    }

    /**
     * Write one observation row. Values must match the variable definitions in order.
     * Numeric values are converted from IEEE 754 double to SAS IBM floating point.
     * Character values are written as ASCII, padded/truncated to the variable width.
     * Any number type (Integer, Double, Long, etc.) is accepted for numeric variables.
     * Use null for missing values (numeric → "." SAS missing, character → spaces).
     *
     * @param values array of values matching the variable order; each element can be Number, String, or null
     */
    public void writeRow(Object[] values) throws IOException {
        // There must be exactly one value per variable. A null array throws NullPointerException.
        if (values.length != variables.size()) {
            throw new IllegalArgumentException("Expected " + variables.size() + " values, got " + values.length);
        }
        var rowBuf = new byte[rowLength];
        var offset = 0;

        for (var i = 0; i < variables.size(); i++) {
            var v = variables.get(i);
            var val = values[i];

            if (v.getType() == VariableType.NUMERIC) {
                byte[] ibm;
                if (val == null) {
                    ibm = IeeeToIbm.missing();
                } else {
                    // Values that are not a Number are parsed from toString(). Non-numeric text
                    // throws before anything of this row is written, because the row goes out only
                    // at the end.
                    var d = (val instanceof Number n) ? n.doubleValue() : Double.parseDouble(val.toString());
                    ibm = IeeeToIbm.convert(d);
                }
                // Only the leading width bytes are kept. Width 3 keeps the exponent byte and the
                // top 16 mantissa bits, and a missing tag survives because it sits in the first
                // byte.
                System.arraycopy(ibm, 0, rowBuf, offset, v.getWidth());
            } else {
                // Character: pad with spaces
                Arrays.fill(rowBuf, offset, offset + v.getWidth(), (byte) ' ');
                if (val != null) {
                    // Characters outside US-ASCII become '?'. Bytes beyond the width are dropped,
                    // and shorter values keep the space fill.
                    var strBytes = val.toString().getBytes(StandardCharsets.US_ASCII);
                    var copyLen = Math.min(strBytes.length, v.getWidth());
                    System.arraycopy(strBytes, 0, rowBuf, offset, copyLen);
                }
            }
            offset += v.getWidth();
        }

        // Rows are written back to back with no padding between them, so a row can straddle two
        // 80-byte records.
        writeBytes(rowBuf);
    }

    /**
     * Finalize the XPORT file. Must be called after all rows have been written.
     */
    public void endWrite() throws IOException {
        // Pads the final partial record. Example: 7 rows of 13 bytes make 91 bytes, so 69 spaces
        // are added to reach 160.
        finishRecord();
        // Flushed but not closed; the caller keeps ownership of the stream.
        out.flush();
    }

    // ---- Record writing helpers ----

    private void writeHeaderRecord(String name, int n1, int n2, int n3, int n4, int n5, int n6) throws IOException {
        // "HEADER RECORD*******" + name(8) + "HEADER RECORD!!!!!!!" + %05d%05d%05d%05d%05d%05d + "  "
        var xptRecord = String.format(
                "HEADER RECORD*******%-8sHEADER RECORD!!!!!!!%05d%05d%05d%05d%05d%05d  ",
                name, n1, n2, n3, n4, n5, n6
        );
        // Layout: 20 + 8 + 20 + six 5-digit fields (30) + 2 = 80 characters.
        writeRecord(xptRecord);
    }

    /**
     * Each "%-8.8s" pads or cuts its value to exactly 8 characters. The timestamp is right-aligned
     * in 16.
     */
    private void writeLibraryRealHeader(String timestamp) throws IOException {
        // 40 chars of identifiers + 24 spaces + 16-char timestamp = 80 chars
        var xptRecord = String.format(
                "%-8.8s%-8.8s%-8.8s%-8.8s%-8.8s%-24.24s%16.16s",
                "SAS", "SAS", "SASLIB", "9.4", "Linux", "", timestamp
        );
        writeRecord(xptRecord);
    }

    /**
     * The dataset name is cut to its first 8 characters.
     */
    private void writeMemberRecord(String timestamp) throws IOException {
        // "SAS     " + dataset name + "SASDATA " + "9.4     " + "Linux   " + 24 spaces + 16-char timestamp
        // Total: 40 chars + 24 spaces + 16-char timestamp = 80 chars
        var xptRecord = String.format(
                "%-8.8s%-8.8s%-8.8s%-8.8s%-8.8s%-24.24s%16.16s",
                "SAS", datasetName, "SASDATA ", "9.4", "Linux", "", timestamp
        );
        writeRecord(xptRecord);
    }

    /**
     * A file label longer than 40 characters is cut to 40.
     */
    private void writeFileLabelRecord(String timestamp) throws IOException {
        // timestamp + 16 spaces + file label + 8 spaces
        // Total: 16 + 16 + 40 + 8 = 80 chars
        var xptRecord = String.format(
                "%16.16s%16.16s%-40.40s%-8.8s",
                timestamp, "", fileLabel, ""
        );
        writeRecord(xptRecord);
    }

    /**
     * Example: 3 variables produce "00000" followed by "00003" in the first two numeric fields.
     */
    private void writeNamestrHeader() throws IOException {
        // The second numeric field carries the number of variables
        writeHeaderRecord("NAMESTR", 0, variables.size(), 0, 0, 0, 0);
    }

    private void writeObsHeader() throws IOException {
        // "HEADER RECORD*******OBS     HEADER RECORD!!!!!!!000000000000000000000000000000  "
        writeHeaderRecord("OBS", 0, 0, 0, 0, 0, 0);
    }

    /**
     * Offsets add up widths in list order, so each namestr's position matches where writeRow
     * places that value.
     */
    private void writeNamestrs() throws IOException {
        var offset = 0;
        for (var v : variables) {
            var namestr = buildNamestr(v, offset);
            writeBytes(namestr);
            offset += v.getWidth();
        }
        // Pad last namestr record to 80 bytes
        finishRecord();
    }

    /**
     * All shorts and the int are big-endian. The name is cut to 8 characters, so names that differ
     * only after the eighth character are written the same. The label is capped at 40 by copyPad.
     */
    private byte[] buildNamestr(WriterXptVariable v, int position) {
        var ns = new byte[NAMESTR_LEN];
        Arrays.fill(ns, (byte) 0x00);
        ByteBuffer buf = ByteBuffer.wrap(ns).order(ByteOrder.BIG_ENDIAN);

        // Offset 0: ntype (SHORT) — 1=numeric, 2=character
        buf.putShort(0, (short) (v.getType() == VariableType.NUMERIC ? 1 : 2));
        // Offset 2: nhfun (SHORT) — 0 (already)
        // Offset 4: nlng (SHORT) — variable width in the row
        buf.putShort(4, (short) v.getWidth());
        // Offset 6: nvar0 / varnum (SHORT) — variable number (1-based)
        buf.putShort(6, (short) (v.getIndex() + 1));
        // Offset 8: nname (CHAR V8) — variable name, space-padded
        copyPad(ns, 8, 8, v.getName().length() > 8 ? v.getName().substring(0, 8) : v.getName());
        // Offset 16: nlabel (CHAR V40) — variable label, space-padded
        copyPad(ns, 16, 40, v.getLabel());
        // Offset 56: nform (CHAR V8) — format, space-padded
        var fmt = v.getFormat();
        // The format name is cut to 8 characters; its width and decimals go into separate fields.
        if (fmt.length() > 8) fmt = fmt.substring(0, 8);
        copyPad(ns, 56, 8, fmt);
        // Offset 64: nfl (SHORT) — format field length
        buf.putShort(64, (short) v.getFormatWidth());
        // Offset 66: nfd (SHORT) — format decimals
        buf.putShort(66, (short) v.getFormatDecimals());
        // Offset 68-71: nfj, nfill — zero
        ns[70] = 0;
        ns[71] = 0;
        // Offset 72: niform (CHAR V8) — input format, space-padded
        copyPad(ns, 72, 8, "");

        // Offset 80-83: two SHORT fields — zero
        buf.putShort(80, (short) 0);
        buf.putShort(82, (short) 0);
        // Offset 84: byte position of the value in the row (INT)
        buf.putInt(84, position);
        // Offset 88-139: remaining fields and padding — zeros (already)

        return ns;
    }

    // ---- Low-level IO ----

    private void writeRecord(String xptRecord) throws IOException {
        // Text longer than 80 characters is padded to the next multiple, for example 90 to 160.
        writeBytes(xptRecord.getBytes(StandardCharsets.US_ASCII));
        finishRecord();
    }

    private void writeBytes(byte[] data) throws IOException {
        out.write(data);
        bytesWritten += data.length;
    }

    /**
     * Pad current output to next 80-byte boundary with spaces.
     */
    private void finishRecord() throws IOException {
        // Example: after 420 bytes the remainder is 20, so 60 spaces are written.
        var remainder = bytesWritten % RECORD_LEN;
        if (remainder != 0) {
            var pad = new byte[(int) (RECORD_LEN - remainder)];
            Arrays.fill(pad, (byte) ' ');
            writeBytes(pad);
        }
    }

    // ---- String helpers ----

    private static void copyPad(byte[] buf, int offset, int len, String value) {
        // Pre-fill with spaces
        Arrays.fill(buf, offset, offset + len, (byte) ' ');
        // A null or empty value leaves the field all spaces. A longer value is cut to len bytes,
        // and non-ASCII characters become '?'.
        if (value != null && !value.isEmpty()) {
            var bytes = value.getBytes(StandardCharsets.US_ASCII);
            var copyLen = Math.min(bytes.length, len);
            System.arraycopy(bytes, 0, buf, offset, copyLen);
        }
    }

    private static String pad(String s, int len) {
        // Cuts to len characters or right-pads with spaces, always returning exactly len
        // characters.
        if (s.length() >= len) {
            return s.substring(0, len);
        }
        var sb = new StringBuilder(len);
        sb.append(s);
        while (sb.length() < len) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String formatTimestamp(LocalDateTime dt) {
        // Upper-cases the English month abbreviation.
        return dt.format(TIMESTAMP_FMT).toUpperCase(Locale.ENGLISH);
    }

}
