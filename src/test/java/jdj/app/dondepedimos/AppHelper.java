/*
 * Static helpers the Robolectric tests share: they start WebServiceStub and drive the app from its
 * launcher to the home screen, cut the network, seed and read the app's preference files as Gson
 * JSON, and build sample cities and businesses. waitFor is how tests wait for background work,
 * running the main looper until a condition holds, and follow turns the activity another one
 * started into a running one.
 */
package jdj.app.dondepedimos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import jdj.app.dondepedimos.entities.Ciudad;
import jdj.app.dondepedimos.activities.HomeActivity;
import jdj.app.dondepedimos.entities.Comercio;
import webservice.WebServiceStub;

/** What the tests share: the network switch, the app's preferences and a wait on its tasks. */
public final class AppHelper {

    private AppHelper() {
    }

    /** The web service's stand-in, with the data in stubs/data. */
    public static void server() {
        try {
            // The data directory is resolved against the working directory; a startup failure
            // becomes an AssertionError so the test fails at once.
            WebServiceStub.start(Paths.get("stubs/data"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from the manifest's launcher activity, online, and goes on to the home screen it opens. */
    public static HomeActivity startApp() {
        // The server runs before the launcher is built, so the first requests it makes can reach
        // it.
        server();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher;
        try {
            launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // peek leaves the started intent in place for follow to consume.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return follow(splash, HomeActivity.class);
    }

    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app is expected to see itself offline; only
        // Robolectric's connectivity shadow changes.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The file HomeActivity, ResultActivity and Services share. */
    public static SharedPreferences ciudadPrefs() {
        return prefs(RuntimeEnvironment.getApplication().getString(R.string.ciudad_selected));
    }

    public static void cache(SharedPreferences prefs, String key, Object value) {
        // commit writes synchronously, so the value is in place before an activity built next
        // reads it.
        prefs.edit().putString(key, new Gson().toJson(value)).commit();
    }

    /** Runs the main looper, as Android does, until the app's background tasks make it true. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Running queued main-looper tasks delivers what background tasks posted; the
            // condition is checked after each pass and before the deadline, so one that turns true
            // on the last pass still succeeds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep gives background threads time between passes; the whole wait
                // gives up after 15 seconds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitForToast(String text) {
        // Only the latest toast counts, so if it already shows this text before the action the
        // wait passes at once.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts the activity that the given one asked for, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // This consumes the intent, so a second follow sees the next one started.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    public static Ciudad ciudad(String id, String nombre) {
        Ciudad ciudad = new Ciudad();
        ciudad.setId(id);
        ciudad.setNombre(nombre);
        return ciudad;
    }

    public static Comercio comercio(String id, String nombre, String ciudad, String servicios) {
        Comercio comercio = new Comercio();
        comercio.setId(id);
        comercio.setNombre(nombre);
        comercio.setCiudad(ciudad);
        comercio.setServicios(servicios);
        comercio.setDireccion("");
        // Phone is "4000" plus the id, so id "7" gives "40007".
        comercio.setTel("4000" + id);
        comercio.setTel2("");
        comercio.setCantLlamas("0");
        comercio.setCompCelular("");
        comercio.setPath_logo("http://servicios.example/dondepedimos/servicios/logo" + id + ".png");
        return comercio;
    }

    public static ArrayList<Comercio> list(Comercio... comercios) {
        ArrayList<Comercio> list = new ArrayList<>();
        java.util.Collections.addAll(list, comercios);
        return list;
    }
}
