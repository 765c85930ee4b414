/*
 * NATIVE graphics mode makes Robolectric draw real pixels, which the screenshot needs. The
 * RunningApp rule has already waited for the first results, so the method can draw and print at
 * once.
 */
package jagy.smartpark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (see the README): starts the server replacement and the app on a device at
 * Tokyo Station, waits for the first search, saves a screenshot of the first screen to
 * target/smartpark-start.png and prints the list's rows. A run, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void start() throws Exception {
        System.out.println("Server replacement at " + app.server.url());

        // createBitmap throws on a zero width or height, so this relies on setup() having laid the
        // window out.
        View screen = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved from the working directory. The target folder must already
        // exist, or opening the file fails.
        File file = new File("target/smartpark-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());

        List<View> rows = RunningApp.rows(app.list());
        for (int i = 0; i < rows.size(); i++) {
            View row = rows.get(i);
            System.out.println("Row " + i + ": " + RunningApp.text(row, R.id.name) + " | " + RunningApp.text(row, R.id.cost)
                    + " | " + RunningApp.text(row, R.id.dist) + " | capacity " + RunningApp.text(row, R.id.capacity));
        }
    }
}
