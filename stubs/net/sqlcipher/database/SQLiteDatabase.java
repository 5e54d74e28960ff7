// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (the served SQLCipher AAR holds
// native libraries for Android devices only, which cannot load in this host). It hands every call
// on to android.database.sqlite.SQLiteDatabase and does NOT encrypt: the database file is plain
// SQLite, and the cipher PRAGMAs are unknown to SQLite, which ignores them.
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteDatabase {
    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    // Runs a statement that may answer with rows (as "PRAGMA journal_mode=WAL" does), which
    // execSQL refuses; the rows are dropped.
    public void rawExecSQL(String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        cursor.getCount();
        cursor.close();
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }
}
