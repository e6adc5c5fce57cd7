/*
 * Switches one ListView between two modes, the table names and the rows of one table, by replacing
 * its adapter. The shownTable field records the mode, and the tap listener and the back key both
 * read it.
 */
package ru.talvovan.app_288000042592;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import system.Database;

/**
 * The app's database (system.Database): its tables; a tapped table shows its rows, one line each
 * ("column=value; ..."), and back returns to the tables.
 */
public class AndroidDatabaseManager extends BaseActivity {
    private ListView list;
    private final ArrayList<String> tables = new ArrayList<>();
    /**
     * Null while table names are listed; the open table's name while its rows are listed.
     */
    private String shownTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        setContentView(list);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Taps count only in table mode, where the list position indexes tables. Taps on row
            // lines are ignored.
            if (shownTable == null) showRows(tables.get(position));
        });
        showTables();
    }

    @Override
    public void setupViews() {
        super.setupViews();
        setToolbarTitle("База данных");
    }

    private void showTables() {
        shownTable = null;
        tables.clear();
        // Reads sqlite_master, so every table in the file is listed, SQLite and Android internal
        // ones included, sorted by name.
        try (Cursor c = Database.get().rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[]{"table"})) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, tables));
        setToolbarTitle("База данных");
    }

    private void showRows(String table) {
        shownTable = table;
        ArrayList<String> rows = new ArrayList<>();
        // The table name is pasted into the SQL rather than bound, so it is wrapped in double
        // quotes with any inner quote doubled.
        try (Cursor c = Database.get().rawQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\"", null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (i > 0) row.append("; ");
                    // Blob columns show "(blob)" instead of their bytes. A NULL column gives a
                    // null string, which the builder appends as "null".
                    row.append(c.getColumnName(i)).append('=').append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        if (rows.isEmpty()) rows.add("(нет строк)");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setToolbarTitle(table);
    }

    @Override
    public void onBackPressed() {
        if (shownTable != null) {
            showTables();
            return;
        }
        super.onBackPressed();
    }
}
