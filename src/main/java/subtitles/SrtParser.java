/*
 * Parses a UTF-8 subtitle stream line by line with two states: outside a cue it waits for a timing
 * line, inside a cue it gathers text until a blank line. Each finished cue goes into the track
 * keyed by start time, and a cue still open at end of input is added too. The reader is closed
 * whether parsing ends normally or throws.
 */
package subtitles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SRT: blocks of a number, a "00:00:01,000 --> 00:00:02,500" line and text lines, separated
 * by blank lines.
 */
public class SrtParser {

    /**
     * Hours can have any number of digits, and the fraction takes a comma or a dot with one to
     * three digits. Because the loop uses find(), text around the timing is allowed.
     */
    static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

    public SubtitleTrack parse(String name, InputStream in) throws IOException {
        SubtitleTrack track = new SubtitleTrack();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            SubtitleCue cue = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // Removing BOM characters and whitespace lets a line holding only them count as
                // blank and end the cue.
                line = line.replace("\uFEFF", "").trim();
                if (cue == null) {
                    // The number line and anything else before a timing line is skipped.
                    Matcher m = TIMING.matcher(line);
                    if (m.find()) {
                        cue = new SubtitleCue();
                        cue.start = new SubtitleCue.Time(toMillis(m, 1));
                        cue.end = new SubtitleCue.Time(toMillis(m, 5));
                    }
                } else if (line.length() == 0) {
                    add(track, cue);
                    cue = null;
                } else {
                    // Text lines are joined with <br />, so "Hello" then "world" gives "Hello<br
                    // />world".
                    cue.text = cue.text.length() == 0 ? line : cue.text + "<br />" + line;
                }
            }
            if (cue != null) {
                add(track, cue);
            }
        } finally {
            reader.close();
        }
        return track;
    }

    static int toMillis(Matcher m, int group) {
        // Pads the fraction on the right to three digits: "5" becomes 500 and "25" becomes 250.
        String ms = (m.group(group + 3) + "00").substring(0, 3);
        // For example, 01:02:03,4 gives ((1*60+2)*60+3)*1000 + 400 = 3723400 ms.
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(ms);
    }

    static void add(SubtitleTrack track, SubtitleCue cue) {
        int key = cue.start.getMillis();
        // Two cues starting at the same ms both stay.
        while (track.cues.containsKey(key)) {
            // Only the map key moves, 1 ms at a time; the cue keeps its own start time.
            key++;
        }
        track.cues.put(key, cue);
    }
}
