package ru.talvovan.app_288000042592;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import system.AppSettings;

/** The app's INI: the values of its settings file (AppSettings), one "name = value" line each. */
public class IniContentsActivity extends BaseActivity {
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        setContentView(list);
    }

    @Override
    public void setupViews() {
        super.setupViews();
        setToolbarTitle("INI");
    }

    /** Read anew each time the screen shows, as the tech info may have cleared it. */
    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<String> lines = new ArrayList<>();
        for (Map.Entry<String, ?> entry : AppSettings.getAll().entrySet()) {
            lines.add(entry.getKey() + " = " + entry.getValue());
        }
        if (lines.isEmpty()) lines.add("(пусто)");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }
}
