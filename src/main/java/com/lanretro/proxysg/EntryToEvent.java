/*
 * Turns one parsed proxy access-log entry into a nested event map of connection, proxy-connection,
 * user, threat and classification fields. The entry's fields arrive as a string-to-string map, and
 * its header directives come alongside them. convert drives the whole path: it wraps the fields in
 * a TrackingMap, copies each known field through small helpers that parse numbers and skip absent
 * or "none" values, and rebuilds URL text when none was logged. It also decides whether the line
 * is a detection and whether it was blocked. Those two flags pick the fixed category, type and
 * severity codes, and then the CollectorSettings enriches the event with the original data and
 * every field that no read ever touched.
 */
package com.lanretro.proxysg;

import com.lanretro.collector.common.CollectorSettings;
import com.lanretro.elff.parser.Entry;
import com.lanretro.lib.event.Severity;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.parser.JsonParseException;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the settings, so one instance can convert any number of entries; each convert call
 * builds its own event map and TrackingMap.
 */
public class EntryToEvent {

    private static final Logger logger = LoggerFactory.getLogger(EntryToEvent.class);

    /**
     * Placeholder some fields carry instead of a value; the numeric helpers, the threat risk and
     * the categories treat it as absent.
     */
    private static final String NONE = "none";

    /**
     * Boxed so that equals can compare it with a parsed status that may be null, without unboxing.
     */
    private static final Integer HTTP_STATUS_CODE_PROXY_AUTHENTICATION_REQUIRED = 407;

    /**
     * Used only at the end of convert to enrich the finished event.
     */
    private final CollectorSettings collectorSettings;

    public EntryToEvent(CollectorSettings collectorSettings) {
        // Fails at construction on a null argument rather than on the first converted entry.
        this.collectorSettings = Objects.requireNonNull(collectorSettings);
    }

    /**
     * Wraps the entry's fields and records which of them are still unread, so the leftovers can be
     * attached to the event.
     */
    private static final class TrackingMap {

        final Map<String, String> map;

        /**
         * Starts as an insertion-ordered copy of every field. Reads drop keys from it, and the
         * JSON and supplier-failure parsers swap raw strings for parsed values, which is why its
         * values are Object rather than String.
         */
        final Map<String, Object> unused;

        TrackingMap(Map<String, String> map) {
            this.map = map;
            this.unused = new LinkedHashMap<>(map);
        }

        /**
         * Removing before reading makes a key read twice harmless: the second read still returns
         * the value from map, which is never changed.
         */
        String get(String key) {
            unused.remove(key);
            return map.get(key);
        }
    }

    /**
     * Copies one field to a top-level key only when it is present; an empty string is still
     * copied. Returns the value so callers can branch on it.
     */
    private static String smartPut(TrackingMap source, String sourceKey, Map<String, Object> destination,
            String destinationKey) {
        String value = source.get(sourceKey);
        if (value != null) {
            destination.put(destinationKey, value);
        }
        return value;
    }

    /**
     * Same as smartPut, but writes under a path of nested keys, e.g. "connection", "url", "host".
     */
    private static String smartPutIn(TrackingMap source, String sourceKey, Map<String, Object> destination,
            String... destinationKeys) {
        String value = source.get(sourceKey);
        if (value != null) {
            Maps.putIn(destination, value, destinationKeys);
        }
        return value;
    }

    /**
     * Yields null for a missing field, for "none", or for text that Integer.valueOf rejects. For
     * example, "80" gives 80, while "8o" or "" gives null with a debug log. The key is marked read
     * in every case.
     */
    private static Integer getAsInteger(TrackingMap source, String sourceKey) {
        String value = source.get(sourceKey);
        if (value != null && !NONE.equals(value)) {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to parse value of {} as an integer: {}", sourceKey, value);
                }
            }
        }
        return null;
    }

    /**
     * Writes the parsed integer only when parsing succeeded, so a bad value leaves the destination
     * path untouched.
     */
    private static Integer smartPutInAsInteger(TrackingMap source, String sourceKey, Map<String, Object> destination,
            String... destinationKeys) {
        Integer i = getAsInteger(source, sourceKey);
        if (i != null) {
            Maps.putIn(destination, i, destinationKeys);
        }
        return i;
    }

    /**
     * Long is used for byte counts so that values past Integer.MAX_VALUE, such as "3000000000",
     * still parse.
     */
    private static void smartPutInAsLong(TrackingMap source, String sourceKey, Map<String, Object> destination,
            String... destinationKeys) {
        String value = source.get(sourceKey);
        if (value != null && !NONE.equals(value)) {
            try {
                Maps.putIn(destination, Long.valueOf(value), destinationKeys);
            } catch (NumberFormatException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to parse value of {} as a long: {}", sourceKey, value);
                }
            }
        }
    }

    /**
     * Writes the risk score and reports whether it is high enough to count as a detection. "7"
     * stores 7 and returns true, and "4" stores 4 and returns false. "12" or "abc" store 0 and
     * return false. A missing value, "none" and "unlicensed" store nothing.
     */
    private static boolean smartPutThreatRisk(TrackingMap source, Map<String, Object> destination) {
        String threatRisk = source.get("cs-threat-risk");
        if (threatRisk != null && !NONE.equals(threatRisk) && !"unlicensed".equals(threatRisk)) {
            try {
                int i = Integer.parseInt(threatRisk);
                if (i >= 0 && i <= 10) {
                    Maps.putIn(destination, i, "connection", "url", "rep_score_id");
                    // Only scores 5 through 10 make the caller mark a detection.
                    return i >= 5;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Value of cs-threat-risk is not in range of 0 through 10: {}", threatRisk);
                }
                // An out-of-range number is still recorded, as 0, so the score key is present
                // whenever a numeric or unparsable value arrived.
                Maps.putIn(destination, 0, "connection", "url", "rep_score_id");
            } catch (NumberFormatException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to parse value of cs-threat-risk as an integer: {}", threatRisk);
                }
                Maps.putIn(destination, 0, "connection", "url", "rep_score_id");
            }
        }
        return false;
    }

    /**
     * Takes the last space-separated word of the Software directive, e.g. "Name 1.2" gives "1.2".
     */
    private static String extractProductVersion(Entry entry) {
        String software = entry.getDirectives().get("Software");
        if (software != null) {
            int versionIndex = software.lastIndexOf(" ") + 1;
            // With no space, lastIndexOf returns -1 and versionIndex becomes 0; a trailing space
            // makes versionIndex equal the length. Both cases return null rather than the whole
            // string or an empty one.
            if (versionIndex > 0 && versionIndex < software.length()) {
                return software.substring(versionIndex);
            }
        }
        return null;
    }

    /**
     * Reads through map instead of get, so whether the key counts as unused does not change. Only
     * the value held in unused is replaced by the parsed JSON; on a parse failure the raw string
     * stays there.
     */
    private static void smartReplaceWithParsedJSON(TrackingMap source, String key) {
        String text = source.map.get(key);
        if (text != null) {
            try {
                source.unused.put(key, JsonParser.parse(text));
            } catch (JsonParseException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to parse {} as JSON: {}", key, text, e);
                }
            }
        }
    }

    /**
     * Turns "a|b|c;d|e|f" into a list of two maps with the keys address, country and status, and
     * stores that list in unused in place of the raw string.
     */
    private static void parseSupplierFailures(TrackingMap source) {
        String KEY = "s-supplier-failures";
        String text = source.map.get(KEY);
        if (!Strings.isEmpty(text)) {
            final String[] tuples = text.split(";");
            // split drops trailing empty strings, so text such as ";" yields zero tuples and lands
            // in the else branch.
            if (tuples.length > 0) {
                final List<Map<String, String>> parsedList = new ArrayList<>(tuples.length);
                for (String tuple : tuples) {
                    final String[] elements = tuple.split("\\|");
                    if (elements.length == 3) {
                        final Map<String, String> m = new LinkedHashMap<>(4);
                        m.put("address", elements[0]);
                        m.put("country", elements[1]);
                        m.put("status", elements[2]);
                        parsedList.add(m);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(
                                    "Unexpected number of elements in 3-tuple parsing {} as semicolon separate list of 3-tuples separated by vertical bars: {}",
                                    KEY, text);
                        }
                        // One malformed tuple abandons the whole parse and leaves the raw string
                        // in unused.
                        return;
                    }
                }
                source.unused.put(KEY, parsedList);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "Unexpected number of tuples parsing {} as semicolon separate list of 3-tuples separated by vertical bars: {}",
                            KEY, text);
                }
            }
        }
    }

    private static String asString(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof String) {
            return (String) object;
        }
        return object.toString();
    }

    /**
     * Builds the URL text from its parts when no text was logged. Without a host nothing is
     * written, even if a scheme or path exists.
     */
    private static void ensureURLText(Object urlObject) {
        if (urlObject == null) {
            return;
        }
        @SuppressWarnings("unchecked") // We know this is an object
        final Map<String, Object> urlMap = (Map<String, Object>) Message.cast(urlObject);
        final String text = asString(urlMap.get("text"));
        // Existing non-empty text is kept as it is.
        if (!Strings.isEmpty(text)) {
            return;
        }
        final String scheme = asString(urlMap.get("scheme"));
        final String host = asString(urlMap.get("host"));
        final Object port = urlMap.get("port");
        final String path = asString(urlMap.get("path"));
        final String query = asString(urlMap.get("query"));
        final StringBuilder sb = new StringBuilder();
        if (!Strings.isEmpty(scheme)) {
            sb.append(scheme).append("://");
        }
        if (!Strings.isEmpty(host)) {
            // A host containing ':' is bracketed unless it is already bracketed, so "::1" becomes
            // "[::1]" and the port separator stays unambiguous.
            final boolean needBrackets = host.indexOf(':') >= 0 && !host.startsWith("[") && !host.endsWith("]");
            if (needBrackets) {
                sb.append('[');
            }
            sb.append(host);
            if (needBrackets) {
                sb.append(']');
            }
            if (port != null) {
                sb.append(':').append(port);
            }
            if (!Strings.isEmpty(path)) {
                if (path.charAt(0) != '/') {
                    sb.append('/');
                }
                sb.append(path);
            }
            if (!Strings.isEmpty(query)) {
                if (query.charAt(0) != '?') {
                    sb.append('?');
                }
                sb.append(query);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Created URL: {}", sb.toString());
            }
            // Written into the same map the event holds, so the event sees the new text without
            // another put.
            urlMap.put("text", sb.toString());
        }
    }

    /**
     * Builds a new event map for one entry. The entry counts as a detection for a denial other
     * than a 407 challenge, a non-empty virus id, or a threat risk of at least 5; blocked is true
     * only in the denial case. Every field read must happen before enrichEvent, because
     * enrichEvent receives whatever is still in unused.
     */
    public Map<String, Object> convert(Entry entry) {

        if (logger.isTraceEnabled()) {
            logger.trace("Converting entry to event");
            logger.trace("Directives: {}", Json.format(entry.getDirectives()));
            logger.trace("Raw line:\n    {}", entry.getRawLine());
            logger.trace("Entry map: {}", Json.format(entry.getEntryMap()));
        }

        boolean isDetection = false;
        final Map<String, Object> event = new HashMap<>();
        // Every field read below goes through trackingMap so that it counts as used.
        final TrackingMap trackingMap = new TrackingMap(entry.getEntryMap());

        // date
        final String date = trackingMap.get("date");
        // time
        final String time = trackingMap.get("time");
        if (date != null && time != null) {
            // Joins the two parts as date, 'T', time and 'Z', the Z marking the time as UTC. If
            // either part is missing, no device_time is set.
            final String eventTime = date + 'T' + time + 'Z';
            event.put("device_time", eventTime);
        }

        // user_name
        // cs-userdn
        // cs-username
        // user (object)
        // user.name (string)
        // user.domain (string)
        final String userdn = trackingMap.get("cs-userdn");
        // cs-username is consulted only when the distinguished name is absent or empty; otherwise
        // it stays in unused.
        if (Strings.isEmpty(userdn)) {
            // Try cs-username
            smartPut(trackingMap, "cs-username", event, "user_name");
        } else {
            final int pos = userdn.indexOf('\\');
            // Splits "DOMAIN\name" at the first backslash into domain "DOMAIN" and name "name". A
            // leading backslash, or no backslash at all, keeps the whole string as user_name.
            if (pos > 0 && pos < userdn.length()) {
                final String domain = userdn.substring(0, pos);
                final String name = userdn.substring(pos + 1);
                event.put("user", Maps.b().p("domain", domain).p("name", name));
                event.put("user_name", name);
            } else {
                event.put("user_name", userdn);
            }
        }

        // s-ip
        smartPut(trackingMap, "s-ip", event, "device_ip");

        // s-dns
        smartPut(trackingMap, "s-dns", event, "device_name");

        // sc-status
        final Integer sc_status = smartPutInAsInteger(trackingMap, "sc-status", event, "connection", "http_status");

        // s-action
        final String s_action = smartPut(trackingMap, "s-action", event, "message");
        // Assigned in every branch below, which the final modifier lets the compiler check.
        final boolean isBlocked;
        if (s_action == null) {
            isBlocked = false;
        } else {
            switch (s_action) {
                case "DENIED":
                case "TCP_DENIED":
                    // A 407 is a proxy authentication challenge, so that denial is neither blocked
                    // nor a detection. When the status is missing or unparsable, equals is false
                    // and the denial counts.
                    if (HTTP_STATUS_CODE_PROXY_AUTHENTICATION_REQUIRED.equals(sc_status)) {
                        isBlocked = false;
                    } else {
                        // A denial other than a proxy authentication challenge counts as a blocked detection
                        isDetection = true;
                        isBlocked = true;
                    }
                    break;
                default:
                    isBlocked = false;
                    break;
            }
        }

        // c-ip
        smartPutIn(trackingMap, "c-ip", event, "connection", "src_ip");
        // c-dns
        smartPutIn(trackingMap, "c-dns", event, "connection", "src_name");
        // c-port
        smartPutInAsInteger(trackingMap, "c-port", event, "connection", "src_port");

        // s-supplier-failures
        parseSupplierFailures(trackingMap);

        // r-ip
        smartPutIn(trackingMap, "r-ip", event, "connection", "dst_ip");
        // cs-host
        smartPutIn(trackingMap, "cs-host", event, "connection", "dst_name");
        // cs-uri-port
        smartPutInAsInteger(trackingMap, "cs-uri-port", event, "connection", "dst_port");

        // cs(User-Agent)
        smartPutIn(trackingMap, "cs(User-Agent)", event, "connection", "http_user_agent");
        
        // cs-bytes
        smartPutInAsLong(trackingMap, "cs-bytes", event, "connection", "bytes_upload");
        // sc-bytes
        smartPutInAsLong(trackingMap, "sc-bytes", event, "connection", "bytes_download");

        // cs-host
        smartPutIn(trackingMap, "cs-host", event, "connection", "url", "host");
        // cs-method
        smartPutIn(trackingMap, "cs-method", event, "connection", "url", "method");
        // cs-uri-scheme
        smartPutIn(trackingMap, "cs-uri-scheme", event, "connection", "url", "scheme");
        // cs-uri-port
        smartPutInAsInteger(trackingMap, "cs-uri-port", event, "connection", "url", "port");
        // cs-uri-path
        smartPutIn(trackingMap, "cs-uri-path", event, "connection", "url", "path");
        // cs-uri-query
        smartPutIn(trackingMap, "cs-uri-query", event, "connection", "url", "query");
        // c-uri
        if (smartPutIn(trackingMap, "c-uri", event, "connection", "url", "text") == null) {
            // Ensure the URL text <b>only</b> if we don't have it
            ensureURLText(Maps.getIn(event, "connection", "url"));
        }

        // sr-uri-host
        smartPutIn(trackingMap, "sr-uri-host", event, "proxy_connection", "dst_name");
        // sr-uri-port
        smartPutInAsInteger(trackingMap, "sr-uri-port", event, "proxy_connection", "dst_port");
        // rs-status
        smartPutInAsInteger(trackingMap, "rs-status", event, "proxy_connection", "http_status");

        // sr-uri-scheme
        smartPutIn(trackingMap, "sr-uri-scheme", event, "proxy_connection", "url", "scheme");
        // sr-uri-host
        smartPutIn(trackingMap, "sr-uri-host", event, "proxy_connection", "url", "host");
        // sr-uri-port
        smartPutInAsInteger(trackingMap, "sr-uri-port", event, "proxy_connection", "url", "port");
        // sr-uri-path
        smartPutIn(trackingMap, "sr-uri-path", event, "proxy_connection", "url", "path");
        // sr-uri-query
        smartPutIn(trackingMap, "sr-uri-query", event, "proxy_connection", "url", "query");
        // sr-uri
        if (smartPutIn(trackingMap, "sr-uri", event, "proxy_connection", "url", "text") == null) {
            // Ensure the URL text <b>only</b> if we don't have it
            ensureURLText(Maps.getIn(event, "proxy_connection", "url"));
        }

        // These four fields are never mapped into the event; parsing them changes only how they
        // appear among the unused fields.
        smartReplaceWithParsedJSON(trackingMap, "x-icap-reqmod-header(X-ICAP-Metadata)");
        smartReplaceWithParsedJSON(trackingMap, "x-icap-respmod-header(X-ICAP-Metadata)");
        smartReplaceWithParsedJSON(trackingMap, "x-bluecoat-waf-block-details");
        smartReplaceWithParsedJSON(trackingMap, "x-bluecoat-waf-monitor-details");

        // Always writes category_ids, even when the field is missing.
        parseCategories(trackingMap, event);

        final String virus = trackingMap.get("x-virus-id");
        // An empty virus id counts as no virus; a non-empty one goes under threat.name.
        if (virus != null && !virus.isEmpty()) {
            isDetection = true;
            Maps.putIn(event, virus, "threat", "name");
        }

        // Can only set the flag, never clear it, so its order among the other detection checks
        // does not matter.
        if (smartPutThreatRisk(trackingMap, event)) {
            isDetection = true;
        }
        
        // Maps.put skips a null version.
        Maps.put(event, "product_ver", extractProductVersion(entry));

        // Set event's type
        setEventType(event, isDetection, isBlocked);

        // Enrich the event with the original data and the unused fields
        collectorSettings.enrichEvent(event, () -> {
            // Built only if the supplier is invoked. It holds the directives and the complete
            // field map, including fields already copied into the event.
            final Map<String, Object> originalData = new LinkedHashMap<>(3);
            originalData.put("directives", entry.getDirectives());
            originalData.put("raw_data", entry.getEntryMap());
            return originalData;
        }, trackingMap.unused);

        if (logger.isTraceEnabled()) {
            logger.trace("Event:\n{}", Json.format(event));
        }

        return event;
    }

    /**
     * Converts the semicolon list into a set of ids, so duplicates collapse and order is lost;
     * e.g. "News/Media;Travel" gives {46, 66}.
     */
    private static void parseCategories(TrackingMap trackingMap, Map<String, Object> event) {
        Set<Integer> categoryIds = new HashSet<>();
        String categories = trackingMap.get("cs-categories");
        if (categories != null && !NONE.equals(categories)) {
            URLCategories.stringsToIdSet(categories, categoryIds);
        }
        // A missing or "none" field gives a list holding only UNKNOWN. A field of unrecognised
        // names gives a non-empty set that contains UNKNOWN instead.
        if (categoryIds.isEmpty()) {
            Maps.putIn(event, Lists.of(URLCategories.UNKNOWN), "connection", "url", "category_ids");
        } else {
            Maps.putIn(event, categoryIds, "connection", "url", "category_ids");
        }
    }

    /**
     * Writes fixed classification codes. A detection gets category 1, type 8050 and reason 2;
     * anything else gets category 5, type 8010, id 4 and Info severity, with no reason_id.
     */
    private static void setEventType(final Map<String, Object> event, boolean isDetection,
            boolean blocked) {
        if (isDetection) {
            // event.category.vendor
            event.put("category_id", 1);
            // event.type.vendor
            event.put("type_id", 8050);
            // event.reason.vendor
            event.put("reason_id", 2);

            // blocked matters only for detections. A detection that was not blocked, such as a
            // virus id on an allowed request, is raised to Warning.
            if (blocked) {
                // Blocked
                event.put("id", 1);
                event.put("severity_id", Severity.Info.value);
            } else {
                // Not blocked
                event.put("id", 2);
                event.put("severity_id", Severity.Warning.value);
            }

        } else {
            // event.category.vendor
            event.put("category_id", 5);
            // event.type.vendor
            event.put("type_id", 8010);
            // event.id
            event.put("id", 4);
            // event.severity
            event.put("severity_id", Severity.Info.value);
        }
    }
}
