/*
 * Runs the home screen of a delivery-finder app. The user picks a city and searches shops by text,
 * either through the Services backend when online or by filtering the last cached results offline,
 * and the matches open in ResultActivity. The city list and the latest non-empty results are kept
 * in SharedPreferences as Gson JSON so a later offline start can reuse them. A second flow lets
 * the user suggest a shop through a dialog form with an optional camera or gallery photo.
 * onActivityResult fills the activity fields picturePath, tieneImagen and viewImage, and the
 * Sugerir task later reads them along with comercio to upload the image and save the shop. Network
 * work runs in inner AsyncTask classes that write activity or task fields, which their
 * onPostExecute reads back on the UI thread.
 */
package jdj.app.dondepedimos.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jdj.app.dondepedimos.R;
import jdj.app.dondepedimos.activities.adapters.SpinnerCiudadesAdapter;
import jdj.app.dondepedimos.entities.Ciudad;
import jdj.app.dondepedimos.entities.Comercio;
import jdj.app.dondepedimos.services.Mensajes;
import jdj.app.dondepedimos.services.Services;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Its fields are shared between the search spinner, the suggestion form, activity-result callbacks
 * and the inner tasks, so they change from several places rather than one owner.
 */
public class HomeActivity extends Activity {

    private static final String TAG = "HomeActivity";
    /**
     * Key for the stored city id; its value equals the "id_ciudad" extra put in the ResultActivity
     * bundle.
     */
    private static final String TOKEN_CIUDAD = "id_ciudad";
    private SpinnerCiudadesAdapter comboCiudadesAdapter;
    private FloatingActionButton fab;
    /**
     * Latest search result, replaced wholesale by filtrarComercios offline and by
     * GetComerciosByTexto online, then read to fill the ResultActivity bundle and the
     * listaComercios cache.
     */
    List<Comercio> listaFiltrada = new ArrayList<>();
    private Spinner comboCiudades = null;
    /**
     * A single shop object reused by every suggestion; nuevoComercio overwrites its fields,
     * Sugerir sets path_logo, and the photo delete buttons clear it.
     */
    Comercio comercio = new Comercio();
    /**
     * Stored city id read once in onCreate, "0" when nothing was saved, and used to preselect both
     * the search spinner and the form spinner.
     */
    String idCiudad = "";
    SharedPreferences sharedPref;
    private AdView mAdView;

    Gson gson = new Gson();

    /**
     * viewImage and eliminarImg are rebound to the views of whichever suggestion form was opened
     * last, so onActivityResult updates that dialog's preview.
     */
    ImageView viewImage;
    Button eliminarImg;
    Bitmap bitmap;
    /**
     * Path of the chosen photo on the device; Sugerir opens it as a File for compression and
     * upload.
     */
    String picturePath;
    Uri selectedImage;
    /**
     * Multipart upload target; a successful response body is a file name, which Sugerir prefixes
     * with root to build the logo path.
     */
    String upLoadServerUri = "http://servicios.example/dondepedimos/servicios/uploadFileFromAndroid.php";
    String filename;
    boolean imgUploadStatus = false;
    private String root = "http://servicios.example/dondepedimos/servicios/";
    /**
     * True only while a decoded photo is attached to the open form; Sugerir uses it to choose
     * between the upload path and the plain save.
     */
    boolean tieneImagen;

    /**
     * Cities shown in the search spinner, taken online from Services or rebuilt offline from the
     * cached JSON; it stays empty when neither is available.
     */
    ArrayList<Ciudad> ciudades = new ArrayList<>();

    /**
     * Order matters: the ad and views are set up, the stored city is read before the spinner is
     * filled so it can be preselected, and only then are the search, share and add-shop listeners
     * attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Banner
        mAdView = findViewById(R.id.adView);
        // Loads the banner ad with a default request.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        final TextView ver = findViewById(R.id.version);
        ver.setText("0.9.9.7");

        final EditText texto = findViewById(R.id.busquedaInicial);
        // SRC_ATOP tints the field's background drawable with the same red used for the hint text.
        texto.getBackground().setColorFilter(Color.rgb(168, 56, 56), PorterDuff.Mode.SRC_ATOP);
        texto.setHintTextColor(Color.rgb(168, 56, 56));
        // Traer idciudad predeterminada

        sharedPref = getSharedPreferences(
                getString(R.string.ciudad_selected), Context.MODE_PRIVATE);

        // The stored id is kept as a String, matching Ciudad.getId, which is passed straight into
        // the preferences and bundles.
        idCiudad = sharedPref.getString(TOKEN_CIUDAD, "0");

        /// Cargo el spinner de ciudades
        ciudades = new ArrayList<>();
        // Si hay Internet uso las ciudades activas, sino utilizo las anteriores
        if (checkConnection()) {
            // Online, the list Services holds is used as is and snapshotted as JSON under
            // listaCiudadesActivas so an offline start can rebuild it.
            ciudades = Services.ciudadesActivas;

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("listaCiudadesActivas", gson.toJson(ciudades));
            // commit writes synchronously, so the snapshot is on disk before the activity
            // continues.
            editor.commit();
        } else {
            // An empty default means no snapshot was ever stored, which leaves ciudades as the
            // empty list created above.
            if (sharedPref.getString("listaCiudadesActivas", "").length() > 0) {
                // The anonymous TypeToken subclass keeps the generic List<Ciudad> type so Gson
                // builds Ciudad objects rather than maps.
                Type listType = new TypeToken<List<Ciudad>>() {
                }.getType();
                ciudades = gson.fromJson(sharedPref.getString("listaCiudadesActivas", ""), listType);
            } else {
                Mensajes.mostrarToast(getApplicationContext(), "Por favor conectese a Internet para utilizar la aplicación.");
            }
        }

        comboCiudadesAdapter = new SpinnerCiudadesAdapter(
                getApplicationContext(),
                android.R.layout.simple_spinner_dropdown_item,
                ciudades);
        comboCiudades = findViewById(R.id.ciudadesSpinner);
        comboCiudades.setAdapter(comboCiudadesAdapter);

        // The adapter resolves the stored id string to a list position, which is handed directly
        // to setSelection.
        int spinner_position = comboCiudadesAdapter.getPosition(idCiudad);
        comboCiudades.setSelection(spinner_position);

        Button botonBusqueda = findViewById(R.id.botonBusquedaInicial);
        botonBusqueda.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        botonBusqueda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only query makes the button do nothing, with no message.
                if (texto.getText() != null && texto.getText().toString().trim().length() > 0) {
                    final Ciudad ciudadSelected = (Ciudad) comboCiudades.getSelectedItem();
                    // Busco si hay internet sino utilizo los ultimos comercios descargados.
                    if (checkConnection()) {
                        // Online, the async task handles saving the city, caching and navigation
                        // once results arrive.
                        getComerciosByTexto(texto.getText().toString().trim(), ciudadSelected.getId());
                    } else {
                        // The offline source is listaComercios, written only by
                        // GetComerciosByTexto with its last non-empty result, so offline search
                        // can find only shops from that earlier search.
                        if (sharedPref.getString("listaComercios", "").length() > 0) {
                            Type listType = new TypeToken<List<Comercio>>() {
                            }.getType();
                            ArrayList<Comercio> listaComercios = gson.fromJson(sharedPref.getString("listaComercios", ""), listType);
                            // filtrarComercios replaces listaFiltrada synchronously, so the bundle
                            // built below already holds the new matches.
                            filtrarComercios(texto.getText().toString().trim(), listaComercios, ciudadSelected.getId());

                            SharedPreferences.Editor editor = sharedPref.edit();
                            // Remembers the chosen city so the next start preselects it.
                            editor.putString(TOKEN_CIUDAD, ciudadSelected.getId());
                            editor.commit();

                            Bundle bundle = new Bundle();
                            // The cast works because filtrarComercios always builds an ArrayList,
                            // which is Serializable for the bundle.
                            bundle.putSerializable("comercios", (ArrayList<Comercio>) listaFiltrada);
                            bundle.putString("textoBusqueda", texto.getText().toString().trim());
                            bundle.putString("id_ciudad", ciudadSelected.getId());
                            // Call new activity
                            Intent i = new Intent(getApplicationContext(), ResultActivity.class);
                            i.putExtras(bundle);
                            // Unlike the online path, this branch opens ResultActivity even when
                            // no shop matched.
                            startActivity(i);
                            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

                        } else {
                            Mensajes.mostrarToast(getApplicationContext(), "Por favor conectese a Internet para utilizar la aplicación.");
                        }
                    }
                }
            }
        });

        // Handles the keyboard's search action; unlike the button, it calls the online search
        // without checking connectivity first.
        texto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Proceso la búsqueda
                    if (texto.getText() != null && texto.getText().toString().trim().length() > 0) {
                        final Ciudad ciudadSelected = (Ciudad) comboCiudades.getSelectedItem();
                        // Without a city to search in, as on a first start offline, it asks for
                        // Internet like onCreate.
                        if (ciudadSelected == null) {
                            Mensajes.mostrarToast(getApplicationContext(), "Por favor conectese a Internet para utilizar la aplicación.");
                        } else {
                            getComerciosByTexto(texto.getText().toString().trim(), ciudadSelected.getId());
                        }
                    } else {
                        Mensajes.mostrarToast(getApplicationContext(), "Por favor ingrese al menos una palabra para realizar la búsqueda.");
                    }
                    // Returning true consumes the search action so the keyboard does not process
                    // it further.
                    return true;
                }
                // Any other editor action is left to the default handling.
                return false;
            }
        });


        // The floating button opens the share chooser.
        this.fab = findViewById(R.id.fabHome);
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCompartir();
            }
        });

        // Opens the new-shop suggestion form.
        Button botonAgregarComercio = findViewById(R.id.botonAgregarComercio);
        botonAgregarComercio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForm();
            }
        });
    }

    /**
     * Sends a fixed plain-text message through ACTION_SEND wrapped in a chooser, so the user picks
     * the target app each time.
     */
    private void getCompartir() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "Estoy usando la aplicacion de delivery '¿Donde pedimos?' y la quiero compartir: https://play.google.com/store/apps/details?id=jdj.app.dondepedimos");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Comparti la aplicacion con tus amigos."));
    }

    /**
     * Keeps shops whose city id equals id_ciudad ignoring case and whose servicios text contains
     * the query case-sensitively. For example, query "pizza" matches "pizzas y empanadas" but not
     * "Pizza, empanadas"; an empty source list yields an empty result.
     */
    private void filtrarComercios(String texto, List<Comercio> comercios, String id_ciudad) {
        listaFiltrada = new ArrayList<>();
        for (Comercio comercio : comercios) {
            if (comercio.getCiudad().equalsIgnoreCase(id_ciudad)) {
                if (comercio.getServicios().contains(texto)) {
                    listaFiltrada.add(comercio);
                }
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected; no active network gives false.
     */
    public boolean checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected())
            return true;
        return false;
    }

    /**
     * Finishes through the default back handling, then applies the same slide animation used when
     * opening results.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Builds the feedback dialog from form_comentarios; both fields must be non-blank before
     * agregarComentario is started.
     */
    private void showFormComentarios() {
        View dialoglayout = getLayoutInflater().inflate(R.layout.form_comentarios, null);

        final AlertDialog.Builder alertadd = new AlertDialog.Builder(this);
        alertadd.setView(dialoglayout);
        alertadd.setTitle("Enviar comentarios");
        final DialogInterface.OnClickListener enviar = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                // The fields are read at click time, so the current text is used on every press.
                EditText coment = dialoglayout.findViewById(R.id.comentarios);
                EditText tel = dialoglayout.findViewById(R.id.email);
                if (coment.getText().toString().trim().length() > 0 && tel.getText().toString().trim().length() > 0) {
                    // The check uses trimmed text, but the untrimmed text is what gets sent.
                    agregarComentario(coment.getText().toString(), tel.getText().toString());
                    dlg.dismiss();
                } else {
                    Mensajes.mostrarToast(getApplicationContext(), "Telefono y Comentario son campos obligatorios.");
                }
            }
        };
        alertadd.setPositiveButton("Enviar", enviar);

        alertadd.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
            }
        });

        // getButton returns a button only after show(), so the positive listener can be replaced
        // only at this point.
        final AlertDialog alert = alertadd.show();
        // The form stays open until enviar finds both fields filled and dismisses it.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enviar.onClick(alert, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    /**
     * Starts the feedback upload in the background; the empty string argument is ignored by
     * doInBackground.
     */
    protected void agregarComentario(String comentario, String tel) {
        AgregarComentario task = new AgregarComentario(this, comentario, tel);
        task.execute("");
    }

    class AgregarComentario extends AsyncTask<String, Void, Void> {
        private ProgressDialog dialog;
        boolean saveComentarioOK;
        String comentario;
        String tel;

        /**
         * The progress dialog is shown in the constructor, on the thread that creates the task,
         * before execute runs.
         */
        public AgregarComentario(HomeActivity homeActivity, String coment, String tel) {
            this.comentario = coment;
            this.tel = tel;
            dialog = new ProgressDialog(homeActivity);
            dialog.setMessage("Enviando comentario...");
            dialog.setIndeterminate(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // If the call throws, saveComentarioOK keeps its default false, and onPostExecute
                // reports the failure.
                saveComentarioOK = new Services().saveComentario(comentario, tel);
            } catch (Exception ex) {
                Mensajes.mostrarToast(getApplicationContext(), "Error al enviar comentario. Intente nuevamente mas tarde");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (saveComentarioOK) {
                Mensajes.mostrarToast(getApplicationContext(), "Comentario enviado con exito. Gracias por contactarse con nosotros.");
            } else {
                Mensajes.mostrarToast(getApplicationContext(), "ERROR al enviar comentario. Intente mas tarde.");
            }
            // Dismisses only a dialog still showing, since the user may have closed it with back.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This rebuilds the main spinner with the list loaded in onCreate. idCiudad is only set in
        // onCreate, so every resume reselects the stored city.
        comboCiudadesAdapter = new SpinnerCiudadesAdapter(
                getApplicationContext(),
                android.R.layout.simple_spinner_dropdown_item,
                ciudades);

        // onResume also runs right after onCreate, so on a fresh launch the spinner is bound twice
        // to the same list.
        comboCiudades = findViewById(R.id.ciudadesSpinner);
        comboCiudades.setAdapter(comboCiudadesAdapter);

        int spinner_position = comboCiudadesAdapter.getPosition(idCiudad);
        comboCiudades.setSelection(spinner_position);
    }

    private void cargarCiudadesActivas() {
        CargarCiudadesActivas task = new CargarCiudadesActivas(this);
        task.execute();
    }

    /**
     * Asks Services to refresh the active cities in the background; the error flag set on failure
     * is read on the UI thread in onPostExecute to show a message.
     */
    class CargarCiudadesActivas extends AsyncTask<String, Void, Void> {
        private ProgressDialog dialog;
        private boolean error = false;
        List<Comercio> comercios = null;

        public CargarCiudadesActivas(HomeActivity activity) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage("Buscando ciudades...");
            dialog.setIndeterminate(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (error) {
                Mensajes.mostrarToast(getApplicationContext(), "No es posible recuperar las ciudades en este momento. Intente mas tarde.");
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                new Services().loadCiudadesActivas();
            } catch (Exception ex) {
                Mensajes.mostrarToast(getApplicationContext(), "Error al recuperar comercios. Intente nuevamente mas tarde");
                // Set only in the catch, so a normal return leaves it false and shows no message.
                error = true;
            }
            return null;
        }
    }

    /**
     * Runs the server search for the trimmed query in the given city.
     */
    protected void getComerciosByTexto(String texto, String id_ciudad) {
        new GetComerciosByTexto(this, texto, id_ciudad).execute("");
    }

    /**
     * doInBackground replaces listaFiltrada with the server result. onPostExecute then shows a
     * message for an empty result, or saves the city and result and opens ResultActivity.
     */
    class GetComerciosByTexto extends AsyncTask<String, Void, Void> {
        private ProgressDialog dialog;
        String texto;
        String id_ciudad;

        public GetComerciosByTexto(HomeActivity activity, String txt, String id_ciudad) {
            this.texto = txt;
            this.id_ciudad = id_ciudad;
            dialog = new ProgressDialog(activity);
            dialog.setMessage("Buscando comercios...");
            dialog.setIndeterminate(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only non-empty results reach the cache below, so a search with no matches leaves the
            // previous listaComercios in place.
            if (listaFiltrada.size() == 0) {
                Mensajes.mostrarToast(getApplicationContext(), "No existen comercios para la búsqueda indicada.");
            } else {
                // Save shared preference list comercios.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(TOKEN_CIUDAD, id_ciudad);
                // This JSON becomes the offline source read by the search button's offline branch.
                editor.putString("listaComercios", gson.toJson(listaFiltrada));
                editor.commit();

                Bundle bundle = new Bundle();
                bundle.putSerializable("comercios", (ArrayList<Comercio>) listaFiltrada);
                bundle.putString("textoBusqueda", texto);
                bundle.putString("id_ciudad", id_ciudad);
                // Call new activity
                Intent i = new Intent(getApplicationContext(), ResultActivity.class);
                i.putExtras(bundle);
                startActivity(i);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // The field is assigned from the worker thread and read in onPostExecute after the
                // task finishes.
                listaFiltrada = new Services().getComerciosByBusqueda(texto, id_ciudad);

            } catch (Exception ex) {
                Mensajes.mostrarToast(getApplicationContext(), "Error al buscar comercios. Intente nuevamente mas tarde");
            }
            return null;
        }
    }

    /**
     * Request code 1 is the camera capture and 2 is the gallery pick; results other than RESULT_OK
     * leave the form unchanged.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {

                // The camera was told to write temp.jpg at the external storage root, so the file
                // is found again by scanning that directory for the name.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {
                    picturePath = f.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 10 is rounded down to 8 by BitmapFactory, so a 4000x3000 photo
                    // previews as 500x375; only the preview is reduced, and the upload reads the
                    // full file at picturePath.
                    options.inSampleSize = 10;
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                            options);
                    viewImage.setImageBitmap(bitmap);
                    viewImage.setVisibility(View.VISIBLE);
                    eliminarImg.setVisibility(View.VISIBLE);
                    // Removing the photo hides the preview, clears the shop's logo path and resets
                    // tieneImagen, so Sugerir takes the no-image path.
                    eliminarImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewImage.setImageResource(R.drawable.relleno);
                            viewImage.setVisibility(View.GONE);
                            eliminarImg.setVisibility(View.GONE);
                            comercio.setPath_logo(null);
                            tieneImagen = false;
                        }
                    });
                    // Set after the preview code ran without throwing, which marks the photo for
                    // upload.
                    tieneImagen = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 2 && data != null) {
                // The gallery returns a content Uri; the MediaStore DATA column is queried to turn
                // it into a file path, because the upload needs a File.
                selectedImage = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(selectedImage, filePath,
                        null, null, null);
                // Only the first row is read, since the Uri points at a single image.
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                picturePath = c.getString(columnIndex);

                c.close();

                Log.i("path of image .", "" + picturePath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 10;
                // Here the decoded preview goes into the bitmap field, while the camera branch
                // keeps it in a local variable.
                bitmap = BitmapFactory.decodeFile(picturePath, options);

                viewImage.setImageBitmap(bitmap);
                viewImage.setVisibility(View.VISIBLE);
                eliminarImg.setVisibility(View.VISIBLE);
                eliminarImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewImage.setImageResource(R.drawable.relleno);
                        viewImage.setVisibility(View.GONE);
                        eliminarImg.setVisibility(View.GONE);
                        comercio.setPath_logo(null);
                        tieneImagen = false;
                    }
                });

                tieneImagen = true;
            }

        }
    }

    /**
     * Both the Camara and Galeria options request storage permission with code 2, and a grant here
     * always opens the gallery picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result array means the permission request was interrupted, which is
                // treated like a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);

                } else {
                    Mensajes.mostrarToast(getApplicationContext(), "La aplicacion requiere de este permiso para agregar imagenes.");
                }
                break;
        }
    }

    /**
     * Builds the suggestion dialog. Its spinner lists Services.ciudadesAll, the full list rather
     * than the active cities shown on the home spinner, preselected with the stored city. The shop
     * is submitted only when the form passes validation.
     */
    private void showForm() {
        View dialoglayout = getLayoutInflater().inflate(R.layout.form_sugerir, null);

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.ciudad_selected), Context.MODE_PRIVATE);

        sharedPref.getString(TOKEN_CIUDAD, this.idCiudad);

        final ArrayList<Ciudad> ciudades = Services.ciudadesAll;
        // Local to the form, so the search keeps reading the main spinner and onResume leaves the
        // form's choice alone.
        final SpinnerCiudadesAdapter comboCiudadesAdapter = new SpinnerCiudadesAdapter(
                getApplicationContext(),
                android.R.layout.simple_spinner_dropdown_item,
                ciudades);

        final Spinner comboCiudades = dialoglayout.findViewById(R.id.ciudadSpinnerHome);
        comboCiudades.setAdapter(comboCiudadesAdapter);

        int spinner_position = comboCiudadesAdapter.getPosition(idCiudad);
        comboCiudades.setSelection(spinner_position);


        // Rebinding these activity fields to this form's views lets onActivityResult show the
        // picked photo in the dialog that is open now.
        eliminarImg = dialoglayout.findViewById(R.id.eliminarImg);
        viewImage = dialoglayout.findViewById(R.id.imageView1);
        Button upload = dialoglayout.findViewById(R.id.btnImg);
        // Each new form starts without a photo, even if an earlier form had one.
        tieneImagen = false;

        // Checking the box asks for the mobile carrier and shows the choice in parentheses, for
        // example "(X)" for option X, and nuevoComercio stores that text as compCelular;
        // unchecking clears and hides it.
        CheckBox cb = dialoglayout.findViewById(R.id.checkBox1);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final TextView comp = dialoglayout.findViewById(R.id.compania);
                boolean checked = ((CheckBox) view).isChecked();

                if (checked) {
                    final CharSequence[] options = {"Claro", "Movistar", "Personal"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle("Elegir compañia celular");

                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {

                            comp.setText("(" + options[item] + ")");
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

        // Offers camera or gallery as the photo source; each path first needs external-storage
        // write permission.
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] options = {"Camara", "Galeria"};

                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle("Agregar Foto a comercio");

                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        if (options[item].equals("Camara")) {

                            // The camera writes temp.jpg to external storage, so write permission
                            // is checked before the capture intent is launched.
                            int res = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (res != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            } else {
                                Intent intent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                File f = new File(android.os.Environment
                                        .getExternalStorageDirectory(), "temp.jpg");
                                // EXTRA_OUTPUT makes the camera save the full image to that file
                                // instead of returning only a thumbnail in the result.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                                startActivityForResult(intent, 1);
                            }
                        } else if (options[item].equals("Galeria")) {
                            int res = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                            if (res != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            } else {
                                Intent intent = new Intent(
                                        Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, 2);
                            }
                        }
                    }
                });
                builder.setIcon(R.drawable.ic_camera_alt_black_24dp);
                builder.show();
            }
        });

        final AlertDialog.Builder alertadd = new AlertDialog.Builder(this);
        alertadd.setView(dialoglayout);
        alertadd.setTitle("Nuevo Comercio");
        // Requires a non-blank name and goods text plus at least one of the two phones. For
        // example, an empty first phone with the second phone filled passes, and both phones are
        // still stored as typed.
        final DialogInterface.OnClickListener nuevoComercio = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {

                TextView nombre = dialoglayout.findViewById(R.id.nombreComercio);
                TextView dir = dialoglayout.findViewById(R.id.dir);
                TextView email = dialoglayout.findViewById(R.id.email);
                TextView mercaderia = dialoglayout.findViewById(R.id.mercaderia);
                TextView telefono = dialoglayout.findViewById(R.id.telefono);
                TextView telefono2 = dialoglayout.findViewById(R.id.tel2);
                TextView comp = dialoglayout.findViewById(R.id.compania);
                final Ciudad ciudadSelected = (Ciudad) comboCiudades.getSelectedItem();

                if (nombre.getText().toString().trim().length() > 0 && mercaderia.getText().toString().trim().length() > 0 && (telefono.getText().toString().trim().length() > 0 || telefono2.getText().toString().trim().length() > 0)) {

                    comercio.setNombre(nombre.getText().toString().trim());
                    // findViewById returns null when the layout lacks the id, so address and email
                    // are set only when their views exist.
                    if (dir != null) {
                        comercio.setDireccion(dir.getText().toString().trim());
                    }
                    comercio.setServicios(mercaderia.getText().toString().trim());
                    comercio.setTel(telefono.getText().toString().trim());
                    comercio.setTel2(telefono2.getText().toString().trim());
                    comercio.setCompCelular(comp.getText().toString().trim());
                    if (email != null) {
                        comercio.setEmail(email.getText().toString().trim());
                    }
                    comercio.setCiudad(String.valueOf(ciudadSelected.getId()));

                    // The task reads comercio and the photo fields; the form is dismissed right
                    // after it starts, so its views are no longer needed.
                    sugerirComercio();
                    dlg.dismiss();
                } else {
                    Mensajes.mostrarToast(getApplicationContext(), "Nombre, Mercaderia y Telefono son campos obligatorios.");
                }
            }
        };
        alertadd.setPositiveButton("Nuevo Comercio", nuevoComercio);

        alertadd.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
            }
        });

        final AlertDialog alert = alertadd.show();
        // The form stays open until nuevoComercio finds it complete and dismisses it.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nuevoComercio.onClick(alert, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    /**
     * Starts the upload-and-save task for the shop filled by the form.
     */
    protected void sugerirComercio() {
        Sugerir task = new Sugerir(this);
        task.execute("");
    }

    /**
     * With a photo, it compresses and uploads the image, then saves the shop only if the upload
     * returned a file name. Without a photo, it saves the shop with an empty logo path. saveOK
     * decides the message in onPostExecute.
     */
    class Sugerir extends AsyncTask<String, Void, Void> {
        private ProgressDialog dialog;
        boolean saveOK;


        public Sugerir(HomeActivity activity) {

            dialog = new ProgressDialog(activity);
            dialog.setMessage("Enviando datos...");
            dialog.setIndeterminate(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }


        @Override
        protected Void doInBackground(String... strings) {
            try {

                // Both upload fields are reset on every run, so an earlier suggestion's result
                // cannot leak into this one.
                filename = "";
                imgUploadStatus = false;
                if (tieneImagen) {
                    File sourceFile = new File(picturePath);
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(upLoadServerUri);

                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                    // Compressor writes a smaller copy of the source file, and that copy is sent
                    // as the "uploaded_file" multipart part.
                    builder.addPart("uploaded_file", new FileBody(Compressor.getDefault(HomeActivity.this).compressToFile(sourceFile)));

                    httpPost.setEntity(builder.build());

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity resEntity = response.getEntity();

                    int status = response.getStatusLine().getStatusCode();
                    // The response body is read fully before the connection manager is shut down,
                    // since reading after shutdown would fail.
                    String fileName = EntityUtils.toString(resEntity);
                    httpClient.getConnectionManager().shutdown();
                    // Success needs HTTP 200 and a body other than "fail", case-insensitively. For
                    // example, a body of "abc.jpg" yields root followed by "abc.jpg" as the logo
                    // path.
                    if (status == 200 && !fileName.equalsIgnoreCase("fail")) {
                        filename = root + fileName;
                        Log.e("----", filename);
                        imgUploadStatus = true;
                    }


                    // The logo path is written even when the upload failed, in which case it stays
                    // empty.
                    comercio.setPath_logo(filename);

                    // Solo se guarda el comercio si la imagen se subio correctamente
                    if (imgUploadStatus) {
                        Services s = new Services();
                        saveOK = s.saveComercio(comercio);
                    }
                } else {
                    // Here filename is still the empty string set above, so the shop is saved with
                    // an empty logo path.
                    comercio.setPath_logo(filename);
                    Services s = new Services();
                    saveOK = s.saveComercio(comercio);
                }

            } catch (ClientProtocolException e) {
                // Only protocol and I/O errors are caught; in both cases saveOK keeps its default
                // false and the error message is shown.
                Log.d("ClientProtocolException", String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("IOException", String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The progress dialog is closed before the result message so the toast is not shown
            // behind it.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (saveOK) {
                Mensajes.mostrarToast(getApplicationContext(), "OK - Comercio esperando proceso de validacion.");
            } else {
                Mensajes.mostrarToast(getApplicationContext(), "ERROR al agregar comercio. Intente mas tarde.");
            }
        }
    }
}
