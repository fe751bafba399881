package com.bellevo.romancingboki;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and prints its screen; each item of -Dtap (comma-separated) taps the view that
 * shows that text, or presses the back key for BACK, and prints the screen again. Not a test:
 * surefire's default run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    @Test
    public void play() {
        Device device = new Device();
        print(device, "start");
        // Without -Dtap, only the start screen prints.
        String taps = System.getProperty("tap", "");
        for (String tap : taps.split(",")) {
            // Empty items, as from a trailing comma, are skipped.
            if (tap.trim().isEmpty()) {
                continue;
            }
            if (tap.trim().equals("BACK")) {
                device.back();
            } else {
                device.tap(tap.trim());
            }
            print(device, tap.trim());
        }
    }

    private static void print(Device device, String step) {
        System.out.println("== " + step + " (" + device.current.getClass().getSimpleName() + ")");
        for (String text : device.screen()) {
            // A text with several lines prints on one line, with " / " between them.
            System.out.println("  " + text.replace("\n", " / "));
        }
    }
}
