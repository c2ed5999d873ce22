/*
 * Checks how EntryToEvent turns ELFF proxy log entries into event maps. A helper builds each Entry
 * from field name and value pairs, deriving the Fields and Software directives from them. The
 * tests read nested event values through Maps.getIn. They pin the field mapping, the
 * classification ids, the threat-risk and category lookups, the handling of fields left unused,
 * and how the URL text is built.
 */
package com.lanretro.proxysg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanretro.collector.common.CollectorSettings;
import com.lanretro.elff.parser.Entry;
import com.lanretro.lib.util.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EntryToEventTest {

    /** Converts an entry of the given field name and value pairs, as a collector would. */
    private static Map<String, Object> convert(boolean originalData, String... fields) {
        // Pairs are read two at a time, so an odd count fails with an index error; a repeated name
        // keeps its first position but takes the later value.
        final Map<String, String> entryMap = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            entryMap.put(fields[i], fields[i + 1]);
        }
        final Map<String, String> directives = Map.of("Software", "SGOS 7.3.16.1", "Fields",
                String.join(" ", entryMap.keySet()));
        final Entry entry = new Entry(directives, String.join(" ", entryMap.values()), entryMap);
        return new EntryToEvent(new CollectorSettings(originalData)).convert(entry);
    }

    private static Map<String, Object> convert(String... fields) {
        return convert(false, fields);
    }

    @Test
    void mapsTheFieldsOfAnAllowedEntry() {
        final Map<String, Object> event = convert("date", "2020-01-02", "time", "03:04:05", "cs-userdn",
                "DOM\\name", "s-ip", "10.1.1.1", "c-ip", "10.2.2.2", "c-port", "50123", "r-ip", "10.3.3.3",
                "cs-host", "example.com", "cs-uri-port", "8080", "cs-bytes", "3000000000", "sc-bytes", "42",
                "cs-method", "GET", "cs-uri-scheme", "http", "cs-uri-path", "/a", "cs-uri-query", "?q=1",
                "sr-uri-scheme", "https", "sr-uri-host", "up.example.com", "sr-uri-port", "443",
                "sr-uri-path", "/b");
        // The date and time fields combine into one UTC timestamp, and DOM\name in cs-userdn
        // splits at the backslash into domain and name.
        assertEquals("2020-01-02T03:04:05Z", event.get("device_time"));
        assertEquals(Map.of("domain", "DOM", "name", "name"), event.get("user"));
        assertEquals("name", event.get("user_name"));
        assertEquals("10.1.1.1", event.get("device_ip"));
        assertEquals("10.2.2.2", Maps.getIn(event, "connection", "src_ip"));
        // Ports are expected as Integer, while both byte counts are Long: 3000000000 exceeds the
        // int range, and 42 shows the type does not depend on size.
        assertEquals(50123, Maps.getIn(event, "connection", "src_port"));
        assertEquals("10.3.3.3", Maps.getIn(event, "connection", "dst_ip"));
        assertEquals("example.com", Maps.getIn(event, "connection", "dst_name"));
        assertEquals(8080, Maps.getIn(event, "connection", "dst_port"));
        assertEquals(3000000000L, Maps.getIn(event, "connection", "bytes_upload"));
        assertEquals(42L, Maps.getIn(event, "connection", "bytes_download"));
        assertEquals("GET", Maps.getIn(event, "connection", "url", "method"));
        assertEquals("http://example.com:8080/a?q=1", Maps.getIn(event, "connection", "url", "text"));
        assertEquals("up.example.com", Maps.getIn(event, "proxy_connection", "dst_name"));
        assertEquals("https://up.example.com:443/b", Maps.getIn(event, "proxy_connection", "url", "text"));
        assertEquals("7.3.16.1", event.get("product_ver"));

        final Map<String, Object> plainUser = convert("cs-username", "bob");
        assertEquals("bob", plainUser.get("user_name"));
        assertNull(plainUser.get("user"));
    }

    private static void assertType(Map<String, Object> event, int id, int severity, int category, int type) {
        // The four values are boxed as Integer, so the event must hold Integer ids rather than
        // Long; a missing key makes List.of throw NullPointerException instead of failing the
        // assertion.
        assertEquals(List.of(id, severity, category, type), List.of(event.get("id"), event.get("severity_id"),
                event.get("category_id"), event.get("type_id")));
    }

    @Test
    void classifiesPlainEventsAndDetections() {
        // A cache hit with status 200 is a plain event: id 4, severity 1, category 5, type 8010.
        assertType(convert("s-action", "TCP_HIT", "sc-status", "200"), 4, 1, 5, 8010);

        final Map<String, Object> blocked = convert("s-action", "TCP_DENIED", "sc-status", "403");
        // A denial with 403 is a block with type 8050 and reason 2, while the 407 denial below
        // stays a plain event.
        assertType(blocked, 1, 1, 1, 8050);
        assertEquals(2, blocked.get("reason_id"));
        assertType(convert("s-action", "TCP_DENIED", "sc-status", "407"), 4, 1, 5, 8010);

        final Map<String, Object> virus = convert("s-action", "TCP_MISS", "x-virus-id", "EICAR");
        // A virus id turns even a TCP_MISS into a detection with severity 2.
        assertType(virus, 2, 2, 1, 8050);
        assertEquals("EICAR", Maps.getIn(virus, "threat", "name"));
    }

    @Test
    void detectsOnlyAThreatRiskOfFiveOrMore() {
        // Risk 5 makes a detection; risk 4 is only recorded as the reputation score.
        assertType(convert("cs-threat-risk", "5"), 2, 2, 1, 8050);
        final Map<String, Object> four = convert("cs-threat-risk", "4");
        assertType(four, 4, 1, 5, 8010);
        assertEquals(4, Maps.getIn(four, "connection", "url", "rep_score_id"));
        for (String bad : new String[] { "11", "high" }) {
            final Map<String, Object> event = convert("cs-threat-risk", bad);
            assertType(event, 4, 1, 5, 8010);
            // Out-of-range and non-numeric risks both give score 0; the third argument labels
            // which value failed.
            assertEquals(0, Maps.getIn(event, "connection", "url", "rep_score_id"), bad);
        }
        assertNull(Maps.getIn(convert("cs-threat-risk", "none"), "connection", "url", "rep_score_id"));
    }

    private static Object categoryIds(String... fields) {
        return Maps.getIn(convert(fields), "connection", "url", "category_ids");
    }

    @Test
    void mapsCategoryNamesToIds() {
        // Set equality ignores order and duplicates, so repeated Email counts once; Email gives 52
        // and Shopping 58.
        assertEquals(Set.of(52, 58), categoryIds("cs-categories", "Email;Shopping;Email"));
        assertEquals(Set.of(0, 52), categoryIds("cs-categories", "Email;No Such Category"));
        assertEquals(Set.of(90), categoryIds("cs-categories", "Uncategorised;Uncategorized"));
        // With no categories, or "none", the expected value is List.of(0); a List only equals a
        // List, so this case must yield a list while named categories yield a set.
        assertEquals(List.of(0), categoryIds());
        assertEquals(List.of(0), categoryIds("cs-categories", "none"));
    }

    @Test
    void passesOnUnreadFieldsAndTheOriginalData() {
        final Map<String, Object> event = convert("c-ip", "10.2.2.2", "time-taken", "12",
                "s-supplier-failures", "10.9.9.9|US|timeout;10.8.8.8|DE|refused",
                "x-icap-reqmod-header(X-ICAP-Metadata)", "{\"a\":[1,true]}",
                "x-bluecoat-waf-block-details", "{\"a\":1} trailing");
        final Map<String, Object> unused = new LinkedHashMap<>();
        // Fields the converter does not map go into unused_data; time-taken stays the string "12".
        unused.put("time-taken", "12");
        // Each ;-separated failure splits at | into address, country and status.
        unused.put("s-supplier-failures", List.of(Map.of("address", "10.9.9.9", "country", "US", "status", "timeout"),
                Map.of("address", "10.8.8.8", "country", "DE", "status", "refused")));
        unused.put("x-icap-reqmod-header(X-ICAP-Metadata)", Map.of("a", List.of(1, true)));
        // Text with anything after one JSON value is kept as the original string.
        unused.put("x-bluecoat-waf-block-details", "{\"a\":1} trailing");
        assertEquals(unused, event.get("unused_data"));
        assertFalse(event.containsKey("original_data"));

        // When one failure has only two parts, the whole value is kept unsplit.
        assertEquals(Map.of("s-supplier-failures", "10.9.9.9|US;10.8.8.8|DE|refused"),
                convert("s-supplier-failures", "10.9.9.9|US;10.8.8.8|DE|refused").get("unused_data"));

        final Map<String, Object> withOriginal = convert(true, "c-ip", "10.2.2.2");
        // The original data holds the directives and the parsed field map, not the raw line.
        assertEquals(Map.of("directives", Map.of("Software", "SGOS 7.3.16.1", "Fields", "c-ip"),
                "raw_data", Map.of("c-ip", "10.2.2.2")), withOriginal.get("original_data"));
        assertFalse(withOriginal.containsKey("unused_data"));
    }

    @Test
    void buildsTheUrlText() {
        assertEquals("http://given/", Maps.getIn(convert("cs-host", "example.com", "c-uri", "http://given/"),
                "connection", "url", "text"));
        // An IPv6 host is bracketed, a bare path gains a leading slash and a bare query a ?, and
        // port 80 is kept.
        assertEquals("http://[::1]:80/a?b", Maps.getIn(convert("cs-uri-scheme", "http", "cs-host", "::1",
                "cs-uri-port", "80", "cs-uri-path", "a", "cs-uri-query", "b"), "connection", "url", "text"));
    }
}
