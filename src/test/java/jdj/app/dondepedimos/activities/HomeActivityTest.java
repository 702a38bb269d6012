/*
 * Robolectric tests of the home screen: city spinner, search by button and keyboard, sharing, and
 * the suggest-a-business form, some offline from cached preferences and some online against
 * WebServiceStub through startApp. WebServiceStub's sugerencias list is static, so tests note its
 * size first and read only entries added after it. The helpers assertSharesTheApp, fillSuggestion
 * and sendOnceNamed are also used by ResultActivityTest.
 */
package jdj.app.dondepedimos.activities;

import static jdj.app.dondepedimos.AppHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jdj.app.dondepedimos.R;
import jdj.app.dondepedimos.entities.Ciudad;
import jdj.app.dondepedimos.entities.Comercio;
import jdj.app.dondepedimos.services.Services;
import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void offlineShowsTheCachedCitiesWithTheStoredOneSelected() {
        // Offline is set before the activity is built, so it works from the cached lists instead
        // of the service.
        offline();
        cache(ciudadPrefs(), "listaCiudadesActivas", Arrays.asList(ciudad("1", "Alpha"), ciudad("2", "Beta")));
        // The stored city id is expected to pick Beta, the second entry, as the selection.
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
        // Of these, only Uno is in city 1 and offers pizza: Dos is in city 1 but offers only
        // helados, and Tres offers pizza in city 2.
        cache(ciudadPrefs(), "listaComercios", list(comercio("1", "Uno", "1", "pizza y empanadas"),
                comercio("2", "Dos", "1", "helados"), comercio("3", "Tres", "2", "pizza")));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((Spinner) home.findViewById(R.id.ciudadesSpinner)).setSelection(0);
        ((EditText) home.findViewById(R.id.busquedaInicial)).setText("pizza");
        home.findViewById(R.id.botonBusquedaInicial).performClick();

        // peek, not get, so follow can still consume the intent below.
        Intent results = shadowOf(home).peekNextStartedActivity();
        List<Comercio> found = (List<Comercio>) results.getSerializableExtra("comercios");
        assertEquals(1, found.size());
        assertEquals("Uno", found.get(0).getNombre());
        // The search stores its city id in the shared preferences.
        assertEquals("1", ciudadPrefs().getString("id_ciudad", null));
        // Fails unless the started intent targets ResultActivity, then starts it with that intent.
        follow(home, ResultActivity.class);
    }

    @Test
    public void shareSendsTheAppText() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.fabHome).performClick();
        assertSharesTheApp(shadowOf(home).getNextStartedActivity());
    }

    static void assertSharesTheApp(Intent chooser) {
        // The share goes through a chooser that wraps the ACTION_SEND intent; endsWith lets any
        // text precede the store link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "la quiero compartir: https://play.google.com/store/apps/details?id=jdj.app.dondepedimos"));
    }

    static List<Comercio> resultsOpened(Activity from) {
        // Online results arrive after a background request, so the intent is waited for, then
        // consumed so the next search's intent is the one read.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return (List<Comercio>) shadowOf(from).getNextStartedActivity().getSerializableExtra("comercios");
    }

    static void select(Spinner spinner, String idCiudad) {
        // Selection is by city id, not position; with no match the selection is left unchanged,
        // and with duplicates the last match wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Ciudad) spinner.getItemAtPosition(i)).getId().equals(idCiudad)) {
                spinner.setSelection(i);
            }
        }
    }

    @Test
    public void searchAsksTheServiceInTheCityAndOpensTheResults() {
        // startApp starts WebServiceStub, so this search goes to the service.
        HomeActivity home = startApp();
        select(home.findViewById(R.id.ciudadesSpinner), "1");
        EditText texto = home.findViewById(R.id.busquedaInicial);

        texto.setText("pizza");
        home.findViewById(R.id.botonBusquedaInicial).performClick();
        assertEquals("Pizzeria Don Jose", resultsOpened(home).get(0).getNombre());
        assertEquals("1", ciudadPrefs().getString("id_ciudad", null));

        texto.setText("helados postres");
        // The keyboard's search action is expected to run the same search as the button.
        texto.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<Comercio> helados = resultsOpened(home);
        assertEquals(1, helados.size());
        assertEquals("Heladeria Polar", helados.get(0).getNombre());

        texto.setText("zapatos");
        home.findViewById(R.id.botonBusquedaInicial).performClick();
        // A search with no matches shows a toast instead of opening results.
        waitForToast("No existen comercios para la búsqueda indicada.");
        // Blank text counts as no words.
        texto.setText(" ");
        texto.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForToast("Por favor ingrese al menos una palabra para realizar la búsqueda.");
        // Earlier result intents were consumed by resultsOpened, so null means neither of the last
        // two searches opened a screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void keyboardSearchWithoutCitiesAsksForInternet() {
        offline();
        // Offline with nothing cached, the home screen has no cities.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        EditText texto = home.findViewById(R.id.busquedaInicial);
        texto.setText("pizza");
        // Clearing toasts first means only one raised by this search can end the wait.
        ShadowToast.reset();
        texto.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForToast("Por favor conectese a Internet para utilizar la aplicación.");
    }

    @Test
    public void suggestionFormAndSearchEachKeepTheirOwnCity() {
        startApp();
        // A controller, rather than startApp's own home, so the activity can be paused and resumed
        // with the form open.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        int antes = WebServiceStub.sugerencias.size();
        home.findViewById(R.id.botonAgregarComercio).performClick();
        AlertDialog form = fillSuggestion("Parrilla Nueva");
        select(form.findViewById(R.id.ciudadSpinnerHome), "3");
        // Pausing and resuming with the form open must not lose the city chosen in it.
        controller.pause().resume();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sending is asynchronous, so the test waits for the entry to arrive.
        waitFor(() -> WebServiceStub.sugerencias.size() == antes + 1);
        assertEquals("3", WebServiceStub.sugerencias.get(antes).get("CIUDAD"));

        home.findViewById(R.id.botonAgregarComercio).performClick();
        form = ShadowAlertDialog.getLatestAlertDialog();
        select(form.findViewById(R.id.ciudadSpinnerHome), "3");
        // Choosing a city in a cancelled form must not change the city the home search uses,
        // checked below with city 1.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        select(home.findViewById(R.id.ciudadesSpinner), "1");
        ((EditText) home.findViewById(R.id.busquedaInicial)).setText("pizza");
        home.findViewById(R.id.botonBusquedaInicial).performClick();
        assertEquals("Pizzeria Don Jose", resultsOpened(home).get(0).getNombre());
    }

    @Test
    public void servicesFormSendsTheSuggestionOnceComplete() {
        HomeActivity home = startApp();
        int antes = WebServiceStub.sugerencias.size();
        // The same form opened from Services with a city id, not from the home button.
        new Services().showForm(home, "1");
        sendOnceNamed(fillSuggestion(""), "Choripaneria");
        assertEquals("Choripaneria", WebServiceStub.sugerencias.get(antes).get("NOMBRE"));
    }

    /**
     * Fills the newest form's required fields except the name, which callers pass; an empty name
     * lets sendOnceNamed check the refusal.
     */
    static AlertDialog fillSuggestion(String nombre) {
        shadowOf(Looper.getMainLooper()).idle(); // the form is laid out before it can be touched
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.nombreComercio)).setText(nombre);
        ((EditText) form.findViewById(R.id.mercaderia)).setText("choripan");
        ((EditText) form.findViewById(R.id.telefono)).setText("3874999999");
        form.findViewById(R.id.checkBox1).performClick();
        // Picks the third item of the newest alert dialog after the checkbox click; the photo test
        // expects this choice to arrive as COMPCEL "Personal".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        return form;
    }

    /** Sends the form without a name, which it refuses and stays open, then with the name. */
    static void sendOnceNamed(AlertDialog form, String nombre) {
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Nombre, Mercaderia y Telefono son campos obligatorios.");
        // The refused form must stay open so the user can finish it.
        assertTrue(form.isShowing());
        ((EditText) form.findViewById(R.id.nombreComercio)).setText(nombre);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("OK - Comercio esperando proceso de validacion.");
    }

    @Test
    public void suggestionReachesTheServiceAndAPhotoIsUploadedFirst() throws Exception {
        HomeActivity home = startApp();
        List<Map<String, String>> sugerencias = WebServiceStub.sugerencias;
        int antes = sugerencias.size();
        home.findViewById(R.id.botonAgregarComercio).performClick();
        AlertDialog form = fillSuggestion("");
        sendOnceNamed(form, "Choripaneria Sin Foto");
        // The success toast has already been awaited, so the entry is in the list without another
        // wait.
        assertEquals(antes + 1, sugerencias.size());
        Map<String, String> sinFoto = sugerencias.get(antes);
        assertEquals("Choripaneria Sin Foto", sinFoto.get("NOMBRE"));
        assertEquals("Personal", sinFoto.get("COMPCEL"));
        // With no photo the logo field is sent empty.
        assertEquals("", sinFoto.get("LOGO"));

        // Storage permission is granted before the image is picked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.botonAgregarComercio).performClick();
        form = fillSuggestion("Choripaneria Con Foto");
        form.findViewById(R.id.btnImg).performClick();
        // Item 1 of the image source dialog starts a pick-for-result, whose intent is taken next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        File foto = new File(home.getCacheDir(), "foto.png");
        // A real 40x30 PNG in the cache directory gives the app a file to read and upload.
        try (FileOutputStream out = new FileOutputStream(foto)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://galeria.test/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{foto.getPath()}});
        // The resolver answers a query on this content URI with the file path in the DATA column.
        shadowOf(home.getContentResolver()).setCursor(uri, cursor);
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The preview is expected to show once the picked image is loaded.
        assertEquals(View.VISIBLE, form.findViewById(R.id.imageView1).getVisibility());

        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The photo is uploaded first, so the test waits until the second suggestion lands.
        waitFor(() -> sugerencias.size() == antes + 2);
        String logo = sugerencias.get(antes + 1).get("LOGO");
        assertTrue(logo.startsWith("http://servicios.example/dondepedimos/servicios/"));
        // The logo URL must point under the service and answer 200, so the uploaded file is really
        // served.
        assertEquals(200, ((HttpURLConnection) new URL(logo).openConnection()).getResponseCode());
    }
}
