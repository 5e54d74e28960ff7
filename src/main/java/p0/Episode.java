/*
 * Reads one episode row from a cursor already positioned on it. Columns are looked up by name, so
 * a missing column throws IllegalArgumentException. The getters expose the row, with pg and isNew
 * turned into booleans.
 */
package p0;

import android.database.Cursor;

/**
 * A row of episode; mid is the title it belongs to.
 */
public class Episode {
    String mid;
    String name;
    String url;
    String srt;
    int pg;
    int isNew;

    public Episode(Cursor cursor) {
        mid = cursor.getString(cursor.getColumnIndexOrThrow("mid"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        srt = cursor.getString(cursor.getColumnIndexOrThrow("srt"));
        pg = cursor.getInt(cursor.getColumnIndexOrThrow("pg"));
        isNew = cursor.getInt(cursor.getColumnIndexOrThrow("isNew"));
    }

    public String getMid() {
        return mid;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getSrt() {
        return srt;
    }

    public boolean isLocked() {
        // Any positive pg locks the episode; zero or a negative value does not.
        return pg > 0;
    }

    public boolean isNew() {
        return isNew != 0;
    }
}
