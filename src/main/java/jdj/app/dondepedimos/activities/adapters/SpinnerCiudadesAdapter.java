/*
 * Supplies Ciudad items to a spinner. It builds a new TextView on every call, ignoring
 * convertView, and shows the city name centered in a dark red. Dropdown rows add padding and a
 * fixed 65dp height. The lookup helpers map a city or an id to its list position by id equality,
 * returning -1 when there is no match.
 */
package jdj.app.dondepedimos.activities.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jdj.app.dondepedimos.entities.Ciudad;

public class SpinnerCiudadesAdapter extends ArrayAdapter<Ciudad> {

    private Context context;
    private ArrayList<Ciudad> values;

    public SpinnerCiudadesAdapter(Context context, int textViewResourceId, ArrayList values) {
        super(context, textViewResourceId, values);
        this.context = context;
        // The same list is handed to the superclass and kept here, so getCount and getItem read
        // the list the adapter was built with.
        this.values = values;
    }

    public int getCount(){
        return values.size();
    }

    @Override
    public Ciudad getItem(int position){
        return values.get(position);
    }

    @Override
    public long getItemId(int position){
        // The row position doubles as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);
        label.setText(values.get(position).getNombre());
        label.setTextColor(Color.rgb(168,56,56));
        label.setTextSize(20);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);
        label.setText(values.get(position).getNombre());
        label.setTextColor(Color.rgb(168,56,56));
        label.setTextSize(20);
        label.setGravity(Gravity.CENTER);
        label.setPadding(getPixelsFromDP(10), getPixelsFromDP(2), getPixelsFromDP(2),getPixelsFromDP(2));
        label.setHeight(getPixelsFromDP(65));
        return label;
    }

    private int getPixelsFromDP(int size){
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10dp at density 1.75 gives 17.5 + 0.5, truncated to 18; at
        // density 1.5 it gives 15.5, truncated to 15.
        return ((int) (size * scale + 0.5f));
    }

    public int getPosition(Ciudad ciudad){
        for(int i = 0; i < values.size(); i++){
            // Returns the first match, so with duplicate ids the earliest position wins.
            if(values.get(i).getId().equals(ciudad.getId())){
                return i;
            }
        }
        return -1;
    }

    public int getPosition(String idCiudad){
        for(int i = 0; i < values.size(); i++){
            if(values.get(i).getId().equals(idCiudad)){
                return i;
            }
        }
        return -1;
    }
}
