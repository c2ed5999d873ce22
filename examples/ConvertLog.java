/*
 * Turns an ELFF access log read from standard input into JSON events, one per entry line, printed
 * to standard output. Directive lines starting with # build a map that stays in force for later
 * lines. The Fields directive names the values that split cuts from each entry line. Each
 * resulting Entry goes to a converter whose settings carry the original-data flag from the first
 * argument.
 */
import com.lanretro.collector.common.CollectorSettings;
import com.lanretro.elff.parser.Entry;
import com.lanretro.lib.util.Json;
import com.lanretro.proxysg.EntryToEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an ELFF access log from standard input and prints the event of each entry. The argument
 * --original-data turns on the original data in the events.
 */
public class ConvertLog {

    public static void main(String[] args) throws IOException {
        final boolean originalData = args.length > 0 && "--original-data".equals(args[0]);
        final EntryToEvent converter = new EntryToEvent(new CollectorSettings(originalData));
        final Map<String, String> directives = new LinkedHashMap<>();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            if (line.startsWith("#")) {
                final int colon = line.indexOf(':');
                if (colon > 0) {
                    // A line such as "#Fields: date time" stores Fields as "date time"; a repeated
                    // directive replaces the earlier value, and a directive line without a colon
                    // is dropped.
                    directives.put(line.substring(1, colon).trim(), line.substring(colon + 1).trim());
                }
                continue;
            }
            final String fields = directives.getOrDefault("Fields", "");
            final String[] names = fields.isEmpty() ? new String[0] : fields.split(" +");
            final List<String> values = split(line);
            final Map<String, String> entryMap = new LinkedHashMap<>();
            // Names and values pair up by position, so extras on either side are dropped, and a
            // value of "-" leaves its field out.
            for (int i = 0; i < Math.min(names.length, values.size()); i++) {
                if (!"-".equals(values.get(i))) {
                    entryMap.put(names[i], values.get(i));
                }
            }
            // The directives are copied so that directives read later do not change this entry.
            final Entry entry = new Entry(new LinkedHashMap<>(directives), line, entryMap);
            System.out.println(Json.format(converter.convert(entry)));
        }
    }

    /**
     * Splits at spaces; a value in double quotes keeps its spaces and loses the quotes.
     */
    private static List<String> split(String line) {
        final List<String> values = new ArrayList<>();
        final StringBuilder value = new StringBuilder();
        boolean quoted = false;
        boolean inValue = false;
        for (final char c : line.toCharArray()) {
            // A quote toggles quoting and still counts as a value, so a "b c" "" splits into a, b
            // c and the empty string.
            if (c == '"') {
                quoted = !quoted;
                inValue = true;
            } else if (c == ' ' && !quoted) {
                if (inValue) {
                    values.add(value.toString());
                    value.setLength(0);
                    inValue = false;
                }
            } else {
                value.append(c);
                inValue = true;
            }
        }
        if (inValue) {
            values.add(value.toString());
        }
        return values;
    }
}
