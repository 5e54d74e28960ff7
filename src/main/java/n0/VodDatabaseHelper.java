/*
 * Opens the SQLCipher-encrypted "vod_v2.db" at schema version 8. It stores favourites, genre info,
 * resume positions, episodes, history, new-channel entries, downloads, movies and a code list.
 * onCreate writes the whole version-8 schema in one pass. onUpgrade replays only the steps an
 * older file lacks, so both paths end with the same tables. Any later table or column has to go
 * into both methods, under a raised version number and a matching "oldVersion < n" block.
 */
package n0;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class VodDatabaseHelper extends SQLiteOpenHelper {

    public VodDatabaseHelper(Context context) {
        super(context, "vod_v2.db", null, 8, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
                database.execSQL("PRAGMA cipher_default_kdf_iter = " + 32000);
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                database.execSQL("PRAGMA kdf_iter = " + 32000);
            }
        });
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging lets readers continue while a write is in progress.
        db.rawExecSQL("PRAGMA journal_mode=WAL;");
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table favbygenre(_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int,pg int);");
        // Uniqueness applies to the pair: the same genreUrl may appear once for each type.
        database.execSQL("create unique index favbygenreunique on favbygenre(type,genreUrl);");
        // genreinfo has no unique index, so repeated inserts keep duplicate rows.
        database.execSQL("create table genreinfo(_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int, subgenre text, isNew int)");
        database.execSQL("create table resumelist(_id integer primary key autoincrement, mid text, position int, duration int  default 0);");
        // Keeps one resume record per mid; duration defaults to 0 when an insert omits it.
        database.execSQL("create unique index resumelistunique on resumelist(mid);");
        database.execSQL("create table episode(_id integer primary key autoincrement, mid text, name text, url text, url2 text, pg int, srt text, genre text, season int,urlXML text, movie int,urlmap text,isNew int default 0)");
        // An episode is a duplicate only when mid, genre, url, url2 and urlmap all match. In an
        // SQLite unique index, rows where any of these columns is NULL never conflict.
        database.execSQL("create unique index episodeunique on episode(mid,genre,url,url2,urlmap);");
        database.execSQL("create table favlist (_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int,pg int,star text);");
        database.execSQL("create unique index favlistunique on favlist(genre);");
        // Rows inserted without these columns get pg_mode 18, resumePos 0 and duration 0.
        database.execSQL("create table history(_id integer primary key autoincrement, type int, mid text, title text, url text, url2 text, pg int, srt text, genre text, season int, urlXML text, movie int, urlmap text, regdate int, resumePos int default 0, duration int default 0, quality text, slide text, pg_mode int default 18, star text)");
        // Keeps one history entry per (mid, genre) pair.
        database.execSQL("create unique index historyunique on history(mid, genre);");
        database.execSQL("create table channelnew(_id integer primary key autoincrement, mid text, genre text, title genre, url text,url2 text,srt text, pg int default 0, genreUrl text, urlmap text, movie int default 1, season int default 0)");
        database.execSQL("create unique index channelnewunique on channelnew(mid);");

        database.execSQL("create table favmovie(_id integer primary key autoincrement, mid text, genre text, name text, url text, url2 text, pg int, srt text, slide text, isNew int, urlmap text, quality text, pg_mode int default 18, star text)");
        database.execSQL("create unique index favmovieunique on favmovie(mid);");

        // voddown has no _id column; each row is identified by mid through the unique index below.
        database.execSQL("create table voddown(mid text, title text, genre text, movie int default 1, url text, path text, totalSize int default 0, regdate int default 0, extend_count int default 0, status int default 0, pg int default 0)");
        database.execSQL("create unique index voddownunique on voddown(mid)");
        database.execSQL("create table movie(_id integer primary key autoincrement, mid text, genre text, name text, url text, url2 text, pg int, srt text, slide text, isNew int, urlmap text, star text)");
        // code is declared char(32), but SQLite gives it text affinity and does not enforce the
        // length.
        database.execSQL("create table codelist(code char(32), startdate int, enddate int);");
        database.execSQL("create unique index codelistunique on codelist(code);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Each block runs when the stored version is below its number. A version-1 file runs all
        // seven blocks in order, while a version-5 file runs only the blocks for 6, 7 and 8.
        if (oldVersion < 2) {
            database.execSQL("create table channelnew(_id integer primary key autoincrement, mid text, genre text, title genre, url text,url2 text,srt text, pg int default 0, genreUrl text, urlmap text, movie int default 1, season int default 0)");
            database.execSQL("create unique index channelnewunique on channelnew(mid);");
        }
        if (oldVersion < 3) {
            database.execSQL("alter table episode add column isNew int default 0");
        }

        if (oldVersion < 4) {
            database.execSQL("create table favmovie(_id integer primary key autoincrement, mid text, genre text, name text, url text, url2 text, pg int, srt text, slide text, isNew int, urlmap text, quality text, pg_mode int default 18, star text)");
            database.execSQL("create unique index favmovieunique on favmovie(mid);");
            // favlist is dropped and recreated, so any rows it held before version 4 are lost; the
            // new definition matches onCreate.
            database.execSQL("drop table favlist");
            database.execSQL("create table favlist (_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int,pg int,star text);");
            database.execSQL("create unique index favlistunique on favlist(genre);");
        }
        if (oldVersion < 5)
            {
                // This voddown layout lacks pg and extend_count. The version-6 block adds them, so
                // it must keep running after this block.
                database.execSQL("create table voddown(mid text, title text, genre text, movie int default 1, url text, path text, totalSize int default 0, regdate int default 0, status int default 0)");
                database.execSQL("create unique index voddownunique on voddown(mid)");
            }
        if (oldVersion < 6) {
            database.execSQL("alter table voddown add column pg int default 0");
            database.execSQL("alter table voddown add column extend_count int default 0");
           }
        if (oldVersion < 7) {
            database.execSQL("create table movie(_id integer primary key autoincrement, mid text, genre text, name text, url text, url2 text, pg int, srt text, slide text, isNew int, urlmap text, star text)");
        }
        if (oldVersion < 8) {
            database.execSQL("create table codelist(code char(32), startdate int, enddate int);");
            database.execSQL("create unique index codelistunique on codelist(code);");
        }
    }
}
