/*
 * Converts an outline between its item list and a tagged plain-text form. serialize writes a
 * header line and then one block per item: an opening node line, the title, the depth and the text
 * if there is one, closed by a fixed end line. parse skips the header, finds each block with two
 * regexes and passes its body to parseNode, which builds the item through the view. A malformed
 * text makes parse return null rather than a partial list.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutlineTextCodec {
    /**
     * Used only as the factory for new items while parsing.
     */
    private OutlineView view;

    public OutlineTextCodec(OutlineView v) {
        view = v;
    }

    /**
     * The body is the title line, then the depth line, then an optional text that may span many
     * lines. For example, "Plan\n2\nbuy\nmilk" gives title "Plan", depth 2 and text "buy\nmilk".
     * Returns null when there is no newline or the depth is not an integer.
     */
    private OutlineItem parseNode(String title, String s) {
        try {
            int textStart, depthStart, depthEnd;

            depthStart = s.indexOf("\n");
            if (depthStart < 0) {
                return null;
            }

            title = s.substring(0, depthStart);
            textStart = depthStart + 1;

            depthEnd = s.indexOf("\n", textStart);
            int depth;
            String text = "";
            if (depthEnd < 0) {
                depth = Integer.parseInt(s.substring(textStart, s.length()));
            } else {
                depth = Integer.parseInt(s.substring(textStart, depthEnd));
                text = s.substring(depthEnd + 1, s.length());
            }

            final OutlineItem newItem = view.createItem();
            newItem.suspendRefresh();
            newItem.setText(text);
            newItem.setTitle(title);
            newItem.setDepth(depth);
            newItem.resumeRefresh();
            return newItem;
        } catch (Exception e) {
            // malformed node
        }

        return null;
    }

    public String serialize(List<OutlineItem> views, String appName, String workflowyTitle) {
        // An empty list gives null, not a header alone.
        if (views.size() == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        boolean hasMultipleRoot = false;
        sb.append("<" + appName + ">\n");

        int rootCount = 0;
        for (int i=0;i<views.size();i++) {
            if (views.get(i).getDepth() == 0) {
                rootCount++;
            }
        }
        // With several depth-0 items, a synthetic root titled workflowyTitle is written at depth 0
        // and every item is pushed one level down. For example, depths 0,1,0 become a root at 0
        // followed by 1,2,1.
        if (1 < rootCount) {
            hasMultipleRoot = true;
        }
        if (hasMultipleRoot) {
            sb.append("<node>\n");
            sb.append(workflowyTitle + "\n");
            sb.append(String.valueOf(0) + "\n");
            sb.append("<end node> 5P9i0s8y19Z\n");
        }

        for (int i=0;i<views.size();i++) {
            final OutlineItem ite = views.get(i);
            String title = ite.getTitleToShow();
            // The title must stay on one line, because parseNode takes the first line of a body as
            // the title.
            title = title.replaceAll("\n", " / ");
            String text = ite.getText();
            int depth = ite.getDepth();

            sb.append("<node>\n");
            sb.append(title + "\n");
            if (hasMultipleRoot) {
                depth++;
            }
            sb.append(String.valueOf(depth) + "\n");

            // An empty text writes no line, so the body ends at the depth line and parseNode reads
            // the text as "".
            if (!text.isEmpty()) {
                sb.append(text + "\n");
            }
            
            sb.append("<end node> 5P9i0s8y19Z\n");
        }

        return sb.toString();
    }

    public List<OutlineItem> parse(String s) {
        List<OutlineItem> views = new ArrayList<OutlineItem>();
        String text = TextUtils.convertNewlines(FileDisplayUtil.skipLeading(s, 0), 0);

        // 最初のタグの行を読み飛ばす
        int firstTagEndPos = text.indexOf("\n");
        // A text with no newline, or whose only newline is its last character, has no nodes and
        // yields null.
        if (firstTagEndPos < 0 || firstTagEndPos == text.length() - 1) {
            return null;
        }

        text = text.substring(firstTagEndPos + 1, text.length());

        // 行頭の <node> タグ
        Pattern nodeOpenTagPattern = Pattern.compile("^<node>.*\n", Pattern.MULTILINE);
        // ノード終端の行
        Pattern nodeCloseTagPattern = Pattern.compile("\n<end node> 5P9i0s8y19Z.*\n", Pattern.MULTILINE);

        Matcher nodeOpenTagMatcher = nodeOpenTagPattern.matcher(text);
        Matcher nodeCloseTagMatcher = nodeCloseTagPattern.matcher(text);
        boolean error = false;

        int offset = 0;
        int lastLevel = 0;
        // Each search starts after the previous end line, so a line in an item's text that
        // begins with the node tag is not taken for the next node.
        while (nodeOpenTagMatcher.find(offset)) {
            int beginOfText = nodeOpenTagMatcher.start();
            
            String tag;
            try {
                tag = text.substring(offset, beginOfText);
            } catch (Exception e) {
                error = true;
                break;
            }
            
            int beginOfNode = nodeOpenTagMatcher.end();
            if (nodeCloseTagMatcher.find(beginOfNode)) {
                // The close pattern begins with the newline in front of the end line, so that
                // newline is left out of the body.
                int endOfText = nodeCloseTagMatcher.start();
                String node = null;
                try {
                    node = text.substring(beginOfNode, endOfText);
                } catch (Exception e) {
                    error = true;
                    break;
                }
                offset = nodeCloseTagMatcher.end();

                OutlineItem result = parseNode(tag, node);

                if (result != null) {
                    int currentLevel = result.getDepth();
                    // A node more than one level deeper than the previous one is lifted to one
                    // level below it. For example, depths 0,3,4 become 0,1,2.
                    if (1 < currentLevel - lastLevel) {
                        lastLevel++;
                        result.setDepth(lastLevel);
                    } else {
                        lastLevel = currentLevel;
                    }

                    views.add(result);
                } else {
                    error = true;
                    break;
                }
            } else {
                error = true;
                break;
            }
        }
        // Any malformed block or missing end line discards everything already parsed.
        if (error) {
            views = null;
        }

        return views;
    }
}
