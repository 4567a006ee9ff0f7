/*
 * Carries out SignatureDao against a Room database, storing the Java field malwareName in the
 * column malware. Inserts go through a prepared INSERT OR REPLACE inside a transaction. Each read
 * acquires a pooled RoomSQLiteQuery, binds its arguments, copies cursor rows into Signature
 * objects and releases the cursor and the query in finally.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class SignatureDao_Impl implements SignatureDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Signature> __insertionAdapterOfSignature;

  public SignatureDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The delete statement is built here but not kept by this DAO
    this.__insertionAdapterOfSignature = new EntityInsertionAdapter<Signature>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes SQLite delete a row that would break a uniqueness constraint and store
        // the new one, so the insert does not fail on a conflict.
        return "INSERT OR REPLACE INTO `Signature` (`sha256`,`malware`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Signature value) {
        // Placeholders are 1-based. A null field is bound as SQL NULL instead of being passed to
        // bindString.
        if (value.sha256 == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.sha256);
        }
        if (value.malwareName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.malwareName);
        }
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Signature WHERE sha256 = ?";
      }
    };
  }

  @Override
  public void insert(Signature... signatures) {
    // Room rejects this blocking call from inside a suspending transaction. The whole varargs
    // batch commits together or is rolled back together.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSignature.insert(signatures);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Signature findSignature(String packageName, String packageSha1, String packageSha256) {
    // One stored identifier is checked against the package name, the SHA-1 and the SHA-256, as
    // Signature.equals does for a UserApp. LIMIT 1 returns at most one hit, whichever row SQLite
    // yields first.
    final String _sql = "SELECT * FROM Signature WHERE sha256 = ? OR sha256 = ? OR sha256 = ? LIMIT 1";
    final int _argCount = 3;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // A null argument binds NULL, and sha256 = NULL is never true in SQL, so that identifier
    // simply cannot match.
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    if (packageSha1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageSha1);
    }
    _argIndex = 3;
    if (packageSha256 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageSha256);
    }
    __db.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfMalwareName = CursorUtil.getColumnIndexOrThrow(_cursor, "malware");
      final Signature _result;
      // With no matching row the method returns null, which callers must check.
      if(_cursor.moveToFirst()) {
        final String _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
        final String _tmpMalwareName = _cursor.getString(_cursorIndexOfMalwareName);
        _result = new Signature(_tmpSha256,_tmpMalwareName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query goes back to Room's pool even if getColumnIndexOrThrow
      // throws on a missing column.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Signature> getAllSignatures() {
    final String _sql = "SELECT * FROM Signature";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    __db.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfMalwareName = CursorUtil.getColumnIndexOrThrow(_cursor, "malware");
      // The list is presized to the row count. An empty table gives an empty list, not null.
      final List<Signature> _result = new ArrayList<Signature>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Signature _item;
        final String _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
        final String _tmpMalwareName = _cursor.getString(_cursorIndexOfMalwareName);
        _item = new Signature(_tmpSha256,_tmpMalwareName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
