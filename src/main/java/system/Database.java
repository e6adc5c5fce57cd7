/*
 * Keeps one SQLiteOpenHelper for the app's local database and offers static helpers that query it.
 * Every helper goes through get(), which builds the helper on first use, rebuilds it when the
 * application context has changed, and opens the database for writing. Creating and upgrading both
 * take their statements from DbSchema. An upgrade drops each listed table and recreates them all,
 * so local rows are lost.
 */
package system;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.talvovan.app_288000042592.ApplicationCustom;

/**
 * The app's local SQLite database. Its tables are those of DbSchema.
 */
public class Database extends SQLiteOpenHelper {
    public static final String NAME = "talvovan.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, wiping every table.
     */
    private static final int VERSION = 1;
    private static Database instance;
    private static Context instanceContext;

    private Database(Context context) {
        super(context, NAME, null, VERSION);
    }

    public static synchronized SQLiteDatabase get() {
        // One helper per application context.
        if (instance == null || instanceContext != ApplicationCustom.getAppContext()) {
            instanceContext = ApplicationCustom.getAppContext();
            instance = new Database(instanceContext);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : DbSchema.CREATE) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : DbSchema.TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /** A table name reads the whole table; anything else runs as a query. */
    public static Cursor query(String tableOrQuery) {
        // A single word such as "Marks" becomes "SELECT * FROM Marks"; "SELECT COUNT(*) FROM
        // Marks" contains spaces and runs as written.
        String sql = tableOrQuery.matches("\\w+") ? "SELECT * FROM " + tableOrQuery : tableOrQuery;
        return get().rawQuery(sql, null);
    }

    public static Cursor rawQuery(String query) {
        return get().rawQuery(query, null);
    }

    /** Deletes every row of every table. */
    public static void clear() {
        SQLiteDatabase db = get();
        for (String table : DbSchema.TABLES) {
            db.delete(table, null, null);
        }
    }

    public static String getInfo() {
        SQLiteDatabase db = get();
        StringBuilder info = new StringBuilder(String.format("db %s v%d", db.getPath(), db.getVersion()));
        for (String table : DbSchema.TABLES) {
            // Each count cursor is closed by try-with-resources, and moveToFirst must come before
            // getInt(0).
            try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
                c.moveToFirst();
                info.append(String.format(" %s=%d", table, c.getInt(0)));
            }
        }
        return info.toString();
    }

    public static Cursor query(DbSchema.QueryBuilder query) {
        // The builder's args are bound to its ? placeholders in order.
        return get().rawQuery(query.sql, query.args);
    }
}
