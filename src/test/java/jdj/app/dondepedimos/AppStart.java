package jdj.app.dondepedimos;

import static jdj.app.dondepedimos.AppHelper.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jdj.app.dondepedimos.activities.HomeActivity;
import jdj.app.dondepedimos.entities.Ciudad;

/**
 * Starts the app as Android does, in Robolectric, against the web service's stand-in: the
 * manifest's launcher activity, then the screen it opens. Prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        server();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        HomeActivity home = follow(splash, HomeActivity.class);

        System.out.println("Home screen, version " + ((TextView) home.findViewById(R.id.version)).getText());
        Spinner ciudades = home.findViewById(R.id.ciudadesSpinner);
        for (int i = 0; i < ciudades.getCount(); i++) {
            String marca = i == ciudades.getSelectedItemPosition() ? "(*) " : "    ";
            System.out.println(marca + ((Ciudad) ciudades.getItemAtPosition(i)).getNombre());
        }
    }
}
