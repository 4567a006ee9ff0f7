/*
 * Carries out UserAppDao with Room, mapping the Java fields to the columns package_name,
 * package_sha1, package_sha256 and last_update. Writes use statements built once in the
 * constructor and run inside a transaction. Reads acquire a pooled RoomSQLiteQuery, copy cursor
 * rows into objects or strings, and release both in finally. The lookup by id checks one string
 * against the name and both digests, so any of the three can find a row.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps;

import android.annotation.SuppressLint;
import android.database.Cursor;

import androidx.room.RoomDatabase;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the UserApp table. Each write reaches __db.setTransactionSuccessful() only if its
 * statement returns normally, while __db.endTransaction() always runs in finally.
 */
public final class UserAppDao_Impl implements UserAppDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<UserApp> __insertionAdapterOfUserApp;

  public final EntityDeletionOrUpdateAdapter<UserApp> __updateAdapterOfUserApp;

  /**
   * Holds the reusable DELETE-by-package statement that deleteByPackageName acquires and releases
   * on each call.
   */
  public final SharedSQLiteStatement __deletionAdapterOfUserApp;

  public UserAppDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserApp = new EntityInsertionAdapter<UserApp>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE drops a row that would break a uniqueness constraint without raising an error,
        // so the stored row keeps its old values. update is the call that overwrites.
        return "INSERT OR IGNORE INTO `UserApp` (`package_name`,`package_sha1`,`package_sha256`,`last_update`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserApp value) {
        if (value.packageName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.packageName);
        }
        if (value.sha1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.sha1);
        }
        if (value.sha256 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.sha256);
        }
        // lastUpdate is a primitive long, so it has no null case and is always bound.
        stmt.bindLong(4, value.lastUpdate);
      }
    };
    this.__updateAdapterOfUserApp = new EntityDeletionOrUpdateAdapter<UserApp>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE resolves a constraint conflict by deleting the conflicting row instead of
        // failing the update.
        return "UPDATE OR REPLACE `UserApp` SET `package_name` = ?,`package_sha1` = ?,`package_sha256` = ?,`last_update` = ? WHERE `package_name` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserApp value) {
        if (value.packageName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.packageName);
        }
        if (value.sha1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.sha1);
        }
        if (value.sha256 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.sha256);
        }
        stmt.bindLong(4, value.lastUpdate);
        // Binding packageName again as placeholder 5 ties the WHERE to the same name. A UserApp
        // with a null name matches no row, because package_name = NULL is never true.
        if (value.packageName == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.packageName);
        }
      }
    };
    this.__deletionAdapterOfUserApp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The lower-case userapp names the same table as `UserApp`, since SQLite table names are
        // case-insensitive.
        return "DELETE FROM userapp WHERE package_name = ?";
      }
    };
  }

  @Override
  public void deleteByPackageName(String id) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. It must be given back with release, which
    // the finally below does.
    final SupportSQLiteStatement _stmt = __deletionAdapterOfUserApp.acquire();
    int _argIndex = 1;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    // Binding happens before this point. __db.setTransactionSuccessful() follows only a normal
    // return from executeUpdateDelete.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deletionAdapterOfUserApp.release(_stmt);
    }
  }

  @Override
  public UserApp findByPackageName(String id) {
    // The same id is bound to all three placeholders, so a caller may pass a package name, a SHA-1
    // or a SHA-256. For example, passing a stored SHA-1 finds that app's row through its
    // package_sha1 column.
    final String _sql = "SELECT * FROM userapp WHERE package_name = ? OR package_sha1 = ? OR package_sha256 = ? LIMIT 1";
    final int _argCount = 3;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    _argIndex = 2;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    _argIndex = 3;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
      final int _cursorIndexOfSha1 = CursorUtil.getColumnIndexOrThrow(_cursor, "package_sha1");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "package_sha256");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
      final UserApp _result;
      if(_cursor.moveToFirst()) {
        final String _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final long _tmpLastUpdate;
        _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
        // The constructor takes only the name and the time, so the digests are assigned
        // afterwards.
        _result = new UserApp(_tmpPackageName,_tmpLastUpdate);
        _result.sha1 = _cursor.getString(_cursorIndexOfSha1);
        _result.sha256 = _cursor.getString(_cursorIndexOfSha256);
      } else {
        // No match returns null rather than an empty UserApp.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @SuppressLint("RestrictedApi")
  public void update(UserApp... userApps) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If any app in the batch throws, __db.setTransactionSuccessful() is skipped for the whole
      // batch.
      __updateAdapterOfUserApp.handleMultiple(userApps);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  @SuppressLint("RestrictedApi")
  public void insert(UserApp... userApps) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each UserApp in the varargs is inserted with the same compiled statement. An empty array
      // writes no rows.
      __insertionAdapterOfUserApp.insert(userApps);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<String> getAllPackageNames() {
    // Only one column is selected, so each value is read at index 0. The list holds one entry per
    // row in the order SQLite returns them, with no ORDER BY.
    final String _sql = "SELECT package_name FROM userapp";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    __db.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getAllPackageSha1() {
    // Same pattern as getAllPackageNames, reading package_sha1. The list length equals the row
    // count, so a repeated digest appears more than once.
    final String _sql = "SELECT package_sha1 FROM userapp";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    __db.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getAllPackageSha256() {
    // Reads package_sha256 the same way, with no filtering or de-duplication.
    final String _sql = "SELECT package_sha256 FROM userapp";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    __db.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
