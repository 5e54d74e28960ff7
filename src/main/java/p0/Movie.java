/*
 * Reads one movie row from a cursor already positioned on it. Columns are looked up by name, so a
 * missing column throws IllegalArgumentException. The getters expose the row: pg and isNew become
 * booleans, and the title comes from the name column.
 */
package p0;

import android.database.Cursor;

/**
 * A row of movie. The poster is stored under the title's mid.
 */
public class Movie {
    String mid;
    String name;
    String url;
    String srt;
    int pg;
    int isNew;

    public Movie(Cursor cursor) {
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

    public String getPosterId() {
        return mid;
    }

    public String getTitle() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getSrt() {
        return srt;
    }

    public boolean isLocked() {
        // Locked when pg is positive, the same rule Episode uses.
        return pg > 0;
    }

    public boolean isNew() {
        return isNew != 0;
    }
}
