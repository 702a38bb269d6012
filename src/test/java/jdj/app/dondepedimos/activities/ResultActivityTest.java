package jdj.app.dondepedimos.activities;

import static jdj.app.dondepedimos.AppHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import jdj.app.dondepedimos.R;
import jdj.app.dondepedimos.entities.Comercio;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    static ResultActivity open(ArrayList<Comercio> comercios, String texto, String idCiudad) {
        Intent intent = new Intent()
                .putExtra("comercios", comercios)
                .putExtra("textoBusqueda", texto)
                .putExtra("id_ciudad", idCiudad);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    static View card(ResultActivity result, int position) {
        RecyclerView lista = result.findViewById(R.id.lista);
        waitFor(() -> lista.findViewHolderForAdapterPosition(position) != null);
        return lista.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsShowNameAddressGoodsAndCalls() {
        Comercio sinDireccion = comercio("1", "Uno", "1", "pizza");
        sinDireccion.setCantLlamas("12345");
        Comercio conDireccion = comercio("2", "Dos", "1", "helados");
        conDireccion.setDireccion("Calle 1");
        conDireccion.setCantLlamas("42");

        ResultActivity result = open(list(sinDireccion, conDireccion), "pizza", "1");

        View uno = card(result, 0);
        assertEquals("Uno", text(uno, R.id.nombre));
        assertEquals(View.GONE, uno.findViewById(R.id.direccion).getVisibility());
        assertEquals("• pizza", text(uno, R.id.mercaderia));
        assertEquals("9999+", text(uno, R.id.cantLlamadas));
        View dos = card(result, 1);
        assertEquals("• Calle 1", text(dos, R.id.direccion));
        assertEquals("42", text(dos, R.id.cantLlamadas));
    }

    @Test
    public void floatingMenuOpensAndClosesItsActionsOnlyOnline() {
        ResultActivity result = open(list(comercio("1", "Uno", "1", "pizza")), "pizza", "1");
        ImageButton fab = result.findViewById(R.id.fab);
        int[] labels = {R.id.fabTextView1, R.id.fabTextView2, R.id.fabTextView3, R.id.fabTextView4};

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
        waitForToast("Por favor conéctese a Internet.");
        assertEquals(View.GONE, result.findViewById(R.id.fabTextView1).getVisibility());
    }

    @Test
    public void shareActionSendsTheAppText() {
        ResultActivity result = open(list(comercio("1", "Uno", "1", "pizza")), "pizza", "1");
        result.findViewById(R.id.fab_action_4).performClick();
        HomeActivityTest.assertSharesTheApp(shadowOf(result).getNextStartedActivity());
    }
}
