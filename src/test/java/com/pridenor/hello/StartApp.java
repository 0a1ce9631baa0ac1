package com.pridenor.hello;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pridenor.hello.activities.LoadingActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * The README's start command: runs the app from its launcher screen against the server
 * replacement, follows the screens it opens, prints the visible text of the one it reaches and
 * saves a picture of it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity activity = launch(LoadingActivity.class, new Intent());
        while (activity.isFinishing()) {
            Intent intent = nextIntent();
            activity = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        }
        waitFor("the screen to settle", () -> true);
        String text = text(activity);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + "\n" + text);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(text.length() > 0);
    }
}
