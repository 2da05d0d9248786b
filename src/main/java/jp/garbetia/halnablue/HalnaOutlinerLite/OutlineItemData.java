/*
 * A plain serializable record of one outline item's state, used by OutlineItem and copied by
 * cloneData and copyFrom. The defaults describe an empty, visible, unmarked top-level item with
 * itemId -1.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import java.io.Serializable;

public class OutlineItemData implements Serializable {
    public String title = "";
    public String text = "";
    public int depth = 0;
    public int itemId = -1;
    public int treeStatus = 0;
    public boolean visible = true;
    public String otherBlock = "";
    public boolean mark = false;
    public boolean check = false;
    public boolean strikeOut = false;
    public String color = "";
}
