/*
 * The start here, where Robolectric is the host: Android's launcher intent starts MainActivity,
 * with the media-provider stand-in registered, and the loaded page is printed.
 * mvn -q test -Dtest=Start
 */
package es.lanlara.libre;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Robolectric.setupContentProvider(MediaStand.class, "media");
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("es.lanlara.libre");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        System.out.println(a.getPackageName() + " " + a.getTitle() + ": " + shadowOf(a.web).getLastLoadedUrl());
    }
}
