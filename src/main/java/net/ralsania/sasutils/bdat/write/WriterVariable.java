package net.ralsania.sasutils.bdat.write;

import java.lang.System.Logger.Level;

import lombok.CustomLog;
import lombok.Getter;
import lombok.Setter;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/** A column definition of a {@code .bdat} file. */
@CustomLog
public class WriterVariable {

  /** Maximum byte width of a character variable. */
  public static final int MAX_CHARACTER_WIDTH = 32767;

  @Getter private final int index;
  @Getter private final String name;
  @Getter private final VariableType type;
  @Getter private final int width;
  @Getter private @Nullable String formatName;
  @Getter private int formatWidth;
  @Getter private int formatDecimals;
  @Getter @Setter private @Nullable String label;

  /**
   * Creates a new variable definition.
   *
   * @param index zero-based position in the row
   * @param name variable name (at most 32 characters)
   * @param type numeric or character
   * @param width byte width
   * @throws IllegalArgumentException when an argument is null, the name is empty or longer than 32
   *     characters, a numeric variable does not have width 8, or a character variable width is
   *     outside 1..{@link #MAX_CHARACTER_WIDTH}
   */
  WriterVariable(int index, String name, VariableType type, int width) {
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("Variable name must not be empty");
    }
    // This counts characters, not encoded bytes.
    if (name.length() > 32) {
      throw new IllegalArgumentException("Variable name must not exceed 32 characters: " + name);
    }
    if (type == null) {
      throw new IllegalArgumentException("Variable type must not be null");
    }
    if (type == VariableType.NUMERIC && width != 8) {
      throw new IllegalArgumentException("Numeric variables must have width 8, got: " + width);
    }
    if (type == VariableType.CHARACTER && (width < 1 || width > MAX_CHARACTER_WIDTH)) {
      throw new IllegalArgumentException(
          "Character variable width must be 1-" + MAX_CHARACTER_WIDTH + ", got: " + width);
    }
    this.index = index;
    this.name = name;
    this.type = type;
    this.width = width;
  }

  /**
   * Sets the format from a combined format string such as {@code BEST12.} or {@code $CHAR10.}.
   *
   * <p>Parses into the format fields, so a {@code null} or empty spec clears the format. The
   * decimals part is present for numeric variables only ({@code name}[{@code width}][{@code
   * .decimals}]), a convention this method does not police. A name conflicting with the variable
   * type is refused like the three-argument form.
   *
   * @param format a SAS format/informat specification, possibly empty
   * @throws IllegalArgumentException when the name conflicts with the variable type
   */
  public void setFormat(String format) {
    // An empty spec clears all three fields without any type check.
    if (format == null || format.isEmpty()) {
      formatName = null;
      formatWidth = 0;
      formatDecimals = 0;
      return;
    }
    parseFormat(format);
  }

  /**
   * Sets the format name, width and decimals as separate parts.
   *
   * @param name the SAS format/informat name
   * @param width the format width
   * @param decimals the number of decimal digits, meaningful only for numeric variables
   * @throws IllegalArgumentException when the name conflicts with the variable type - a {@code $}
   *     name on a numeric variable, or a non-{@code $} name on a character variable
   */
  public void setFormat(@Nullable String name, int width, int decimals) {
    // Checked before any field is assigned, so a refused call leaves the previous format intact.
    requireFormatFitsType(name, width, decimals);
    formatName = name;
    formatWidth = width;
    formatDecimals = decimals;
  }

  /**
   * Splits at the first dot, taking the trailing digits before it as the width and the rest as the
   * name. BEST12. gives BEST, 12, 0; $CHAR10. gives $CHAR, 10, 0; 8.2 gives an empty name, 8, 2,
   * which passes only on a numeric variable.
   */
  private void parseFormat(String format) {
    int dotIdx = format.indexOf('.');
    String beforeDot = dotIdx >= 0 ? format.substring(0, dotIdx) : format;
    String afterDot = dotIdx >= 0 ? format.substring(dotIdx + 1) : "";

    int i = beforeDot.length();
    // Walking back stops at the first non-digit, so digits inside a name stay in it and only the
    // trailing run counts as width.
    while (i > 0 && Character.isDigit(beforeDot.charAt(i - 1))) {
      i--;
    }
    String name = beforeDot.substring(0, i);
    int width = 0;
    if (i < beforeDot.length()) {
      try {
        // Only the digit run reaches parseInt, so a failure here is a run too long for an int, and
        // the width then stays 0.
        width = Integer.parseInt(beforeDot.substring(i));
      } catch (NumberFormatException e) {
        LOGGER.log(Level.TRACE, "format width not parseable; ignored", e);
      }
    }
    int decimals = 0;
    if (!afterDot.isEmpty()) {
      try {
        // Everything after the first dot is parsed whole, so text such as 2x or a second dot
        // leaves decimals at 0.
        decimals = Integer.parseInt(afterDot);
      } catch (NumberFormatException e) {
        LOGGER.log(Level.TRACE, "format decimals not parseable; ignored", e);
      }
    }
    // Validate the fully parsed format before committing any of its fields.
    requireFormatFitsType(name, width, decimals);
    formatName = name;
    formatWidth = width;
    formatDecimals = decimals;
  }

  /** Guards the name/type conflict; an empty format (name, width and decimals all blank) passes. */
  private void requireFormatFitsType(@Nullable String aName, int aWidth, int aDecimals) {
    // Stripped only for this check; surrounding blanks in the stored name are kept.
    String stripped = aName == null ? "" : aName.strip();
    if (stripped.isEmpty() && aWidth == 0 && aDecimals == 0) {
      return;
    }
    // A leading $ marks a character format, and the format kind must match the variable type both
    // ways.
    boolean characterFormat = stripped.startsWith("$");
    if (characterFormat != (type == VariableType.CHARACTER)) {
      String spec =
          stripped
              + (aWidth > 0 ? Integer.toString(aWidth) : "")
              + "."
              + (aDecimals > 0 ? Integer.toString(aDecimals) : "");
      // Here name is the variable name; the format name is aName.
      throw new IllegalArgumentException(
          (characterFormat ? "character" : "numeric")
              + " format '"
              + spec
              + "' does not fit "
              + (characterFormat ? "numeric" : "character")
              + " variable "
              + name);
    }
  }
}
