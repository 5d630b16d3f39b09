// Stand-in for me.nereo.multi_image_selector.MultiImageSelectorActivity (multi-image-selector
// library): lists the pictures under the public Pictures directory, newest first; a tap returns
// that one path (single mode, the only mode the app uses; no camera tile).
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiImageSelectorActivity extends Activity {
    public static final String EXTRA_RESULT = "select_result";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择图片");
        // Scans only the public Pictures tree, by file extension; the library queries MediaStore,
        // so pictures stored elsewhere appear there but not here.
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<String> names = new ArrayList<>();
        for (File f : files) {
            names.add(f.getName());
        }

        FrameLayout root = new FrameLayout(this);
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        TextView empty = new TextView(this);
        empty.setId(android.R.id.empty);
        empty.setText("没有图片");
        empty.setGravity(Gravity.CENTER);
        root.addView(listView);
        root.addView(empty);
        listView.setEmptyView(empty);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // Neither the mode nor the camera extra is read, so one tap always returns; the library's
        // multi mode allows several picks.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ArrayList<String> result = new ArrayList<>();
            result.add(files.get(position).getAbsolutePath());
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, result));
            finish();
        });
        setContentView(root);
    }

    // 递归找 jpg/jpeg/png
    private void collect(File dir) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) {
                collect(f);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                files.add(f);
            }
        }
    }
}
