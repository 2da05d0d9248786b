/*
 * Writes sample files of every supported type into the default folder, imports each one through
 * ImportActivity and compares the resulting rows. It also exports a two-row outline through
 * ExportActivity and reads the files back as text. importFile and export both press a toolbar
 * action and then use Ui.through to act on the screen that starts. That means setting the type and
 * encoding or line-end spinners, letting pending work run, and then picking or naming a file. rows
 * flattens the outline into one string per import.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Import and export of every file type, through ImportActivity and
 * ExportActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    private MainActivity activity;
    private OutlineView outline;
    private File folder;

    @Before
    public void setUp() {
        Ui.prefs().edit().putBoolean("AUTOEDIT", false).commit();
        activity = Ui.start();
        outline = Ui.outline(activity);
        folder = new File(new Settings(activity).getDefaultFolder());
    }

    /**
     * Bytes are encoded with the named charset, so a file can be written as another app would
     * write it. Java's UTF-16 encoder adds a byte-order mark, which the b.opml case relies on.
     */
    private void write(String name, String content, String charset) throws Exception {
        Files.write(new File(folder, name).toPath(), content.getBytes(Charset.forName(charset)));
    }

    private String read(String name, String charset) throws Exception {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), Charset.forName(charset));
    }

    /**
     * encodingPosition 0 is auto-detect.
     */
    private void importFile(int typePosition, int encodingPosition, String name) {
        Ui.press(activity, 4);
        Ui.through(activity, ImportActivity.class, screen -> {
            ((android.widget.Spinner) screen.findViewById(R.id.import_spinnerFileType)).setSelection(typePosition);
            ((android.widget.Spinner) screen.findViewById(R.id.import_spinnerEncode)).setSelection(encodingPosition);
            // Type positions are 0 Treepad, 1 OPML 1, 2 OPML 2, 3 dot-prefixed text and 4 CSV, as
            // everyTypeImports uses them. Ui.idle lets the spinner selections be handled before
            // FileJobsTest.pick chooses the file.
            Ui.idle();
            FileJobsTest.pick(screen, name);
        });
    }

    /**
     * Each row becomes depth, title, '=', text and ';'. For example, Root at depth 0 with text
     * root text, followed by a child Leaf, gives 0Root=root text;1Leaf=;.
     */
    private String rows() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < outline.getItemCount(); i++) {
            OutlineItem item = outline.itemAt(i);
            sb.append(item.getDepth()).append(item.getTitle()).append('=').append(item.getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void everyTypeImports() throws Exception {
        // Each Treepad node is a <node> line, the title, the depth, any text lines and the
        // end-node line. So Root at depth 0 with one text line and Leaf at depth 1 become two
        // rows.
        write("a.hjt", "<Treepad version 2.7>\r\n<node>\r\nRoot\r\n0\r\nroot text\r\n<end node> 5P9i0s8y19Z\r\n"
                + "<node>\r\nLeaf\r\n1\r\n<end node> 5P9i0s8y19Z\r\n", "UTF-8");      // line ends as Treepad writes them
        importFile(0, 0, "a.hjt");
        assertEquals("0Root=root text;1Leaf=;", rows());

        write("b.opml", "<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>t</title></head><body>"
                + "<outline title=\"A\" text=\"a text\"><outline title=\"B\" text=\"\"/></outline></body></opml>", "UTF-16");   // with a BOM
        // Encoding position 0 detects UTF-16 from the byte-order mark. In OPML 1 the title
        // attribute is the title and text is the body.
        importFile(1, 0, "b.opml");
        assertEquals("0A=a text;1B=;", rows());

        // In OPML 2 the text attribute is the title and _note is the body. O follows the closed
        // parent of M, so it is back at depth 0.
        write("c.opml", "<?xml version=\"1.0\"?><opml version=\"2.0\"><body>"
                + "<outline text=\"N\" _note=\"note\"><outline text=\"M\"/></outline><outline text=\"O\"/></body></opml>", "UTF-8");
        importFile(2, 0, "c.opml");
        assertEquals("0N=note;1M=;0O=;", rows());

        // One dot marks depth 0 and two dots mark depth 1. The unprefixed line after a title is
        // that row's text.
        write("d.txt", ".\u65e5\u672c\n\u672c\u6587\n..\u5b50\n", "Shift_JIS");
        importFile(3, 2, "d.txt");                               // given encoding: Shift_JIS
        assertEquals("0\u65e5\u672c=\u672c\u6587;1\u5b50=;", rows());

        // In each CSV line the title is the first field, the depth the fourth (after three commas)
        // and the text the fifteenth (after eleven more). Quotes around a field are dropped on
        // import.
        String cols = ",,,%d,,,,,,,,,,,%s";
        write("e.csv", "Top" + String.format(cols, 0, "\"top text\"") + "\nSub" + String.format(cols, 1, "sub"), "UTF-8");
        importFile(4, 0, "e.csv");
        assertEquals("0Top=top text;1Sub=sub;", rows());
        // Rows made by one import get consecutive ids.
        assertEquals(outline.itemAt(0).getItemId() + 1, outline.itemAt(1).getItemId());
    }

    @Test
    public void malformedOpmlLeavesTheOutline() throws Exception {
        outline.setTitleOfSelectedItem("kept");
        // The outline element is never closed, so parsing fails: the read-failed toast shows and
        // the existing row stays as it was.
        write("bad.opml", "<opml><body><outline text=\"x\"></body>", "UTF-8");
        importFile(2, 0, "bad.opml");
        assertEquals(activity.getString(R.string.main_toast_readfailed), ShadowToast.getTextOfLatestToast());
        assertEquals("0kept=;", rows());
    }

    /**
     * Line-end positions are 0 LF, 1 CR and 2 CR+LF, as the files below show. The plain-text type
     * opens a further options dialog, which textDialog handles inside the same screen.
     */
    private void export(int typePosition, int linefeedPosition, String name, Runnable textDialog) {
        Ui.press(activity, 5);
        Ui.through(activity, ExportActivity.class, screen -> {
            ((android.widget.Spinner) screen.findViewById(R.id.export_spinnerFileType)).setSelection(typePosition);
            ((android.widget.Spinner) screen.findViewById(R.id.export_spinnerLinefeed)).setSelection(linefeedPosition);
            Ui.idle();
            screen.filenameEdit.setText(name);
            screen.okButton.performClick();
            Ui.idle();
            if (textDialog != null) textDialog.run();
        });
    }

    @Test
    public void everyTypeExports() throws Exception {
        outline.setTitleOfSelectedItem("Top");
        outline.setTextOfSelectedItem("one two three four five six seven eight nine ten eleven");
        Ui.press(activity, 11);
        outline.setTitleOfSelectedItem("Sub");

        export(4, 2, "plain", () -> {                            // text, CR+LF
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((CheckBox) dialog.findViewById(R.id.export_checkBox_indent)).setChecked(true);
            ((CheckBox) dialog.findViewById(R.id.export_checkBox_wordWrap)).setChecked(true);
            ((EditText) dialog.findViewById(R.id.export_editText_mojisu)).setText("30");
            dialog.findViewById(R.id.export_button_ok).performClick();
        });
        // A width of 30 breaks after "six ": "one two three four five six " takes 28 columns and
        // adding "seven" would reach 33, so the trailing space stays on the first line. A blank
        // line follows each title, and the indent option puts one tab before Sub at depth 1.
        String text = read("plain.txt", "UTF-8");
        assertTrue(text, text.startsWith("Top\r\n\r\none two three four five six \r\nseven"));
        assertTrue(text, text.contains("eleven\r\n\r\n\r\n\tSub\r\n"));
        // Each supplementary ideograph is a surrogate pair counted as two columns, so 15 of them
        // fill exactly 30 and wrapText returns the string unbroken.
        String wide = new String(new char[15]).replace("\0", "\uD840\uDC0B");   // 15 two-column ideographs
        assertEquals(wide, StringUtils.wrapText(wide, 30));

        // WzMemo writes depth+1 dots before each title, puts the text on the next line and never
        // wraps it.
        export(3, 1, "wz", null);                                // WzMemo, CR
        assertEquals(".Top\rone two three four five six seven eight nine ten eleven\r..Sub", read("wz.txt", "UTF-8"));

        export(1, 0, "titles", null);                            // OPML 1
        String opml1 = read("titles.opml", "UTF-8");
        // OPML 1 export puts the title in title and the body in text, while OPML 2 puts the title
        // in text.
        assertTrue(opml1, opml1.contains("<outline title=\"Top\" text=\"one two"));
        export(2, 0, "notes", null);                             // OPML 2
        String opml2 = read("notes.opml", "UTF-8");
        assertTrue(opml2, opml2.contains("<outline text=\"Sub\""));

        export(0, 0, "tree", null);                              // Treepad
        // Treepad export with position 0 uses LF, and importing the file again restores depths 0
        // and 1.
        assertTrue(read("tree.hjt", "UTF-8").contains("<node>\nSub\n1\n<end node> 5P9i0s8y19Z\n"));
        importFile(0, 0, "tree.hjt");
        assertArrayEquals(new int[] {0, 1}, Ui.depths(outline));
    }
}
