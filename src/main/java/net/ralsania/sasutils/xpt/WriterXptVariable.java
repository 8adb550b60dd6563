/*
 * Holds one variable of an XPORT member as WriterXpt uses it. addVariable gives it the next list
 * index, and its width is summed into the row length and fixes each value's byte position.
 * buildNamestr copies the name (first 8 characters), label, format name, format width and decimals
 * into its namestr record. Label and format may change after construction; null for either is
 * stored as an empty string, so their getters never return null.
 */
package net.ralsania.sasutils.xpt;

import net.ralsania.sasutils.VariableType;

/**
 * Variable definition for XPORT output.
 * <p>
 * Column positions are auto-assigned by the writer.
 */
public class WriterXptVariable {

    private static final System.Logger LOGGER = System.getLogger(WriterXptVariable.class.getName());

    private final int index;
    private final String name;
    private final VariableType type;
    private final int width;  // byte width in the row (numeric=3-8, character=1-N)
    private String label = "";
    private String format = "";
    private int formatWidth;
    private int formatDecimals;

    /**
     * Numeric widths 3 to 8 suit writeRow, which copies only the first width bytes of the 8-byte
     * IBM value, so width 4 keeps 4 bytes. Character width has no upper bound here. Names over 8
     * characters pass but are cut to 8 in the namestr.
     */
    WriterXptVariable(int index, String name, VariableType type, int width) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Variable name must not be empty");
        }
        if (name.length() > 32) {
            throw new IllegalArgumentException("Variable name must not exceed 32 characters: " + name);
        }
        if (type == null) {
            throw new IllegalArgumentException("Variable type must not be null");
        }
        if (type == VariableType.NUMERIC && (width < 3 || width > 8)) {
            throw new IllegalArgumentException("Numeric variable width must be 3-8, got: " + width);
        }
        if (type == VariableType.CHARACTER && width < 1) {
            throw new IllegalArgumentException("Character variable width must be at least 1, got: " + width);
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

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = (label != null) ? label : ""; }

    public String getFormat() { return format; }
    public void setFormat(String format) {
        if (format == null || format.isEmpty()) {
            this.format = "";
            this.formatWidth = 0;
            this.formatDecimals = 0;
            return;
        }
        parseFormat(format);
    }
    public void setFormat(String name, int width, int decimals) {
        this.format = (name != null) ? name : "";
        this.formatWidth = width;
        this.formatDecimals = decimals;
    }
    public int getFormatWidth() { return formatWidth; }
    public int getFormatDecimals() { return formatDecimals; }

    // Parses name[width][.decimals]
    private void parseFormat(String fmt) {
        // Same split as the text form: "8.3" gives an empty name, width 8, decimals 3; "$CHAR20."
        // gives "$CHAR", 20, 0.
        var dotIdx = fmt.indexOf('.');
        String beforeDot;
        String afterDot;
        if (dotIdx >= 0) {
            beforeDot = fmt.substring(0, dotIdx);
            afterDot = fmt.substring(dotIdx + 1);
        } else {
            beforeDot = fmt;
            afterDot = "";
        }
        var numStart = beforeDot.length();
        while (numStart > 0 && Character.isDigit(beforeDot.charAt(numStart - 1))) numStart--;
        this.format = beforeDot.substring(0, numStart);
        // Reset first, so an absent or unparseable width or decimal count ends as 0, not the value
        // from an earlier format.
        this.formatWidth = 0;
        this.formatDecimals = 0;
        if (numStart < beforeDot.length()) {
            // An int overflow in the digits only logs at TRACE and leaves width 0; buildNamestr
            // later narrows width and decimals to 16-bit shorts.
            try { this.formatWidth = Integer.parseInt(beforeDot.substring(numStart)); }
            catch (NumberFormatException e) { LOGGER.log(System.Logger.Level.TRACE, "format width not parseable; ignored", e); }
        }
        if (!afterDot.isEmpty()) {
            try { this.formatDecimals = Integer.parseInt(afterDot); }
            catch (NumberFormatException e) { LOGGER.log(System.Logger.Level.TRACE, "format decimals not parseable; ignored", e); }
        }
    }
}
