/*
 * Plain Serializable record of the open outline's file: its name, format code, charset, line feed
 * code and storage kind, with defaults for a new document.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import java.io.Serializable;

/**
 * The file behind the current outline. fileType: 0 new, 1 native, 2 dotted, 3 CSV, 4 OPML,
 * 5 tagged text.
 */
public class FileState implements Serializable {
    /**
     * Full path or content URI, as FileDisplayUtil reports it; "" for a new document.
     */
    public String fileName = "";
    public int fileType = 0;
    public String charset = "UTF-8";
    public int lineFeed = 0;
    public int ordinalType = 0;
}
