// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook (the served SQLCipher AAR holds
// native libraries for Android devices only, which cannot load in this host). The stand-in helper
// calls preKey and postKey on every open, before onConfigure; nothing is keyed or encrypted.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
