/*
 * Wraps a single public sorted map from start millisecond to cue.
 */
package subtitles;

import java.util.TreeMap;

/**
 * A parsed subtitle file: its cues keyed by start time in ms, so they iterate in time order.
 */
public class SubtitleTrack {

    public TreeMap<Integer, SubtitleCue> cues = new TreeMap<>();
}
