package net.ralsania.sasutils.xpt.write;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/**
 * Writes plain SAS 5 Transport files ({@code .xpt}).
 */
public class WriterXpt {

  private static final int RECORD_LEN = 80;
  private static final int NAMESTR_LEN = 140;

  /**
   * This pattern yields 16 characters, the width of the timestamp fields.
   */
  private static final DateTimeFormatter TIMESTAMP_FMT =
      DateTimeFormatter.ofPattern("ddMMMyy:HH:mm:ss", Locale.ENGLISH);

  /** Member name written into the member header record. */
  private String datasetName = "DATASET";

  /** Dataset label, written into the member header in a 40-character field. */
  private String fileLabel = "";

  /** Encoding of variable names, labels, formats and character values. */
  private Charset charset = StandardCharsets.US_ASCII;

  private final List<WriterXptVariable> variables = new ArrayList<>();

  private OutputStream out;
  private int rowLength; // total byte width of one observation row
  private long bytesWritten; // bytes written since the last beginWrite or beginAppend
  private boolean started;

  /**
   * Sets the dataset (member) name; only the first 8 characters are written.
   *
   * @param datasetName the member name
   */
  public void setDatasetName(String datasetName) {
    this.datasetName = datasetName;
  }

  /**
   * Sets the file label stored in the dataset descriptor record, max 40 characters; a longer label
   * is truncated.
   *
   * @param fileLabel the label, {@code null} treated as empty
   */
  public void setFileLabel(String fileLabel) {
    this.fileLabel = fileLabel != null ? fileLabel : "";
  }

  /**
   * Sets the encoding of the file: variable names, labels, formats and character values are
   * encoded with it; header records stay US-ASCII. The default is US-ASCII.
   *
   * @param charset the encoding, {@code null} treated as US-ASCII
   */
  public void setCharset(Charset charset) {
    this.charset = charset != null ? charset : StandardCharsets.US_ASCII;
  }

  /**
   * Adds a variable definition. Must be called before {@link #beginWrite}.
   *
   * @param name variable name (at most 8 characters)
   * @param type numeric or character
   * @param width byte width; numeric 3-8, character 1-32767
   * @return the new variable
   */
  public WriterXptVariable addVariable(String name, VariableType type, int width) {
    WriterXptVariable var = new WriterXptVariable(variables.size(), name, type, width);
    variables.add(var);
    return var;
  }

  /**
   * Writes the library and member headers to the given stream; the rows follow with
   * {@link #writeRow}.
   *
   * @param out target stream
   * @param rowCount number of data rows - not used
   * @throws IOException on write failure
   */
  public void beginWrite(OutputStream out, long rowCount) throws IOException {
    if (variables.isEmpty()) {
      throw new IllegalStateException("At least one variable must be added before writing");
    }
    this.out = out;
    bytesWritten = 0;
    started = true;

    initRowLength();
    // One timestamp, taken in UTC, serves every header record of this call.
    String timestamp = formatTimestamp(LocalDateTime.now(ZoneOffset.UTC));
    writeLibraryHeader(timestamp);
    writeMemberData(timestamp);
  }

  /**
   * Writes the member headers without the library header, to append a further member to an
   * existing transport file; the rows follow with {@link #writeRow}.
   *
   * @param out target stream
   * @param rowCount number of data rows - not used
   * @throws IOException on write failure
   */
  public void beginAppend(OutputStream out, long rowCount) throws IOException {
    if (variables.isEmpty()) {
      throw new IllegalStateException("At least one variable must be added before writing");
    }
    this.out = out;
    bytesWritten = 0;
    started = true;

    initRowLength();
    String timestamp = formatTimestamp(LocalDateTime.now(ZoneOffset.UTC));
    writeMemberData(timestamp);
  }

  /**
   * Computed once per begin call; writeRow sizes every row buffer with it.
   */
  private void initRowLength() {
    rowLength = 0;
    for (WriterXptVariable v : variables) {
      rowLength += v.getWidth();
    }
  }

  private void writeLibraryHeader(String timestamp) throws IOException {
    writeHeaderRecord("LIBRARY", 0, 0, 0, 0, 0, 0);
    writeLibraryRealHeader(timestamp);
    writeRecord(pad(timestamp, RECORD_LEN));
  }

  private void writeMemberData(String timestamp) throws IOException {
    writeHeaderRecord("MEMBER", 0, 0, 0, 160, 0, NAMESTR_LEN);
    writeHeaderRecord("DSCRPTR", 0, 0, 0, 0, 0, 0);
    writeMemberRecord(timestamp);
    writeFileLabelRecord(timestamp);

    // The OBS header must come last, because writeRow appends row bytes directly after it.
    writeNamestrHeader();
    writeNamestrs();
    writeObsHeader();
  }

  /**
   * Writes one data row. The value count must equal the number of variables.
   * Numeric values are a {@link Number} or anything whose string form parses as a double.
   * <p>Character values are encoded with the file charset; a {@code byte[]} is written as is.
   *
   * @param values the row values; {@code null} marks a missing value
   * @throws IOException on write failure
   */
  public void writeRow(@Nullable Object[] values) throws IOException {
    if (!started) {
      throw new IllegalStateException("beginWrite() or beginAppend() must be called before writeRow()");
    }
    if (values.length != variables.size()) {
      throw new IllegalArgumentException("Expected " + variables.size() + " values, got " + values.length);
    }

    byte[] rowBuf = new byte[rowLength];
    int offset = 0;

    for (int i = 0; i < variables.size(); i++) {
      WriterXptVariable var = variables.get(i);
      @Nullable Object val = values[i];

      if (var.getType() == VariableType.NUMERIC) {
        byte[] ibm;
        if (val == null) {
          ibm = IeeeToIbm.missing();
        } else {
          // Any other object goes through its string form, so text that does not parse as a number
          // throws NumberFormatException.
          double d = val instanceof Number number ? number.doubleValue() : Double.parseDouble(val.toString());
          // Checked here so the message names the variable; convert would refuse the same value
          // without it. A NaN passes and is written as missing.
          String reason = IeeeToIbm.unrepresentableReason(d);
          if (reason != null) {
            throw new IllegalArgumentException("Variable '" + var.getName() + "': " + reason);
          }
          ibm = IeeeToIbm.convert(d);
        }
        // Only the first width bytes of the eight-byte value are kept, so a narrower numeric drops
        // trailing fraction bytes. A missing value keeps its marker in the first byte.
        System.arraycopy(ibm, 0, rowBuf, offset, var.getWidth());
      } else {
        // The field is blank-filled first, so shorter values are space-padded on the right and a
        // null character value stays all blanks.
        Arrays.fill(rowBuf, offset, offset + var.getWidth(), (byte) ' ');
        if (val != null) {
          // A byte array is written unchanged, without re-encoding, but its length is still
          // checked.
          byte[] strBytes = val instanceof byte[] byteArray ? byteArray : val.toString().getBytes(charset);
          // The width is in bytes, so a value of few characters can still exceed it in a multibyte
          // charset.
          if (strBytes.length > var.getWidth()) {
            throw new IllegalArgumentException(
                "Value for variable '"
                    + var.getName()
                    + "' encodes to "
                    + strBytes.length
                    + " bytes but the declared width is "
                    + var.getWidth());
          }
          System.arraycopy(strBytes, 0, rowBuf, offset, strBytes.length);
        }
      }
      offset += var.getWidth();
    }

    // Rows run together with no per-row padding; only endWrite pads the final record.
    writeBytes(rowBuf);
  }



  /**
   * Pads the last record to 80 bytes and flushes the stream; the stream is not closed.
   *
   * @throws IOException on write failure
   */
  public void endWrite() throws IOException {
    if (!started) {
      throw new IllegalStateException("beginWrite() or beginAppend() must be called before endWrite()");
    }

    finishRecord();
    out.flush();
  }

  /**
   * The header is 20 + 8 + 20 characters, then six five-digit fields and two blanks, exactly 80.
   */
  private void writeHeaderRecord(String name, int n1, int n2, int n3, int n4, int n5, int n6) throws IOException {
    // 80-character header record: the record name and six five-digit numbers
    String xptRecord = String.format("HEADER RECORD*******%-8sHEADER RECORD!!!!!!!%05d%05d%05d%05d%05d%05d  ", name, n1, n2, n3, n4, n5, n6);
    writeRecord(xptRecord);
  }

  private void writeLibraryRealHeader(String timestamp) throws IOException {
    // SAS, SAS, SASLIB, version, OS, 24 blanks, creation time
    String xptRecord = String.format("%-8.8s%-8.8s%-8.8s%-8.8s%-8.8s%-24.24s%16.16s", "SAS", "SAS", "SASLIB", "9.4", "Linux", "", timestamp);
    writeRecord(xptRecord);
  }

  private void writeMemberRecord(String timestamp) throws IOException {
    // SAS, dataset name, SASDATA, version, OS, 24 blanks, creation time
    String xptRecord = String.format("%-8.8s%-8.8s%-8.8s%-8.8s%-8.8s%-24.24s%16.16s", "SAS", datasetName, "SASDATA", "9.4", "Linux", "", timestamp);
    writeRecord(xptRecord);
  }

  private void writeFileLabelRecord(String timestamp) throws IOException {
    // timestamp, 16 blanks, 40-character dataset label, 8 blanks
    String xptRecord = String.format("%16.16s%16.16s%-40.40s%-8.8s", timestamp, "", fileLabel, "");
    writeRecord(xptRecord);
  }

  private void writeNamestrHeader() throws IOException {
    writeHeaderRecord("NAMESTR", 0, variables.size(), 0, 0, 0, 0);
  }

  private void writeObsHeader() throws IOException {
    writeHeaderRecord("OBS", 0, 0, 0, 0, 0, 0);
  }

  /**
   * NAMESTRs of 140 bytes run back to back across 80-byte records and only the end is padded.
   * Three variables take 420 bytes, padded to 480.
   */
  private void writeNamestrs() throws IOException {
    int offset = 0; // byte offset of the variable within a row
    for (WriterXptVariable var : variables) {
      byte[] namestr = buildNamestr(var, offset);
      writeBytes(namestr);
      offset += var.getWidth();
    }
    finishRecord();
  }


  private byte[] buildNamestr(WriterXptVariable var, int position) {
    byte[] ns = new byte[NAMESTR_LEN];
    ByteBuffer buf = ByteBuffer.wrap(ns).order(ByteOrder.BIG_ENDIAN);

    buf.putShort(0, (short) (var.getType() == VariableType.NUMERIC ? 1 : 2));

    // Character widths are capped at 32767, so they fit this signed short.
    buf.putShort(4, (short) var.getWidth());

    // Variable numbers in the NAMESTR count from 1.
    buf.putShort(6, (short) (var.getIndex() + 1));

    // The name length was checked in characters; this checks the encoded bytes, which can exceed 8
    // in a multibyte charset.
    byte[] nameBytes = var.getName().getBytes(charset);
    if (nameBytes.length > WriterXptVariable.MAX_NAME_LENGTH) {
      throw new IllegalArgumentException("Variable name '"
          + var.getName()
          + "' encodes to "
          + nameBytes.length
          + " bytes in "
          + charset.name()
          + " but the XPT v5 name field is 8 bytes");
    }
    copyPad(ns, 8, 8, var.getName(), charset);

    // A label beyond 40 encoded bytes is cut at the byte limit.
    copyPad(ns, 16, 40, var.getLabel(), charset);

    // getFormat holds only the format name; width and decimals go in their own fields.
    String fmt = var.getFormat();
    if (fmt.length() > 8) {
      fmt = fmt.substring(0, 8);
    }
    copyPad(ns, 56, 8, fmt, charset);

    buf.putShort(64, (short) var.getFormatWidth());

    buf.putShort(66, (short) var.getFormatDecimals());

    ns[70] = 0;
    ns[71] = 0;

    copyPad(ns, 72, 8, "", charset);

    buf.putShort(80, (short) 0);
    buf.putShort(82, (short) 0);

    // This is the same running sum of widths, in list order, that writeRow uses to place values,
    // so each position matches where the value lands in the row.
    buf.putInt(84, position);
    return ns;
  }

  private void writeRecord(String xptRecord) throws IOException {
    writeBytes(xptRecord.getBytes(StandardCharsets.US_ASCII)); // header records are always US-ASCII
    finishRecord();
  }

  private void writeBytes(byte[] data) throws IOException {
    out.write(data);
    bytesWritten += data.length;
  }

  private void finishRecord() throws IOException {
    // Counted from the last beginWrite or beginAppend. When appending, the padding lines up with
    // the file's records only if the stream already sat on an 80-byte boundary.
    long remainder = bytesWritten % RECORD_LEN;
    if (remainder != 0) {
      byte[] pad = new byte[(int) (RECORD_LEN - remainder)];
      Arrays.fill(pad, (byte) ' ');
      writeBytes(pad);
    }
  }


  /**
   * Copies {@code value} encoded as the file charset into a fixed-width field,
   * the remainder space-padded.
   */
  private static void copyPad(byte[] buf, int offset, int len, String value, Charset aCharset) {
    // Spaces go in first, so a null or empty value leaves the field blank and short values are
    // right-padded.
    Arrays.fill(buf, offset, offset + len, (byte) ' ');
    if (value != null && !value.isEmpty()) {
      byte[] bytes = value.getBytes(aCharset);
      int copyLen = Math.min(bytes.length, len);
      System.arraycopy(bytes, 0, buf, offset, copyLen);
    }
  }

  /**
   * Truncates or space pads {@code s} to exactly {@code len} characters.
   */
  static String pad(String s, int len) {
    if (s.length() >= len) {
      return s.substring(0, len);
    }
    StringBuilder sb = new StringBuilder(len);
    sb.append(s);
    while (sb.length() < len) {
      sb.append(' ');
    }
    return sb.toString();
  }

  private static String formatTimestamp(LocalDateTime dt) {
    // Uppercased so the English month abbreviation reads like JAN.
    return dt.format(TIMESTAMP_FMT).toUpperCase(Locale.ENGLISH);
  }
}
