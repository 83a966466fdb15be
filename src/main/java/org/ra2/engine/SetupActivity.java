/*
 * Decides at launch whether the game can start straight away or the setup screen must be shown
 * first. It goes straight to RA2Activity only when the intent lacks the import flag and every
 * required file exists in the app's external files folder. Otherwise show() builds the screen from
 * the current missing-file lists. The Import button opens the system folder picker, and
 * onActivityResult copies the matching files on a worker thread. The result then goes back to the
 * UI thread, which rebuilds the screen before writing the outcome into the status line.
 */
package org.ra2.engine;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// The launcher: checks and imports the game's data files, then starts the game.
public class SetupActivity extends Activity {
    /**
     * Log tag for the launch and import messages.
     */
    private static final String TAG = "SetupActivity";
    /**
     * Names must stay lower-case: copyKnownFiles lower-cases each display name before looking it
     * up here.
     */
    private static final List<String> REQUIRED = Arrays.asList("ra2.mix", "language.mix");
    /**
     * Missing optional files are only listed on screen; they never keep the Start button hidden.
     */
    private static final List<String> OPTIONAL = Arrays.asList("multi.mix", "theme.mix");
    /**
     * Request code that onActivityResult checks before acting on a picker result.
     */
    private static final int PICK_FOLDER = 1;
    /**
     * When true, the screen stays up even if all files are present, and a re-import note is added.
     */
    private boolean importMode;
    /**
     * Points at the empty status view from the most recent show(); each rebuild replaces it.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by RA2Activity.openImporter() and the launcher shortcut.
        importMode = getIntent().getBooleanExtra("org.ra2.engine.IMPORT", false);
        // The return keeps show() from building a screen for an activity that is already
        // finishing.
        if (!importMode && missing(REQUIRED).isEmpty()) {
            startGame();
            return;
        }
        show();
    }

    // SDL hands the same folder to the engine as external storage.
    private List<String> missing(List<String> names) {
        // Keeps the input order and checks only existence, so an empty file counts as present. For
        // example, with only multi.mix on disk, missing(REQUIRED) gives [ra2.mix, language.mix].
        List<String> out = new ArrayList<>();
        for (String n : names)
            if (!new File(getExternalFilesDir(null), n).exists())
                out.add(n);
        return out;
    }

    // Built in code (the app has no layouts); rebuilt after each import.
    private void show() {
        // Recomputed on every call, so the screen rebuilt after an import reflects the newly
        // copied files.
        List<String> req = missing(REQUIRED), opt = missing(OPTIONAL);
        boolean ready = req.isEmpty();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        addText(box, getString(ready ? R.string.setup_title_ready : R.string.setup_title)).setTextSize(22);
        addText(box, getString(R.string.setup_intro));
        addText(box, getString(R.string.setup_how));
        // Shows the absolute folder path so files can also be placed there by hand.
        addText(box, getString(R.string.setup_folder, getExternalFilesDir(null).getAbsolutePath()));
        addText(box, ready ? getString(R.string.setup_ready)
                : getString(R.string.setup_missing_required, String.join(", ", req)));
        if (!opt.isEmpty())
            addText(box, getString(R.string.setup_missing_optional, String.join(", ", opt)));
        if (importMode)
            addText(box, getString(R.string.setup_reimport_note));
        // Starts empty; import progress and results are written here later.
        status = addText(box, "");
        // The picker's answer arrives in onActivityResult under PICK_FOLDER.
        addButton(box, R.string.setup_import, v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER));
        // Start is offered only when no required file is missing.
        if (ready)
            addButton(box, R.string.setup_start, v -> startGame());
        addButton(box, R.string.setup_exit, v -> finish());
        // Wrapping the column in a scroll view keeps the lower buttons reachable on short screens.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        setContentView(scroll);
    }

    /**
     * Returns the view so callers can restyle it (the title size) or keep it (status).
     */
    private TextView addText(LinearLayout box, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        box.addView(t);
        return t;
    }

    private void addButton(LinearLayout box, int label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(l);
        box.addView(b);
    }

    private void startGame() {
        Log.i(TAG, "starting the game");
        startActivity(new Intent(this, RA2Activity.class));
        // Finishing removes the setup screen, so Back from the game does not return to it.
        finish();
    }

    /**
     * Runs the copy on a worker thread, then posts a rebuilt screen and a one-line outcome to the
     * UI thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker changes nothing.
        if (requestCode != PICK_FOLDER || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri tree = data.getData();
        // Off the UI thread: the files are large.
        new Thread(() -> {
            String msg;
            try {
                int n = copyKnownFiles(tree);
                // A tree holding only readme.txt copies 0 files and gets the no-files message.
                msg = n > 0 ? getString(R.string.setup_imported, n) : getString(R.string.setup_no_files);
            } catch (IOException | RuntimeException e) {
                // A failed copy becomes a status message instead of an uncaught exception on the
                // worker thread.
                msg = getString(R.string.setup_failed, e.getMessage());
            }
            Log.i(TAG, msg);
            // The lambda needs an effectively final copy, because msg is assigned in two branches.
            String done = msg;
            runOnUiThread(() -> {
                // Order matters: show() replaces status, so text set before the rebuild would land
                // on a discarded view.
                show();
                status.setText(done);
            });
        }).start();
    }

    // Copies each child of the tree whose name, ignoring case, is a known game file into the
    // data folder under its lower-case name; returns how many were copied.
    private int copyKnownFiles(Uri tree) throws IOException {
        // Lists only the direct children of the picked folder; subfolders are not searched.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        String[] cols = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME};
        int n = 0;
        // The query may return null, which the loop condition handles by copying nothing.
        try (Cursor c = getContentResolver().query(children, cols, null, null, null)) {
            while (c != null && c.moveToNext()) {
                // Column 1 is the display name, per cols. Locale.ROOT keeps lower-casing
                // independent of the device language, so "RA2.MIX" becomes "ra2.mix".
                String name = c.getString(1).toLowerCase(Locale.ROOT);
                if (!REQUIRED.contains(name) && !OPTIONAL.contains(name))
                    continue;
                // Progress is posted to the UI thread because views may only be touched there.
                runOnUiThread(() -> status.setText(getString(R.string.setup_copying, name)));
                // Column 0 is the document id, needed to open that child within the tree.
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
                try (InputStream in = getContentResolver().openInputStream(doc);
                     FileOutputStream out = new FileOutputStream(new File(getExternalFilesDir(null), name))) {
                    byte[] buf = new byte[1 << 16];
                    // Copies in 64 KiB chunks until read stops returning bytes.
                    for (int r; (r = in.read(buf)) > 0; )
                        out.write(buf, 0, r);
                }
                // Two children whose names differ only in case both match and both count. They
                // write the same target file, so the later one's bytes remain.
                n++;
            }
        }
        return n;
    }
}
