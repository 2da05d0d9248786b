/*
 * Converts between an outline, held as a list of OutlineItem, and its text form. In the text, each
 * line starting with a dot begins an item: its dot count gives the depth, and the lines that
 * follow, up to the next such line, are its body. The file form adds a header of KEY=VALUE lines
 * before the first item and a tab-separated attribute block after each title; the display form has
 * neither. parseOutline reads the header first and stores it in currentHeader, which parseItem
 * then checks to decide whether titles need unescaping, so parseItem depends on that call order
 * when attributes are read. writeHeader and formatLine produce the forms that parseHeader and
 * parseItem read back.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutlineCodec {

    public OutlineCodec(OutlineView view) {
        this.outlineView = view;
        this.currentHeader = null;
    }

    // 最大のitemIdを得る
    private int maxItemId(List<OutlineItem> items) {
        // Starts at 0, so when no id is positive the result is 0 and new ids begin at 1.
        int maxId = 0;

        for(int index=0; index<items.size(); index++) {
            int itemId = items.get(index).getItemId();
            if( maxId < itemId ) {
                maxId = itemId;
            }
        }
        return maxId;
    }

    // 1つのアイテムをラインにする
    private String formatLine(OutlineItem item) {
        String title = item.getTitle();

        title = escapeText(title);
        // One dot more than the depth: depth 0 gives "." and depth 2 gives "...".
        String line = StringUtils.repeat(".", item.getDepth() + 1) + title;
        StringBuffer buff = new StringBuffer();

        if( item.getMark() ) {
            buff.append('1');
        } else {
            buff.append('0');
        }
        buff.append(',');

        buff.append(item.getColorString());
        buff.append(',');

        if( item.getCheck() ) {
            buff.append('1');
        } else {
            buff.append('0');
        }
        buff.append(',');

        if( item.getStrikeOut() ) {
            buff.append('1');
        } else {
            buff.append('0');
        }
        buff.append(',');

        // The attribute block is mark, color, check, strike-out and item id joined by commas. An
        // item at depth 1 titled Plan, marked, not checked, not struck out, with id 7 gives
        // "..Plan", a tab, then "1,<color>,0,0,7", where <color> is the text from getColorString.
        buff.append(item.getItemId());

        line += "\t" + buff.toString();

        // その他のブロックを追加
        String otherBlock = item.getOtherBlock();
        // Any extra block is appended after another tab, and parseItem reads it back as everything
        // after the second field.
        if( 0 < otherBlock.length() ) {
            line += "\t" + otherBlock;
        }

        return line;
    }

    // 行データからOutlineItemに変換する
    private OutlineItem parseItem(String line, String body, boolean extended) {
        String dest[] = line.split("\t");

        String title = dest[0]; 

        // 深さ
        int depth = StringUtils.countLeadingDots(title);
        // Dot count minus one, mirroring formatLine: "...Item" gives depth 2.
        depth -= 1;

        // 先頭のドットを削除
        title = StringUtils.removeLeadingDots(title);
        // Only titles from files of version 2.0 or later are unescaped; currentHeader must already
        // be set by parseOutline whenever extended is true.
        if( true == extended && 2.0f <= currentHeader.version ) {
            title = unescapeText(title);
        }
        String atb = "";
        String otherBlock = "";
        if( true == extended ) {
            // 属性
            if( 2 <= dest.length ) {
                atb = dest[1];
            }
            // その他のブロックを取得
            if( 3 <= dest.length ) {
                // Fields after the attribute block are joined again with tabs, so tabs inside the
                // extra block survive the split.
                for( int index=2; index<dest.length; index++ ) {
                    if( 0 < otherBlock.length() ) otherBlock += "\t";
                    otherBlock += dest[index];
                }
            }
        }

        // アイテムを生成
        OutlineItem item = new OutlineItem(outlineView.getContext(), outlineView, -1);
        // Refresh is suspended while all fields are set and resumed once at the end.
        item.suspendRefresh();
        item.setTitle(title);
        item.setText(body);
        item.setDepth(depth);

        if( extended ) {
            item.setOtherBlock(otherBlock);
    
            if( 0 < atb.length() ) {
                String atbs[] = atb.split(",");
                for( int index=0; index<atbs.length; index++ ) {
                    // Field positions match the order in formatLine; fields past the fifth are
                    // ignored, and an empty color field keeps the item's default color.
                    switch(index) {
                    case 0:
                        // マーク
                        item.setMark(atbs[index].equals("1"));
                        break;
                    case 1:
                        // 色
                        if( 0 < atbs[index].length() ) {
                            item.setColor(atbs[index]);
                        }
                        break;
                    case 2:
                        // チェック
                        item.setCheck(atbs[index].equals("1"));
                        break;
                    case 3:
                        // 取り消し線
                        item.setStrikeOut(atbs[index].equals("1"));
                        break;
                    case 4:
                        // アイテムID
                        try {
                            // If the id is not a number, the item keeps the id given at
                            // construction, and parseOutline later assigns a fresh id to any item
                            // whose id is below zero.
                            item.setItemId(Integer.parseInt(atbs[index]));
                        } catch(NumberFormatException numberError) {
                            // 不正なIDは無視する
                        }
                        break;
                    }
                }
            }
        }
        item.resumeRefresh();

        return item;
    }

    // ＝で分解
    // 戻り： [0]=名前 [1]=値
    // ＝が無い場合は[0]=XXXXX [1]="" を返す
    private String[] splitKeyValue(String line) {
        String dest[] = null;

        if( line.indexOf("=") < 0 ) {
            dest = new String[2];
            dest[0] = line;
            dest[1] = "";
        } else {
            // split breaks the line at every "=" and drops trailing empty strings, so "A=" yields
            // only ["A"] and "A=B=C" yields the value "B"; only the value is trimmed.
            dest = line.split("=");

            if( 2 <= dest.length ) {
                dest[1] = dest[1].trim();
            }
        }

        return dest;
    }

    // 文字列をエスケープ解除
    private String unescapeText(String text) {
        // Undoes the leading space that escapeText adds: " .x" becomes ".x".
        if( 1 < text.length() && text.charAt(0) == ' ' && text.charAt(1) == '.' ) {
            text = text.substring(1, text.length());
        }

        // Each character is held in lastch and appended one step later, so a backslash can be
        // combined with the character after it.
        char lastch = '\0';
        StringBuffer buff = new StringBuffer();

        for( int index=0; index<text.length(); index++ ) {
            char ch = text.charAt(index);

            if( lastch == '\\' ) {
                // A backslash followed by n becomes a newline, and a doubled backslash becomes one
                // backslash; any other character after a backslash is dropped together with the
                // backslash. Tracing a, backslash, n, b: a is held and then appended when the
                // backslash arrives; the n turns the held backslash into a newline, which is
                // appended; b is held and appended after the loop, giving a, newline, b.
                switch(ch) {
                case 'n':
                    lastch = '\n';
                    break;
                case '\\':
                    break;
                default:
                    lastch = '\0';
                    break;
                }
                // Clearing ch means the consumed character is not held for the next step.
                ch = '\0';
            }
            if( lastch != '\0' ) {
                buff.append(lastch);
            }
            lastch = ch;
        }
        if( lastch != '\0' ) {
            buff.append(lastch);
        }

        return buff.toString();
    }

    // 文字列をエスケープ
    private String escapeText(String text) {
        if( text.length() == 0 ) return text;
        // A leading space keeps a title that starts with a dot from adding to the depth count when
        // the line is read back.
        if( text.charAt(0) == '.' ) { text = " " + text; }
        // Backslashes are doubled first, so the backslashes added for newlines on the next line
        // are not doubled as well.
        text = text.replaceAll("\\\\", "\\\\\\\\");
        text = text.replaceAll("\n", "\\\\n");
        return text;
    }

    // 表示用のテキストに変換する
    public String toDisplayText(List<OutlineItem> items, int newlineMode) {
        StringBuffer buff = new StringBuffer();

        // 処理
        for(int index=0; index<items.size(); index++) {
            OutlineItem item = items.get(index);
            // A newline in a title would split it across lines, so each one becomes a space.
            String title = item.getTitleToShow().replaceAll("\n", " ");
            if( StringUtils.substringAt(title, 0, 1).equals(".") ) {
                title = " " + title;
            }
            String line = StringUtils.repeat(".", item.getDepth() + 1) + title;

            String body = item.getText();
            if( StringUtils.substringAt(body, 0, 1).equals(".") ) {
                body = " " + body;
            }
            // A body line starting with a dot would be read as a new item, so each such line,
            // including the first, gets a leading space.
            body = body.replace("\n.", "\n .");

            if( 0 < buff.length() ) {
                buff.append("\n");
            }
            buff.append(line);

            if( 0 < body.length() ) {
                buff.append("\n" + body);
            }
        }

        String text = buff.toString();

        // Modes 0, 1 and 2 are passed to TextUtils.convertNewlines; any other value returns the
        // text unconverted.
        switch(newlineMode) {
        case 0:
            text = TextUtils.convertNewlines(text, 0);
            break;
        case 1:
            text = TextUtils.convertNewlines(text, 1);
            break;
        case 2:
            text = TextUtils.convertNewlines(text, 2);
            break;
        }
        return text;
    }

    // ファイル用のテキストに変換する
    public String toFileText(List<OutlineItem> items, FileHeader header ) {
        StringBuffer buff = new StringBuffer();

        if( null != header ) {
            // writeHeader ends with a newline and the check below adds another, so a blank line
            // separates the header from the first item.
            buff.append(writeHeader(header));
        }

        // 処理
        for(int index=0; index<items.size(); index++) {
            OutlineItem item = items.get(index);

            String line = formatLine(item);
            String body = item.getText();
            if( StringUtils.substringAt(body, 0, 1).equals(".") ) {
                body = " " + body;
            }
            body = body.replace("\n.", "\n .");

            if( 0 < buff.length() ) {
                buff.append("\n");
            }
            buff.append(line);

            if( 0 < body.length() ) {
                buff.append("\n" + body);
            }
        }

        return buff.toString();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    // ファイルヘッダー
    public static class FileHeader implements Serializable {
        float version;              // ファイルのバージョン
        boolean autoNumbering;      // 自動番号付けモード
        /**
         * body keeps the raw header text so that unknown keys survive a load and save.
         */
        String  body;               // ヘッダー内容。（保存するときに使う）

        // コンストラクタ
        public FileHeader() {
            version = 0;
            autoNumbering = false;
            body = "";
        }
        void reset() {
            version = 0;
            autoNumbering = false;
            body = "";
        }
        void copyFrom(FileHeader src) {
            version = src.version;
            autoNumbering = src.autoNumbering;
            body = src.body;
        }
    }

    // ファイルヘッダーをテキストに変換
    public String writeHeader(FileHeader header) {
        // The VERSION and HO:AUTO_NUMBERING lines are blanked below and written fresh at the top,
        // and the version written is always the built-in one, so an older file is saved as version
        // 2.0. Other lines keep their order, and empty lines are dropped.
        String dest[] = header.body.split("\n");

        // バージョンを追加
        String version = "VERSION=" + Float.toString(builtinVersion);
        String autoNumbering = "HO:AUTO_NUMBERING=";
        if( header.autoNumbering ) {
            autoNumbering += "ON";
        } else {
            autoNumbering += "OFF";
        }
        for( int index=0; index<dest.length; index++ ) {
            String[] kv = splitKeyValue(dest[index]);
            if( null == kv || kv.length <= 0 ) {
                continue;
            }
            if( "VERSION".equals(kv[0]) ) {
                dest[index] = "";
                continue;
            }
            if( "HO:AUTO_NUMBERING".equals(kv[0]) ) {
                dest[index] = "";
                continue;
            }
        }

        StringBuffer buff = new StringBuffer();

        buff.append(version + "\n");
        buff.append(autoNumbering + "\n");

        for(int index=0; index<dest.length; index++) {
            if( 0 < dest[index].length() ) {
                buff.append(dest[index] + "\n");
            }
        }
        return buff.toString();
    }

    // テキストからリストに変換
    // 戻り：null を返した時には異常
    public List<OutlineItem> parseOutline(String text, boolean withAttributes, FileHeader header) {

        // 改行コードの統一
        text = TextUtils.convertNewlines(text, 0);

        if( true == withAttributes ) {
            // ファイルヘッダーを解析
            FileHeader currentHeader = parseHeader(text);
            this.currentHeader = currentHeader;

            // Only the integer part of the version is compared, so version 2.5 is accepted, while
            // 3.0 returns null and resets the caller's header.
            if( builtinVersion < (int)currentHeader.version ) {
                // ファイルのバージョンが進んでいる
                //       null を返すことで処理しない
                if( null != header ) header.reset();
                return null;
            }

            if( null != header ) header.copyFrom(currentHeader);
        } else {
            if( null != header ) header.reset();
        }

        // 開始タグを検索する
        Pattern pattern = Pattern.compile( "^\\..*$", Pattern.MULTILINE );
        // Matches every line that begins with a dot; each match starts an item.
        Matcher matcher = pattern.matcher(text);
        List<OutlineItem> items = new ArrayList<OutlineItem>();

        matcher.reset();
        boolean isFound = false;
        int lastPos = 0;
        String lastNode = "";
        int lastDepth = 0;

        // Each match closes the item begun by the previous match, whose body is the text between
        // that title line and this one. Text before the first match, which is the header, never
        // becomes part of any item.
        while( matcher.find() ) {
            if( isFound == false ) {
                isFound = true;

                lastNode = matcher.group();
                lastPos = matcher.end();
                // The first title line may be the last line of the text, so the newline is skipped
                // only if it is present.
                if( StringUtils.substringAt(text, lastPos, 1).equals("\n") ) {
                    lastPos += 1;
                }
                continue;
            }
            // アイテムの取得
            OutlineItem item = parseItem(lastNode, StringUtils.clampedSubstring(text, lastPos, matcher.start()-1), withAttributes);

            // 連続して深さが2進むものは深さを1に抑止
            int depth = item.getDepth();
            // A depth jump of two or more is clamped to one level below the previous item, so
            // depths 0 then 3 become 0 then 1.
            if( lastDepth + 2 <= depth ) {
                lastDepth += 1;
                item.setDepth(lastDepth);
            }
            items.add(item);

            lastNode = matcher.group();
            lastPos = matcher.end() + 1;
            lastDepth = item.getDepth();
        }
        // With no item lines, an empty list is returned and no ids are assigned.
        if( isFound == false ) {
            // １行もない
            return items;
        }
        // 最後のアイテムの取得
        OutlineItem item = parseItem(lastNode, StringUtils.clampedSubstring(text, lastPos, text.length()), withAttributes);

        int depth = item.getDepth();
        if( lastDepth + 2 <= depth ) {
            depth = lastDepth + 1;
            item.setDepth(depth);
        }
        items.add(item);

        // IDが無いものにIDをつける
        int mid = maxItemId(items);
        for(int index=0; index<items.size(); index++) {
            if( items.get(index).getItemId() < 0 ) {
                OutlineItem item2 = items.get(index);
                item2.setItemId( ++mid );
            }
        }

        return items;
    }

    // ファイルのヘッダーを解析する
    public FileHeader parseHeader(String text) {
        // 開始タグを検索する
        Pattern pattern = Pattern.compile( "^\\.", Pattern.MULTILINE );
        Matcher matcher = pattern.matcher(text);

        FileHeader header = new FileHeader();

        if( matcher.find() ) {
            // The header is everything before the first line starting with a dot; if there is no
            // such line, body stays empty and every field keeps its default.
            header.body = text.substring(0, matcher.start());

            String[] dest = header.body.split("\n");
            for( int index=0; index<dest.length; index++ ) {
                String[] kv = splitKeyValue(dest[index]);
                if( null == kv || kv.length < 2 ) {
                    continue;
                }
                if( "VERSION".equals(kv[0]) ) {
                    try {
                        // A version that cannot be parsed becomes 0.
                        header.version = Float.parseFloat(kv[1]);
                    } catch(NumberFormatException numberError) {
                        //  version を 0 にして返す。
                        header.version = 0;
                    }
                    continue;
                }
                if( "HO:AUTO_NUMBERING".equals(kv[0]) ) {
                    // Only the exact value ON turns auto numbering on; any other value leaves it
                    // false.
                    if( "ON".equals(kv[1]) ) {
                        header.autoNumbering = true;
                    }
                    continue;
                }
            }
        }
        return header;
    }

    private OutlineView outlineView;
    private FileHeader currentHeader;

    /**
     * Written as VERSION by writeHeader and used by parseOutline as the highest version it
     * accepts.
     */
    private static final float builtinVersion = (float)2.0;  // 現在のバージョン
}
