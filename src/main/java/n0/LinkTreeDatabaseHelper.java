/*
 * Opens the SQLCipher-encrypted "linktree_v2.db" with the same 32000-iteration key derivation and
 * write-ahead logging as the other database helpers. It holds a single linktree table of title,
 * thumbnail and URL strings. The table has no key or unique index, so duplicate rows are kept.
 */
package n0;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class LinkTreeDatabaseHelper extends SQLiteOpenHelper {
    public LinkTreeDatabaseHelper(Context context) {
        super(context, "linktree_v2.db", null, 1, new SQLiteDatabaseHook() {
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
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table linktree(title text, thumbnail text, url text);");
    }

    /**
     * Version 1 is the first schema, so there is no earlier layout to convert.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int newVersion) {

    }
}
