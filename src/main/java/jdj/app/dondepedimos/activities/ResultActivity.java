/*
 * Shows a list of businesses (Comercio) received from the launching Intent and lets the user
 * search again, send feedback, suggest a new business with an optional photo, or share the app,
 * all from a floating menu of four action buttons and four labels. onCreate reads the "comercios",
 * "textoBusqueda" and "id_ciudad" extras, binds the list to the RecyclerView, and measures the
 * menu offsets once before the first draw; expandFab and collapseFab then animate each item
 * between its offset and zero. Network work runs in inner AsyncTasks that show a ProgressDialog
 * from their constructor, call Services off the main thread, and update the list or show a toast
 * in onPostExecute. The suggest form shares the fields picturePath, tieneImagen, viewImage,
 * eliminarImg and comercio with onActivityResult, so a photo from the camera or gallery is
 * uploaded first and its server path stored before the business is saved. A local
 * "phone-call-ended" broadcast reruns the current text search.
 */
package jdj.app.dondepedimos.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jdj.app.dondepedimos.R;
import jdj.app.dondepedimos.activities.adapters.CardViewAdapter;
import jdj.app.dondepedimos.activities.adapters.SpinnerCiudadesAdapter;
import jdj.app.dondepedimos.entities.Ciudad;
import jdj.app.dondepedimos.entities.Comercio;
import jdj.app.dondepedimos.services.EndCallListener;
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

public class ResultActivity extends AppCompatActivity {

	private AdView mAdView;
	private InterstitialAd mInterstitialAd;
	private RecyclerView.LayoutManager mLayoutManager;
	private String textoBusqueda;
	private RecyclerView rv;
	/**
	 * Registered with TelephonyManager in onCreate and unregistered in onDestroy; it is built with
	 * this activity as its argument.
	 */
	private EndCallListener callListener = new EndCallListener(this);

	/**
	 * Permission request codes matched in onRequestPermissionsResult; the same numbers 1 and 2 are
	 * also used as startActivityForResult codes for camera and gallery, but those arrive through
	 * onActivityResult, so the two uses do not meet.
	 */
	static final int RESPONSE_PERMISO_LLAMADA = 1;
	static final int RESPONSE_PERMISO_ALMACENAMIENTO = 2;

	/**
	 * Key looked up in the SharedPreferences file named by R.string.ciudad_selected to preselect
	 * the city in the suggest form.
	 */
	private static final String TOKEN_CIUDAD = "id_ciudad";

	private String id_ciudad;
	private Spinner comboCiudades;
	private SpinnerCiudadesAdapter comboCiudadesAdapter;

	private static final String TRANSLATION_Y = "translationY";

	/**
	 * True while the action menu is shown; the fab click flips it before choosing between
	 * expandFab and collapseFab.
	 */
	private boolean expanded = false;

	private View fabAction1;
	private View fabAction2;
	private View fabAction3;
	private View fabAction4;

	private ImageButton fab;
	private ViewGroup fabContainer;

	private TextView text1;
	private TextView text2;
	private TextView text3;
	private TextView text4;

	/**
	 * Distance from each action button down to the main fab, measured once in the pre-draw
	 * listener; a translationY equal to this value stacks the button on the fab, and 0 puts it
	 * back at its layout position.
	 */
	private float offset1;
	private float offset2;
	private float offset3;
	private float offset4;

	/**
	 * Same distances for the four text labels, used the same way by the expand and collapse
	 * animators.
	 */
	private float offsetText1;
	private float offsetText2;
	private float offsetText3;
	private float offsetText4;

	/**
	 * Views and state of the suggest form that is open now; showForm rebinds eliminarImg and
	 * viewImage on each inflate, and onActivityResult writes into them, so a picked photo reaches
	 * only the most recent form.
	 */
	Button eliminarImg;
	ImageView viewImage;
	String picturePath;
	Uri selectedImage;
	Bitmap bitmap;
	boolean tieneImagen;
	String upLoadServerUri = "http://app.example/servicios/uploadFileFromAndroid.php";
	String filename;
	/**
	 * Prefix joined with the upload response text to form the stored logo path; a response body of
	 * abc.jpg gives root followed by abc.jpg.
	 */
	private String root = "http://app.example/servicios/";
	/**
	 * Written by GetComerciosByTexto in the background and read in its onPostExecute; it starts as
	 * an empty list.
	 */
	List<Comercio> listaFiltrada = new ArrayList<Comercio>();
	Services services = new Services();
	/**
	 * One Comercio reused for every suggestion; each submit overwrites its fields, and Sugerir
	 * sets its logo path just before saving.
	 */
	Comercio comercio = new Comercio();
	boolean imgUploadStatus = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Asks for CALL_PHONE on each creation while it is not granted; a refusal sends the user
		// back to HomeActivity in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, RESPONSE_PERMISO_LLAMADA);
		}

		// These two registrations are paired with onDestroy; the receiver reruns the current
		// search each time a phone-call-ended intent arrives.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("phone-call-ended"));
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

		setContentView(R.layout.activity_result);

		mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// The launching Intent must carry extras; "comercios" is cast to ArrayList<Comercio>, so
		// the sender has to put a serializable ArrayList under that key.
		Bundle extras = getIntent().getExtras();
		ArrayList<Comercio> comercios = (ArrayList<Comercio>) extras.getSerializable("comercios");
		this.textoBusqueda = extras.getString("textoBusqueda");
		this.id_ciudad = extras.getString("id_ciudad");

		rv = findViewById(R.id.lista);
		mLayoutManager = new LinearLayoutManager(this);
		rv.setLayoutManager(mLayoutManager);
		// Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
		// relayout of itself when items change.
		rv.setHasFixedSize(true);

		CardViewAdapter adapter = new CardViewAdapter(comercios, this);
		rv.setAdapter(adapter);

		// Each of the four actions can be reached both from its button and from its text label,
		// and both call the same method.
		fabContainer = this.findViewById(R.id.fab_container);
        fab = this.findViewById(R.id.fab);

		fabAction1 = this.findViewById(R.id.fab_action_1);
		fabAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				showFormComentarios();
            }
        });

		fabAction2 = this.findViewById(R.id.fab_action_2);
		fabAction2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showForm();
			}
		});

		fabAction3 = this.findViewById(R.id.fab_action_3);
		fabAction3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buscarComercios();
			}
		});

		fabAction4 = this.findViewById(R.id.fab_action_4);
		fabAction4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCompartir();
			}
		});

		// The menu opens or closes only while Services.checkConnection reports a connection;
		// otherwise expanded keeps its value and a toast asks the user to connect.
		this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(services.checkConnection(ResultActivity.this)){
					expanded = !expanded;
					if (expanded) {
						expandFab();
					} else {
						collapseFab();
					}
				}else{
					Mensajes.mostrarToast(getApplicationContext(), "Por favor conéctese a Internet.");
				}
            }
        });

		this.text1 = this.findViewById(R.id.fabTextView1);
		this.text1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFormComentarios();
			}
		});

		this.text2 = this.findViewById(R.id.fabTextView2);
		this.text2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showForm();
			}
		});

		this.text3 = this.findViewById(R.id.fabTextView3);
		this.text3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buscarComercios();
			}
		});

		this.text4 = this.findViewById(R.id.fabTextView4);
		this.text4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCompartir();
			}
		});


		// The offsets need positions that exist only after layout, so they are read in the first
		// pre-draw pass; the listener removes itself first, because a later pass would measure
		// views already moved onto the fab. Example: fab at y=1000 and action 1 at y=700 give
		// offset1=300, so translating by 300 hides that button behind the fab until the menu
		// expands.
		fabContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
				fabContainer.getViewTreeObserver().removeOnPreDrawListener(this);
				offset1 = fab.getY() - fabAction1.getY();
				fabAction1.setTranslationY(offset1);

				offset2 = fab.getY() - fabAction2.getY();
				fabAction2.setTranslationY(offset2);

				offset3 = fab.getY() - fabAction3.getY();
				fabAction3.setTranslationY(offset3);

				offset4 = fab.getY() - fabAction4.getY();
				fabAction4.setTranslationY(offset4);

				offsetText1 = fab.getY() - text1.getY();
				text1.setTranslationY(offsetText1);

				offsetText2 = fab.getY() - text2.getY();
				text2.setTranslationY(offsetText2);

				offsetText3 = fab.getY() - text3.getY();
				text3.setTranslationY(offsetText3);

				offsetText4 = fab.getY() - text4.getY();
				text4.setTranslationY(offsetText4);

				// Returning true lets this frame draw, with every action and label already moved
				// onto the fab.
				return true;
            }
        });
	}

	@Override
	protected void onDestroy() {
		// Releases what onCreate registered, so a closed screen no longer reloads after calls.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Builds an interstitial with the unit id and an empty AdRequest and starts loading it; both
	 * listener callbacks are empty, so loading has no visible effect by itself.
	 */
	private void loadInterstitial() {



		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("myAdUnitId");
		AdRequest.Builder builder = new AdRequest.Builder();

		mInterstitialAd.setAdListener(new AdListener(){
			@Override
			public void onAdClosed(){
				//code to do after interstitial ad is closed.
			}

			@Override
			public void onAdLoaded(){
				//code to do when interstitial ad is successfuly loaded.
			}
		});

		AdRequest ad = builder.build();
		mInterstitialAd.loadAd(ad);




	}

	/**
	 * Inflates the feedback form; enviar requires the comment and the field with id email, called
	 * Telefono in its toast, to be non-blank after trimming, and passes the untrimmed texts to
	 * agregarComentario.
	 */
	private void showFormComentarios() {

		final View dialoglayout = getLayoutInflater().inflate(R.layout.form_comentarios, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialoglayout);
		builder.setTitle("Enviar comentarios");
		final DialogInterface.OnClickListener enviar = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText comentarios = dialoglayout.findViewById(R.id.comentarios);
				EditText tel = dialoglayout.findViewById(R.id.email);

				if(comentarios.getText().toString().trim().length() > 0 && tel.getText().toString().trim().length() > 0){
					agregarComentario(comentarios.getText().toString(), tel.getText().toString());
					dialog.dismiss();
				}else{
					Mensajes.mostrarToast(getApplicationContext(), "Telefono y Comentario son campos obligatorios.");
				}
			}
		};
		builder.setPositiveButton("Enviar", enviar);
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// getButton returns the button only after the dialog is shown, so the replacement listener
		// has to be set after show.
		final AlertDialog alert = builder.show();
		// The form stays open until enviar finds both fields filled and dismisses it.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enviar.onClick(alert, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}

	/**
	 * The "" argument only fills the varargs parameter, which doInBackground does not read.
	 */
	protected void agregarComentario(String comentario, String tel){
		new AgregarComentario(this, comentario, tel).execute("");
	}

	/**
	 * Sends one feedback message off the main thread; the constructor shows the progress dialog at
	 * once, so the task must be created on the main thread, and onPostExecute reports
	 * saveComentarioOK and closes the dialog.
	 */
	class AgregarComentario extends AsyncTask<String, Void, Void>{

		private ProgressDialog dialog;
		boolean saveComentarioOK;
		String num;
		String comentario;

		public AgregarComentario(ResultActivity activity, String comentario, String num){
			this.num = num;
			this.comentario = comentario;
			dialog = new ProgressDialog(activity); // context
			dialog.setMessage("Enviando comentario...");
			dialog.setIndeterminate(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// If saveComentario throws, saveComentarioOK stays false, so onPostExecute shows
				// the failure toast as well as the toast posted in the catch.
				saveComentarioOK = new Services().saveComentario(comentario, num);
			} catch (Exception e) {
				Mensajes.mostrarToast(getApplicationContext(), "Error al enviar comentario. Intente nuevamente mas tarde");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(saveComentarioOK){
				Mensajes.mostrarToast(getApplicationContext(), "Comentario enviado con exito. Gracias por contactarse con nosotros.");
			}else{
				Mensajes.mostrarToast(getApplicationContext(), "ERROR al enviar comentario. Intente mas tarde.");
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Builds the suggest-a-business form: preselects the saved city, wires the mobile-carrier
	 * checkbox and the photo picker, and validates the fields before calling sugerirComercio.
	 */
	private void showForm(){

		final View dialoglayout = getLayoutInflater().inflate(R.layout.form_sugerir, null);

		// When no city is saved in preferences, the default is the id_ciudad extra given to this
		// activity.
		String ciudadActual = getSharedPreferences(getString(R.string.ciudad_selected), Context.MODE_PRIVATE).getString(ResultActivity.TOKEN_CIUDAD, id_ciudad);

		//Ciudades list
		ArrayList<Ciudad> ciudades = Services.ciudadesAll;
		//Fin Ciudades list

		comboCiudadesAdapter = new SpinnerCiudadesAdapter(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, ciudades);

		comboCiudades = dialoglayout.findViewById(R.id.ciudadSpinnerHome);
		comboCiudades.setAdapter(comboCiudadesAdapter);
		// The saved city id string is looked up through SpinnerCiudadesAdapter.getPosition, and
		// the result is used directly as the spinner selection.
		int spinnerPosition = comboCiudadesAdapter.getPosition(ciudadActual);
		comboCiudades.setSelection(spinnerPosition);

		eliminarImg = dialoglayout.findViewById(R.id.eliminarImg);
		viewImage = dialoglayout.findViewById(R.id.imageView1);

		Button btnImg = dialoglayout.findViewById(R.id.btnImg);
		// Reset so that a photo chosen for an earlier form is not uploaded with this one;
		// picturePath is left as is but Sugerir only uses it when tieneImagen is true.
		tieneImagen = false;

		// Checking the box opens a carrier chooser that writes the choice in parentheses into the
		// compania label, so picking Movistar shows (Movistar); unchecking clears and hides the
		// label.
		final CheckBox checkBox = dialoglayout.findViewById(R.id.checkBox1);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final TextView comp = dialoglayout.findViewById(R.id.compania);
				if (((CheckBox) view).isChecked()) {
					final CharSequence[] options = { "Claro", "Movistar", "Personal" };
					final AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
					builder.setTitle("Elegir compañia celular");

					builder.setItems(options, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							comp.setText("(" + options[item] + ")");
							comp.setVisibility(View.VISIBLE);
						}
					});
					builder.show();

				}else{
					comp.setText("");
					comp.setVisibility(View.GONE);
				}
			}
		});

		// Camara saves the shot to temp.jpg in external storage and returns with request code 1;
		// Galeria picks from MediaStore with code 2. Both need WRITE_EXTERNAL_STORAGE first, and
		// when it has to be requested, a grant continues with the gallery picker in
		// onRequestPermissionsResult whichever option was tapped.
		btnImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				final CharSequence[] options = { "Camara", "Galeria" };
				final AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
				builder.setTitle("Agregar Foto a comercio");

				builder.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {

						if (options[item].equals("Camara")) {
							if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(ResultActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RESPONSE_PERMISO_ALMACENAMIENTO);
							} else {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// EXTRA_OUTPUT makes the camera app write the full image to this
								// file instead of returning a thumbnail; onActivityResult looks
								// for the same file name.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
								startActivityForResult(intent, 1);
							}

						} else if (options[item].equals("Galeria")) {

							if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(ResultActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RESPONSE_PERMISO_ALMACENAMIENTO);
							} else {
								Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(intent2, 2);
							}
						}
					}
				});
				builder.setIcon(R.drawable.ic_camera_alt_black_24dp);
				builder.show();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialoglayout);
		builder.setTitle("Nuevo Comercio");
		// Requires a non-blank name and mercaderia plus at least one of the two phone numbers, so
		// an empty telefono with tel2 set to 123 passes. The trimmed values go into the shared
		// comercio, the selected Ciudad id is stored as a string, and the upload and save run in
		// Sugerir.
		final DialogInterface.OnClickListener nuevoComercio = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				TextView nombre = dialoglayout.findViewById(R.id.nombreComercio);
				TextView direccion = dialoglayout.findViewById(R.id.dir);
				TextView email = dialoglayout.findViewById(R.id.email);
				TextView mercaderia = dialoglayout.findViewById(R.id.mercaderia);
				TextView telefono = dialoglayout.findViewById(R.id.telefono);
				TextView tel2 = dialoglayout.findViewById(R.id.tel2);
				TextView compCelular = dialoglayout.findViewById(R.id.compania);
				Ciudad ciudadActual = (Ciudad) comboCiudades.getSelectedItem();

				if (nombre.getText().toString().trim().length() > 0 && mercaderia.getText().toString().trim().length() > 0 && 
						(telefono.getText().toString().trim().length() > 0 || tel2.getText().toString().trim().length() > 0)) {
					
					comercio.setNombre(nombre.getText().toString().trim());	
					// findViewById gives null when the layout has no view with that id, so
					// dirección and email are skipped in that case; the other views are used
					// without a check, so the layout must contain them.
					if(direccion != null)
						comercio.setDireccion(direccion.getText().toString().trim());
					comercio.setServicios(mercaderia.getText().toString().trim());
					comercio.setTel(telefono.getText().toString().trim());
					comercio.setTel2(tel2.getText().toString().trim());
					comercio.setCompCelular(compCelular.getText().toString().trim());
					if(email != null)
						comercio.setEmail(email.getText().toString().trim());
					comercio.setCiudad(String.valueOf(ciudadActual.getId()));				
					
					sugerirComercio();
					dialog.dismiss();
				} else {
					Mensajes.mostrarToast(getApplicationContext(), "Nombre, Mercaderia y Telefono son campos obligatorios.");
				}
			}
		};
		builder.setPositiveButton("Nuevo Comercio", nuevoComercio);
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.show();
		// The form stays open until nuevoComercio finds it complete and dismisses it.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nuevoComercio.onClick(alert, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}

	protected void sugerirComercio() {
		new Sugerir(this).execute("");
	}

	/**
	 * Saves the business held in comercio, first uploading the chosen photo when tieneImagen is
	 * true; it reads tieneImagen, picturePath and comercio when it runs, not when it is created.
	 */
	class Sugerir extends AsyncTask<String, Void, Void>{

		private ProgressDialog dialog;
		boolean saveOK;

		public Sugerir(ResultActivity activity){
			dialog = new ProgressDialog(activity); // context
			dialog.setMessage("Guardando datos...");
			dialog.setIndeterminate(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				File file = picturePath != null ? new File(picturePath) : null;
				// Reset on every run so that a path or status from an earlier upload is not reused
				// for this business.
				filename = "";
				imgUploadStatus = false;
				if(tieneImagen){
					//Enviar Imagen al servidor
					HttpClient httpclient = new DefaultHttpClient();

					HttpPost httppost = new HttpPost(upLoadServerUri);
					MultipartEntityBuilder builder = MultipartEntityBuilder.create();
					builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
					// Compressor writes a smaller copy of the picked file, and that copy is what
					// is sent as the multipart part uploaded_file.
					File compressedFile = Compressor.getDefault(ResultActivity.this).compressToFile(file);
					FileBody fileBody = new FileBody(compressedFile);
					builder.addPart("uploaded_file", fileBody);

					httppost.setEntity(builder.build());

					HttpResponse response = httpclient.execute(httppost);
					HttpEntity resEntity = response.getEntity();

					final int statusCode = response.getStatusLine().getStatusCode();
					final String responseText = EntityUtils.toString(resEntity);
					// The body is read into a string before the connection manager is shut down,
					// since shutting it down releases the connection the entity reads from.
					httpclient.getConnectionManager().shutdown();

					// Only HTTP 200 with a body other than fail, in any letter case, counts as
					// success; the body is then taken as the stored file name and appended to
					// root.
					if(statusCode == 200 && !responseText.equalsIgnoreCase("fail")){
						filename = root + responseText; //RUTA del servidor, donde se guardo la imagen
						Log.e("----", filename);
						imgUploadStatus = true;
					}

				}

				//guardar comercio
				comercio.setPath_logo(filename);

				// path_logo was just set to filename, which stays empty when there is no image.
				// The business is saved only when there was no image or its upload succeeded; a
				// failed upload skips the save, leaving saveOK false so the error toast shows.
				if(!tieneImagen || imgUploadStatus){
					saveOK = new Services().saveComercio(comercio);
				}
			} catch (ClientProtocolException e) {
				Log.d("ClientProtocolException", String.valueOf(e.getMessage()));
			} catch (IOException e) {

				Log.d("IOException", String.valueOf(e.getMessage()));
			} 


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(saveOK){
				Mensajes.mostrarToast(getApplicationContext(), "OK - Comercio esperando proceso de validacion.");
			}else{
				Mensajes.mostrarToast(getApplicationContext(), "ERROR al agregar comercio. Intente mas tarde.");
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Closes the action menu after reporting the result.
			collapseFab();
		}
	}

	/**
	 * All eight views animate together from 0 back to their stored offsets, landing on the fab;
	 * the labels are hidden before the animation starts, so they disappear at once instead of
	 * sliding.
	 */
	private void collapseFab() {
        fab.setImageResource(R.drawable.fab_menu);
        AnimatorSet animSetXY = new AnimatorSet();
        Animator y1 = createCollapseAnimator(fabAction1, offset1);
        Animator y2 = createCollapseAnimator(fabAction2, offset2);
		Animator y3 = createCollapseAnimator(fabAction3, offset3);
		Animator y4 = createCollapseAnimator(fabAction4, offset4);

		Animator z1 = createCollapseAnimator(text1, offsetText1);
		Animator z2 = createCollapseAnimator(text2, offsetText2);
		Animator z3 = createCollapseAnimator(text3, offsetText3);
		Animator z4 = createCollapseAnimator(text4, offsetText4);

        animSetXY.playTogether(y1, y2, y3, y4, z1, z2, z3, z4);

		text1.setVisibility(View.GONE);
		text2.setVisibility(View.GONE);
		text3.setVisibility(View.GONE);
		text4.setVisibility(View.GONE);

		animSetXY.start();
        animateFab();
    }

	/**
	 * The mirror of collapseFab: labels are made visible first, then every view slides from its
	 * offset to 0, its layout position.
	 */
	private void expandFab() {
        fab.setImageResource(R.drawable.fab_back);
        AnimatorSet animSetXY = new AnimatorSet();
        Animator y1 = createExpandAnimator(fabAction1, offset1);
        Animator y2 = createExpandAnimator(fabAction2, offset2);
		Animator y3 = createExpandAnimator(fabAction3, offset3);
		Animator y4 = createExpandAnimator(fabAction4, offset4);

		Animator z1 = createExpandAnimator(text1, offsetText1);
		Animator z2 = createExpandAnimator(text2, offsetText2);
		Animator z3 = createExpandAnimator(text3, offsetText3);
		Animator z4 = createExpandAnimator(text4, offsetText4);

        animSetXY.playTogether(y1, y2, y3, y4, z1, z2, z3, z4);

		text1.setVisibility(View.VISIBLE);
		text2.setVisibility(View.VISIBLE);
		text3.setVisibility(View.VISIBLE);
		text4.setVisibility(View.VISIBLE);

		animSetXY.start();
        animateFab();
    }

    /**
     * Moves the view from its layout position (0) to the given offset over the platform's medium
     * animation time.
     */
    private Animator createCollapseAnimator(View view, float offset) {
        return ObjectAnimator.ofFloat(view, TRANSLATION_Y, 0f, offset)
                .setDuration(getResources()
                        .getInteger(android.R.integer.config_mediumAnimTime));
    }

    private Animator createExpandAnimator(View view, float offset) {
        return ObjectAnimator.ofFloat(view, TRANSLATION_Y, offset, 0f)
                .setDuration(getResources()
                        .getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * Starts the fab drawable's own animation when it is Animatable; a plain image is left as it
     * is.
     */
    private void animateFab() {
        Drawable drawable = fab.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    private void getCompartir() {
		// Intent para enviar un mensaje simple de texto.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String mensaje = "Estoy usando la aplicación de delivery '¿Donde pedimos?' y la quiero compartir: https://play.google.com/store/apps/details?id=jdj.app.dondepedimos";
		intent.putExtra(Intent.EXTRA_TEXT, mensaje);
		// createChooser shows the app picker each time instead of using a remembered default app.
		startActivity(Intent.createChooser(intent, "Compartí la aplicación con tus amigos."));

	}
	
	/**
	 * Reloads the list through cargarFiltrarComercio with the current textoBusqueda and id_ciudad.
	 */
	public void buscarComercios(){
		new BuscarComercios(this).execute();
	}
	
	/**
	 * On failure error is set and the list keeps its previous adapter; on success a new
	 * CardViewAdapter replaces it.
	 */
	class BuscarComercios extends AsyncTask<String, Void, Void>{		
		
		private ProgressDialog dialog;
		private boolean error = false; 
		List<Comercio> comercios = null;
		
		public BuscarComercios(ResultActivity activity){
			dialog = new ProgressDialog(activity); // context
			dialog.setMessage("Buscando...");
			dialog.setIndeterminate(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				comercios = new Services().cargarFiltrarComercio(textoBusqueda, id_ciudad);
			} catch (Exception e) {
				Mensajes.mostrarToast(getApplicationContext(), "Error al recuperar comercios. Intente nuevamente mas tarde");
				error = true;
			}
			return null; 
		}

		
		@Override
		protected void onPostExecute(Void result) {
			 if (dialog.isShowing()) {
		         dialog.dismiss();
		     }
			 
			 if(!error){
				 // Fetches the list view by id again; it is the same view held in rv.
				 RecyclerView recList = findViewById(R.id.lista);				 
			     
				 CardViewAdapter adap = new CardViewAdapter(comercios, ResultActivity.this);	 				 
				 recList.setAdapter(adap);
			 }
		}
	}

	/**
	 * Created as a field initializer so it exists before onCreate registers it; each broadcast
	 * starts a new GetComerciosByTexto with the current search text and city.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getComerciosByTexto(textoBusqueda, id_ciudad);
		}
	};

	/**
	 * Prefills the SearchView with the current text without submitting it. A submit stores the
	 * trimmed query in textoBusqueda even when it is blank, then searches only if it is non-empty;
	 * text changes return true and do nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
    	// Getting the SearchView from the menu list defined in XML file
		final SearchManager searchManager =(SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		searchView.setQuery(textoBusqueda, false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				if(services.checkConnection(ResultActivity.this)){
					textoBusqueda = query.trim();
					if(textoBusqueda.length() > 0)
						getComerciosByTexto(textoBusqueda, id_ciudad);
					else
						Mensajes.mostrarToast(getApplicationContext(), "Por favor ingrese al menos una palabra para buscar");
				}
				else
					Mensajes.mostrarToast(getApplicationContext(), "Por favor conectese a Internet");

				// Returning true consumes the submit, so the SearchView does not also start the
				// searchable activity set through SearchManager.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}

		});

        return true;
	}
	
	protected void getComerciosByTexto(String texto, String id_ciudad){
		new GetComerciosByTexto(this, texto, id_ciudad).execute("");
	}
	
	/**
	 * Searches by text and city off the main thread and writes the result into listaFiltrada; an
	 * empty result leaves the shown list in place and only shows a toast.
	 */
	class GetComerciosByTexto extends AsyncTask<String, Void, Void>{
		private final WeakReference<ResultActivity> activityWeakRef;
		private ProgressDialog dialog;
		String texto;
		String id_ciudad;
		
		public GetComerciosByTexto(ResultActivity activity, String texto, String id_ciudad){
			this.texto = texto;
			this.id_ciudad = id_ciudad;
			activityWeakRef = new WeakReference<ResultActivity>(activity);
			
			dialog = new ProgressDialog(ResultActivity.this); // context
			dialog.setMessage("Buscando comercios...");
			dialog.setIndeterminate(false);
			dialog.setCanceledOnTouchOutside(false);
			// Android cannot show a dialog for an activity that is finishing or gone, so the
			// dialog is shown only while the weakly held activity is alive and not finishing.
			if(activityWeakRef.get() != null && !activityWeakRef.get().isFinishing()){
				dialog.show();
			}
		}
			
		@Override
		protected Void doInBackground(String... params) {
			try {
				// If the service throws, listaFiltrada keeps whatever an earlier search stored,
				// and onPostExecute works on that list.
				listaFiltrada = new Services().getComerciosByBusqueda(texto, id_ciudad);
			} catch (Exception e) {
				Mensajes.mostrarToast(getApplicationContext(), "Error al buscar comercios. Intente nuevamente mas tarde");
			}
			
			return null; 
		}

		
		@Override
		protected void onPostExecute(Void result) {
			if(listaFiltrada.size() == 0){
				Mensajes.mostrarToast(getApplicationContext(), "No existen comercios para la búsqueda indicada.");					
			}else{
				CardViewAdapter adap = new CardViewAdapter(listaFiltrada, ResultActivity.this);
				rv.setAdapter(adap);								
			}
			
			if (dialog.isShowing()) {
		         dialog.dismiss();
		    }
		}
	}

	/**
	 * The toolbar home arrow closes this screen; any other item returns false so other handlers
	 * can process it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();

			return true;
		}

		return false;
	}

	/**
	 * Handles the photo results requested in showForm, code 1 from the camera and 2 from the
	 * gallery; results other than RESULT_OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {		
				// Scans the external storage root for temp.jpg, the file the camera was told to
				// write; if no entry matches, temp stays the directory itself.
				File temp = new File(Environment.getExternalStorageDirectory().toString());
				for (File temp1 : temp.listFiles()) {
					if (temp1.getName().equals("temp.jpg")) {
						temp = temp1;
						break;
					}
				}
				try {
					picturePath = temp.getAbsolutePath();
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The decoder rounds inSampleSize down to a power of two, so 10 acts as 8: a
					// 4000x3000 photo previews at 500x375. Only the preview is scaled; Sugerir
					// uploads the file at picturePath.
					options.inSampleSize = 10;
					Bitmap bitmap = BitmapFactory.decodeFile(temp.getAbsolutePath(), options);

					viewImage.setImageBitmap(bitmap);
					viewImage.setVisibility(View.VISIBLE);
					eliminarImg.setVisibility(View.VISIBLE);
					// Removing the photo clears the preview and tieneImagen so Sugerir skips the
					// upload; picturePath is kept but then goes unused.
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
				} catch (Exception e) {
					e.printStackTrace();
				}	
			} else if (requestCode == 2) {			
				if (data != null) {
					selectedImage = data.getData();
					// Reads the MediaStore DATA column of the returned content Uri to get a file
					// path, because Sugerir builds a File from picturePath.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					cursor.close();
					Log.i("path of image .", "" + picturePath);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 10;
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
	}

	/**
	 * Hides the soft keyboard for the focused view; with nothing focused it does nothing.
	 */
	private void hideKeyboard(){

		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager service = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			service.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * An empty grantResults array, from an interrupted request, is treated as a denial in both
	 * cases.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RESPONSE_PERMISO_LLAMADA: {
				// When the call permission is granted nothing else is needed; when it is refused,
				// the user is sent to HomeActivity with a slide transition and this screen
				// finishes.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {
					Mensajes.mostrarToast(getApplicationContext(), "La aplicacion requiere de este permiso para realizar llamadas.");
					Intent i = new Intent(getApplicationContext(), HomeActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
					finish();
				}
				return;
			}
			case RESPONSE_PERMISO_ALMACENAMIENTO: {
				// A storage grant continues straight to the gallery picker with request code 2.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent i2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i2,2);
				} else {
					Mensajes.mostrarToast(getApplicationContext(), "La aplicacion requiere de este permiso para agregar imagenes.");
				}
				return;
			}

		}
	}
}
