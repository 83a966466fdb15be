/*
 * Tests SetupActivity under Robolectric against the same external files folder the activity
 * checks. Empty files created there decide what counts as present. A picked folder is simulated by
 * TreeProvider, which lists child names, together with input streams registered per document URI.
 * Views are found by the text of formatted string resources, and buttons are clicked through that
 * lookup. Because the copy runs on its own thread, awaitStatus polls and idles the main looper
 * until the expected message appears.
 */
package org.ra2.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * The same folder SetupActivity reads, so files created here decide what counts as present.
     */
    private final File data = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

    // A document tree whose children are the named files, each holding its own name.
    public static class TreeProvider extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider itself; tree() sets it before the
         * activity queries.
         */
        static String[] names;
        public boolean onCreate() { return true; }
        /**
         * Ignores the URI, columns filter and selection, and answers every query with all names.
         */
        public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            for (String n : names)
                c.addRow(new Object[] {n, n});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Intent tree(Activity a, String... names) {
        // A tree URI under authority "tree" whose root document id is "root".
        Uri tree = DocumentsContract.buildTreeDocumentUri("tree", "root");
        // Registers the provider under that authority so the activity's child query reaches it.
        Robolectric.setupContentProvider(TreeProvider.class, "tree");
        TreeProvider.names = names;
        for (String n : names)
            shadowOf(a.getContentResolver()).registerInputStream(
                    DocumentsContract.buildDocumentUriUsingTree(tree, n), new ByteArrayInputStream(n.getBytes()));
        return new Intent().setData(tree);
    }

    private static List<View> find(Activity a, int res, Object... args) {
        ArrayList<View> out = new ArrayList<>();
        // Formats the resource with the arguments, so the search uses the exact text the activity
        // displays.
        a.getWindow().getDecorView().findViewsWithText(out, a.getString(res, args), View.FIND_VIEWS_WITH_TEXT);
        return out;
    }

    private static boolean shows(Activity a, int res, Object... args) {
        return !find(a, res, args).isEmpty();
    }

    private static void click(Activity a, int label) {
        for (View v : find(a, label))
            if (v instanceof Button)
                v.performClick();
    }

    // The import runs on its own thread and reports through the main looper.
    private static void awaitStatus(Activity a, int res, Object... args) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
        // posted runOnUiThread work runs.
        for (int i = 0; i < 500 && !shows(a, res, args); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the message never appeared within the wait.
        assertTrue(shows(a, res, args));
    }

    private SetupActivity launch(Intent i, String... present) throws Exception {
        for (String n : present)
            new File(data, n).createNewFile();
        return Robolectric.buildActivity(SetupActivity.class, i).setup().get();
    }

    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchWithTheRequiredFilesGoesStraightToTheGame() throws Exception {
        // Both required files present and no import flag, so the game starts at once.
        SetupActivity a = launch(null, "ra2.mix", "language.mix");
        assertEquals(RA2Activity.class.getName(), started(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void setupScreenNamesTheMissingFiles() throws Exception {
        // Only an optional file is present. The required names appear joined with ", " in REQUIRED
        // order, and only theme.mix is missing among the optional ones.
        SetupActivity a = launch(null, "multi.mix");
        assertTrue(shows(a, R.string.setup_title));
        assertTrue(shows(a, R.string.setup_folder, data.getAbsolutePath()));
        assertTrue(shows(a, R.string.setup_missing_required, "ra2.mix, language.mix"));
        assertTrue(shows(a, R.string.setup_missing_optional, "theme.mix"));
        assertFalse(shows(a, R.string.setup_start));
        click(a, R.string.setup_exit);
        assertTrue(a.isFinishing());
    }

    @Test
    public void importCopiesTheKnownFilesThenStartOpensTheGame() throws Exception {
        SetupActivity a = launch(null);
        click(a, R.string.setup_import);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A folder with no known file copies nothing.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, tree(a, "readme.txt"));
        awaitStatus(a, R.string.setup_no_files);
        // The upper-case name still matches and readme.txt is skipped, so 2 files are copied.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, tree(a, "RA2.MIX", "language.mix", "readme.txt"));
        awaitStatus(a, R.string.setup_imported, 2);
        assertTrue(shows(a, R.string.setup_title_ready));
        // Content "RA2.MIX" shows the upper-case child was copied under its lower-case name.
        assertEquals("RA2.MIX", Files.readString(new File(data, "ra2.mix").toPath()));
        assertFalse(new File(data, "readme.txt").exists());
        click(a, R.string.setup_start);
        assertEquals(RA2Activity.class.getName(), started(a));
    }

    @Test
    public void importShortcutOpensSetupInImportModeWithoutForwarding() throws Exception {
        var r = RuntimeEnvironment.getApplication().getResources();
        var p = r.getXml(R.xml.shortcuts);
        while (p.next() != XmlPullParser.START_TAG || !p.getName().equals("intent")) {
        }
        // Builds the shortcut's intent from the XML, as the launcher would.
        Intent i = Intent.parseIntent(r, p, p);
        assertEquals(SetupActivity.class.getName(), i.getComponent().getClassName());
        // Required files are present, yet the shortcut's import flag keeps the screen up, so no
        // activity is started.
        SetupActivity a = launch(i, "ra2.mix", "language.mix");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shows(a, R.string.setup_reimport_note));
    }
}
