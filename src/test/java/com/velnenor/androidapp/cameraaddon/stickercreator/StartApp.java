package com.velnenor.androidapp.cameraaddon.stickercreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app as a launcher does and saves a PNG of each screen it reaches under
 * target/screens/. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppDriver driver = new AppDriver().saveScreensTo(new File("target/screens"));
        driver.launch();
    }
}
