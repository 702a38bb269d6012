/*
 * Checks three pieces of domain logic on cities and businesses built with AppHelper: adapter
 * lookup by city id, the natural ordering of Comercio and Ciudad, and the word filter in Services.
 */
package jdj.app.dondepedimos.entities;

import static jdj.app.dondepedimos.AppHelper.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jdj.app.dondepedimos.activities.adapters.SpinnerCiudadesAdapter;
import jdj.app.dondepedimos.services.Services;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void spinnerPositionsAreFoundByCityIdOrMinusOne() {
        ArrayList<Ciudad> ciudades = new ArrayList<>(Arrays.asList(ciudad("7", "Alpha"), ciudad("3", "Beta")));
        SpinnerCiudadesAdapter adapter = new SpinnerCiudadesAdapter(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_spinner_dropdown_item, ciudades);

        // Lookup goes by id, never by name. A Ciudad with id "7" but another name is still found
        // at 0. An unknown id or null gives -1 rather than an exception.
        assertEquals(1, adapter.getPosition("3"));
        assertEquals(0, adapter.getPosition(ciudad("7", "otro nombre")));
        assertEquals(-1, adapter.getPosition("0"));
        assertEquals(-1, adapter.getPosition((String) null));
    }

    @Test
    public void businessesAndCitiesSortByName() {
        List<Comercio> comercios = list(comercio("1", "Pizzeria", "1", "pizza"), comercio("2", "Heladeria", "1", "helados"));
        // Both lists start in reverse name order, so a sort that changed nothing would fail.
        // "Heladeria" must move ahead of "Pizzeria", and "Jujuy" ahead of "Salta".
        Collections.sort(comercios);
        assertEquals("Heladeria", comercios.get(0).getNombre());

        List<Ciudad> ciudades = new ArrayList<>(Arrays.asList(ciudad("1", "Salta"), ciudad("2", "Jujuy")));
        Collections.sort(ciudades);
        assertEquals("Jujuy", ciudades.get(0).getNombre());
    }

    @Test
    public void filterKeepsEachBusinessOfTheCityOnceForAnyOfItsWords() {
        // Services.comercios is a static field set directly here, so the filter reads this list
        // and not the network. The value stays in place for later tests in the same JVM.
        Services.comercios = list(comercio("1", "Uno", "1", "pizza y empanadas"), comercio("2", "Dos", "1", "helados"),
                comercio("3", "Tres", "2", "pizza"));
        // Uno matches both "pizza" and "empanadas" yet comes back once. Dos is in city 1 but
        // matches no word, and Tres matches "pizza" but is in city 2.
        List<Comercio> found = new Services().filtrarComercio("pizza empanadas", "1");
        assertEquals(1, found.size());
        assertEquals("Uno", found.get(0).getNombre());
        // A comma also separates words, giving the same single result.
        assertEquals(1, new Services().filtrarComercio("pizza, empanadas", "1").size());
    }
}
