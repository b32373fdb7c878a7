/*
 * Turns the text of a 7.html page into counts and a song title. parse strips an HTML body wrapper
 * if one is present and splits the rest into seven comma-separated fields. It fills a fresh
 * instance when the first six are numbers, and otherwise returns the shared EMPTY or a
 * NOT_A_STATUS_LINE instance. Instances are only built inside parse. Only status and rawHtml are
 * final; the other fields are set right after construction.
 */
package com.bramemex.gugurbungamp3offline;

import java.util.Locale;

/**
 * What a SHOUTcast v1 server says on its status page /7.html. The page body is one line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * (the song title may itself hold commas, so it takes the rest of the line).
 */
final class ShoutcastInfo {

    /**
     * The status of a page that is not a status line. Non-zero, so a caller cannot take such a
     * page for a stream that is down.
     */
    static final int NOT_A_STATUS_LINE = -1;

    /**
     * The shared "no info" value. Callers compare against it by reference.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("", 0);

    /**
     * The page as read, never null.
     */
    final String rawHtml;
    /**
     * 1 while a source feeds the stream, 0 when it is down.
     */
    final int status;
    /**
     * Filled only from a status line. They stay 0 in EMPTY and in NOT_A_STATUS_LINE results.
     */
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /**
     * In kbit/s.
     */
    int bitrate;
    /**
     * Starts as "", so the getter's promise also holds for instances not filled from a status
     * line.
     */
    private String songTitle = "";

    private ShoutcastInfo(final String rawHtml, final int status) {
        this.rawHtml = rawHtml;
        this.status = status;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Never null.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page. Null (nothing read) gives empty(). A page that is not a status line
     * gives empty() when strict, else an info with status NOT_A_STATUS_LINE that carries the page
     * in rawHtml, so the caller can judge the page itself.
     */
    static ShoutcastInfo parse(final String html, final boolean strict) {
        if (html == null) {
            return EMPTY;
        }

        // Example: "<html><body>3,1,7,32,2,128,Artist - Song</body></html>"
        String line = html;
        final String lower = html.toLowerCase(Locale.US);
        final int bodyTag = lower.indexOf("<body");
        final int bodyEnd = lower.indexOf("</body>");
        // The body text is cut out only when "<body" and "</body>" both appear in that order and
        // the opening tag closes before "</body>". Otherwise the whole page is split as it is. The
        // tags are searched for in the lower-cased copy, and the cut is then taken from html.
        if (bodyTag != -1 && bodyEnd > bodyTag && html.indexOf('>', bodyTag) < bodyEnd) {
            line = html.substring(html.indexOf('>', bodyTag) + 1, bodyEnd);
        }

        // A limit of 7 leaves commas in the title untouched. For example, "3,1,7,32,2,128,A, B"
        // gives the title "A, B". Fewer than seven fields skips straight to the fallback.
        final String[] fields = line.trim().split(",", 7);
        if (fields.length == 7) {
            try {
                // status is parsed first because it is final and must go to the constructor. A
                // NumberFormatException in any of the six numeric fields discards the partly
                // filled info.
                final ShoutcastInfo info = new ShoutcastInfo(html, Integer.parseInt(fields[1].trim()));
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                info.songTitle = fields[6].trim();
                return info;
            }
            catch (NumberFormatException e) {
                // Not a status line: handled below.
            }
        }

        // A page with no body text at all, such as "", also ends here.
        return strict ? EMPTY : new ShoutcastInfo(html, NOT_A_STATUS_LINE);
    }
}
