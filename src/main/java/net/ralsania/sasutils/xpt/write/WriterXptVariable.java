package net.ralsania.sasutils.xpt.write;

import java.lang.System.Logger.Level;

import lombok.CustomLog;
import lombok.Getter;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/** A column definition in a SAS Transport v5 file. */
@CustomLog
public class WriterXptVariable {

  /** The XPT v5 variable name field is 8 bytes; a longer name cannot be written. */
  public static final int MAX_NAME_LENGTH = 8;

  /** Maximum byte width of a character variable. */
  public static final int MAX_CHARACTER_WIDTH = 32767;

  @Getter private final int index;
  @Getter private final String name;
  @Getter private final VariableType type;
  @Getter private final int width;
  @Getter private String label = "";
  @Getter private String format = "";
  @Getter private int formatWidth;
  @Getter private int formatDecimals;

  /**
   * Accepts names of 1 to 8 characters, numeric widths 3 to 8 and character widths 1 to
   * MAX_CHARACTER_WIDTH; a null name or type is refused.
   */
  WriterXptVariable(int index, String name, VariableType type, int width) {
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("Variable name must not be empty");
    }
    // This counts characters; the encoded byte length is checked again when the NAMESTR is built.
    if (name.length() > MAX_NAME_LENGTH) {
      throw new IllegalArgumentException(
          "XPT v5 stores variable names in an 8-character field, so the name must not exceed "
              + MAX_NAME_LENGTH
              + " characters: "
              + name);
    }
    if (type == null) {
      throw new IllegalArgumentException("Variable type must not be null");
    }
    // writeRow keeps only the first width bytes of the eight-byte IBM value, so narrower numerics
    // store less fraction precision.
    if (type == VariableType.NUMERIC && (width < 3 || width > 8)) {
      throw new IllegalArgumentException("Numeric variable width must be 3-8, got: " + width);
    }
    if (type == VariableType.CHARACTER && width < 1) {
      throw new IllegalArgumentException("Character variable width must be at least 1, got: " + width);
    }
    if (type == VariableType.CHARACTER && width > MAX_CHARACTER_WIDTH) {
      throw new IllegalArgumentException("Character variable width must be at most "
          + MAX_CHARACTER_WIDTH
          + " (the NAMESTR length field is 2 bytes), got: "
          + width);
    }
    this.index = index;
    this.name = name;
    this.type = type;
    this.width = width;
  }

  /**
   * Sets the variable label.
   *
   * @param label the label, {@code null} treated as empty
   */
  public void setLabel(String label) {
    this.label = label != null ? label : "";
  }

  /**
   * Sets the format from a combined format string such as {@code BEST12.} or {@code $CHAR10.}.
   *
   * <p>Parses into the format fields, so a {@code null} or empty spec clears the format.
   *
   * @param format a SAS format/informat specification, possibly empty
   * @throws IllegalArgumentException when the name conflicts with the variable type
   */
  public void setFormat(String format) {
    // An empty spec clears all three fields without any type check.
    if (format == null || format.isEmpty()) {
      this.format = "";
      formatWidth = 0;
      formatDecimals = 0;
      return;
    }
    parseFormat(format);
  }

  /**
   * Sets the format name, width and decimals as separate parts.
   *
   * @param name the SAS format/informat name, {@code null} treated as empty
   * @param width the format width
   * @param decimals the number of decimal digits, meaningful only for numeric variables
   * @throws IllegalArgumentException when the name conflicts with the variable type - a {@code $}
   *     name on a numeric variable, or a non-{@code $} name on a character variable
   */
  public void setFormat(@Nullable String name, int width, int decimals) {
    requireFormatFitsType(name, width, decimals);
    // Only the name is kept in format; width and decimals are stored separately.
    this.format = name != null ? name : "";
    this.formatWidth = width;
    this.formatDecimals = decimals;
  }

  /**
   * Splits at the first dot, taking the trailing digits before it as the width, the rest as the
   * name and the part after the dot as decimals. $CHAR10. gives $CHAR, 10, 0; 8.2 gives an empty
   * name, 8, 2.
   */
  private void parseFormat(String fmt) {
    int dotIdx = fmt.indexOf('.');
    String beforeDot = dotIdx >= 0 ? fmt.substring(0, dotIdx) : fmt;
    String afterDot = dotIdx >= 0 ? fmt.substring(dotIdx + 1) : "";

    int i = beforeDot.length();
    while (i > 0 && Character.isDigit(beforeDot.charAt(i - 1))) {
      i--;
    }
    String name = beforeDot.substring(0, i);
    int width = 0;
    if (i < beforeDot.length()) {
      try {
        // Only a digit run reaches parseInt, so a failure means an int overflow, and the width
        // then stays 0.
        width = Integer.parseInt(beforeDot.substring(i));
      } catch (NumberFormatException e) {
        LOGGER.log(Level.TRACE, "format width not parseable; ignored", e);
      }
    }
    int decimals = 0;
    if (afterDot.length() > 0) {
      try {
        // The whole remainder after the first dot is parsed, so anything non-numeric leaves
        // decimals at 0.
        decimals = Integer.parseInt(afterDot);
      } catch (NumberFormatException e) {
        LOGGER.log(Level.TRACE, "format decimals not parseable; ignored", e);
      }
    }
    // Validated before any field changes, so a refused spec keeps the previous format.
    requireFormatFitsType(name, width, decimals);
    format = name;
    formatWidth = width;
    formatDecimals = decimals;
  }

  /** Guards the name/type conflict; an empty format (name, width and decimals all blank) passes. */
  private void requireFormatFitsType(@Nullable String aName, int aWidth, int aDecimals) {
    // Stripping applies only to this check; the stored name keeps its blanks.
    String stripped = aName == null ? "" : aName.strip();
    // A blank name with width and decimals 0 passes on either type.
    if (stripped.isEmpty() && aWidth == 0 && aDecimals == 0) {
      return;
    }
    // A $ format must go on a character variable, and a character variable must have one.
    boolean characterFormat = stripped.startsWith("$");
    if (characterFormat != (type == VariableType.CHARACTER)) {
      String spec = stripped
          + (aWidth > 0 ? Integer.toString(aWidth) : "")
          + "."
          + (aDecimals > 0 ? Integer.toString(aDecimals) : "");
      throw new IllegalArgumentException((characterFormat ? "character" : "numeric")
          + " format '"
          + spec
          + "' does not fit "
          + (characterFormat ? "numeric" : "character")
          + " variable "
          + name);
    }
  }
}
