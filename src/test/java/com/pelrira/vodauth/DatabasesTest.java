/*
 * Checks the app's SQLCipher database helpers against schema and data expectations under
 * Robolectric. Old databases are written with the platform SQLite API at a chosen user_version and
 * then opened through a helper, so its create or upgrade path runs. schema() reduces a database to
 * object names and column sets, so a fresh file and an upgraded file can be compared whole. A last
 * test checks which rows clearPreviewPrograms asks the content resolver to delete.
 */
package com.pelrira.vodauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import n0.CacheDatabaseHelper;
import n0.LinkTreeDatabaseHelper;
import n0.VodDatabaseHelper;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {
    /**
     * Database files are deleted by name before each build, so a file left by another test cannot
     * change the outcome.
     */
    Context context = RuntimeEnvironment.getApplication();

    // Every table and index with its column names (order left out: ALTER appends at the end).
    static Map<String, TreeSet<String>> schema(SQLiteDatabase db) {
        Map<String, TreeSet<String>> schema = new TreeMap<>();
        // Skips SQLite's internal objects and the android_metadata table the platform adds, so
        // only the app's own tables and indexes are compared.
        Cursor tables = db.rawQuery("select name, type from sqlite_master where name not like 'sqlite%' and name <> 'android_metadata'", null);
        while (tables.moveToNext()) {
            TreeSet<String> columns = new TreeSet<>();
            // The type column is "table" or "index", so this runs table_info or index_info; for an
            // index, the names are its indexed columns.
            Cursor info = db.rawQuery("pragma " + tables.getString(1) + "_info(" + tables.getString(0) + ")", null);
            while (info.moveToNext()) columns.add(info.getString(info.getColumnIndex("name")));
            info.close();
            schema.put(tables.getString(0), columns);
        }
        tables.close();
        return schema;
    }

    static String one(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    // A database file as an older version of the app left it.
    void old(String name, int version, String... sql) {
        // Deleting first makes the file start empty even if a file of that name already exists.
        context.deleteDatabase(name);
        android.database.sqlite.SQLiteDatabase db = context.openOrCreateDatabase(name, 0, null);
        for (String s : sql) db.execSQL(s);
        // The version set here is where the helper's upgrade path starts.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void vodDatabaseCreatesAt8AndUpgradesFrom1() {
        // With no file present, the helper takes its create path.
        context.deleteDatabase("vod_v2.db");
        SQLiteDatabase fresh = new VodDatabaseHelper(context).getWritableDatabase("");
        assertEquals("8", one(fresh, "pragma user_version"));
        assertEquals("wal", one(fresh, "pragma journal_mode"));
        Map<String, TreeSet<String>> created = schema(fresh);
        // The count of 20 covers tables and indexes together.
        assertEquals(20, created.size());

        old("vod_v2.db", 1,
                "create table favbygenre(_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int,pg int)",
                "create unique index favbygenreunique on favbygenre(type,genreUrl)",
                "create table genreinfo(_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int, subgenre text, isNew int)",
                "create table resumelist(_id integer primary key autoincrement, mid text, position int, duration int default 0)",
                "create unique index resumelistunique on resumelist(mid)",
                "create table episode(_id integer primary key autoincrement, mid text, name text, url text, url2 text, pg int, srt text, genre text, season int,urlXML text, movie int,urlmap text)",
                "create unique index episodeunique on episode(mid,genre,url,url2,urlmap)",
                "create table favlist (_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int,pg int)",
                "create unique index favlistunique on favlist(genre)",
                "create table history(_id integer primary key autoincrement, type int, mid text, title text, url text, url2 text, pg int, srt text, genre text, season int, urlXML text, movie int, urlmap text, regdate int, resumePos int default 0, duration int default 0, quality text, slide text, pg_mode int default 18, star text)",
                "create unique index historyunique on history(mid, genre)",
                "insert into resumelist(mid, position) values('1001', 700)",
                "insert into episode(mid, name) values('1001', 'Episode 1')");
        // Opening the version-1 file runs every upgrade step from 1 to 8.
        SQLiteDatabase upgraded = new VodDatabaseHelper(context).getWritableDatabase("");
        assertEquals("8", one(upgraded, "pragma user_version"));
        // The upgraded file must have the same object names and column sets as the freshly created
        // one.
        assertEquals(created, schema(upgraded));
        // Rows of version 1 stay; new columns take their defaults.
        assertEquals("700", one(upgraded, "select position from resumelist where mid='1001'"));
        // The version-1 episode table has no isNew column; the upgrade adds it, and the old row
        // reads 0.
        assertEquals("0", one(upgraded, "select isNew from episode where name='Episode 1'"));
    }

    @Test
    public void cacheUpgradesFrom1AndLinkTreeCreates() {
        old("cache_v2.db", 1,
                "create table cache (_id integer primary key autoincrement, url text, lastmod integer, data text)",
                "create unique index urlunique on cache(url)",
                "insert into cache(url, lastmod, data) values('http://media-host.example/a', 1700000000, 'x')");
        // Opening the version-1 file upgrades it to version 2.
        SQLiteDatabase cache = new CacheDatabaseHelper(context).getWritableDatabase("");
        assertEquals("2", one(cache, "pragma user_version"));
        // The new lastchk column takes the old row's lastmod value.
        assertEquals("1700000000", one(cache, "select lastchk from cache"));
        try {
            // Inserting the same url again must hit the unique index; reaching fail() means the
            // index did not survive the upgrade.
            cache.execSQL("insert into cache(url) values(?)", new Object[]{"http://media-host.example/a"});
            fail("a url is kept once");
        } catch (SQLException expected) {
        }
        // Deleting the file and opening again checks that the create path gives the same columns.
        context.deleteDatabase("cache_v2.db");
        cache = new CacheDatabaseHelper(context).getWritableDatabase("");
        // TreeSet prints the names sorted, so this string does not depend on column order.
        assertEquals("[_id, data, lastchk, lastmod, url]", schema(cache).get("cache").toString());

        SQLiteDatabase links = new LinkTreeDatabaseHelper(context).getWritableDatabase("");
        // The link tree helper has a single version, so a fresh file sits at user_version 1.
        assertEquals("1", one(links, "pragma user_version"));
        assertEquals("[thumbnail, title, url]", schema(links).get("linktree").toString());
    }

    @Test
    public void clearPreviewProgramsDeletesThisAppsRows() {
        PreviewUtils.clearPreviewPrograms(context);
        List<ShadowContentResolver.DeleteStatement> deletes = shadowOf(context.getContentResolver()).getDeleteStatements();
        // Expects exactly two deletes, in this order: preview programs first, then watch-next
        // programs.
        assertEquals(2, deletes.size());
        assertEquals("content://android.media.tv/preview_program", deletes.get(0).getUri().toString());
        assertEquals("content://android.media.tv/watch_next_program", deletes.get(1).getUri().toString());
        for (ShadowContentResolver.DeleteStatement delete : deletes) {
            // Each delete is limited to this package's rows by a package_name clause.
            assertEquals("package_name='" + context.getPackageName() + "'", delete.getWhere());
        }
    }
}
