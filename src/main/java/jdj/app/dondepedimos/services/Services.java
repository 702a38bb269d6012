/*
 * Fetches businesses and cities from remote JSON services through jParser and keeps them in static
 * lists that every instance shares. It also sends calls, suggested businesses and comments back.
 * Each load method clears its list, makes the request, and refills and sorts the list only when
 * the reply's "success" field is 1; each save method returns that same check as a boolean.
 * filtrarComercio searches the comercios already loaded on the device, while
 * getComerciosByBusqueda asks the server to do the search. showForm builds the suggestion dialog
 * from ciudadesAll and submits it through saveComercio on a background thread, then reports the
 * outcome with Mensajes.
 */
package jdj.app.dondepedimos.services;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jdj.app.dondepedimos.R;
import jdj.app.dondepedimos.activities.adapters.SpinnerCiudadesAdapter;
import jdj.app.dondepedimos.entities.Ciudad;
import jdj.app.dondepedimos.entities.Comercio;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Services {
    /**
     * Request code passed to requestPermissions in showForm. The gallery picker there also uses 2,
     * so the activity receiving results sees the same number for both.
     */
    static final int RESPONSE_PERMISO_ALMACENAMIENTO = 2;
    /**
     * Shared by loadAllComercios, getComerciosByBusqueda and filtrarComercio. Both loaders clear
     * and refill this same list, so a new load empties any list a caller got back earlier.
     */
    public static List<Comercio> comercios = new ArrayList<Comercio>();
    private static List<Ciudad> ciudades = new ArrayList<Ciudad>();
    public static ArrayList<Ciudad> ciudadesActivas = new ArrayList<Ciudad>();
    /**
     * Filled by loadAllComercios' sibling loadAllCiudades and used as the city spinner's data in
     * showForm, so it must be loaded before showForm for the spinner to list cities.
     */
    public static ArrayList<Ciudad> ciudadesAll = new ArrayList<Ciudad>();
    private static String url_save_llamada = "http://servicios.example/dondepedimos/servicios/dondePedimosServiceSaveLlamada.php";
    private static String url_getAll_comercios = "http://servicios.example/dondepedimos/servicios/dondePedimosServiceAllComercios.php";
    private static String url_get_comerciosByBusqueda = "http://servicios.example/dondepedimos/servicios/dondePedimosServiceComerciosByBusqueda2.php";
    private static String url_save_comercio = "http://servicios.example/dondepedimos/servicios/enviarMail.php";
    private static String url_save_comentario = "http://servicios.example/dondepedimos/servicios/enviarMailComentario.php";
    private static String url_getAll_ciudades = "http://servicios.example/dondepedimos/servicios/dondePedimosServiceAllCiudades.php";
    private static String url_get_ciudades_activas = "http://servicios.example/dondepedimos/servicios/dondePedimosServiceAllCiudadesActivas.php";

    JSONParser jParser = new JSONParser();
    /**
     * Parameter name for the city in getComerciosByBusqueda; the same literal is the preferences
     * key that showForm reads.
     */
    private static final String TOKEN_CIUDAD =  "id_ciudad";

    /**
     * Single instance written by the form's submit handler. Each accepted submission overwrites
     * its fields before saveComercio reads it on a worker thread.
     */
    Comercio comercio = new Comercio();
    JSONArray JSONcomercios = null;
    JSONArray JSONciudades = null;

    private SpinnerCiudadesAdapter comboCiudadesAdapter;

    private Spinner comboCiudades;

    /**
     * Image views and flag of the current form, reassigned each time showForm runs.
     */
    Button eliminarImg;
    ImageView viewImage;
    boolean tieneImagen;

    /**
     * Replaces comercios with every business from the server. The list is cleared first, so it
     * stays empty when success is not 1. A JSONException part-way through the loop leaves only the
     * entries read so far, unsorted.
     */
    public void loadAllComercios() {
        comercios.clear();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        JSONObject json = jParser.makeHttpRequest(url_getAll_comercios, "GET", params);

        try {
            int success = json.getInt("success");
            if (success == 1) {
                JSONcomercios = json.getJSONArray("comercios");

                for (int i = 0; i < JSONcomercios.length(); i++) {
                    JSONObject c = JSONcomercios.getJSONObject(i);

                    Comercio comercio = new Comercio();
                    comercio.setNombre(c.getString("NOMBRE"));
                    // ID is read as a number and stored as its decimal string, so 42 becomes "42".
                    // A non-numeric ID throws JSONException.
                    comercio.setId(String.valueOf(c.getInt("ID")));
                    comercio.setDireccion(c.getString("DIRECCION"));
                    comercio.setPath_logo(c.getString("LOGO"));
                    comercio.setTel(c.getString("TELEFONO"));

                    comercio.setCantLlamas(c.getString("CANTLLAMADAS"));

                    comercio.setServicios(c.getString("SERVICIOS"));
                    comercio.setTel2(c.getString("TEL2"));
                    comercio.setCompCelular(c.getString("COMPCEL"));
                    comercio.setCiudad(c.getString("CIUDAD"));

                    comercios.add(comercio);
                }
                // The order comes from Comercio's natural ordering.
                Collections.sort(comercios);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Follows the same clear, request, fill and sort steps as loadAllComercios, this time for the
     * full city list. Unlike businesses, the city ID is kept as the string the server sent.
     */
    public void loadAllCiudades() {

        ciudadesAll.clear();


        List<NameValuePair> params = new ArrayList<NameValuePair>();
        JSONObject json = this.jParser.makeHttpRequest(url_getAll_ciudades, "GET", params);


        try {
            int success = json.getInt("success");
            if (success == 1) {
                JSONciudades = json.getJSONArray("ciudades");

                for (int i = 0; i < JSONciudades.length(); i++) {
                    JSONObject c = JSONciudades.getJSONObject(i);

                    Ciudad ciudad = new Ciudad();
                    ciudad.setNombre(c.getString("NOMBRE"));
                    ciudad.setId(c.getString("ID"));

                    ciudadesAll.add(ciudad);
                }
                Collections.sort(ciudadesAll);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Follows the same steps for ciudadesActivas. It reuses the JSONciudades field that
     * loadAllCiudades also writes.
     */
    public void loadCiudadesActivas() {

        ciudadesActivas.clear();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        JSONObject json = this.jParser.makeHttpRequest(url_get_ciudades_activas, "GET", params);

        try {
            int success = json.getInt("success");
            if (success == 1) {
                JSONciudades = json.getJSONArray("ciudades");

                for (int i = 0; i < JSONciudades.length(); i++) {
                    JSONObject c = JSONciudades.getJSONObject(i);

                    Ciudad ciudad = new Ciudad();
                    ciudad.setNombre(c.getString("NOMBRE"));
                    ciudad.setId(c.getString("ID"));

                    ciudadesActivas.add(ciudad);
                }
                Collections.sort(ciudadesActivas);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a call to the business with this id through a GET request. It returns true only when
     * success is 1, and false for any other value or a JSONException.
     */
    public boolean saveLlamada(String id) {
        boolean resultado = false;

        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", id));

        // getting JSON Object
        JSONObject json = jParser.makeHttpRequest(url_save_llamada, "GET", params);

        try {
            int success = json.getInt("success");
            if (success == 1) {
                resultado = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultado;
    }

    /**
     * Posts a suggested business, with each field sent as a form parameter and FUENTE fixed to
     * "cel".
     */
    public boolean saveComercio(Comercio comercio) {
        boolean resultado = false;

        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("NOMBRE", comercio.getNombre()));
        params.add(new BasicNameValuePair("DIRECCION", comercio.getDireccion()));
        params.add(new BasicNameValuePair("LOGO", comercio.getPath_logo()));
        params.add(new BasicNameValuePair("SERVICIOS", comercio.getServicios()));
        params.add(new BasicNameValuePair("TELEFONO", comercio.getTel()));
        params.add(new BasicNameValuePair("email", comercio.getEmail()));

        params.add(new BasicNameValuePair("FUENTE", "cel"));
        params.add(new BasicNameValuePair("TEL2", comercio.getTel2()));
        params.add(new BasicNameValuePair("CIUDAD", comercio.getCiudad()));

        // showForm stores the chosen carrier as "(name)", and stripping both parentheses sends
        // only the name: "(Abc)" becomes "Abc". getCompCelular() must not be null here.
        String compCelular = comercio.getCompCelular().replace("(", "");
        compCelular = compCelular.replace(")", "");
        params.add(new BasicNameValuePair("COMPCEL", compCelular));

        // getting JSON Object
        JSONObject json = jParser.makeHttpRequest(url_save_comercio, "POST", params);

        try {
            int success = json.getInt("success");
            if (success == 1) {
                resultado = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultado;
    }

    /**
     * Sends a comment with a phone number by GET, with FUENTE set to "cel". It returns true only
     * when success is 1.
     */
    public boolean saveComentario(String comentario, String tel) {
        boolean resultado = false;

        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("TEL", tel));
        params.add(new BasicNameValuePair("COMENTARIO", comentario));
        params.add(new BasicNameValuePair("FUENTE", "cel"));

        // getting JSON Object
        JSONObject json = jParser.makeHttpRequest(url_save_comentario, "GET", params);

        try {
            int success = json.getInt("success");
            if (success == 1) {
                resultado = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultado;
    }

    /*
     * Comercios de una ciudad determinada
     */
    public List<Comercio> filtrarComercio(String busqueda, String ciudad) {
        // Works on whatever comercios already holds, with no request. It returns a new list, which
        // is empty when nothing is loaded.
        List<Comercio> comerciosFiltrados = new ArrayList<Comercio>();

        if (Services.comercios != null && !Services.comercios.isEmpty()) {
            // Commas and newlines become spaces before splitting on single spaces, and the -1
            // limit keeps empty pieces. For example, "pizza, helado" gives ["pizza", "",
            // "helado"], and the length check below skips the empty token.
            String[] tokens = busqueda.replace(",", " ").replace("\n", " ").split(" ", -1);

            for (Comercio comercio : Services.comercios) {
                String servicios = comercio.getServicios();
                for (int i = 0; i < tokens.length; i++) {
                    // A token matches when it appears anywhere in the services text, ignoring
                    // case, so "piz" matches "Pizzeria". servicios must not be null.
                    if (tokens[i].length() > 0 && servicios.toUpperCase().contains(
                            tokens[i].toUpperCase())) {
                        // The city is checked only after a token matches. It compares the
                        // business's CIUDAD value to ciudad ignoring case, so both must use the
                        // same form of city value.
                        if (comercio.getCiudad().equalsIgnoreCase(ciudad)) {
                            comerciosFiltrados.add(comercio);
                            // Stopping at the first match adds each business at most once, even
                            // when several tokens match.
                            break;
                        }
                    }
                }
            }
        }
        return comerciosFiltrados;
    }

    /**
     * Refreshes comercios from the server and then filters it locally. It waits for
     * makeHttpRequest to return before filtering.
     */
    public List<Comercio> cargarFiltrarComercio(String busqueda, String ciudad) {
        loadAllComercios();
        return filtrarComercio(busqueda, ciudad);
    }

    public List<Comercio> getComerciosByBusqueda(String busqueda, String ciudad)
    {

        // Lets the server do the search: busqueda and ciudad go out as GET parameters, and the
        // reply replaces comercios.
        comercios.clear();


        List<NameValuePair> params = new ArrayList<NameValuePair>();


        params.add(new BasicNameValuePair("busqueda", busqueda));
        params.add(new BasicNameValuePair(TOKEN_CIUDAD, ciudad));

        JSONObject json = jParser.makeHttpRequest(url_get_comerciosByBusqueda, "GET", params);

        try {
            int success = json.getInt("success");
            if (success == 1) {
                JSONcomercios = json.getJSONArray("comercios");


                for (int i = 0; i < JSONcomercios.length(); i++) {
                    JSONObject c = JSONcomercios.getJSONObject(i);


                    Comercio comercio = new Comercio();
                    comercio.setNombre(c.getString("NOMBRE"));
                    comercio.setId(String.valueOf(c.getInt("ID")));
                    comercio.setDireccion(c.getString("DIRECCION"));
                    comercio.setPath_logo(c.getString("LOGO"));
                    comercio.setTel(c.getString("TELEFONO"));

                    comercio.setCantLlamas(c.getString("CANTLLAMADAS"));

                    comercio.setServicios(c.getString("SERVICIOS"));
                    comercio.setTel2(c.getString("TEL2"));
                    comercio.setCompCelular(c.getString("COMPCEL"));
                    comercio.setCiudad(c.getString("CIUDAD"));

                    comercios.add(comercio);
                }
                Collections.sort(comercios);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Returns the shared static list itself, not a copy, so any later load clears what the
        // caller holds.
        return comercios;
    }

    /**
     * True only when there is an active network that is both available and connected.
     * getActiveNetworkInfo returns null when no network is active, which gives false.
     */
    public boolean checkConnection(Activity act) {
        ConnectivityManager conMgr = (ConnectivityManager) act.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the suggest-a-business dialog over act. defaultIdCiudad is used only when no city id
     * was saved in preferences.
     */
    public void showForm(final Activity act, String defaultIdCiudad) {

        LayoutInflater inflater = act.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.form_sugerir, null);


        // The preferences file name comes from the ciudad_selected string resource. The saved
        // "id_ciudad" value chooses the spinner's starting city.
        SharedPreferences settings = act.getSharedPreferences(act.getString(R.string.ciudad_selected), Activity.MODE_PRIVATE);
        String cityDefSelected = settings.getString("id_ciudad", defaultIdCiudad);

        //buscar la ciudad
        this.comboCiudadesAdapter = new SpinnerCiudadesAdapter(act.getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, Services.ciudadesAll);
        this.comboCiudades = dialoglayout.findViewById(R.id.ciudadSpinnerHome);
        this.comboCiudades.setAdapter(this.comboCiudadesAdapter);

        int spinnerPosition = this.comboCiudadesAdapter.getPosition(cityDefSelected);

        this.comboCiudades.setSelection(spinnerPosition);


        eliminarImg = dialoglayout.findViewById(R.id.eliminarImg);
        viewImage = dialoglayout.findViewById(R.id.imageView1);
        Button btnImage = dialoglayout.findViewById(R.id.btnImg);
        // Each new form starts without an image.
        tieneImagen = false;

        CheckBox indiCelular = dialoglayout.findViewById(R.id.checkBox1);
        indiCelular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView comp = dialoglayout.findViewById(R.id.compania);
                // Checking the box opens a carrier chooser and shows the pick as "(name)".
                // Unchecking clears and hides that text, so saveComercio then sends an empty
                // carrier.
                if (((CheckBox) v).isChecked()) {
                    final CharSequence[] items = {"Claro", "Movistar", "Personal"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setTitle("Elegir compañia celular");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            comp.setText("(" + items[item] + ")");
                            comp.setVisibility(View.VISIBLE);
                        }
                    });
                    builder.show();
                } else {
                    comp.setText("");
                    comp.setVisibility(View.GONE);
                }
            }
        });

        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final CharSequence[] items = {"Galeria"};
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle("Agregar Foto a comercio");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        if (items[item].equals("Camara")) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));

                            act.startActivityForResult(intent, 1);

                        } else if (items[item].equals("Galeria")) {

                            // Without storage permission, this tap only requests it and does not
                            // open the picker here.
                            if (ContextCompat.checkSelfPermission(act.getApplicationContext(),
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        RESPONSE_PERMISO_ALMACENAMIENTO);

                            } else {

                                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // The gallery pick returns to act's onActivityResult with request
                                // code 2.
                                act.startActivityForResult(i, 2);

                            }
                        }
                    }
                });
                builder.show();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setView(dialoglayout);
        builder.setTitle("Nuevo Comercio");

        // Validates and submits the form. The name and goods must be non-blank, and at least one
        // of the two phones must be filled; otherwise a toast explains which fields are required.
        final DialogInterface.OnClickListener nuevoComercio = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                TextView nombre = dialoglayout.findViewById(R.id.nombreComercio);
                TextView dir = dialoglayout.findViewById(R.id.dir);
                TextView email = dialoglayout.findViewById(R.id.email);
                TextView mercaderia = dialoglayout.findViewById(R.id.mercaderia);
                TextView tel = dialoglayout.findViewById(R.id.telefono);
                TextView tel2 = dialoglayout.findViewById(R.id.tel2);
                TextView compCelular = dialoglayout.findViewById(R.id.compania);
                // The cast is needed because the spinner returns Object. ciu is null when the
                // spinner has no item, which would fail at setCiudad below.
                Ciudad ciu = (Ciudad) comboCiudades.getSelectedItem();

                if (nombre.getText().toString().trim().length() > 0 && mercaderia.getText().toString().trim().length() > 0
                        && (tel.getText().toString().trim().length() > 0 || tel2.getText().toString().trim().length() > 0)) {

                    comercio.setNombre(nombre.getText().toString().trim());

                    // dir and email are null-checked because findViewById returns null when the
                    // layout lacks that id.
                    if (dir != null) {
                        comercio.setDireccion(dir.getText().toString().trim());
                    }

                    comercio.setServicios(mercaderia.getText().toString().trim());
                    comercio.setTel(tel.getText().toString().trim());
                    comercio.setTel2(tel2.getText().toString().trim());
                    comercio.setCompCelular(compCelular.getText().toString().trim());

                    if (email != null) {
                        comercio.setEmail(email.getText().toString().trim());
                    }

                    comercio.setCiudad(String.valueOf(ciu.getId()));
                    // saveComercio waits for the server reply, so it runs on a new thread, and
                    // Mensajes posts the resulting toast back to the main looper.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Mensajes.mostrarToast(act.getApplicationContext(), saveComercio(comercio)
                                    ? "OK - Comercio esperando proceso de validacion." : "ERROR al agregar comercio. Intente mas tarde.");
                        }
                    }).start();
                    // Dismissed at once, before the save finishes; the result arrives later only
                    // as a toast.
                    dialog.dismiss();

                } else {
                    Mensajes.mostrarToast(act.getApplicationContext(),
                            "Nombre, Mercaderia y Telefono son campos obligatorios.");
                }

            }
        };
        // Registering the positive button makes it exist; the handler the dialog would call for it
        // is replaced after show() below.
        builder.setPositiveButton("Nuevo Comercio", nuevoComercio);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // getButton returns the button only once the dialog is shown, so the override must come
        // after show().
        final AlertDialog alert = builder.show();
        // The form stays open until nuevoComercio finds it complete and dismisses it.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing alert as the dialog lets nuevoComercio's dismiss() close this dialog on
                // success.
                nuevoComercio.onClick(alert, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }
}
