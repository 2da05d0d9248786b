/*
 * Replaces Robolectric's AbsSpinner shadow so that setSelection runs the framework's own method,
 * and onItemSelected comes at the next layout rather than inside the call. realSpinner is the
 * spinner being shadowed. Calling realSpinner.setSelection directly would come back into this
 * shadow and recurse, so the call goes through a reflector whose @Direct method reaches the
 * framework code.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own spinner shadow calls onItemSelected inside setSelection; a device calls it at
 * the next layout. The file screens select their spinners in onCreate, before their folder is
 * known, so they are run here as a device runs them.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinnerShadow extends ShadowAdapterView {
    @RealObject
    private AbsSpinner realSpinner;

    @Implementation
    protected void setSelection(int position) {
        reflector(SpinnerReflector.class, realSpinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
