package jdj.app.dondepedimos.services;

import android.content.Context;
import android.widget.Toast;

public class Mensajes {
	public static String error;
	
	public static void mostrarToast(Context act, String mensaje){
		Toast.makeText(act, mensaje, Toast.LENGTH_LONG).show(); 
	}
}
