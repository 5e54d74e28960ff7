/*
 * Holds a cue's start and end times in milliseconds and its text. The text starts empty so the
 * parser can tell the first text line from later ones. Time objects can only be built inside this
 * package.
 */
package subtitles;

/**
 * One timed text of an SRT file. Lines of a multi-line text are joined with "<br />".
 */
public class SubtitleCue {

    public Time start;
    public Time end;
    public String text = "";

    public static class Time {
        int millis;

        Time(int millis) {
            this.millis = millis;
        }

        public int getMillis() {
            return millis;
        }
    }
}
