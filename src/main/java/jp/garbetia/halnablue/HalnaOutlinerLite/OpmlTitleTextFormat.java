/*
 * Converts a flat list of outline items to and from OPML, with each item's shown title in the
 * "title" attribute and its body in "text". Export rebuilds a tree from the item depths and writes
 * it recursively under opml/body. Import turns every outline element, in document order, into a
 * flat item whose depth comes from the XML nesting, creating items through the OutlineView passed
 * to the constructor. Failures in serializing or parsing return null instead of partial output.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class OpmlTitleTextFormat {
    private class OpmlTitleNode {
        String title;
        String note;

        /**
         * Children in insertion order; the root instance is only a container and is not written.
         */
        List<OpmlTitleNode> children = new ArrayList<OpmlTitleNode>();
    }

    private OutlineView outlineView = null;

    /**
     * Emits an outline element and recursively everything below it, so each XML nesting level is
     * one outline level. "title" is always written; "text" only for a non-empty note, which import
     * then reads as "".
     */
    private void writeNode(org.xmlpull.v1.XmlSerializer serializer, OpmlTitleNode node) throws IOException {
        serializer.startTag(null, "outline");
        serializer.attribute(null, "title", node.title);
        if(0 < node.note.length()) {
            serializer.attribute(null, "text", node.note);
        }

        for(int i = 0; i < node.children.size(); ++i) {
            writeNode(serializer, node.children.get(i));
        }

        serializer.endTag(null, "outline");
    }


    public OpmlTitleTextFormat(OutlineView outlineView) {
        this.outlineView = outlineView;
    }

    public String exportOpml(List<OutlineItem> items, String docTitle, String encoding) {
        // With no items, null is returned rather than a document with an empty body.
        if(0 == items.size()) {
            return null;
        }

        StringWriter writer_sw = new StringWriter();
        org.xmlpull.v1.XmlSerializer serializer = new org.kxml2.io.KXmlSerializer();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        // 木構造の作成
        OpmlTitleNode root = new OpmlTitleNode();
        for(int i = 0; i < items.size(); ++i) {
            OutlineItem item = items.get(i);

            // ツリーに追加
            OpmlTitleNode node = new OpmlTitleNode();

            // The generated title is used for untitled items, so after a round trip such an item
            // has a stored title.
            node.title = item.getTitleToShow(); // 自動タイトルを設定
            node.note = item.getText(); // 実際のノートをテキストとして格納

            // The parent is found by following the most recent (last) child at each level, for at
            // most depth levels. When a level has no children yet, the walk stops and the node
            // goes under the deepest node reached. Example: depths 0, 1, 1 — both depth-1 items
            // become children of the depth-0 item.
            int depth = item.getDepth();
            OpmlTitleNode node_current = root;

            // 現在のツリー階層へ
            int temp = 0;
            while (depth > temp) {
                int children_num = node_current.children.size();
                if (children_num > 0) {
                    node_current = node_current.children.get(children_num - 1);
                } else {
                    break;
                }
                ++temp;
            }
            node_current.children.add(node);
        }

        // OPML 書き込み
        try {
            serializer.setOutput(writer_sw);
            serializer.startDocument(encoding, null);
            serializer.startTag(null, "opml");
            serializer.attribute(null, "version", "2.0");
            serializer.startTag(null, "head");
            serializer.startTag(null, "title");
            serializer.text(docTitle);
            serializer.endTag(null, "title");
            serializer.endTag(null, "head");
            serializer.startTag(null, "body");

            // Top-level items are the root's children and go directly inside body.
            for (int i = 0; i < root.children.size(); ++i) {
                writeNode(serializer, root.children.get(i));
            }

            serializer.endTag(null, "body");
            serializer.endTag(null, "opml");
            serializer.endDocument();
            serializer.flush();
        } catch (IllegalArgumentException e) {
            try {
                writer_sw.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return null;
        } catch (IllegalStateException e) {
            try {
                writer_sw.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            try {
                writer_sw.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return null;
        }

        // The string is taken before the writer is closed.
        String result = writer_sw.toString();

        try {
            writer_sw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public List<OutlineItem> importOpml(String xml) {
        StringReader reader_sr = new StringReader(xml);
        org.xmlpull.v1.XmlPullParser parser = Xml.newPullParser();

        List<OutlineItem> items = new ArrayList<OutlineItem>();

        try {
            parser.setInput(reader_sr);
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            int eventType = parser.getEventType();
            // Each outline start tag at any depth yields one item, so the list is in pre-order,
            // matching the order export writes.
            while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                if(eventType == org.xmlpull.v1.XmlPullParser.START_TAG && "outline".equals(parser.getName())) {
                    // 各ノード
                    String ts;

                    ts = parser.getAttributeValue(null, "title");
                    String new_title = (ts != null)? ts: "";

                    ts = parser.getAttributeValue(null, "text");
                    String new_text = (ts != null)? ts: "";

                    // Parser depth counts opml and body, so an outline directly in body (depth 3)
                    // becomes depth 0. Anything shallower goes negative and is clamped to 0 by
                    // setDepth.
                    int depth = parser.getDepth() - 3;

                    OutlineItem item = outlineView.createItem();
                    // Batching the setters between suspendRefresh and resumeRefresh gives a single
                    // redraw per item.
                    item.suspendRefresh();
                    item.setTitle(new_title);
                    item.setText(new_text);
                    item.setDepth(depth);
                    item.resumeRefresh();
                    items.add(item);
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            // On a parse error the partially built list is dropped and null is returned.
            reader_sr.close();
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            reader_sr.close();
            e.printStackTrace();
            return null;
        }

        reader_sr.close();
        return items;
    }
}
