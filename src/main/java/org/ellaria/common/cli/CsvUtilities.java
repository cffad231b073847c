package org.ellaria.common.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits delimited text into fields.
 */
public class CsvUtilities {
    /**
     * Splits data on the delimiter and on newline, except inside quotes. Each field is trimmed; a
     * field wholly in quotes loses them, and a doubled quote inside it stands for one. A field
     * only partly quoted keeps its quotes, so it can be split again with another delimiter. Empty
     * data gives an empty list.
     */
    public static List<String> csvDataAsList(String data, String delimiter, char quote, char newline) {
        List<String> list = new ArrayList<>();
        if (data == null || data.trim().equals("")) {
            return list;
        }
        StringBuilder field = new StringBuilder();
        boolean inQuote = false;
        int i = 0;
        while (i < data.length()) {
            char c = data.charAt(i);
            if (c == quote) {
                inQuote = !inQuote;
            } else if (!inQuote && (c == newline || data.startsWith(delimiter, i))) {
                list.add(unquote(field.toString().trim(), quote));
                field.setLength(0);
                i += c == newline ? 1 : delimiter.length();
                continue;
            }
            field.append(c);
            i++;
        }
        list.add(unquote(field.toString().trim(), quote));
        return list;
    }

    static String unquote(String field, char quote) {
        if (field.length() >= 2 && field.charAt(0) == quote && field.charAt(field.length() - 1) == quote) {
            String q = String.valueOf(quote);
            return field.substring(1, field.length() - 1).replace(q + q, q);
        }
        return field;
    }
}
