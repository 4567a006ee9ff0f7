/*
 * Supplies the concrete Room database for DatabaseChooser. Its open helper creates, drops and
 * checks the UserApp and Signature tables at schema version 1, and forwards create,
 * destructive-migration and open events to every registered callback. The invalidation tracker
 * watches both tables, clearAllTables empties them in one transaction, and each DAO accessor
 * builds its implementation once per database instance and then reuses it.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan.database;

import android.annotation.SuppressLint;

import androidx.room.RoomDatabase;

import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.room.DatabaseConfiguration;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures.SignatureDao;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures.SignatureDao_Impl;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps.UserAppDao;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps.UserAppDao_Impl;

public final class DatabaseChooser_Impl extends DatabaseChooser {
   /**
    * Volatile so the unlocked read in each accessor sees a DAO built by another thread.
    */
   public volatile UserAppDao _userAppDao;
   public volatile SignatureDao _signatureDao;

   @Override
   public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
      // The delegate's 1 is the schema version that Room compares with the version already stored
      // in the file.
      RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
         @Override
         public void createAllTables(SupportSQLiteDatabase _db) {
            // UserApp is keyed by package_name, so each package has at most one row; both digests
            // may be null, but last_update may not.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `UserApp` (`package_name` TEXT NOT NULL, `package_sha1` TEXT, `package_sha256` TEXT, `last_update` INTEGER NOT NULL, PRIMARY KEY(`package_name`))");
            // Signature is keyed by sha256, so two signatures cannot share that value.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `Signature` (`sha256` TEXT NOT NULL, `malware` TEXT, PRIMARY KEY(`sha256`))");
            _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // Records the identity hash that Room checks on open against the first hash string
            // passed to this helper; the two must stay identical.
            _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b3bab3f814a60a3ad027add97b23be8c')");
         }

         @Override
         public void dropAllTables(SupportSQLiteDatabase _db) {
            // Both tables are dropped before each entry in mCallbacks, in index order, gets
            // onDestructiveMigration(_db).
            _db.execSQL("DROP TABLE IF EXISTS `UserApp`");
            _db.execSQL("DROP TABLE IF EXISTS `Signature`");
            if (DatabaseChooser_Impl.this.mCallbacks != null) {
               int _size = DatabaseChooser_Impl.this.mCallbacks.size();

               for(int _i = 0; _i < _size; ++_i) {
                  ((RoomDatabase.Callback)DatabaseChooser_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
               }
            }

         }

         @Override
         public void onCreate(SupportSQLiteDatabase _db) {
            if (DatabaseChooser_Impl.this.mCallbacks != null) {
               int _size = DatabaseChooser_Impl.this.mCallbacks.size();

               for(int _i = 0; _i < _size; ++_i) {
                  ((RoomDatabase.Callback)DatabaseChooser_Impl.this.mCallbacks.get(_i)).onCreate(_db);
               }
            }

         }

         @Override
         public void onOpen(SupportSQLiteDatabase _db) {
            // mDatabase is set before internalInitInvalidationTracker and before the loop over
            // mCallbacks, so both see this _db.
            DatabaseChooser_Impl.this.mDatabase = _db;
            // The invalidation tracker is set up on the newly opened database before any
            // callback's onOpen runs.
            DatabaseChooser_Impl.this.internalInitInvalidationTracker(_db);
            if (DatabaseChooser_Impl.this.mCallbacks != null) {
               int _size = DatabaseChooser_Impl.this.mCallbacks.size();

               for(int _i = 0; _i < _size; ++_i) {
                  ((RoomDatabase.Callback)DatabaseChooser_Impl.this.mCallbacks.get(_i)).onOpen(_db);
               }
            }

         }

         @Override
         public void onPreMigrate(SupportSQLiteDatabase _db) {
            // Drops full-text-search sync triggers before a migration runs.
            DBUtil.dropFtsSyncTriggers(_db);
         }

         @Override
         @SuppressLint("RestrictedApi")
         public void onPostMigrate(SupportSQLiteDatabase _db) {
         }

         @Override
         public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
            // Each column entry gives the name, SQL type, not-null flag and primary-key position,
            // where 1 marks the key and 0 means not part of it; there is no default value.
            HashMap<String, TableInfo.Column> _columnsUserApp = new HashMap(4);
            _columnsUserApp.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 1, null, 1));
            _columnsUserApp.put("package_sha1", new TableInfo.Column("package_sha1", "TEXT", false, 0, null, 1));
            _columnsUserApp.put("package_sha256", new TableInfo.Column("package_sha256", "TEXT", false, 0, null, 1));
            _columnsUserApp.put("last_update", new TableInfo.Column("last_update", "INTEGER", true, 0, null, 1));
            TableInfo _infoUserApp = new TableInfo("UserApp", _columnsUserApp, new HashSet(0), new HashSet(0));
            TableInfo _existingUserApp = TableInfo.read(_db, "UserApp");
            // UserApp is checked first, and a mismatch returns at once with the expected and found
            // layouts, so Signature is checked only when UserApp matches.
            if (!_infoUserApp.equals(_existingUserApp)) {
               String _expectedUserApp = String.valueOf(_infoUserApp);
               return new RoomOpenHelper.ValidationResult(false, "UserApp(melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps.UserApp).\n Expected:\n" + _expectedUserApp + "\n Found:\n" + String.valueOf(_existingUserApp));
            } else {
               HashMap<String, TableInfo.Column> _columnsSignature = new HashMap(2);
               _columnsSignature.put("sha256", new TableInfo.Column("sha256", "TEXT", true, 1, null, 1));
               _columnsSignature.put("malware", new TableInfo.Column("malware", "TEXT", false, 0, null, 1));
               TableInfo _infoSignature = new TableInfo("Signature", _columnsSignature, new HashSet(0), new HashSet(0));
               TableInfo _existingSignature = TableInfo.read(_db, "Signature");
               // The same check as UserApp, applied to the two Signature columns; a result of true
               // is returned only when both tables match.
               if (!_infoSignature.equals(_existingSignature)) {
                  String _expectedSignature = String.valueOf(_infoSignature);
                  return new RoomOpenHelper.ValidationResult(false, "Signature(melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures.Signature).\n Expected:\n" + _expectedSignature + "\n Found:\n" + String.valueOf(_existingSignature));
               } else {
                  return new RoomOpenHelper.ValidationResult(true, null);
               }
            }
         }
      }, "b3bab3f814a60a3ad027add97b23be8c", "0da5acff2e097997834cd9fc67562768");
      // The SQLite helper gets the database name and context from Room's configuration and uses
      // the delegate above as its open callback.
      SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
      _sqliteConfigBuilder.name(configuration.name);
      _sqliteConfigBuilder.callback(_openCallback);
      return configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
   }

   @Override
   public InvalidationTracker createInvalidationTracker() {
      HashMap<String, String> _shadowTablesMap = new HashMap(0);
      HashMap<String, Set<String>> _viewTables = new HashMap(0);
      // Both tables are watched for changes; there are no shadow tables and no views to map.
      return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[]{"UserApp", "Signature"});
   }

   @Override
   public void clearAllTables() {
      // Calling this on the main thread fails the assertion before any row is touched.
      super.assertNotMainThread();
      final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
      try {
         // Both deletes share one transaction, so either both tables are emptied or neither is.
         super.beginTransaction();
         _db.execSQL("DELETE FROM `UserApp`");
         _db.execSQL("DELETE FROM `Signature`");
         super.setTransactionSuccessful();
      } finally {
         super.endTransaction();
         // The checkpoint and VACUUM run in finally even when a delete throws; VACUUM is skipped
         // while an outer transaction is still open, because it cannot run inside one.
         _db.query("PRAGMA wal_checkpoint(FULL)").close();
         if (!_db.inTransaction()) {
            _db.execSQL("VACUUM");
         }
      }
   }

   @Override
   public UserAppDao userAppDao() {
      // A lock-free fast path when the DAO already exists; otherwise the synchronized block makes
      // sure only one UserAppDao_Impl is built per database instance.
      if (this._userAppDao != null) {
         return this._userAppDao;
      } else {
         synchronized(this) {
            if (this._userAppDao == null) {
               this._userAppDao = new UserAppDao_Impl(this);
            }

            return this._userAppDao;
         }
      }
   }

   @Override
   public SignatureDao signatureDao() {
      // Same lazy, single-build pattern as userAppDao, applied to SignatureDao_Impl.
      if (this._signatureDao != null) {
         return this._signatureDao;
      } else {
         synchronized(this) {
            if (this._signatureDao == null) {
               this._signatureDao = new SignatureDao_Impl(this);
            }

            return this._signatureDao;
         }
      }
   }
}
