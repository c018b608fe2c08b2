package com.dorrovio.porokello.host;

import android.app.Activity;

import com.dorrovio.porokello.activity.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the LAUNCHER activity on a device whose host grants the manifest's
 * permissions and binds the app's services, lets the start screen's 4 s pass, and shows where
 * the app lands: the screen's texts on the output and a PNG (-Dscreen, default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.freshProcess();
        Host.device();
        Activity screen = Robolectric.buildActivity(AdActivity.class).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName());
        Host.passTime(4000);
        Activity next = Host.follow(screen);
        if (next != null) {
            screen = next;
            Host.passTime(1000);
        }
        System.out.println("== " + screen.getClass().getSimpleName());
        System.out.print(Host.screenText(screen));
        String path = System.getProperty("screen", "target/screen.png");
        Host.writePng(screen, path);
        System.out.println("== screen written to " + path);
    }
}
