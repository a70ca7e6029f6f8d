package net.solnemex.SolneMex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import net.solnemex.SolneMex.Host.AppTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start, as the Android host performs it, against the backend replacement: the launcher opens and
 * hands on to the first screen, whose visible texts go to target/screen.txt and whose picture goes to
 * target/screen.png. Run it with `mvn -B -ntp test -Dtest=StartApp` (the README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws IOException {
        Activity screen = launch();
        View root = screen.getWindow().getDecorView();
        String texts = screen.getClass().getSimpleName() + "\n" + screenText(root);
        Files.write(Paths.get("target", "screen.txt"), texts.getBytes(StandardCharsets.UTF_8));

        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(Paths.get("target", "screen.png").toFile())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.print(texts);
    }
}
