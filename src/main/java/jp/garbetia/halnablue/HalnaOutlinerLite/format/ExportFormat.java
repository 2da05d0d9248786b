/*
 * Export formats; Settings persists the position of each constant as an integer.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite.format;

public enum ExportFormat {
	Treepad, OPML1, OPML2, WzMemo, Text
}
