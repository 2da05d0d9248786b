/*
 * Single-method listener that receives a changed boolean value.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

public interface BooleanCallback {
    void onChanged(boolean b);
}
