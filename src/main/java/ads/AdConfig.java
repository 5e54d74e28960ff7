/*
 * A plain data holder with public, mutable fields and no logic. Whatever code fills it also
 * decides the values, so until then they stay false, 0 or null.
 */
package ads;

/**
 * The session server's ad settings for the player, and the progress report clock: progress is
 * sent every checkInterval seconds, counted from lastSentAt (ms).
 */
public class AdConfig {

    public boolean enabled;
    public long checkInterval;
    /**
     * Note the mixed units. A report is due once now reaches lastSentAt + checkInterval * 1000;
     * for example, checkInterval 30 with lastSentAt 1000 makes it due at 31000 ms.
     */
    public long lastSentAt;
    public String ts;
    public long marginTop;
    public long marginRight;
    public long width;
    public long height;
    public long percent;
    public long alpha;
    public String sid;
    public long timeout;
    public long interval;
    public long repeat;
    public long msgSize;
    public String msgColor;
    public long time1;
    public long time2;
    public long time3;
    public long hideDays;
    public String url;
    public String urlText;
    public String msg;
}
