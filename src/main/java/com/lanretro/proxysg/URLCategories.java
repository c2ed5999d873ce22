/*
 * Maps category names from a log's category field to fixed integer ids, and expands a
 * semicolon-separated list of such names into a set of ids. Matching is exact and case-sensitive,
 * and a few names accept two spellings. Anything not listed, along with "unlicensed" and
 * "unavailable", maps to UNKNOWN. EntryToEvent calls stringsToIdSet and falls back to UNKNOWN
 * itself when the resulting set is empty.
 */
package com.lanretro.proxysg;

import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class exists to translate from the string form of the category to the numeric form expected in the schema.
 */
final class URLCategories {

    /**
     * Only static members exist, so no instance is ever needed.
     */
    private URLCategories() {}

    private static final Logger logger = LoggerFactory.getLogger(URLCategories.class);

    /**
     * Shared fallback id, returned for unrecognised names and also written by EntryToEvent when no
     * category parsed at all.
     */
    static final int UNKNOWN = 0;

    /**
     * Rejects null up front with a NullPointerException naming the argument. Matching is exact, so
     * "travel" or " Travel" falls to the default case and returns UNKNOWN.
     */
    static int toId(String category) {
        Objects.requireNonNull(category, "category");
        switch (category) {
            case "Adult/Mature Content":
                return 1;
            case "Pornography":
                return 3;
            case "Sex Education":
                return 4;
            case "Intimate Apparel/Swimsuit":
                return 5;
            case "Nudity":
                return 6;
            case "Extreme":
                return 7;
            case "Scam/Questionable/Illegal":
                return 9;
            case "Gambling":
                return 11;
            case "Violence/Hate/Racism":
                return 14;
            case "Weapons":
                return 15;
            case "Abortion":
                return 16;
            case "Hacking":
                return 17;
            case "Phishing":
                return 18;
            case "Entertainment":
                return 20;
            case "Business/Economy":
                return 21;
            case "Alternative Spirituality/Belief":
                return 22;
            case "Alcohol":
                return 23;
            case "Tobacco":
                return 24;
            case "Controlled Substances":
                return 25;
            case "Child Pornography":
                return 26;
            case "Education":
                return 27;
            // Both spellings map to the same id, 29.
            case "Charitable Organisations":
            case "Charitable Organizations":
                return 29;
            case "Art/Culture":
                return 30;
            case "Financial Services":
                return 31;
            case "Brokerage/Trading":
                return 32;
            case "Games":
                return 33;
            case "Government/Legal":
                return 34;
            case "Military":
                return 35;
            case "Political/Social Advocacy":
                return 36;
            case "Health":
                return 37;
            case "Technology/Internet":
                return 38;
            case "Search Engines/Portals":
                return 40;
            case "Malicious Sources/Malnets":
                return 43;
            case "Malicious Outbound Data/Botnets":
                return 44;
            case "Job Search/Careers":
                return 45;
            case "News/Media":
                return 46;
            case "Personals/Dating":
                return 47;
            case "Reference":
                return 49;
            case "Mixed Content/Potentially Adult":
                return 50;
            case "Chat (IM)/SMS":
                return 51;
            case "Email":
                return 52;
            case "Newsgroups/Forums":
                return 53;
            case "Religion":
                return 54;
            case "Social Networking":
                return 55;
            case "File Storage/Sharing":
                return 56;
            case "Remote Access Tools":
                return 57;
            case "Shopping":
                return 58;
            case "Auctions":
                return 59;
            case "Real Estate":
                return 60;
            case "Society/Daily Living":
                return 61;
            case "Personal Sites":
                return 63;
            case "Restaurants/Dining/Food":
                return 64;
            case "Sports/Recreation":
                return 65;
            case "Travel":
                return 66;
            case "Vehicles":
                return 67;
            case "Humor/Jokes":
                return 68;
            case "Software Downloads":
                return 71;
            case "Peer-to-Peer (P2P)":
                return 83;
            case "Audio/Video Clips":
                return 84;
            case "Office/Business Applications":
                return 85;
            case "Proxy Avoidance":
                return 86;
            case "For Kids":
                return 87;
            case "Web Ads/Analytics":
                return 88;
            case "Web Hosting":
                return 89;
            case "Uncategorised": // Both spellings are accepted
            case "Uncategorized":
                return 90;
            case "Suspicious":
                return 92;
            case "Sexual Expression":
                return 93;
            case "Translation":
                return 95;
            case "Non-Viewable/Infrastructure":
                return 96;
            case "Content Servers":
                return 97;
            case "Placeholders":
                return 98;
            case "Spam":
                return 101;
            case "Potentially Unwanted Software":
                return 102;
            case "Dynamic DNS Host":
                return 103;
            case "E-Card/Invitations":
                return 106;
            case "Informational":
                return 107;
            case "Computer/Information Security":
                return 108;
            case "Internet Connected Devices":
                return 109;
            case "Internet Telephony":
                return 110;
            case "Online Meetings":
                return 111;
            case "Media Sharing":
                return 112;
            case "Radio/Audio Streams":
                return 113;
            case "TV/Video Streams":
                return 114;
            case "Piracy/Copyright Concerns":
                return 118;
            case "Marijuana":
                return 121;
            // These two values are recognised and mapped to UNKNOWN without the debug log that the
            // default case writes.
            case "unlicensed":
            case "unavailable":
                return UNKNOWN;
            // Unrecognised names are logged at debug level only and never fail the conversion.
            default:
                if (logger.isDebugEnabled()) {
                    logger.debug("Unknown category: \"{}\"", category);
                }
                return UNKNOWN;
        }
    }

    /**
     * Adds into the caller's set rather than returning one, so ids accumulate and duplicates
     * collapse. For example, "Email;Email;Travel" adds 52 and 66, leaving two entries.
     */
    static void stringsToIdSet(String categories, Set<Integer> categoryIds) {
        Objects.requireNonNull(categories, "categories");
        // Names are not trimmed: "Email; Travel" passes " Travel", which maps to UNKNOWN. Trailing
        // empties are dropped, so "Email;" yields only "Email", and ";" yields no names at all.
        String[] split = categories.split(";");
        for (String category : split) {
            // Each remaining name contributes exactly one id, UNKNOWN included.
            categoryIds.add(toId(category));
        }
    }
}
