package jdj.app.dondepedimos.activities;

import static jdj.app.dondepedimos.AppHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import jdj.app.dondepedimos.R;
import jdj.app.dondepedimos.entities.Ciudad;
import jdj.app.dondepedimos.entities.Comercio;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void offlineShowsTheCachedCitiesWithTheStoredOneSelected() {
        offline();
        cache(ciudadPrefs(), "listaCiudadesActivas", Arrays.asList(ciudad("1", "Alpha"), ciudad("2", "Beta")));
        ciudadPrefs().edit().putString("id_ciudad", "2").commit();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals("0.9.9.7", ((TextView) home.findViewById(R.id.version)).getText().toString());
        Spinner spinner = home.findViewById(R.id.ciudadesSpinner);
        assertEquals(2, spinner.getCount());
        assertEquals("Beta", ((Ciudad) spinner.getSelectedItem()).getNombre());
    }

    @Test
    public void offlineSearchFiltersTheCachedResultsOfTheCity() {
        offline();
        cache(ciudadPrefs(), "listaCiudadesActivas", Arrays.asList(ciudad("1", "Alpha"), ciudad("2", "Beta")));
        cache(ciudadPrefs(), "listaComercios", list(comercio("1", "Uno", "1", "pizza y empanadas"),
                comercio("2", "Dos", "1", "helados"), comercio("3", "Tres", "2", "pizza")));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((Spinner) home.findViewById(R.id.ciudadesSpinner)).setSelection(0);
        ((EditText) home.findViewById(R.id.busquedaInicial)).setText("pizza");
        home.findViewById(R.id.botonBusquedaInicial).performClick();

        Intent results = shadowOf(home).peekNextStartedActivity();
        List<Comercio> found = (List<Comercio>) results.getSerializableExtra("comercios");
        assertEquals(1, found.size());
        assertEquals("Uno", found.get(0).getNombre());
        assertEquals("1", ciudadPrefs().getString("id_ciudad", null));
        follow(home, ResultActivity.class);
    }

    @Test
    public void shareSendsTheAppText() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.fabHome).performClick();
        assertSharesTheApp(shadowOf(home).getNextStartedActivity());
    }

    static void assertSharesTheApp(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "la quiero compartir: https://play.google.com/store/apps/details?id=jdj.app.dondepedimos"));
    }
}
