/*
 * Robolectric tests of the results screen, each opened from an Intent carrying the businesses, the
 * search text and the city id, as the home screen's search does. They check the cards, the
 * floating menu and its share, comment, suggestion and reload actions, calls and the counts they
 * record on WebServiceStub, the action-bar search, and the reload after a phone call ends. Sizes
 * of the static comentarios and sugerencias lists are noted first, so only entries added by the
 * test are read.
 */
package jdj.app.dondepedimos.activities;

import static jdj.app.dondepedimos.AppHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdj.app.dondepedimos.R;
import jdj.app.dondepedimos.entities.Comercio;
import jdj.app.dondepedimos.services.Services;
import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * The list goes in as a Serializable ArrayList; setup runs the activity through resume, and
     * the controller is returned so a test can destroy it later.
     */
    static ActivityController<ResultActivity> build(ArrayList<Comercio> comercios, String texto, String idCiudad) {
        Intent intent = new Intent()
                .putExtra("comercios", comercios)
                .putExtra("textoBusqueda", texto)
                .putExtra("id_ciudad", idCiudad);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup();
    }

    static ResultActivity open(ArrayList<Comercio> comercios, String texto, String idCiudad) {
        return build(comercios, texto, idCiudad).get();
    }

    static View card(ResultActivity result, int position) {
        RecyclerView lista = result.findViewById(R.id.lista);
        // Cards are bound during layout, so the test waits until the holder at that position
        // exists.
        waitFor(() -> lista.findViewHolderForAdapterPosition(position) != null);
        return lista.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsShowNameAddressGoodsAndCalls() {
        Comercio sinDireccion = comercio("1", "Uno", "1", "pizza");
        // A count of 12345 is expected to show as "9999+", while 42 below shows as is.
        sinDireccion.setCantLlamas("12345");
        Comercio conDireccion = comercio("2", "Dos", "1", "helados");
        conDireccion.setDireccion("Calle 1");
        conDireccion.setCantLlamas("42");

        ResultActivity result = open(list(sinDireccion, conDireccion), "pizza", "1");

        View uno = card(result, 0);
        assertEquals("Uno", text(uno, R.id.nombre));
        // An empty address hides the address row.
        assertEquals(View.GONE, uno.findViewById(R.id.direccion).getVisibility());
        // Goods and address are shown with a "• " prefix.
        assertEquals("• pizza", text(uno, R.id.mercaderia));
        assertEquals("9999+", text(uno, R.id.cantLlamadas));
        View dos = card(result, 1);
        assertEquals("• Calle 1", text(dos, R.id.direccion));
        assertEquals("42", text(dos, R.id.cantLlamadas));
        // Rebinding position 0's holder with the business that has an address checks that a
        // recycled card shows the row again.
        RecyclerView.ViewHolder reciclada = ((RecyclerView) result.findViewById(R.id.lista)).findViewHolderForAdapterPosition(0);
        ((RecyclerView) result.findViewById(R.id.lista)).getAdapter().bindViewHolder(reciclada, 1);
        assertEquals(View.VISIBLE, reciclada.itemView.findViewById(R.id.direccion).getVisibility());
    }

    @Test
    public void floatingMenuOpensAndClosesItsActionsOnlyOnline() {
        ResultActivity result = open(list(comercio("1", "Uno", "1", "pizza")), "pizza", "1");
        ImageButton fab = result.findViewById(R.id.fab);
        int[] labels = {R.id.fabTextView1, R.id.fabTextView2, R.id.fabTextView3, R.id.fabTextView4};

        // The first click opens the menu: all four labels show and the button switches to the back
        // icon; a second click reverses both.
        fab.performClick();
        for (int label : labels) {
            assertEquals(View.VISIBLE, result.findViewById(label).getVisibility());
        }
        assertEquals(R.drawable.fab_back, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        for (int label : labels) {
            assertEquals(View.GONE, result.findViewById(label).getVisibility());
        }
        assertEquals(R.drawable.fab_menu, shadowOf(fab.getDrawable()).getCreatedFromResId());

        offline();
        fab.performClick();
        // Offline, the button only shows a toast and the menu stays closed.
        waitForToast("Por favor conéctese a Internet.");
        assertEquals(View.GONE, result.findViewById(R.id.fabTextView1).getVisibility());
    }

    @Test
    public void shareActionSendsTheAppText() {
        ResultActivity result = open(list(comercio("1", "Uno", "1", "pizza")), "pizza", "1");
        // The share action is clicked without opening the menu first.
        result.findViewById(R.id.fab_action_4).performClick();
        HomeActivityTest.assertSharesTheApp(shadowOf(result).getNextStartedActivity());
    }

    /** The name on the card at that position, or null while there is none. */
    static String nombreAt(ResultActivity result, int position) {
        // No waiting here, so callers wrap it in waitFor.
        RecyclerView.ViewHolder holder = ((RecyclerView) result.findViewById(R.id.lista)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : text(holder.itemView, R.id.nombre);
    }

    static int shown(ResultActivity result) {
        return ((RecyclerView) result.findViewById(R.id.lista)).getAdapter().getItemCount();
    }

    /**
     * Reloads every business from the service into the static Services.comercios and reads the
     * call count of the given id; a non-numeric count throws NumberFormatException.
     */
    static int llamadas(String id) {
        new Services().loadAllComercios();
        for (Comercio comercio : Services.comercios) {
            if (comercio.getId().equals(id)) {
                return Integer.parseInt(comercio.getCantLlamas());
            }
        }
        throw new AssertionError("no business " + id);
    }

    @Test
    public void callIsRecordedOnTheServiceAndDialled() {
        server();
        // CALL_PHONE is granted so a call starts as ACTION_CALL directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Comercio unNumero = comercio("1", "Pizzeria Don Jose", "1", "pizza");
        unNumero.setTel("3874000001");
        Comercio dosNumeros = comercio("2", "Empanadas La Salteña", "1", "empanadas");
        dosNumeros.setTel2("3875111222");
        Comercio soloTel2 = comercio("4", "Sushi Norte", "1", "sushi");
        // The text "null" in tel is expected to count as no first number, leaving only tel2.
        soloTel2.setTel("null");
        soloTel2.setTel2("3875222333");
        ResultActivity result = open(list(unNumero, dosNumeros, soloTel2), "pizza", "1");
        // Read from the service before the call, so the wait below can see the increment of one.
        int antes = llamadas("1");

        card(result, 0).findViewById(R.id.button).performClick();
        Intent llamada = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:3874000001", llamada.getDataString());
        // Recording the call is asynchronous, so the count is polled until it rises by exactly
        // one.
        waitFor(() -> llamadas("1") == antes + 1);

        card(result, 1).findViewById(R.id.button).performClick();
        // With two numbers a chooser opens; item 1 dials the second number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("tel:3875111222", shadowOf(result).getNextStartedActivity().getDataString());
        // With only tel2 the call starts without a chooser.
        card(result, 2).findViewById(R.id.button).performClick();
        assertEquals("tel:3875222333", shadowOf(result).getNextStartedActivity().getDataString());
    }

    static SearchView searchView(View view) {
        // Depth-first walk of the view tree returning the first SearchView, as the action-bar
        // search is found through the window, not by id.
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void actionBarSearchShowsNewResultsOnlineAndSaysWhenOffline() {
        server();
        ResultActivity result = open(list(comercio("1", "Pizzeria Don Jose", "1", "pizza")), "pizza", "1");
        // The test waits until a SearchView exists in the window's view tree.
        waitFor(() -> searchView(result.getWindow().getDecorView()) != null);
        SearchView search = searchView(result.getWindow().getDecorView());
        // The query starts filled with the search text from the Intent.
        assertEquals("pizza", search.getQuery().toString());

        // true submits the query, not just sets it.
        search.setQuery("helados", true);
        waitFor(() -> "Heladeria Polar".equals(nombreAt(result, 0)));
        // Only one business matches helados, so the old list is replaced, not appended.
        assertEquals(1, shown(result));

        offline();
        // Offline submit shows a toast and leaves the last results on screen.
        search.setQuery("sushi", true);
        waitForToast("Por favor conectese a Internet");
        assertEquals("Heladeria Polar", nombreAt(result, 0));
    }

    @Test
    public void commentReachesTheServiceOnlyWithBothFields() {
        server();
        ResultActivity result = open(list(comercio("1", "Uno", "1", "pizza")), "pizza", "1");
        List<Map<String, String>> comentarios = WebServiceStub.comentarios;
        int antes = comentarios.size();
        // The menu is opened before its comment action is clicked.
        result.findViewById(R.id.fab).performClick();

        result.findViewById(R.id.fab_action_1).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.comentarios)).setText("Falta la pizzeria de la esquina");
        // Only the comment is filled, so the form is refused and stays open.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Telefono y Comentario son campos obligatorios.");
        assertTrue(form.isShowing());

        ((EditText) form.findViewById(R.id.email)).setText("3874123456");
        // The field with id email holds the phone number, which arrives at the service as TEL.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Comentario enviado con exito. Gracias por contactarse con nosotros.");
        assertEquals(antes + 1, comentarios.size());
        assertEquals("Falta la pizzeria de la esquina", comentarios.get(antes).get("COMENTARIO"));
        assertEquals("3874123456", comentarios.get(antes).get("TEL"));
    }

    @Test
    public void reloadKeepsTheCityBusinessesWhoseGoodsMatchTheSearch() {
        server();
        // The starting business must be replaced: after the reload only Pizzeria Don Jose, the
        // service's city 1 match for pizza, is shown.
        ResultActivity result = open(list(comercio("99", "Vieja", "1", "pizza")), "pizza", "1");
        result.findViewById(R.id.fab).performClick();
        result.findViewById(R.id.fab_action_3).performClick();
        waitFor(() -> "Pizzeria Don Jose".equals(nombreAt(result, 0)));
        assertEquals(1, shown(result));
    }

    @Test
    public void endOfACallReloadsTheResultsFromTheServiceUntilTheScreenCloses() {
        server();
        ActivityController<ResultActivity> controller = build(list(comercio("99", "Vieja", "1", "pizza")), "pizza", "1");
        ResultActivity result = controller.get();
        TelephonyManager telephony = (TelephonyManager) result.getSystemService(android.content.Context.TELEPHONY_SERVICE);

        // Going off-hook then idle is how the screen's phone listener sees a call end; the test
        // expects that to reload from the service.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> "Pizzeria Don Jose".equals(nombreAt(result, 0)));

        controller.destroy();
        // After destroy the screen must no longer listen for call state.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
        int dialogos = ShadowDialog.getShownDialogs().size();
        // A late call-ended broadcast after destroy must not show a dialog on the destroyed
        // activity; only dialogs shown after this point are checked.
        LocalBroadcastManager.getInstance(result).sendBroadcast(new Intent("phone-call-ended"));
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(dialogos, ShadowDialog.getShownDialogs().size())) {
            // A dialog's context wraps its activity, so the base context is compared.
            assertNotSame(result, ((ContextWrapper) dialog.getContext()).getBaseContext());
        }
    }

    @Test
    public void suggestionWithoutAPhotoReachesTheService() {
        // startApp starts WebServiceStub and goes through the launch flow before this screen is
        // opened.
        startApp();
        ResultActivity result = open(list(comercio("1", "Uno", "1", "pizza")), "pizza", "1");
        int antes = WebServiceStub.sugerencias.size();
        result.findViewById(R.id.fab).performClick();
        result.findViewById(R.id.fab_action_2).performClick();
        HomeActivityTest.sendOnceNamed(HomeActivityTest.fillSuggestion(""), "Choripaneria Sin Foto");
        assertEquals("Choripaneria Sin Foto", WebServiceStub.sugerencias.get(antes).get("NOMBRE"));

        // With the server stopped the second suggestion fails and the error toast is expected.
        WebServiceStub.stop();
        result.findViewById(R.id.fab_action_2).performClick();
        HomeActivityTest.fillSuggestion("Otra").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("ERROR al agregar comercio. Intente mas tarde.");
    }
}
