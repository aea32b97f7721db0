/*
 * Shows and edits one address-book contact read from the local database by id, covering its
 * numbers, email, favourite flag and avatar picture. onCreate starts a contact read whose cursor
 * comes back to setQueryResult. If any row is marked available, a presence request runs first and
 * setJsonResult builds the screen; otherwise initUserInterface runs at once. The same
 * setQueryResult also receives the name lookup of the copy flow, and a non-null mContattoToCopy
 * tells the two apart. Avatars picked from the gallery or camera are downsampled, rotated from
 * EXIF and saved as "<id>.png" in the app's external files directory. Device-contact change
 * callbacks either reload the screen at once or set flags that onResume handles.
 */
package it.vodafone.reteunica.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.vodafone.reteunica.DatabaseQueryResultHandler;
import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.ReteunicaStatics;
import it.vodafone.reteunica.content.DatabaseInsertAndGetResultIdAsyncTask;
import it.vodafone.reteunica.content.DatabaseReadQueryHandler;
import it.vodafone.reteunica.content.DatabaseWriteQueryHandler;
import it.vodafone.reteunica.content.DeviceContactsObserver;
import it.vodafone.reteunica.content.JSONCommunicationHandler;
import it.vodafone.reteunica.content.JsonAsyncTask;
import it.vodafone.reteunica.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RubricaSchedaContatto extends ReteunicaBaseActivity implements DatabaseQueryResultHandler, JsonRequestResult, DeviceContactsObserver.OnDeviceContactModified
{	
	/**
	 * Row id of the shown contact, taken from the "IDscheda" extra (0 if absent); every read,
	 * update and delete on this screen is keyed by it.
	 */
	private int mContattoID;
	
	private String mEmail = null;
	private String mPhone = null;
	private String mNome = null;
	private String mCognome = null;
	private String mAvatar = null;
	/**
	 * Starts from the "preferito" intent extra rather than from the database, and the favourite
	 * click listener flips it after each toggle.
	 */
	private boolean mIsPreferito = false;
	/**
	 * True when the screen was opened from the fixed book ("modeFissoOn"); copy actions then
	 * target the mobile book, and the reverse when false.
	 */
	private boolean mIsFisso = false;
	/**
	 * Id of the contact in the other book whose name matched during a copy; the merge path writes
	 * to it.
	 */
	private int mContattoToCopyId;
	/**
	 * Non-null only while a copy is pending; setQueryResult uses it to route a cursor to the copy
	 * flow instead of the detail flow, so every copy branch sets it back to null.
	 */
	private ContentValues mContattoToCopy = null;
	
	/**
	 * Same object as this, so the anonymous listeners can pass the activity without writing the
	 * qualified this.
	 */
	private final RubricaSchedaContatto mInstance = this;
	/**
	 * File name of the camera capture written into the ReteUnicaTempDir folder; onActivityResult
	 * rebuilds the same path, so both places must agree on it.
	 */
	private String tempImageName="tempFile2.png";
	/**
	 * Detail cursor kept open after setQueryResult because initUserInterface walks it later,
	 * possibly after the presence reply; it is closed only when a newer detail cursor replaces it.
	 */
	private SQLiteCursor mCursor;
	private AlertDialog mSovrascriviPopup;
	
	/**
	 * Id of a newly inserted copy; setPhoneNumbers reads it as the target for the numbers and the
	 * avatar, so it must be set before that call.
	 */
	public long mInsertedId;
	
	private RelativeLayout mPreferitoRow = null;
	private RelativeLayout mEmailRow = null;
	
	/**
	 * One map per number row with "numero", an optional "tipo" and an optional "phonePresence"; it
	 * is rebuilt by initUserInterface and read by both copy paths.
	 */
	private ArrayList<HashMap<String, String>> mNumbers;
	
	/**
	 * Deferred device-contact events: set by the observer callbacks while the screen is not in
	 * front, then consumed and cleared in onResume.
	 */
	private boolean updateContactInfo, deleteContact;
	/**
	 * True between onResume and onPause; the observer callbacks use it to choose between acting
	 * now and deferring.
	 */
	private boolean isInFront;
	
	/**
	 * Keys of the presence reply: the nested object and its per-line fields read in
	 * initUserInterface.
	 */
	private static final String JSON_PRESENCE_RESPONSE = "JPresenceStatusResponse";
	private static final String JSON_MOBILE_TEL = "vruMobileTel";
	private static final String JSON_FISSO_TEL = "vruFixedTel";
	private static final String JSON_MOBILE_PRESENCE = "vruMobilePresence";
	private static final String JSON_FISSO_PRESENCE = "vruFixedPresence";
	
	
	/**
	 * Toggles the favourite flag. The row icon and text are updated before the database write, so
	 * the screen shows the new state without waiting for the update.
	 */
	private View.OnClickListener mPreferitoOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			final ContentValues values = new ContentValues();
			
			if(mIsPreferito)
			{
				values.put("preferito", false);
				setInfoRowIcon(mPreferitoRow, R.drawable.ico_favourite_add);
				setInfoRowText(mPreferitoRow, "Imposta come preferito");
			}
			else
			{
				values.put("preferito", true);
				setInfoRowIcon(mPreferitoRow, R.drawable.ico_favourite_remove);
				setInfoRowText(mPreferitoRow, "Rimuovi dai preferiti");
			}
			
			// The flag flips only after the values are chosen from its old value; for example,
			// false writes preferito=true and becomes true.
			mIsPreferito = !mIsPreferito;
			final String where = "_id=" + mContattoID;
			DatabaseWriteQueryHandler writer = new DatabaseWriteQueryHandler();
			writer.executeUpdateQuery("contatti", values, where, getDbInterface());
		}
	};
	
	/**
	 * Only checks whether the storage-write permission is already held; without it a toast is
	 * shown and no picker opens.
	 */
	private View.OnClickListener mProfilePicOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			
			if (ContextCompat.checkSelfPermission(RubricaSchedaContatto.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				
				Toast.makeText(RubricaSchedaContatto.this, R.string.permission_error, Toast.LENGTH_LONG).show();

			} else {
				chooseAvatar();
			}
		}
	};
	
	/**
	 * ACTION_SENDTO with a mailto: URI limits the chooser to mail apps and fills in mEmail as the
	 * recipient.
	 */
	private View.OnClickListener mEmailOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			final String uri = "mailto:" + mEmail;
			final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.setData(Uri.parse(uri));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.generic_choose_mail_app)));
		}
	};
	
	/**
	 * Builds a copy of this contact for the other book, then looks for a contact with the same
	 * given and family name there (case-insensitive); the result reaches setQueryResult, which
	 * either offers a merge or inserts a new contact.
	 */
	private View.OnClickListener mCopiaContattoOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mContattoToCopy = new ContentValues();
			mContattoToCopy.put("familyName", mCognome);
			mContattoToCopy.put("givenName", mNome);
			mContattoToCopy.put("email", mEmail);
			mContattoToCopy.put("avathar", mAvatar);
			mContattoToCopy.put("preferito", mIsPreferito);
			// Flips the network value: a "rete" extra of 0 (or none) gives 1 for the copy, and any
			// other value gives 0.
			mContattoToCopy.put("rete", (getIntent().getIntExtra("rete", 0) == 0) ? 1 : 0);
			mContattoToCopy.put("available", 0); // Non va controllata la presence quando uso questo contatto.
			
			// Searches the opposite book: a fixed-book contact is matched against the mobile book,
			// and the other way round.
			if (mIsFisso) {
				DatabaseReadQueryHandler reader = new DatabaseReadQueryHandler(getDbInterface(),
						"familyName=?  COLLATE NOCASE AND givenName=? COLLATE NOCASE",
						new String[]{ mCognome, mNome }, RubricaSchedaContatto.this);
				
				reader.executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_RUBRICA_MOBILE_WITHCONDITION);
			} else {
				DatabaseReadQueryHandler reader = new DatabaseReadQueryHandler(getDbInterface(),
						"familyName=?  COLLATE NOCASE AND givenName=? COLLATE NOCASE",
						new String[]{ mCognome, mNome }, RubricaSchedaContatto.this);
				
				reader.executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_RUBRICA_FISSA_WITHCONDITION);
			}
		}
	};
	
	/**
	 * Asks for confirmation; OK removes the contact through cancellaContatto, which also closes
	 * the screen, and Annulla only dismisses the dialog.
	 */
	private View.OnClickListener mEliminaContattoOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(RubricaSchedaContatto.this);
			
			builder.setCancelable(false)
			.setTitle(R.string.schedacontatto_elimina_title)
			.setMessage(R.string.schedacontatto_elimina_message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) 
			           {
			                dialog.cancel();
			                cancellaContatto();
			           }})
			           .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) 
			           {
			                dialog.cancel();
			           }});
			
			final AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	/**
	 * Inflates one info row, applies the custom fonts and appends it to the llInfo list, so rows
	 * appear in the order this method is called.
	 */
	private RelativeLayout inflateInfoRow()
	{
		final LinearLayout ll = (LinearLayout) findViewById(R.id.llInfo);
		
		// Inizializzo l'elemento che andro' ad aggiungere
		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot false keeps the parent's layout params while leaving the add
		// to the explicit addView below, which returns the row itself rather than the parent.
		final RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.schedacontatto_element, ll, false);
		setCustomFonts(rl);
		ll.addView(rl);
		
		// Ritorno l'oggetto inflated
		return rl;
	}
	
	private void setInfoRowIcon(final RelativeLayout rl, final int iconId)
	{
		final ImageView iv = (ImageView) rl.findViewById(R.id.ivImage);
		iv.setImageResource(iconId);
	}
	
	
	/**
	 * Both the icon and the text of a row react to clicks with the same listener.
	 */
	private void setInfoRowAction(final RelativeLayout rl, final View.OnClickListener listener)
	{
		final TextView tv = (TextView) rl.findViewById(R.id.tvContent);
		final ImageView iv = (ImageView) rl.findViewById(R.id.ivImage);
		iv.setOnClickListener(listener);
		tv.setOnClickListener(listener);
	}
	
	private void setInfoRowText(final RelativeLayout rl, final String text)
	{
		final TextView tv = (TextView) rl.findViewById(R.id.tvContent);
		tv.setText(text);
	}
	
	private void setInfoRowTextSize(final RelativeLayout rl, final float size)
	{
		final TextView tv = (TextView) rl.findViewById(R.id.tvContent);
		tv.setTextSize(size);
	}
	
	/**
	 * The text is parsed as HTML, so markup such as <b> is rendered rather than shown literally.
	 */
	private void setInfoRowHtml(final RelativeLayout rl, final String text)
	{
		final TextView tv = (TextView) rl.findViewById(R.id.tvContent);
		tv.setText(Html.fromHtml(text));
	}
	
	/**
	 * Making the status icon visible is part of setting it, because rows can start with it hidden.
	 */
	private void setInfoRowStatus(final RelativeLayout rl, final int statusId)
	{
		final ImageView iv = (ImageView) rl.findViewById(R.id.ivStatus);
		iv.setVisibility(View.VISIBLE);
		iv.setImageResource(statusId);
	}
	
	private void hideInfoRowStatus(final RelativeLayout rl)
	{
		final ImageView iv = (ImageView) rl.findViewById(R.id.ivStatus);
		iv.setVisibility(View.GONE);
	}

	/**
	 * Plays the same slide-out animation that cancellaContatto uses when it closes the screen.
	 */
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_from_left, R.anim.activity_to_right);
	}
	
	/**
	 * Reads the screen mode from the intent, sets labels, starts the contact read and registers
	 * for device-contact changes; the copy and delete buttons get their listeners only later, in
	 * initUserInterface.
	 */
	@Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        findViewById(R.id.ibSettings).setVisibility(View.INVISIBLE);
        findViewById(R.id.ibVodafone).setVisibility(View.INVISIBLE);
        
        ((TextView) findViewById(R.id.tvTitle)).setText("CONTATTO");
        ((ImageView) findViewById(R.id.ivProfilePic)).setOnClickListener(mProfilePicOnClickListener);
        
        // A missing "IDscheda" extra gives id 0, and the queries then run against _id=0.
        mContattoID = getIntent().getIntExtra("IDscheda", 0);
        Log.d(TAG, "Contatto ID: " + mContattoID);
        
        mIsPreferito = getIntent().getBooleanExtra("preferito", false);
        mIsFisso = getIntent().getBooleanExtra("modeFissoOn", false);
        
        final TextView copyLabel = (TextView) findViewById(R.id.bt_schedacontatto_copy);
        
        // The copy button names the destination book, which is always the opposite of the current
        // mode.
        if (mIsFisso) {
        	copyLabel.setText(R.string.schedacontatto_copy_mobile_label);
        } else {
        	copyLabel.setText(R.string.schedacontatto_copy_fisso_label);
        }
        
        // Eseguo la query per leggere le informazioni riguardanti il contatto
        DatabaseReadQueryHandler reader = new DatabaseReadQueryHandler(getDbInterface(), mContattoID, this);
        
		// The cursor for this read arrives in setQueryResult with mContattoToCopy still null, so
		// it takes the detail path.
		reader.executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_CONTATTO);
		
		// Paired with the null registration in onDestroy.
		DeviceContactsObserver.getInstance().setOnDeviceContactModified(this);
    }
    
	/**
	 * Applies any device-contact event deferred while the screen was hidden. If both flags are
	 * set, only the reload runs now, and the delete flag stays set for a later resume.
	 */
	protected void onResume() {
		super.onResume();
		
		isInFront = true;
		
		
		if (updateContactInfo) {
			updateContactInfo = false;
			
			// Eseguo la query per leggere le informazioni riguardanti il contatto
	        DatabaseReadQueryHandler updater = new DatabaseReadQueryHandler(getDbInterface(), mContattoID, this);
	        
			updater.executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_CONTATTO);
			
		} else if (deleteContact) {
			
			deleteContact = false;
			showContactDeletedInDeviceDialog();
		}
	}
	
	/**
	 * From here on, observer callbacks only set flags instead of touching the screen.
	 */
	protected void onPause() {
		super.onPause();
		isInFront = false;
	}
	
	/**
	 * Clears the observer callback so no further device-contact events reach this activity.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		DeviceContactsObserver.getInstance().setOnDeviceContactModified(null);
	}
    
    /**
     * Starts an image pick with request code 0. It opens the plain gallery picker, or, when
     * useCameraIntent is set, a chooser that adds every camera activity writing into the shared
     * temp file.
     */
    private void chooseAvatar()
    {
    	if( ! ReteunicaStatics.useCameraIntent)
    	{
    		Intent photoPicker = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(photoPicker, 0);
    	}
    	else
    	{
    		// mkdirs is needed so the camera app can write the capture into ReteUnicaTempDir on
    		// external storage.
    		final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "ReteUnicaTempDir" + File.separator);
        	root.mkdirs();
        	final String fname = tempImageName;
        	final File sdImageMainDirectory = new File(root, fname);
        	final Uri outputFileUri = Uri.fromFile(sdImageMainDirectory);

    		// Camera.
    		final List<Intent> cameraIntents = new ArrayList<Intent>();
    		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		final PackageManager packageManager = getPackageManager();
    		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
    		
    		// One explicit capture intent is built per camera activity, each carrying
    		// EXTRA_OUTPUT, so whichever one the user picks writes to the same temp file.
    		for(final ResolveInfo res : listCam)
    		{
    			final String packageName = res.activityInfo.packageName;
    			final Intent intent = new Intent(captureIntent);
    			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
    			intent.setPackage(packageName);
    			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
    			cameraIntents.add(intent);
    		}

    		// Filesystem.
    		final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

    		// Chooser of filesystem options.
    		final Intent chooserIntent = Intent.createChooser(galleryIntent, "Seleziona sorgente");

    		// Add the camera options.
    		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,cameraIntents.toArray(new Parcelable[cameraIntents.size()])); 

    		// The result comes back to onActivityResult, which works out from the returned intent
    		// whether the camera or the gallery was used.
    		startActivityForResult(chooserIntent, 0);
    	}
    }
    
    /**
     * Converts density-independent pixels to pixels for this display; for example, 100 dip at
     * density 2.0 gives 200 px.
     */
    private float dipToPixels(final float dip)
    {
    	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }
    
    /**
     * Handles only RESULT_OK and ignores the request code. It decodes the chosen image downsampled
     * to about the avatar size, rotates camera shots from EXIF in camera mode, shows the result
     * and then saves it through saveAvatar.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
    	if (resultCode == RESULT_OK)
    	{
    		// Largest avatar side in pixels; the cast truncates any fraction.
    		final int max = (int) dipToPixels(ReteunicaStatics.mSchedacontattoMaxAvatarSizeDip);
    		Log.d(TAG, "Importing image with max size " + ReteunicaStatics.mSchedacontattoMaxAvatarSizeDip + " dip --> " + max + " pixels");
    		
    		if( ! ReteunicaStatics.useCameraIntent)
    		{
    			// Gallery-only mode: the picked content URI is turned into a file path with
    			// getPath.
    			final Uri selectedImageUri = data.getData();
    			final ImageView profilePic = (ImageView) findViewById(R.id.ivProfilePic);
    			
    			final BitmapFactory.Options opt = new BitmapFactory.Options();
    	        // The first decode reads only the image size, without allocating pixels, to pick
    	        // the sample size.
    	        opt.inJustDecodeBounds = true;
    	        
    	 		String imageFilePath = getPath(selectedImageUri);
    	 		
    	 		BitmapFactory.decodeFile(imageFilePath, opt);
    	 		
    	 		final int scale;
    	 		if ((opt.outHeight > max) || (opt.outWidth > max))
    	 		{
    	 			// Chooses the power of two closest to the ratio between the larger side and
    	 			// max; for example, max 200 and a 1600x1200 image give 200/1600=0.125, log
    	 			// base 0.5 is 3, so the scale is 8 and the decode is 200x150.
    	 			scale = (int) Math.pow(2, (int) Math.round(Math.log(max / (double) Math.max(opt.outHeight, opt.outWidth)) / Math.log(0.5)));
    	 		}
    	 		else
    	 		{
    	 			scale = 1;
    	 		}
    	 		
    	 		final BitmapFactory.Options options = new BitmapFactory.Options();
    	 		// inSampleSize 8 makes the decoder keep one pixel in 8 per side.
    	 		options.inSampleSize = scale;
    	        
    	        final Bitmap scaledBitmap = BitmapFactory.decodeFile(imageFilePath, options);
    			
    			profilePic.setImageBitmap(scaledBitmap);
    			profilePic.invalidate();
    			
    			// saveAvatar needs mAvatar to be non-null; when it is null here, the stored column
    			// value is read first.
    			if(mAvatar != null)
    			{
    				// Il contatto ha già un avatar, lo sovrascrivo
    				saveAvatar(scaledBitmap);
    			}
    			else
    			{
    				// Devo fare una request al database per ottenere l'immagine di questo contatto
    				DatabaseQueryResultHandler handler = new DatabaseQueryResultHandler()
					{
    					// Takes avathar from the first row; if that column is also null, the
    					// picture stays only on screen and nothing is saved.
    					public void setQueryResult(final SQLiteCursor cursor)
						{
    						if (cursor == null)
							{
								return;
							}
							
							if(cursor.moveToFirst())
							{	
								if(cursor.getString(cursor.getColumnIndex("avathar")) != null)
								{
									mAvatar = cursor.getString(cursor.getColumnIndex("avathar"));
								}
								
								cursor.close();
								
								// Posso salvare l'avatar
								if(mAvatar != null)
								{
									final BitmapDrawable drawable =((BitmapDrawable)((ImageView) findViewById(R.id.ivProfilePic)).getDrawable());
									// Saves the bitmap currently shown in ivProfilePic, which is
									// the one just set above.
									saveAvatar(drawable.getBitmap());
								}
							}
							else
							{
								cursor.close();
							}
						}
					};
					
					// Effettuo la query per ottenere questo contatto
					DatabaseReadQueryHandler reader = new DatabaseReadQueryHandler(getDbInterface(), mContattoID, handler);
		        
					reader.executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_CONTATTO);
    			}
    		}
    		else
    		{
    			// A null result intent, or one whose action is ACTION_IMAGE_CAPTURE, counts as a
    			// camera shot; any other intent counts as a gallery pick.
    			boolean isCamera;
        		if (data == null)
        		{
        			isCamera = true;
        		}
        		else
        		{
        			final String action = data.getAction();
        			if (action == null)
        			{
        				isCamera = false;
        			}
        			else
        			{
        				isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        			}
        		}

        		Uri selectedImageUri;
        		// For a camera shot the URI is built from the temp-file path with no scheme, so
        		// getPath() on it gives the plain file path back.
        		if (isCamera)
        		{
    	    		// Get URI of temp captured image
    	    		selectedImageUri = Uri.parse(Environment.getExternalStorageDirectory() + File.separator + "ReteUnicaTempDir" +  File.separator + tempImageName);
        		}
        		else
        		{
        			if(data == null)
        			{
        				selectedImageUri = null;
        			}
        			else
        			{
        				selectedImageUri = data.getData();
        			}
        		}

    			// A gallery result with no data ends the import with an error toast and changes
    			// nothing.
    			if(selectedImageUri == null)
    			{
    				Toast.makeText(mInstance, "Errore importando l'avatar", Toast.LENGTH_SHORT).show();
    				return;
    			}
    			
    			final ImageView profilePic = (ImageView) findViewById(R.id.ivProfilePic);
    			
    			final BitmapFactory.Options opt = new BitmapFactory.Options();
    	        opt.inJustDecodeBounds = true;
    	        
    	 		String imageFilePath;
    	 		if (isCamera)
    	 		{
    	 			// Camera files are read by path directly, while gallery picks go through the
    	 			// MediaStore lookup.
    	 			imageFilePath = selectedImageUri.getPath();
    	 		}
    	 		else
    	 		{
    	 			imageFilePath = getPath(selectedImageUri);
    	 		}
    	 		
    	 		BitmapFactory.decodeFile(imageFilePath, opt);
    	 		
    	 		final int scale;
    	 		if ((opt.outHeight > max) || (opt.outWidth > max))
    	 		{
    	 			// Scegli un valore di scale che sia potenza del 2
    	 			scale = (int) Math.pow(2, (int) Math.round(Math.log(max / (double) Math.max(opt.outHeight, opt.outWidth)) / Math.log(0.5)));
    	 		}
    	 		else
    	 		{
    	 			scale = 1;
    	 		}
    	 		
    	 		Log.d(TAG, "Importing image with scale: 1/" + scale);
    	 		
    	 		final BitmapFactory.Options options = new BitmapFactory.Options();
    	 		options.inSampleSize = scale;
    	        
    	        // The same power-of-two scale as the gallery path is applied before any rotation.
    	        Bitmap scaledBitmap = BitmapFactory.decodeFile(imageFilePath, options);
    	        
    	        {
    		        // Controllare l'EXIF tag che dice come la foto è ruotata (landscape, portrait)
    				int exifRotateDegress = 0;
    		        
    		        // Any failure while reading EXIF is caught and logged, and the rotation then
    		        // stays 0.
    		        try
    		        {
    		            getContentResolver().notifyChange(selectedImageUri, null);
    		            
    		            File file = new File(imageFilePath);
    		            
    		            final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
    						
    					final int exifOrientation = exif.getAttributeInt(
    						ExifInterface.TAG_ORIENTATION,
    						ExifInterface.ORIENTATION_NORMAL);
    						
    					// Only the three pure rotations are handled; mirrored or unknown
    					// orientations leave the image as decoded.
    					switch (exifOrientation)
    					{
    						case ExifInterface.ORIENTATION_ROTATE_90:
    							exifRotateDegress = 90;
    							break;
    							
    						case ExifInterface.ORIENTATION_ROTATE_180:
    							exifRotateDegress = 180;
    							break;
    							
    						case ExifInterface.ORIENTATION_ROTATE_270:
    							exifRotateDegress = 270;
    							break;
    					}
    					
    					Log.d(TAG, "Exif orientation: " + exifOrientation);
    		        }
    		        catch (final Exception e)
    		        {
    		        	e.printStackTrace();
    		        }
    		        
    		        // The rotation is applied to the already downsampled bitmap, and with
    		        // filtering on, so a 90-degree turn of a 200x150 image gives 150x200.
    		        if(exifRotateDegress != 0)
    		        {
	    				// Getting width & height of the given image.
	    				final int w = scaledBitmap.getWidth();
	    				final int h = scaledBitmap.getHeight();
	    				// Setting post rotate
	    				final Matrix mtx = new Matrix();
	    				mtx.postRotate(exifRotateDegress);
	    				// Rotating Bitmap
	    				scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, w, h, mtx, true);
    		        }
    	       }
    	        
    	        if(isCamera)
    	    	{
    	    		// Cancello il file temporaneo della fotocamera
    	     		File fdelete = new File(selectedImageUri.getPath());
    	    		// The temp capture is removed only after it has been decoded and rotated.
    	    		fdelete.delete();
    	    	}
    			
    			profilePic.setImageBitmap(scaledBitmap);
    			profilePic.invalidate();
    			
    			// Same save-or-look-up-first logic as the gallery branch.
    			if(mAvatar != null)
    			{
    				// Il contatto ha già un avatar, lo sovrascrivo
    				saveAvatar(scaledBitmap);
    			}
    			else
    			{
    				// Devo fare una request al database per ottenere l'immagine di questo contatto
    				DatabaseQueryResultHandler handler = new DatabaseQueryResultHandler()
					{
    					public void setQueryResult(final SQLiteCursor cursor)
						{
    						if (cursor == null)
							{
								return;
							}
    						
							if(cursor.moveToFirst())
							{	
								if(cursor.getString(cursor.getColumnIndex("avathar")) != null)
								{
									mAvatar = cursor.getString(cursor.getColumnIndex("avathar"));
								}
								
								cursor.close();
								
								// Posso salvare l'avatar
								if(mAvatar != null)
								{
									final BitmapDrawable drawable =((BitmapDrawable)((ImageView) findViewById(R.id.ivProfilePic)).getDrawable());
									saveAvatar(drawable.getBitmap());
								}
							}
							else
							{
								cursor.close();
							}
						}
					};
					
					// Effettuo la query per ottenere questo contatto
					DatabaseReadQueryHandler reader = new DatabaseReadQueryHandler(getDbInterface(), mContattoID, handler);
		        
					reader.executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_CONTATTO);
    			}
    		}
    	}
    }
    
    /**
     * Writes the bitmap as "<contact id>.png" in the app's external files directory and stores
     * that name in the contact's avathar column. mAvatar must be non-null, since equals is called
     * on it.
     */
    private void saveAvatar(Bitmap bm)
    {
		// Check sdcard
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Log.e(TAG, "SD not available");
			return;
		}
		
		// Avatar files live in the app-specific external directory, and the same directory is used
		// when loading and copying them.
		final File imagesDir = getExternalFilesDir(null);
		
		// Se c'era già una immagine precedente, la cancello
		if( ! mAvatar.equals("avathar"))
		{
			// The literal "avathar" means no custom picture, so there is no file to delete; any
			// other name is treated as the old picture file.
			new File(imagesDir, mAvatar).delete();
		}
		
		// The name depends only on the id, so a contact's later avatars overwrite the same file.
		final String fname = mContattoID + ".png";
		final File file = new File(imagesDir, fname);
		try
		{
			OutputStream output = new FileOutputStream(file);
			// For PNG the quality argument has no effect, since PNG compression is lossless.
			bm.compress(Bitmap.CompressFormat.PNG, 85, output);

			output.flush();
			output.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error opening file: " + e);
			return;
		}
		
		// The database is updated only after the file has been written; a write error returns
		// before this point.
		final String where = "_id=" + mContattoID;
		
		final ContentValues contentValues = new ContentValues();
		contentValues.put("avathar", fname);
		mAvatar = fname;
		
		DatabaseWriteQueryHandler writer = new DatabaseWriteQueryHandler();
		writer.executeUpdateQuery("contatti", contentValues, where, getDbInterface());
	}
    
    /**
     * Copies the source avatar file to "<avatarId>.png" in the same directory. It returns true on
     * success and false on any exception, and callers then fall back to the "avathar" value.
     */
    private boolean copyAvatar(String srcAvatar, long avatarId)
    {
    	Log.d(TAG, "copyAvatar: " + srcAvatar + " --> " + avatarId + ".png");
    	
    	try
    	{
    		final String from = "" + srcAvatar;
    		final String to = avatarId + ".png";
        	
    		// Salvo l'immagine nell'altro contatto
        	final File path = getExternalFilesDir(null);
    		final File f = new File(path, from);
    		final File nf = new File(path, to);
    		
    		InputStream in = new FileInputStream(f);
    		OutputStream out = new FileOutputStream(nf);
    		
    		// Transfer bytes from in to out
    		byte[] buf = new byte[1024];
    		int len;
    		// Copies in 1 KB chunks until read returns -1 at end of file.
    		while((len = in.read(buf)) != -1)
    		{
    			out.write(buf, 0, len);
    		}
    		
    		in.close();
    		out.flush();
    		out.close();
    	}
    	catch(final Exception e)
    	{
    		Log.e(TAG, "Error in file copy: " + e);
    		return false;
    	}
		
    	return true;
    }
    
	/**
	 * Turns a content URI into a file path by reading the MediaStore DATA column of the first row.
	 */
	private String getPath(Uri uri)
	{
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	/**
	 * Deletes the contact row and all of its number rows in a single call, then closes the screen
	 * with the back-style animation.
	 */
	private void cancellaContatto()
	{
		// The contact row must also match the "rete" extra (0 if absent), while numbers are
		// matched by contact id alone.
		final String condition = "_id=" + mContattoID + " AND rete=" + getIntent().getIntExtra("rete", 0);
		final String numbersCondition = "contatto=" + mContattoID;
		
		DatabaseWriteQueryHandler remover = new DatabaseWriteQueryHandler();
		remover.executeDeleteMultipleQuery(new String[] { "contatti", "numeri" }, new String[] { condition, numbersCondition }, getDbInterface());
		
		finish();
		overridePendingTransition(R.anim.activity_from_left, R.anim.activity_to_right);
	}
    
	/**
	 * Shared handler for this class's read queries. While a copy is pending it gets the name
	 * lookup in the other book; otherwise it gets the contact detail cursor.
	 */
	@Override
	public void setQueryResult(final SQLiteCursor cursor)
	{
		if( mProgressDialog != null )
		{
			mProgressDialog.cancel();
		}
		
		// Verifico se sono nelle azioni di copia del contatto o se serve solo per i dettagli
		if(mContattoToCopy != null)
		{
			// A name match leads to the merge-or-new dialog using the first row's id; no match
			// inserts a new contact at once.
			if (cursor != null && cursor.moveToFirst())
			{
				mContattoToCopyId = cursor.getInt(cursor.getColumnIndex("_id"));
				
				initSovrascriviPopup();
				
				mSovrascriviPopup.show();
			}
			else
			{
				// The insert task gets this activity as its handler.
				DatabaseInsertAndGetResultIdAsyncTask ct = new DatabaseInsertAndGetResultIdAsyncTask(getDbInterface(), mContattoToCopy, this);
				
				ct.execute();
				// As on the merge path, later query results go back to the detail path.
				mContattoToCopy = null;
			}
			
			if (cursor != null)
			{
				cursor.close();
			}
		}
		else
    	{
			// The previous detail cursor is closed before being replaced, because this one is kept
			// for initUserInterface.
			if (mCursor != null)
			{
				mCursor.close();
			}
			mCursor = cursor;
			
			mCursor.moveToPosition(-1);
	
            // mPhone becomes the first non-null number in cursor order and is the number sent with
            // the presence request.
            while( mCursor.moveToNext() )
            {
            	// Vado a prendere uno qualsiasi dei numeri del contatto
            	if(mCursor.getString( mCursor.getColumnIndex("numero")) != null)
            	{
            		// Vado a prendere il numero di questo contatto
                	mPhone = mCursor.getString( mCursor.getColumnIndex("numero"));
            		
            		break;
            	}
            }
            
            // Controllo se devo andare a controllare la presenza di qualche cliente di questo contatto o meno
            boolean available = false;
            // The cursor is rewound to -1 so the second scan starts again from the first row.
            mCursor.moveToPosition(-1);
            
            // Presence is requested when any row has available=1; for example, rows with 0, 1, 0
            // trigger the request.
            while( mCursor.moveToNext() )
            {
            	if(mCursor.getInt(mCursor.getColumnIndex("available")) == 1)
            	{
            		available = true;
            		break;
            	}
            }
            
            // With presence, the screen is built in setJsonResult after the reply; without it,
            // initUserInterface runs at once with a null result.
            if(available)
            {
            	// Visualizzo il dialog di progresso
        		mProgressDialog = ProgressDialog.show(this, getResources().getText(R.string.generic_progress_title), getResources().getText(R.string.generic_progress_body));
            	
            	// Effettuo la richiesta dello stato del contatto
            	final JsonAsyncTask asyncTask = new JsonAsyncTask(this, JSONCommunicationHandler.JsonRequestType.JSON_PRESENCE, mPhone, null, this);
    		
            	asyncTask.execute();
            }
            else
            {
            	// Se non ho clienti inizializzo subito la user interface
            	initUserInterface(null);
            }
    	}
	}
	
	/**
	 * Case-insensitive substring test on "tipo", so "Mobile work" counts as mobile; a missing type
	 * counts as fixed.
	 */
	private boolean isMobile(HashMap<String, String> info) {
		String type = info.get("tipo");
		
		if (type != null) {
			if (type.toLowerCase().contains("mobile")) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Walks the detail cursor to collect the contact fields and numbers, then rebuilds the info
	 * list in order: favourite row, one row per number, then email. The result argument may be
	 * null, and presence is then left out.
	 */
	public void initUserInterface(final JSONObject result) {
		// Inizializzo l'interfaccia grafica con i valori
        mCursor.moveToPosition(-1);
        
        mNumbers = new ArrayList<HashMap<String, String>>();
        // Name, email and avatar are read from every row, so the last non-null value wins; rows
        // with no number add nothing to mNumbers.
        while(mCursor.moveToNext())
        {
        	Log.d(TAG, "Contatto attuale: " + mNome + " " + mCognome);
        	
        	final HashMap<String, String> map = new HashMap<String, String>();
        	
        	if(mCursor.getString(mCursor.getColumnIndex("email")) != null)
        	{
        		mEmail = mCursor.getString(mCursor.getColumnIndex("email"));
        	}
        	
        	if(mCursor.getString(mCursor.getColumnIndex("givenName")) != null)
        	{
        		mNome = mCursor.getString(mCursor.getColumnIndex("givenName"));
        	}
        	
        	if(mCursor.getString(mCursor.getColumnIndex("familyName")) != null)
        	{
        		mCognome = mCursor.getString(mCursor.getColumnIndex("familyName"));
        	}
        	
        	if(mCursor.getString(mCursor.getColumnIndex("avathar")) != null)
        	{
        		mAvatar = mCursor.getString(mCursor.getColumnIndex("avathar"));
        	}
        	
        	// A map is kept only for rows with a number, which every loop over mNumbers relies on.
        	if(mCursor.getString(mCursor.getColumnIndex("numero")) != null)
        	{
        		map.put("numero", mCursor.getString(mCursor.getColumnIndex("numero")));
        		
        		if(mCursor.getString(mCursor.getColumnIndex("tipo")) != null)
        		{
        			map.put("tipo", mCursor.getString(mCursor.getColumnIndex("tipo")));
        		}
        		
        		// Both presence strings come from the same reply and are chosen by line type; a
        		// missing key throws, is logged, and the number is then shown without a status.
        		if (result != null) {
        			try {
        				boolean aMobileContact = isMobile(map);
        				// Now I check the presence
    					String fixedPresence = result
    										.getJSONObject(JSON_PRESENCE_RESPONSE)
    										.getString(JSON_FISSO_PRESENCE);
    					String mobilePresence = result
							.getJSONObject(JSON_PRESENCE_RESPONSE)
							.getString(JSON_MOBILE_PRESENCE);
    					
    					// Empty or missing presence strings are not stored, and the status icon
    					// for that number is then hidden.
    					if (aMobileContact) {
    						if (mobilePresence != null && !mobilePresence.equals("")) {
        						map.put("phonePresence", mobilePresence);
    						}
    					} else {
    						if (fixedPresence != null && !fixedPresence.equals("")) {
        						map.put("phonePresence", fixedPresence);
    						}
    					}
        			} catch(final Exception e) {
        				Log.d(TAG, "Error getting presence: " + e);
        			}
        		}
        		
        		// Entries keep cursor order, which is also the order of the rows on screen.
        		mNumbers.add(map);
        	}
        }
        
        // The rows of an earlier load are removed, so a reload does not repeat them.
        ((LinearLayout) findViewById(R.id.llInfo)).removeAllViews();
        // The favourite row is always the first row, whatever numbers exist.
        mPreferitoRow = inflateInfoRow();
        setInfoRowIcon(mPreferitoRow, mIsPreferito ? R.drawable.ico_favourite_remove : R.drawable.ico_favourite_add);
        setInfoRowText(mPreferitoRow, mIsPreferito ? "Rimuovi dai preferiti" : "Imposta come preferito");
        setInfoRowAction(mPreferitoRow, mPreferitoOnClickListener);
        hideInfoRowStatus(mPreferitoRow);
        
        // Each number gets a row with a type icon, its bold text, a status icon and a tap-to-call
        // action.
        for(final HashMap<String, String> number : mNumbers)
        {
        	Log.d(TAG, "number: " + number.get("numero").replace("D", "") + ", type: " + number.get("tipo") + ", presence: " + number.get("phonePresence"));
        	
        	// Every capital D is removed from the stored number before it is shown and dialed.
        	final String phone = number.get("numero").replace("D", "");
        	final String type = number.get("tipo");
        	// Status mapping: null hides the icon, BUSY, IDLE and RINGING get their own icons, and
        	// any other value shows the unknown icon.
        	final String presence = number.get("phonePresence");
        	final RelativeLayout element = inflateInfoRow();
        	
        	// Controllo se posso aggiungere l'icona fisso o mobile
        	if (isMobile(number))
        		setInfoRowIcon(element, R.drawable.scheda_contatto_mobile_selector);
        	else
        		setInfoRowIcon(element, R.drawable.scheda_contatto_fisso_selector);
        	
        	setInfoRowHtml(element, "<b>" + phone + "</b>");
        	
        	// Controllo se devo impostare lo stato
        	if(presence == null)
        	{
        		hideInfoRowStatus(element);
        	}
        	else if(presence.equals("BUSY"))
        	{
        		setInfoRowStatus(element, R.drawable.ico_busy);
        	}
        	else if(presence.equals("IDLE"))
        	{
        		setInfoRowStatus(element, R.drawable.ico_idle);
        	}
        	else if(presence.equals("RINGING"))
        	{
        		setInfoRowStatus(element, R.drawable.ico_ringing);
        	}
        	else
        	{
        		setInfoRowStatus(element, R.drawable.ico_unknown);
        	}
        	
        	// The call permission is only checked; without it a toast is shown and no call starts.
        	setInfoRowAction(element, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					if (ContextCompat.checkSelfPermission(RubricaSchedaContatto.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(RubricaSchedaContatto.this, R.string.permission_error, Toast.LENGTH_LONG).show();

					} else {
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
						startActivity(callIntent);
					}
				}
			});
        }
        
        // Inizializzo il campo Email se è settato
		if(mEmail != null && mEmail.length() > 0)
		{
			// The email row is added only for a non-empty address and always comes after the
			// numbers.
			mEmailRow = inflateInfoRow();
			setInfoRowIcon(mEmailRow, R.drawable.scheda_contatto_mail_selector);
			setInfoRowText(mEmailRow, mEmail);
			setInfoRowAction(mEmailRow, mEmailOnClickListener);
			setInfoRowTextSize(mEmailRow, 18);
			hideInfoRowStatus(mEmailRow);
		}
        
        // Inizializzo campo Nome e Cognome (Se settato)
        final TextView nomeTextView = (TextView) findViewById(R.id.tvNome);
        final TextView cognomeTextView = (TextView) findViewById(R.id.tvCognome);
		// A null name still clears the text but leaves visibility as it was; only an empty string
		// hides the view.
		nomeTextView.setText(mNome);
		
		if(mNome != null)
		{
			if(mNome.length() > 0)
			{
				nomeTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				nomeTextView.setVisibility(View.GONE);
			}
		}
		
		cognomeTextView.setText(Html.fromHtml("<b>" + mCognome + "</b>"));
		
		if(mCognome != null)
		{
			if(mCognome.length() > 0)
			{
				cognomeTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				cognomeTextView.setVisibility(View.GONE);
			}
		}
		
		Bitmap bm = null;
		// Inizializzo avatar (Se settato)
		if(mAvatar != null && ! mAvatar.equals("avathar"))
		{
			// The avatar is loaded only when a custom file name is stored; load errors are logged
			// and the current picture stays.
			try
			{
				final File imagesDir = getExternalFilesDir(null);
				bm = BitmapFactory.decodeFile(new File(imagesDir, mAvatar).getCanonicalPath());
					
			    final ImageView profilePic = (ImageView) findViewById(R.id.ivProfilePic);
				profilePic.setImageBitmap(bm);
			}
			catch(Exception e)
			{
				Log.e(TAG, "Image not found: " + e);
			}
		}
		
		// The copy and delete buttons are wired only once the data is loaded, since both use
		// mNumbers and the name fields filled above.
		final TextView copyLabel = (TextView) findViewById(R.id.bt_schedacontatto_copy);
		copyLabel.setOnClickListener(this.mCopiaContattoOnClickListener);
		
		final TextView deleteLabel = (TextView) findViewById(R.id.bt_schedacontatto_delete);
		deleteLabel.setOnClickListener(this.mEliminaContattoOnClickListener);
	}
	
	/**
	 * Builds the dialog shown when the copy target already has a contact of the same name. SI
	 * merges into that contact (id mContattoToCopyId), and NO inserts a separate new contact.
	 */
	private void initSovrascriviPopup()
	{
	    mSovrascriviPopup = new AlertDialog.Builder(this)
		    .setTitle(R.string.schedacontatto_sovrascrivi_title)
		    .setMessage(mContattoToCopy.getAsString("givenName") + " " + mContattoToCopy.getAsString("familyName") + " " + getString(R.string.schedacontatto_unisci_contatti_message))
		    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
	           public void onClick(final DialogInterface dialog, final int id) 
	           {
	        	   // Copying from mobile to fixed drops the name fields, so the matched contact
	        	   // keeps its own names; the other direction keeps them.
	        	   if(! mIsFisso)
	        	   {
	        		   mContattoToCopy.remove("familyName");
	        		   mContattoToCopy.remove("givenName");
	        	   }
	        	   
	        	   // Sovrascrivo il contatto trovato
	        	   if(mContattoToCopy.getAsString("avathar") == null || mContattoToCopy.getAsString("avathar").equals("avathar"))
	        	   {
	        		   mContattoToCopy.remove("avathar");
	        	   }
	        	   else
	        	   {
	        		   // The target gets its own copy of the picture, as a new copy does in setPhoneNumbers.
	        		   mContattoToCopy.put("avathar", copyAvatar(mContattoToCopy.getAsString("avathar"), mContattoToCopyId) ? (mContattoToCopyId + ".png") : "avathar");
	        	   }
	        	   
	        	   // The merged fields overwrite the matched contact's row.
	        	   final String where = "_id=" + mContattoToCopyId;
	        	   
	        	   DatabaseWriteQueryHandler writer = new DatabaseWriteQueryHandler();
	        	   writer.executeUpdateQuery("contatti", mContattoToCopy, where, getDbInterface());
	        	   
	        	   // Sovrascrivo/Aggiungo i numeri
	        	   for(final HashMap<String, String> m : mNumbers)
	        	   {
	        		   final ContentValues values = new ContentValues();
	        		   values.put("numero", m.get("numero"));
	        		   values.put("contatto", mContattoToCopyId);
	        		   values.put("tipo", m.get("tipo"));
	        		   
	        		   // Each number is updated if the target already has it, otherwise inserted;
	        		   // the number is SQL-escaped because it is placed inside the condition
	        		   // string.
	        		   final String condition = "contatto=" + mContattoToCopyId + " AND numero=" + DatabaseUtils.sqlEscapeString(values.getAsString("numero"));
	        		   
	        		   DatabaseWriteQueryHandler numberWriter = new DatabaseWriteQueryHandler();
	        		   numberWriter.executeUpdateOrInsertQuery("numeri", values, condition, getDbInterface());
	        	   }
	        	   
	        	   // Clearing the pending copy sends later query results back to the detail path.
	        	   mContattoToCopy = null;
	        	   
	        	   mSovrascriviPopup.cancel();
	        	   
	        	   showPopup();
	           }})
		    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
            // Falls back to the same insert as when no name match exists; the insert task gets
            // this activity as its handler.
            public void onClick(final DialogInterface dialog, final int id) 
            {
         	   // Elimino il popup
         	   mSovrascriviPopup.cancel();
         	   
         	   // Inserisco un nuovo contatto
         	   DatabaseInsertAndGetResultIdAsyncTask inserisci = new DatabaseInsertAndGetResultIdAsyncTask(getDbInterface(), mContattoToCopy, mInstance);
         	   inserisci.execute();
         	   mContattoToCopy = null;
            }})
		    .create();
	}
	
	/**
	 * Confirmation shown after a merge; it can only be closed with OK.
	 */
	void showPopup()
	{
		final AlertDialog aDialog = new AlertDialog.Builder(this)
			.setTitle("Copia contatto")
			.setMessage("contatto copiato")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			   public void onClick(final DialogInterface dialog, final int id){
			        dialog.cancel();
			}}).create();
	    
	    aDialog.show();
	}
	
	/**
	 * Finishes a copy into a new contact: writes each number under mInsertedId, copies the avatar
	 * when a custom one exists, then confirms. mInsertedId must already hold the new contact's id.
	 */
	public void setPhoneNumbers()
	{
		// Salvo il telefono nei contatti
		ContentValues[] values;
		 
		for(final HashMap<String, String> m : mNumbers)
		{
			// Each number is written with its own single-element array and write call.
			values = new ContentValues[1];
			values[0] = new ContentValues();
			
			values[0].put("contatto", mInsertedId);
			values[0].put("numero", m.get("numero"));
			values[0].put("tipo", m.get("tipo"));
			
			DatabaseWriteQueryHandler numberWriter = new DatabaseWriteQueryHandler();
			numberWriter.executeWriteQuery("numeri", values, getDbInterface());
		}
		
		// Controllo se l'avatar è diverso da quello di default
		if( mAvatar != null && ! mAvatar.equals("avathar") )
		{
			// The new contact gets "<newId>.png" when the file copy succeeds, otherwise the
			// "avathar" value.
			final ContentValues avatarValues = new ContentValues();
			boolean avatarCopied = copyAvatar(mAvatar, mInsertedId);
			avatarValues.put("avathar",  (avatarCopied ? (mInsertedId + ".png") : "avathar"));
			final String where = "_id=" + mInsertedId;
			
			DatabaseWriteQueryHandler contattoWriter = new DatabaseWriteQueryHandler();
			contattoWriter.executeUpdateQuery("contatti", avatarValues, where, getDbInterface());
		}
		
		// Mostro popup conferma copia contatto
		final AlertDialog aDialog = new AlertDialog.Builder(this)
		.setTitle("Copia contatto")
		.setMessage("contatto copiato")
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id) 
			{
				dialog.cancel();
			}
		}).create();
		
		aDialog.show();
	}
		
	/**
	 * Receives the presence reply started in setQueryResult, closes the progress dialog and builds
	 * the screen with the reply.
	 */
	@Override
	public void setJsonResult(final JSONObject result)
	{
		if( mProgressDialog != null )
		{
			mProgressDialog.cancel();
		}
		
		initUserInterface(result);
	}


	/**
	 * Layout resource for this screen.
	 */
	@Override
	protected int getScreenLayout() {
		return R.layout.screen_schedacontatto;
	}

	@Override
	public void onButtonClick(View view) {
	}

	/**
	 * Reacts only when both names equal the shown contact's names, null matching null. In front,
	 * the contact is reloaded on the UI thread; otherwise onResume reloads it later.
	 */
	@Override
	public void contactModified(String contactFirstName, String contactLastName) {
		if (TextUtils.equals(mNome, contactFirstName) && TextUtils.equals(mCognome, contactLastName)){
			
			if (isInFront) {
				// The reload goes through setQueryResult with mContattoToCopy null, which rebuilds
				// the whole screen.
				runOnUiThread(new Runnable(){
					public void run() {
						// Eseguo la query per leggere le informazioni riguardanti il contatto
				        DatabaseReadQueryHandler updater = new DatabaseReadQueryHandler(getDbInterface(), mContattoID, RubricaSchedaContatto.this);
				        
						updater.executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_CONTATTO);
					}
				});
			} else {
				// The reload waits for the next onResume.
				updateContactInfo = true;
			}
		}
	}

	/**
	 * Same name match as contactModified. In front, the delete dialog is shown on the UI thread;
	 * otherwise the deleteContact flag defers it.
	 */
	@Override
	public void contactDeleted(String contactFirstName, String contactLastName) {
		if (TextUtils.equals(mNome, contactFirstName) && TextUtils.equals(mCognome, contactLastName)){
			
			if (isInFront) {
				runOnUiThread(new Runnable(){
					public void run() {
						// Mostro popup
						showContactDeletedInDeviceDialog();
					}
				});
			} else {
				deleteContact = true;
			}
		}
	}
	
	/**
	 * Tells the user the contact was removed from the device. OK deletes the local copy and closes
	 * the screen, and Annulla keeps it.
	 */
	private void showContactDeletedInDeviceDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setCancelable(false)
		.setTitle(R.string.schedacontatto_eliminato_title)
		.setMessage(R.string.schedacontatto_eliminato_message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
		           public void onClick(final DialogInterface dialog, final int id)
		           {
		                // Elimino il contatto
		        	   dialog.cancel();
		        	   cancellaContatto();
		           }})
		           .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) 
		           {
		                dialog.cancel();
		           }});
		
		final AlertDialog alert = builder.create();
		alert.show();
	}
}
