// Stand-in for the cloud JSON database's value listener: told either the data or the error of a read.
package com.google.firebase.database;

public interface ValueEventListener {
    /** The read failed or was cancelled. */
    void onCancelled(DatabaseError error);

    /** The data at the listened-to path. */
    void onDataChange(DataSnapshot snapshot);
}
