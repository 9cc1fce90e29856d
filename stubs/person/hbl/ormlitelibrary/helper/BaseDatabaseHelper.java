// Stand-in for person.hbl.ormlitelibrary.helper.BaseDatabaseHelper (an ORMLite helper library):
// an ORMLite open helper that creates the tables of every class addTables() lists and, on a new
// database version, drops and creates them again.
package person.hbl.ormlitelibrary.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public abstract class BaseDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "BaseDatabaseHelper";

    public BaseDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
                              int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    /** The entity classes whose tables this database holds. */
    public abstract List<Class> addTables();

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class table : addTables()) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e(TAG, "creating tables failed", e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
        try {
            for (Class table : addTables()) {
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            Log.e(TAG, "dropping tables failed", e);
            throw new IllegalStateException(e);
        }
        onCreate(database, connectionSource);
    }
}
