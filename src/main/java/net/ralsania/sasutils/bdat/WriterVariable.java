/*
 * Holds one output variable's definition. Position, name, type and byte width are checked and
 * fixed at construction; label and display format may change afterwards. The format is kept as a
 * name, a width and a decimal count, set directly or split from text such as "COMMA10.2". Null or
 * empty text clears it, leaving the name null and both numbers zero.
 */
package net.ralsania.sasutils.bdat;

import net.ralsania.sasutils.VariableType;

public class WriterVariable {

    private static final System.Logger LOGGER = System.getLogger(WriterVariable.class.getName());

    private final int index;
    private final String name;
    private final VariableType type;
    private final int width;
    private String formatName;
    private int formatWidth;
    private int formatDecimals;
    private String label;

    /**
     * Names must have 1 to 32 characters. Numeric values take exactly 8 bytes and character values
     * 1 to 32767. Any other input throws IllegalArgumentException before a field is set.
     */
    WriterVariable(int index, String name, VariableType type, int width) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Variable name must not be empty");
        }
        if (name.length() > 32) {
            throw new IllegalArgumentException("Variable name must not exceed 32 characters: " + name);
        }
        if (type == null) {
            throw new IllegalArgumentException("Variable type must not be null");
        }
        if (type == VariableType.NUMERIC && width != 8) {
            throw new IllegalArgumentException("Numeric variables must have width 8, got: " + width);
        }
        if (type == VariableType.CHARACTER && (width < 1 || width > 32767)) {
            throw new IllegalArgumentException("Character variable width must be 1-32767, got: " + width);
        }
        this.index = index;
        this.name = name;
        this.type = type;
        this.width = width;
    }

    public int getIndex() { return index; }
    public String getName() { return name; }
    public VariableType getType() { return type; }
    public int getWidth() { return width; }
    public String getFormatName() { return formatName; }
    public int getFormatWidth() { return formatWidth; }
    public int getFormatDecimals() { return formatDecimals; }

    public void setFormat(String format) {
        if (format == null || format.isEmpty()) {
            this.formatName = null;
            this.formatWidth = 0;
            this.formatDecimals = 0;
            return;
        }
        // Parse format string: name[width[.decimals]]
        parseFormat(format);
    }

    /**
     * Stores the three parts as given without checks; unlike the text form, a null name is kept as
     * null.
     */
    public void setFormat(String name, int width, int decimals) {
        this.formatName = name;
        this.formatWidth = width;
        this.formatDecimals = decimals;
    }

    /**
     * Splits at the first dot, then takes trailing digits before it as the width. "COMMA10.2"
     * gives "COMMA", 10, 2; "DATE9." gives "DATE", 9, 0; "8.2" gives an empty name, 8, 2.
     */
    private void parseFormat(String format) {
        // Split at dot if present
        var dotIdx = format.indexOf('.');
        String beforeDot;
        String afterDot;
        if (dotIdx >= 0) {
            beforeDot = format.substring(0, dotIdx);
            afterDot = format.substring(dotIdx + 1);
        } else {
            beforeDot = format;
            afterDot = "";
        }

        // Split beforeDot into name and width
        var numStart = beforeDot.length();
        while (numStart > 0 && Character.isDigit(beforeDot.charAt(numStart - 1))) {
            numStart--;
        }
        this.formatName = beforeDot.substring(0, numStart);
        // Reset before parsing, so a part that is absent or fails to parse ends as zero rather
        // than the previous format's value.
        this.formatWidth = 0;
        this.formatDecimals = 0;

        if (numStart < beforeDot.length()) {
            try {
                // A digit run too long for an int, such as eleven nines, throws here; width stays
                // 0 with only a TRACE log.
                this.formatWidth = Integer.parseInt(beforeDot.substring(numStart));
            } catch (NumberFormatException e) {
                LOGGER.log(System.Logger.Level.TRACE, "format width not parseable; ignored", e);
            }
        }

        if (!afterDot.isEmpty()) {
            try {
                // Text after the first dot must be a plain integer; "5.2.1" leaves "2.1" here,
                // which fails and keeps decimals 0.
                this.formatDecimals = Integer.parseInt(afterDot);
            } catch (NumberFormatException e) {
                LOGGER.log(System.Logger.Level.TRACE, "format decimals not parseable; ignored", e);
            }
        }
    }

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }
}
