// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (the served SQLCipher AAR holds
// native libraries for Android devices only, which cannot load in this host). It hands on to
// android.database.sqlite.SQLiteOpenHelper and does NOT encrypt: the password is ignored. On each
// open the hook's preKey and postKey run first, then onConfigure, then onCreate or onUpgrade.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    final android.database.sqlite.SQLiteOpenHelper helper;
    SQLiteDatabase database;

    // factory: unused, the callers pass null.
    public SQLiteOpenHelper(Context context, String name, Object factory, int version, final SQLiteDatabaseHook hook) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                SQLiteDatabase wrapped = wrap(db);
                if (hook != null) {
                    hook.preKey(wrapped);
                    hook.postKey(wrapped);
                }
                SQLiteOpenHelper.this.onConfigure(wrapped);
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.db != db) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase(String password) {
        return wrap(helper.getWritableDatabase());
    }
}
