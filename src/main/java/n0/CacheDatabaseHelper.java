/*
 * Opens an SQLCipher-encrypted database, "cache_v2.db", that holds text cached by URL along with a
 * modification time and a last-check time for each entry. The hook sets the key-derivation
 * iteration count to 32000 both before and after keying. onConfigure switches every connection to
 * write-ahead logging. onCreate builds the version-2 schema directly, and onUpgrade brings
 * version-1 files forward.
 */
package n0;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CacheDatabaseHelper extends SQLiteOpenHelper {
    public CacheDatabaseHelper(Context context) {
        super(context, "cache_v2.db", null, 2, new SQLiteDatabaseHook() {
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
        db.rawExecSQL("PRAGMA journal_mode=WAL;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table cache (_id integer primary key autoincrement, url text, lastmod integer, lastchk integer, data text);");
        // Allows only one row per url, so a second plain insert of the same url violates the
        // index.
        db.execSQL("create unique index urlunique on cache(url);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("alter table cache add column lastchk integer;");
            // Seeds lastchk from lastmod so that rows existing before the upgrade do not keep a
            // null check time.
            db.execSQL("update cache set lastchk=lastmod;");
        }
    }
}
