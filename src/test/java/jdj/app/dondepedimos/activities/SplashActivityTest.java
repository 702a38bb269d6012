/*
 * Starts SplashActivity under Robolectric in three conditions: offline with no cached city list,
 * offline with one, online, and with WebServiceStub stopped. Each case checks the toast, whether
 * the activity finishes and which activity it starts next.
 */
package jdj.app.dondepedimos.activities;

import static jdj.app.dondepedimos.AppHelper.*;
import static org.junit.Assert.*;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void offlineOpensHomeOnlyWhenAnEarlierStartCachedTheCities() {
        offline();
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForToast("ERROR - Para el primer uso de la aplicación es necesario conexion a Internet.");
        assertTrue(first.isFinishing());
        assertNull(org.robolectric.Shadows.shadowOf(first).getNextStartedActivity());

        // The second launch differs from the first only in this one-city list cached under
        // "preferencias". Reaching HomeActivity while still offline therefore has to come from the
        // cache.
        cache(prefs("preferencias"), "listaCiudadesActivas", Collections.singletonList(ciudad("1", "Alpha")));
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(again.isFinishing());
        follow(again, HomeActivity.class);
    }

    @Test
    public void onlineCachesTheThreeListsAndOpensHome() {
        startApp();
        // AllCiudades returns every city and Activas only those whose ACTIVA flag is true in the
        // stub's data, so 3 of its 5 cities are active.
        assertEquals(3, cached("listaCiudadesActivas"));
        assertEquals(5, cached("listaAllCiudades"));
        assertEquals(12, cached("listaComercios"));
    }

    /**
     * An absent key falls back to "", which Gson parses to JsonNull. getAsJsonArray then throws
     * IllegalStateException instead of giving 0.
     */
    static int cached(String key) {
        return JsonParser.parseString(prefs("preferencias").getString(key, "")).getAsJsonArray().size();
    }

    @Test
    public void withTheServiceDownItSaysSoAndStays() {
        WebServiceStub.stop();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitForToast("Error al recuperar ciudades. Intente nuevamente mas tarde");
            assertFalse(splash.isFinishing());
            assertNull(org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity());
        } finally {
            // Brings the server back even when an assertion above fails, because the stub's state
            // is static and the other tests share it.
            server();
        }
    }
}
