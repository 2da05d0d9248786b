/*
 * Checks that the outline codecs read back what they write. setUp builds three rows through
 * OutlineView's selection calls, and rows() takes them in display order. Each test writes them
 * with one codec, parses the text again and compares the rows as strings built by describe or
 * titlesAndDepths. It also checks how depths are levelled, that a newer version header is refused,
 * and which ids imported rows get.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the file formats rest on: what is written reads back as the same rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    private OutlineView outline;

    @Before
    public void setUp() {
        // Row 0 is titled "." and has a backslash in its text. Its child has a backslash and a
        // line feed in its title and every flag and a colour set. Selecting row 0 and inserting a
        // sibling places "second root" after that subtree, as the expected strings below show.
        outline = Ui.outline(Ui.start());
        outline.setTitleOfSelectedItem(".");
        outline.setTextOfSelectedItem("body\\ text");
        outline.addChild(outline.newItem());
        outline.setTitleOfSelectedItem("a\\b\nc");
        outline.setSelectedItemMark(true);
        outline.setSelectedItemCheck(true);
        outline.setSelectedItemStrikeout(true);
        outline.setSelectedItemColor("#00FF00");
        outline.selectAt(0);
        outline.insertSibling(outline.newItem());
        outline.setTitleOfSelectedItem("second root");
    }

    private List<OutlineItem> rows() {
        List<OutlineItem> rows = new ArrayList<>();
        for (int i = 0; i < outline.getItemCount(); i++) rows.add(outline.itemAt(i));
        return rows;
    }

    /**
     * Writes one record per row with fields split by '|' and ended by ';'. The item id is
     * included, so a round trip must also keep the ids.
     */
    private static String describe(List<OutlineItem> items) {
        StringBuilder sb = new StringBuilder();
        for (OutlineItem item : items) {
            sb.append(item.getDepth()).append('|').append(item.getTitle()).append('|').append(item.getText())
                    .append('|').append(item.getMark()).append(item.getCheck()).append(item.getStrikeOut())
                    .append(item.getColorString()).append('|').append(item.getItemId()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void nativeFormatReadsBackTheSameRows() {
        OutlineCodec codec = new OutlineCodec(outline);
        OutlineCodec.FileHeader header = new OutlineCodec.FileHeader();
        header.autoNumbering = true;
        String text = codec.toFileText(rows(), header);
        OutlineCodec.FileHeader read = new OutlineCodec.FileHeader();
        // Turning "\n" into "\r\n" before parsing checks that the reader accepts CRLF text as well
        // as what the writer produced.
        List<OutlineItem> items = new OutlineCodec(outline).parseOutline(text.replace("\n", "\r\n"), true, read);
        assertEquals(describe(rows()), describe(items));
        assertTrue(read.autoNumbering);
    }

    @Test
    public void depthsRiseOneLevelAtATime() {
        // The dot counts 1, 4, 5, 2 and 5 come back as depths 0, 1, 2, 1 and 2, because no row may
        // be more than one level below the row above it. The test also expects ids that count rows
        // from 1 in reading order.
        List<OutlineItem> items = new OutlineCodec(outline).parseOutline(".a\n....b\n.....c\n..d\n.....e", false, null);
        int[] depths = new int[items.size()];
        for (int i = 0; i < depths.length; i++) depths[i] = items.get(i).getDepth();
        assertArrayEquals(new int[] {0, 1, 2, 1, 2}, depths);
        assertEquals("4 5", items.get(3).getItemId() + " " + items.get(4).getItemId());
    }

    @Test
    public void newerFileVersionsAreRefused() {
        OutlineCodec.FileHeader header = new OutlineCodec.FileHeader();
        header.autoNumbering = true;
        // The header is set to true beforehand, so the next assert shows that a refused file still
        // resets it.
        assertNull(new OutlineCodec(outline).parseOutline("VERSION=3.0\n.a\n", true, header));
        assertTrue(!header.autoNumbering);
    }

    @Test
    public void taggedTextReadsBackTheSameRows() {
        outline.selectAt(1);
        outline.setTextOfSelectedItem("<node>\nquoted");                   // a line that looks like a tag
        OutlineTextCodec codec = new OutlineTextCodec(outline);
        // The result starts with a depth-0 row named after the document title, with the original
        // rows one level deeper and a title's line feed shown as " / ".
        String text = codec.serialize(rows(), "<App version 1>", "Doc");
        List<OutlineItem> items = codec.parse(text);
        assertEquals("0|Doc|;1|.|body\\ text;2|a\\b / c|<node>\nquoted;1|second root|;", titlesAndDepths(items));
        // One block whose depth line is not a number makes the whole parse return null.
        assertNull(codec.parse("<App>\n<node>\ntitle\nnot a depth\n<end node> 5P9i0s8y19Z\n"));
        int lastId = outline.getLastId();
        // Parsed rows get ids above the outline's last id, so adding them cannot clash with rows
        // already there.
        for (OutlineItem item : items) assertTrue(item.getItemId() > lastId);
        assertNotEquals(items.get(0).getItemId(), items.get(1).getItemId());
    }

    private static String titlesAndDepths(List<OutlineItem> items) {
        StringBuilder sb = new StringBuilder();
        for (OutlineItem item : items) sb.append(item.getDepth()).append('|').append(item.getTitle()).append('|').append(item.getText()).append(';');
        return sb.toString();
    }

    @Test
    public void bothOpmlFormatsReadBackTheSameRows() {
        String titles = new OpmlTitleTextFormat(outline).exportOpml(rows(), "Doc", "UTF-8");
        // In OPML the document title does not become a row, unlike the tagged text, and a line
        // feed in a title stays as it is.
        assertEquals("0|.|body\\ text;1|a\\b\nc|;0|second root|;", titlesAndDepths(new OpmlTitleTextFormat(outline).importOpml(titles)));
        String notes = new OpmlTextNoteFormat(outline).exportOpml(rows(), "Doc", "UTF-8");
        assertEquals("0|.|body\\ text;1|a\\b\nc|;0|second root|;", titlesAndDepths(new OpmlTextNoteFormat(outline).importOpml(notes)));
    }
}
