/*
 * Shows a splash screen with a dotted progress bar, then chooses a route based on connectivity.
 * When online, a background task loads active cities, all cities and businesses through Services.
 * It then stores those three static lists as JSON in shared preferences and opens HomeActivity.
 * When offline, it opens HomeActivity only if a cached active-city list exists; otherwise it shows
 * an error toast, and it finishes in both cases. The sharedPref field is set in onCreate before
 * any task starts, because the task's post-execute step writes through it.
 */
package jdj.app.dondepedimos.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.github.silvestrpredko.dotprogressbar.DotProgressBar;
import com.google.gson.Gson;

import java.util.ArrayList;

import jdj.app.dondepedimos.R;
import jdj.app.dondepedimos.entities.Comercio;
import jdj.app.dondepedimos.services.Mensajes;
import jdj.app.dondepedimos.services.Services;

public class SplashActivity extends Activity {
    ArrayList<Comercio> comercios = new ArrayList<>();
    /**
     * Shared instance used by CargarCiudadesActivas; the loaded data is then read back through
     * Services' static lists, not through this object.
     */
    Services services = new Services();
    Gson gson = new Gson();
    SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        DotProgressBar dotProgressBar = findViewById(R.id.dot_progress_bar);
        dotProgressBar.setStartColor(Color.parseColor("#aa3838"));
        dotProgressBar.setEndColor(Color.parseColor("#782222"));
        dotProgressBar.setDotAmount(5);

        // Must be assigned before cargarCiudadesActivas runs, since that task's onPostExecute
        // writes the cache through this field.
        sharedPref = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        if(checkConnection()) {
            cargarCiudadesActivas();
        }else{
            // The empty default means nothing was ever cached. Any saved JSON passes the length
            // check, even an empty list serialized as "[]" (length 2), so the user is let in
            // offline.
            String comerciosString = sharedPref.getString("listaCiudadesActivas", "");
            if(comerciosString.length() != 0){
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }else {
                Mensajes.mostrarToast(this, "ERROR - Para el primer uso de la aplicación es necesario conexion a Internet.");
            }
            // Both offline branches end here so the splash does not stay on the back stack; the
            // online path finishes in onPostExecute instead.
            finish();
        }
    }

    /**
     * Loads businesses first and, on success, chains into cargarCiudadesActivas, which loads
     * businesses again along with the cities.
     */
    public void buscarComercios(){
        new BuscarComercios(this).execute();
    }

    /**
     * Carga las ciudades activas, todas las ciudades y los comercios
     */
    private void cargarCiudadesActivas(){
        new CargarCiudadesActivas(this).execute();
    }


    class BuscarComercios extends AsyncTask<String, Void, Void> {
        private boolean error = false;

        /**
         * The activity argument is ignored; as an inner class the task already reaches the outer
         * activity's fields and methods.
         */
        public BuscarComercios(SplashActivity activity){

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                Services services = new Services();
                services.loadAllComercios();
            } catch (Exception e) {
                Mensajes.mostrarToast(getApplicationContext(), "Error al recuperar comercios. Intente nuevamente mas tarde");
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid){
            if(!error) {
                cargarCiudadesActivas();
            }
        }

    }

    class CargarCiudadesActivas extends AsyncTask<String, Void, Void> {

        private boolean error = false;

        public CargarCiudadesActivas(SplashActivity activity){

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // The three loads run in this order. An exception in any of them skips the rest
                // and sets error, so nothing is cached, no navigation happens and the splash stays
                // open.
                services.loadCiudadesActivas();
                services.loadAllCiudades();
                services.loadAllComercios();
            } catch (Exception e) {
                Mensajes.mostrarToast(getApplicationContext(),
                        "Error al recuperar ciudades. Intente nuevamente mas tarde");
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid){
            if(!error) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("listaCiudadesActivas", gson.toJson(Services.ciudadesActivas));
                editor.putString("listaAllCiudades", gson.toJson(Services.ciudadesAll));
                editor.putString("listaComercios", gson.toJson(Services.comercios));
                // commit writes synchronously, so the cache is stored before HomeActivity is
                // started below.
                editor.commit();

                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                finish();
            }
        }
    }

    public boolean checkConnection(){
        //Verifica conectividad
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, for example in
        // airplane mode, so the null check must come first.
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }
}
