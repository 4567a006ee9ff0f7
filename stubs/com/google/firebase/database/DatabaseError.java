// Stand-in for the cloud JSON database's error: why a read could not be served (a message).
package com.google.firebase.database;

public class DatabaseError {
    /**
     * Only a message is kept; there is no error code as in the real class.
     */
    public final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
