/*
 * Creates the reports table that SqliteEventStore uses. On a move to a higher schema version it
 * drops and recreates the table, which discards all stored events.
 */
package app.events;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.logging.Logger;
import app.logging.LoggerFactory;

public class ReportDatabaseHelper extends SQLiteOpenHelper {
    public final static Logger LOG = LoggerFactory.getLogger(ReportDatabaseHelper.class);

    public ReportDatabaseHelper(Context context) {
        // Database file name and schema version; a higher version than the one on disk triggers
        // onUpgrade, which wipes the table.
        super(context, "GB.db", null, 68);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            LOG.log('d', "On create database %s with create statement %s", "GB.db",
                    "CREATE TABLE reports ( session TEXT,counter INTEGER,metadata BLOB,attrs TEXT,snapshot BLOB,date DATETIME DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY ( session,counter ) )");
            // Session and counter form the primary key, so an event number cannot be stored twice
            // for one session; date defaults to the insert time and drives deleteOldest.
            db.execSQL("CREATE TABLE reports ( session TEXT,counter INTEGER,metadata BLOB,attrs TEXT,snapshot BLOB,date DATETIME DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY ( session,counter ) )");
        }
        catch (SQLException e) {
            // SQL errors are logged and swallowed, which leaves the database without the table.
            LOG.logThrowable('e', "Invalid sql statement", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            LOG.log('w', "On upgrade from %d to %d", oldVersion, newVersion);
            db.execSQL("DROP TABLE IF EXISTS reports");
            onCreate(db);
        }
        catch (SQLException e) {
            LOG.logThrowable('e', "Invalid sql statement", e);
        }
    }
}
