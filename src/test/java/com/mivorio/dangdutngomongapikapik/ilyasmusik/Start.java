package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start: launches the player screen on the Robolectric host, prints what it shows
 * and writes target/screen.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * This prints rather than asserts, so it fails only if the launch or the screenshot throws.
     */
    @Test
    public void start() throws Exception {
        AppHost host = AppHost.launch();
        System.out.println("Title: " + host.title());
        for (String row : host.rows()) {
            System.out.println("Row: " + row);
        }
        System.out.println("Controls: " + host.controls());
        // NATIVE graphics mode on the class makes the screenshot hold rendered pixels.
        host.screenshot(new File("target/screen.png"));
        System.out.println("Screenshot: target/screen.png");
    }
}
