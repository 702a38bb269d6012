/*
 * Shows a long toast from any thread by posting it to the main looper, which lets background code,
 * such as the save thread in Services, call it.
 */
package jdj.app.dondepedimos.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Mensajes {
	public static String error;
	
	public static void mostrarToast(final Context act, final String mensaje){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(act, mensaje, Toast.LENGTH_LONG).show(); 
			}
		});
	}
}
