package jdj.app.dondepedimos;

import static jdj.app.dondepedimos.AppHelper.startApp;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jdj.app.dondepedimos.activities.HomeActivity;
import jdj.app.dondepedimos.entities.Ciudad;

/**
 * Starts the app as Android does, in Robolectric, against the web service's stand-in: the
 * manifest's launcher activity, then the screen it opens. Prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        HomeActivity home = startApp();

        System.out.println("Home screen, version " + ((TextView) home.findViewById(R.id.version)).getText());
        Spinner ciudades = home.findViewById(R.id.ciudadesSpinner);
        for (int i = 0; i < ciudades.getCount(); i++) {
            String marca = i == ciudades.getSelectedItemPosition() ? "(*) " : "    ";
            System.out.println(marca + ((Ciudad) ciudades.getItemAtPosition(i)).getNombre());
        }
    }
}
