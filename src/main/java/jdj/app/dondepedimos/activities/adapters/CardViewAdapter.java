/*
 * Binds a list of Comercio into card views for a RecyclerView: name, optional address, services
 * line, a call count capped for display, and a logo loaded by Picasso. Each card's button chooses
 * a phone number, asking the user through a dialog when two valid numbers exist. llamar places a
 * direct call only if CALL_PHONE is granted. Before dialing, when Services reports a connection,
 * an InsertarLlamada task records the call against the business id in the background, and failures
 * are only logged. The adapter keeps the caller's list and the hosting activity, which is used for
 * dialogs, permission checks and starting the call.
 */
package jdj.app.dondepedimos.activities.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import jdj.app.dondepedimos.R;
import jdj.app.dondepedimos.entities.Comercio;
import jdj.app.dondepedimos.services.Services;

public class CardViewAdapter extends RecyclerView.Adapter<CardViewAdapter.ComercioViewHolder> {
    final int RESPONSE_PERMISO_LLAMADA = 1;
    Services services = new Services();
    /**
     * Assigned by reference in the constructor; getItemCount and binding read this same list.
     */
    List<Comercio> comercios;
    Activity activity;

    public static class ComercioViewHolder extends RecyclerView.ViewHolder {
        public TextView nombre;
        public TextView direccion;
        public ImageView logo;
        public ImageButton boton;
        public TextView cantLlamadas;
        public TextView mercaderia;

        /**
         * Looks up the child views once per inflated card, so each bind only sets values.
         */
        ComercioViewHolder( View itemView){
            super(itemView);
            nombre = itemView.findViewById(R.id.nombre);
            direccion = itemView.findViewById(R.id.direccion);
            logo = itemView.findViewById(R.id.logo);
            boton = itemView.findViewById(R.id.button);
            cantLlamadas = itemView.findViewById(R.id.cantLlamadas);
            mercaderia = itemView.findViewById(R.id.mercaderia);
        }
    }

    public CardViewAdapter(List<Comercio> comercios, Activity activity){
        this.comercios = comercios;
        this.activity = activity;
    }
    @Override
    public int getItemCount(){
        return comercios.size();
    }

    @Override
    public ComercioViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView attaches the view itself; parent only
        // supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cards_layout, parent, false);
        return new ComercioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ComercioViewHolder holder, final int position){
        final Comercio comercio = comercios.get(position);
        holder.nombre.setText(comercio.getNombre());

        // Holders are recycled, so the address view must be made VISIBLE again here after an
        // earlier bind may have set it to GONE.
        if(comercio.getDireccion() != null && !comercio.getDireccion().isEmpty()){
            // The "&#8226;" entity renders a bullet in front of the text.
            holder.direccion.setText(Html.fromHtml("&#8226; " + comercio.getDireccion()));
            holder.direccion.setVisibility(View.VISIBLE);
        }else{
            holder.direccion.setVisibility(View.GONE);
        }

        holder.mercaderia.setText(Html.fromHtml("&#8226; " + comercio.getServicios()));
        String cantidad = "";
        if(comercio.getCantLlamas() != null && !comercio.getCantLlamas().isEmpty()){
            // Example: "42" shows "42" and "12500" shows "9999+". A null or empty count leaves the
            // text empty, and non-numeric text throws NumberFormatException.
            Integer intCantidad = Integer.valueOf(comercio.getCantLlamas());
            cantidad = "" + intCantidad;
            if(intCantidad > 9999){
                cantidad = "9999+";
            }
        }
        holder.cantLlamadas.setText(cantidad);
        holder.boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The item is fetched again at click time, using the position captured when the
                // card was bound.
                final Comercio comercio = comercios.get(position);
                // The chooser appears only when both numbers are non-blank and neither is the
                // literal text "null". Otherwise the one that passes that check is dialled, tel
                // before tel2.
                if(comercio.getTel() != null && comercio.getTel().trim().length() > 0 && !comercio.getTel().trim().equalsIgnoreCase("null")
                        && comercio.getTel2() != null && !comercio.getTel2().trim().equalsIgnoreCase("null") && comercio.getTel2().trim().length() > 0) {
                    final CharSequence[] options = {"Telefono 1", "Celular - " + comercio.getCompCelular()};
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Elegir telefono a llamar");
                    builder.setItems(options, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // Picks the number by comparing the label text: "Telefono 1" dials
                            // tel, and the other option dials tel2.
                            if("Telefono 1".equalsIgnoreCase(options[i].toString())){
                                llamar(comercio.getTel(), comercio.getId());
                            }else {
                                llamar(comercio.getTel2(), comercio.getId());
                            }
                        }
                    });
                    builder.show();
                }else{
                    if(comercio.getTel() != null && comercio.getTel().trim().length() > 0 && !comercio.getTel().trim().equalsIgnoreCase("null")){
                        llamar(comercio.getTel(), comercio.getId());
                    }else if(comercio.getTel2() != null && comercio.getTel2().trim().length() > 0 && !comercio.getTel2().trim().equalsIgnoreCase("null")){
                        llamar(comercio.getTel2(), comercio.getId());
                    }
                }
            }
        });
        // The path is trimmed before loading. fit() scales the image to the ImageView's size, the
        // placeholder shows while loading, and the error drawable shows on failure.
        Picasso.with(activity).load(comercio.getPath_logo().trim()).fit().error(R.drawable.error)
                .placeholder(R.drawable.progress_animation)
                .into(holder.logo);

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Without CALL_PHONE nothing happens and no permission request is made here. Call logging is
     * asynchronous, so the dial below does not wait for it.
     */
    protected void llamar(String celular, String idComercio) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            if(services.checkConnection(activity)){
                insertarLlamada(idComercio);
            }

            // ACTION_CALL dials immediately without a confirmation screen, which is why the
            // permission check above is required.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + celular));
            activity.startActivity(intent);
        }
    }

    /**
     * The task is fire-and-forget; its result only affects logging.
     */
    public void insertarLlamada(String id){
        new InsertarLlamada(id).execute("");
    }

    class InsertarLlamada extends AsyncTask<String, Void, Void> {
        private boolean resultInsert = false;
        private String id;

        public InsertarLlamada(String id){
            this.id = id;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // If saveLlamada throws, resultInsert stays false, so onPostExecute logs the SQL
                // error as well.
                resultInsert = new Services().saveLlamada(id);
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // failing.
                Log.e("Error insertarLlamada", String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid){
            if(!resultInsert){
                Log.e("Error insertarLlamada", "ERROR en sql");
            }
        }
    }
}
