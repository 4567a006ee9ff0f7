package melrarex.privacyprotector.microphoneblocker.privacyScan.database;

import android.annotation.SuppressLint;

import androidx.room.RoomDatabase;

import allaren.a.b.x.z.c.s.b.s.c.bd;
import allaren.a.b.x.z.c.s.b.s.c.fd;
import allaren.a.b.x.z.c.s.b.s.c.gc;
import allaren.a.b.x.z.c.s.b.s.c.gd;
import allaren.a.b.x.z.c.s.b.s.c.mc;
import allaren.a.b.x.z.c.s.b.s.c.qc;
import allaren.a.b.x.z.c.s.b.s.c.zc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures.SignatureDao;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures.SignatureDao_Impl;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps.UserAppDao;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps.UserAppDao_Impl;

public final class DatabaseChooser_Impl extends DatabaseChooser {
   public volatile UserAppDao _userAppDao;
   public volatile SignatureDao _signatureDao;

   @Override
   public gd f(gc configuration) {
      qc _openCallback = new qc(configuration, new qc.a(1) {
         @Override
         public void a(fd _db) {
            // package_name is the non-null primary key, both hashes may be null, and last_update
            // is a non-null integer. Signature rows are keyed only by sha256.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `UserApp` (`package_name` TEXT NOT NULL, `package_sha1` TEXT, `package_sha256` TEXT, `last_update` INTEGER NOT NULL, PRIMARY KEY(`package_name`))");
            _db.execSQL("CREATE TABLE IF NOT EXISTS `Signature` (`sha256` TEXT NOT NULL, `malware` TEXT, PRIMARY KEY(`sha256`))");
            _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // Row 42 stores the same literal that is passed as the first hash string to this
            // callback below. Change the two together.
            _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b3bab3f814a60a3ad027add97b23be8c')");
         }

         @Override
         public void b(fd _db) {
            // Both tables are dropped before each entry in h, in index order, gets b(_db).
            _db.execSQL("DROP TABLE IF EXISTS `UserApp`");
            _db.execSQL("DROP TABLE IF EXISTS `Signature`");
            if (DatabaseChooser_Impl.this.h != null) {
               int _size = DatabaseChooser_Impl.this.h.size();

               for(int _i = 0; _i < _size; ++_i) {
                  ((RoomDatabase.b)DatabaseChooser_Impl.this.h.get(_i)).b(_db);
               }
            }

         }

         @Override
         public void c(fd _db) {
            if (DatabaseChooser_Impl.this.h != null) {
               int _size = DatabaseChooser_Impl.this.h.size();

               for(int _i = 0; _i < _size; ++_i) {
                  ((RoomDatabase.b)DatabaseChooser_Impl.this.h.get(_i)).a(_db);
               }
            }

         }

         @Override
         public void d(fd _db) {
            // Field a is set before k and before the loop over h, so both see this _db.
            DatabaseChooser_Impl.this.a = _db;
            DatabaseChooser_Impl.this.k(_db);
            if (DatabaseChooser_Impl.this.h != null) {
               int _size = DatabaseChooser_Impl.this.h.size();

               for(int _i = 0; _i < _size; ++_i) {
                  ((RoomDatabase.b)DatabaseChooser_Impl.this.h.get(_i)).c(_db);
               }
            }

         }

         @Override
         public void f(fd _db) {
            zc.a(_db);
         }

         @Override
         @SuppressLint("RestrictedApi")
         public void e(fd _db) {
         }

         @Override
         public qc.b g(fd _db) {
            // These entries mirror the CREATE TABLE for UserApp above: the same names and types,
            // true only on the NOT NULL columns, and 1 only on the primary key column. Any edit to
            // one must be made in the other.
            HashMap<String, bd.a> _columnsUserApp = new HashMap(4);
            _columnsUserApp.put("package_name", new bd.a("package_name", "TEXT", true, 1, null, 1));
            _columnsUserApp.put("package_sha1", new bd.a("package_sha1", "TEXT", false, 0, null, 1));
            _columnsUserApp.put("package_sha256", new bd.a("package_sha256", "TEXT", false, 0, null, 1));
            _columnsUserApp.put("last_update", new bd.a("last_update", "INTEGER", true, 0, null, 1));
            bd _infoUserApp = new bd("UserApp", _columnsUserApp, new HashSet(0), new HashSet(0));
            bd _existingUserApp = bd.a(_db, "UserApp");
            // UserApp is compared first. On a mismatch it returns false with the expected and
            // found text, and Signature is not checked.
            if (!_infoUserApp.equals(_existingUserApp)) {
               String _expectedUserApp = String.valueOf(_infoUserApp);
               return new qc.b(false, "UserApp(melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps.UserApp).\n Expected:\n" + _expectedUserApp + "\n Found:\n" + String.valueOf(_existingUserApp));
            } else {
               // Mirrors the CREATE TABLE for Signature, where sha256 is the non-null key and
               // malware may be null.
               HashMap<String, bd.a> _columnsSignature = new HashMap(2);
               _columnsSignature.put("sha256", new bd.a("sha256", "TEXT", true, 1, null, 1));
               _columnsSignature.put("malware", new bd.a("malware", "TEXT", false, 0, null, 1));
               bd _infoSignature = new bd("Signature", _columnsSignature, new HashSet(0), new HashSet(0));
               bd _existingSignature = bd.a(_db, "Signature");
               if (!_infoSignature.equals(_existingSignature)) {
                  String _expectedSignature = String.valueOf(_infoSignature);
                  return new qc.b(false, "Signature(melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures.Signature).\n Expected:\n" + _expectedSignature + "\n Found:\n" + String.valueOf(_existingSignature));
               } else {
                  // Succeeds with a null message only when both tables match.
                  return new qc.b(true, null);
               }
            }
         }
      }, "b3bab3f814a60a3ad027add97b23be8c", "0da5acff2e097997834cd9fc67562768");
      gd.b.a _sqliteConfigBuilder = gd.b.a(configuration.b);
      _sqliteConfigBuilder.c(configuration.c);
      _sqliteConfigBuilder.b(_openCallback);
      return configuration.a.a(_sqliteConfigBuilder.a());
   }

   @Override
   public mc e() {
      HashMap<String, String> _shadowTablesMap = new HashMap(0);
      HashMap<String, Set<String>> _viewTables = new HashMap(0);
      // Lists both tables by name. The other two maps are empty because this schema declares none.
      return new mc(this, _shadowTablesMap, _viewTables, new String[]{"UserApp", "Signature"});
   }

   /**
    * Created lazily with a second check inside the lock on this. The field is volatile, so a DAO
    * built on one thread is seen fully built on others.
    */
   @Override
   public UserAppDao userAppDao() {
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
      // Same lazy, double-checked creation as userAppDao.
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
