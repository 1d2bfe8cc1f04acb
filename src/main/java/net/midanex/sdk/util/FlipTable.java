package net.midanex.sdk.util;

/**
 * Renders headers and rows as a text table drawn with box characters, for logs:
 * <pre>
 * ╔═════╤══════╗
 * ║ ABI │ Libs ║
 * ╠═════╪══════╣
 * ║ x86 │ []   ║
 * ╚═════╧══════╝
 * </pre>
 */
public final class FlipTable {

    private FlipTable() {
    }

    /**
     * @param headers one title per column
     * @param rows    the cells, each row holding one cell per column; a null cell prints as empty
     */
    public static String of(String[] headers, String[][] rows) {
        // The headers set the column count. Each row needs at least that many cells, or
        // ArrayIndexOutOfBoundsException is thrown; extra cells are ignored.
        final int columns = headers.length;
        final int[] widths = new int[columns];
        // A column is as wide as its longest text, e.g. "ABI" and "x86" give 3.
        for (int c = 0; c < columns; c++) {
            widths[c] = text(headers[c]).length();
        }
        for (String[] row : rows) {
            for (int c = 0; c < columns; c++) {
                widths[c] = Math.max(widths[c], text(row[c]).length());
            }
        }

        final StringBuilder builder = new StringBuilder();
        border(builder, widths, '╔', '═', '╤', '╗');
        line(builder, widths, headers);
        border(builder, widths, '╠', '═', '╪', '╣');
        // With no rows, only the header between its borders is printed.
        for (String[] row : rows) {
            line(builder, widths, row);
        }
        border(builder, widths, '╚', '═', '╧', '╝');
        return builder.toString();
    }

    private static String text(String cell) {
        return cell == null ? "" : cell;
    }

    private static void border(StringBuilder builder, int[] widths, char left, char fill, char cross, char right) {
        builder.append(left);
        for (int c = 0; c < widths.length; c++) {
            if (c > 0) {
                builder.append(cross);
            }
            // One space of padding on each side of the cell text.
            for (int i = 0; i < widths[c] + 2; i++) {
                builder.append(fill);
            }
        }
        builder.append(right).append('\n');
    }

    private static void line(StringBuilder builder, int[] widths, String[] cells) {
        builder.append('║');
        for (int c = 0; c < widths.length; c++) {
            if (c > 0) {
                builder.append('│');
            }
            final String cell = text(cells[c]);
            builder.append(' ').append(cell);
            // Pads to widths[c] + 1 so the leading space, the text and the padding span the
            // widths[c] + 2 border run.
            for (int i = cell.length(); i < widths[c] + 1; i++) {
                builder.append(' ');
            }
        }
        builder.append('║').append('\n');
    }
}
