package com.welvatia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start command. Opens the launcher activity in a fresh app under
 * Robolectric, plays the system's part for the services it starts, prints the track titles shown
 * and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Same start as launch() in the player tests.
        Android.service(AudioCacheService.class);
        Audioplayer_1603911319_bb0e3dd975 player = Robolectric.buildActivity(Audioplayer_1603911319_bb0e3dd975.class).setup().get();
        final RecyclerView grid = (RecyclerView) player.findViewById(R.id.grid);
        Android.until(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText());
        }
        View root = player.getWindow().getDecorView();
        // The decor view has its size only after setup; native graphics mode is needed for drawing
        // to give real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Fails if target/ does not exist relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
