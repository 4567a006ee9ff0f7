/*
 * Room database base type that declares the two DAOs and builds one process-wide instance on
 * demand. It also owns a fixed four-thread executor that Database uses for its queued reads and
 * writes.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan.database;

import android.content.Context;

import androidx.room.RoomDatabase;

import androidx.room.Room;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures.SignatureDao;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps.UserAppDao;

public abstract class DatabaseChooser extends RoomDatabase {

    public final static ExecutorService executor;
    /**
     * Volatile so the unlocked null check in getInstance sees a fully built instance.
     */
    public static volatile DatabaseChooser INSTANCE;

    static {

        executor = Executors.newFixedThreadPool(4);
    }

    public abstract UserAppDao userAppDao();

    public abstract SignatureDao signatureDao();

    /**
     * Double-checked locking ensures only one build happens even with concurrent callers; later
     * calls return the same instance and ignore their context.
     */
    public static DatabaseChooser getInstance(Context context) {

        if (INSTANCE == null) {
            synchronized (DatabaseChooser.class) {
                if (INSTANCE == null) {

                    RoomDatabase.Builder<DatabaseChooser> builder = Room.databaseBuilder(context, DatabaseChooser.class, "anti_spy_db");
                    // Main-thread queries are allowed because Database's getters, such as
                    // getUserApp and findSignature, run synchronously on whatever thread calls
                    // them.
                    builder.allowMainThreadQueries();
                    INSTANCE = builder.build();
                }
            }
        }
        return INSTANCE;
    }
}
