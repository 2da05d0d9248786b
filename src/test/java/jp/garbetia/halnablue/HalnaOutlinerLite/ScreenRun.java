/*
 * ScreenRun builds MainActivity at a fixed screen size, runs its posted work, then prints the
 * title and every visible text. It finally draws the decor view into a bitmap of its laid-out size
 * and writes that bitmap as a PNG.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does (MainActivity, in Robolectric with the stubs), prints the
 * texts the screen shows and writes target/screenshots/MainActivity.png. Run it with
 * mvn -q test -Dtest=ScreenRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRun {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Posted work is run first, so texts and drawing reflect the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // The size comes from layout. w360dp-h640dp at xhdpi (twice the base density) gives 720 by
        // 1280 pixels; a size of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/MainActivity.png");
        // mkdirs makes target/screenshots if it is not there; FileOutputStream would fail without
        // it.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getPath());
    }

    /**
     * The walk is depth first, so texts print in the order of the view tree.
     */
    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree, even children that are
        // visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
