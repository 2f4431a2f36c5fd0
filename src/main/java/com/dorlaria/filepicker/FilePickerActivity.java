/*
 * Lists one folder of the external storage at a time, keeping two lists in step: entries holds the
 * File behind each row (null for the ".." row) and names holds the text the adapter shows. show()
 * rebuilds both lists and refreshes the adapter, and current records the listed folder. A tap on a
 * row and the Back key both move by calling show() with another folder, and root is where moving
 * up stops.
 */
package com.dorlaria.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Picks a file of the device's storage: folders first, then files (with their size); a tap on a folder opens it,
 * ".." goes up (not above the storage's root), a tap on a file ends the screen with its path ("filePath").
 */
public class FilePickerActivity extends BaseActivity {
    private File root;
    private File current;
    /**
     * Row position indexes both entries and names, so every add to one has a matching add to the
     * other.
     */
    private final List<File> entries = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView tvPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        createCenterTitle(getString(R.string.file_picker_title));
        tvPath = (TextView) findViewById(R.id.tv_file_picker_path);
        ListView list = (ListView) findViewById(R.id.lv_file_picker);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.tv_file_picker_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null entry is the ".." row, which show() adds only below root, so
                // getParentFile() goes up one level.
                File chosen = entries.get(position);
                if (chosen == null) {
                    show(current.getParentFile());
                } else if (chosen.isDirectory()) {
                    show(chosen);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("filePath", chosen.getAbsolutePath()));
                    finish();
                }
            }
        });
        // root is also the stop for going up: show() and onBackPressed compare folders with it
        // through equals.
        root = Environment.getExternalStorageDirectory();
        show(root);
    }

    @Override
    protected void registerRequestHandler() {
    }

    private void show(File dir) {
        current = dir;
        tvPath.setText(dir.getAbsolutePath());
        entries.clear();
        names.clear();
        // No ".." row in root, so the user can't go above it.
        if (!dir.equals(root)) {
            entries.add(null);
            names.add("..");
        }
        // listFiles() gives null when the folder can't be read; then only the ".." row shows, or
        // the empty view in root.
        File[] files = dir.listFiles();
        if (files != null) {
            // Folders sort before files, each group by name ignoring case: the folder "Zip", the
            // folder "music" and the file "a.txt" sort as music/, Zip/, a.txt.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File f : files) {
                // A hidden file is skipped in both lists, so they stay aligned.
                if (f.isHidden()) {
                    continue;
                }
                entries.add(f);
                // Folders get a trailing "/"; files get their formatted size, e.g. "report.pdf
                // (1.2 MB)".
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName() + "  (" + Formatter.formatFileSize(this, f.length()) + ")");
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back climbs one folder like ".." until root, then closes the screen with no result set.
        if (current != null && !current.equals(root)) {
            show(current.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
