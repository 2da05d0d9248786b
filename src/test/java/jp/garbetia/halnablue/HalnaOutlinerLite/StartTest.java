package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsOutlineWithNewDocument() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        OutlineView outline = activity.findViewById(R.id.outline_outlineView);
        assertNotNull(outline);
        assertEquals(1, outline.getItemCount());
        assertEquals("Outliner Lite", activity.getTitle().toString());
    }
}
