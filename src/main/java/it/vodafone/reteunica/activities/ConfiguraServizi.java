/*
 * Manages a list of operator-group numbers, each with a connected flag, stored as one JSON object
 * in SharedPreferences under a key chosen by the fixed or mobile mode passed in the intent.
 * onCreate loads that map into mGruppiList, which backs the GruppiAdapter list. onClick handles
 * the row controls and reads each group number from the tag of the control's parent layout.
 * Toggling a checkbox, or deleting a connected group, sends a connect or disconnect USSD request.
 * When useUssdServerApi is set, the map is saved once setJsonResult gets the outcome, with
 * mCurrGruppo and mGruppoElimina recording which group the pending request concerns.
 */
package it.vodafone.reteunica.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.ReteunicaStatics;
import it.vodafone.reteunica.adapters.GruppiAdapter;
import it.vodafone.reteunica.content.UssdToServerAsyncTask;
import it.vodafone.reteunica.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The View listener handles the add-panel buttons and row controls. The DialogInterface listener
 * handles the delete confirmation. JsonRequestResult delivers USSD server replies to
 * setJsonResult.
 */
public class ConfiguraServizi
  extends ReteunicaBaseActivity
  implements View.OnClickListener, DialogInterface.OnClickListener, JsonRequestResult
{
  /**
   * Maps each group number to whether it is connected. HashMap keeps no order, and a number can
   * appear only once.
   */
  private HashMap<String, Boolean> mGruppiList = new HashMap();
  private GruppiAdapter mGruppiAdapter;
  private boolean mIsStateFissoOn = false;
  private AlertDialog mEliminaPopup;
  /**
   * Non-null only while a delete is pending. It is set before the confirmation shows and cleared
   * on cancel, on local removal, after a successful disconnect reply, or after a failure reply.
   */
  private String mGruppoElimina = null;
  /**
   * The group whose checkbox was toggled last. unableToDeleteGroup uses it when a request fails.
   */
  private String mCurrGruppo;
 
  protected int getScreenLayout() {
    return R.layout.screen_configuraservizi;
  }
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Defaults to false, so without the extra the screen uses the mobile key and mobile USSD
    // types.
    this.mIsStateFissoOn = getIntent().getBooleanExtra("modeFissoOn", false);
    
    findViewById(R.id.bt_configuraservizi_aggiungi_ok).setOnClickListener(this);
    findViewById(R.id.bt_configuraservizi_aggiungi_cancel).setOnClickListener(this);
    findViewById(R.id.bt_configuraservizi_darubrica).setOnClickListener(this);
    
    // The map must be filled before the adapter is built so that the first display shows the
    // stored groups.
    readGruppiList();
    this.mGruppiAdapter = new GruppiAdapter(this.mGruppiList, this);
    ((ListView)findViewById(R.id.lv_configuraservizi_groupList)).setAdapter(this.mGruppiAdapter);
    
    initEliminaPopup();
    // This screen registers for server replies only in server mode.
    if (ReteunicaStatics.useUssdServerApi) {
      setUssdToServerRequestListener(this);
    }
  }
  
  private void showAddLayout() {
    findViewById(R.id.llAdd).setVisibility(View.VISIBLE);
    
  }
  
  private void hideAddLayout()
  {
    // The keyboard is hidden too, so it does not stay open over the list.
    findViewById(R.id.llAdd).setVisibility(View.GONE);
    EditText editText = (EditText)findViewById(R.id.et_configuraservizi_aggiungi_numerooperatore);
    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    
  }
  
  public void onBackPressed()
  {
    // Back first closes an open add panel, and leaves the screen only when the panel is hidden.
    int visibility = findViewById(R.id.llAdd).getVisibility();
    if (visibility == View.VISIBLE)
    {
      hideAddLayout();
    } else {
      super.onBackPressed();
      overridePendingTransition(R.anim.activity_from_below, 
        R.anim.activity_to_below);
    }
  }
  
  private void readGruppiList()
  {
    // A missing key gives null and leaves the map empty. A malformed string or a non-boolean value
    // is caught below, and entries read before the failure stay in the map. An empty stored object
    // makes names() return null, so the loop throws and the same catch handles it.
    String gruppiJSON = this.mGeneralPrefs.getString(this.mIsStateFissoOn ? "gruppiOperatoreFisso" : "gruppiOperatore", null);
    if (gruppiJSON != null) {
      try {
        JSONObject gruppiObjectList = new JSONObject(gruppiJSON);
        JSONArray jsonKeyArray = gruppiObjectList.names();
        for (int i = 0; i < jsonKeyArray.length(); i++) {
          this.mGruppiList.put(jsonKeyArray.getString(i), 
            Boolean.valueOf(gruppiObjectList.getBoolean(jsonKeyArray.getString(i))));
        }
        
      } catch (Exception e)
      {
        Log.d(TAG, 
          "Error reading gruppi list: " + 
          e);
      }
    }
  }
  
  private void writeGruppiList() {
    try {
      // Serialises the whole map, for example {"1234":true}, and replaces the stored string.
      // commit writes synchronously.
      JSONObject gruppiJson = new JSONObject(this.mGruppiList);
      SharedPreferences.Editor editor = this.mGeneralPrefs.edit();
      Log.d(TAG, "Writing gruppi list: " + gruppiJson.toString());
      editor.putString(this.mIsStateFissoOn ? "gruppiOperatoreFisso" : "gruppiOperatore", 
        gruppiJson.toString());
      editor.commit();
    } catch (Exception e) {
      Log.d(TAG, 
        "Error writing gruppi list: " + 
        e);
    }
  }
  
  public void onButtonClick(View v)
  {
    int id = v.getId();
    if (id == R.id.bt_configuraservizi_aggiungi) {
      ((EditText)findViewById(R.id.et_configuraservizi_aggiungi_numerooperatore)).setText("");
      showAddLayout();
    } else if (id == R.id.bt_configuraservizi_sitoassistenza) {
      openWebPage(getResources().getString(R.string.configuraservizi_sitoassistenza));
    } else if (id == R.id.bt_configuraservizi_sitoweb) {
      openWebPage(getResources().getString(R.string.configuraservizi_sitoweb));
    } else if (id == R.id.bt_configuraservizi_permission) {
      // Opens the system app-details settings for this package, where the user can change its
      // permissions.
      Intent intent = new Intent();
      intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
      Uri uri = Uri.fromParts("package", 
        getPackageName(), null);
      intent.setData(uri);
      startActivity(intent);
    }
    
  }
  
  public void onClick(View v)
  {
    int id = v.getId();
    // OK adds only non-empty text, and the panel closes either way.
    if (id == R.id.bt_configuraservizi_aggiungi_ok) {
      String s = ((EditText)findViewById(R.id.et_configuraservizi_aggiungi_numerooperatore))
        .getText().toString();
      if (!s.equals("")) {
        // A new number starts disconnected. An existing number is reset to false without sending
        // any request.
        this.mGruppiList.put(s, Boolean.valueOf(false));
        writeGruppiList();
        this.mGruppiAdapter.notifyDataSetChanged();
      }
      hideAddLayout();
      
    } else if (id == R.id.bt_configuraservizi_aggiungi_cancel) {
      hideAddLayout();
    
    } else if (id == R.id.bt_configuraservizi_darubrica) {
      Intent intent = new Intent(getApplicationContext(), 
        ConfiguraServiziOperatoreDaRubrica.class);
      intent.putExtra("modeFissoOn", this.mIsStateFissoOn);
      startActivityForResult(intent, 0);
      
      overridePendingTransition(R.anim.activity_from_right, 
        R.anim.activity_to_left);

    } else if (id == R.id.cb_row_gruppooperatori_connetti) {
      // The row tag holds the group number. mCurrGruppo keeps it in case the request fails.
      LinearLayout rowLayout = (LinearLayout)v.getParent();
      String gruppoNumRiga = (String)rowLayout.getTag();
      
      this.mCurrGruppo = gruppoNumRiga;
      
      // Sends the opposite of the current state, using the fixed or mobile type by mode, and flips
      // the flag only when sendUssdString returns true. Example: group "1234" is true in mobile
      // mode, so GRUPPOOPERATORE_DISCONNETTI_MOBILE is sent, and a true return sets the flag to
      // false.
      if (this.mIsStateFissoOn) {
        if (this.mGruppiList.get(gruppoNumRiga).booleanValue()) {
          if (sendUssdString(ReteunicaStatics.USSDStringType.GRUPPOOPERATORE_DISCONNETTI_FISSO, 
            gruppoNumRiga)) this.mGruppiList.put(gruppoNumRiga, Boolean.valueOf(false));
        }
        else if (sendUssdString(ReteunicaStatics.USSDStringType.GRUPPOOPERATORE_CONNETTI_FISSO, 
          gruppoNumRiga)) { this.mGruppiList.put(gruppoNumRiga, Boolean.valueOf(true));
        }
      } else if (this.mGruppiList.get(gruppoNumRiga).booleanValue()) {
        if (sendUssdString(ReteunicaStatics.USSDStringType.GRUPPOOPERATORE_DISCONNETTI_MOBILE, 
          gruppoNumRiga)) { this.mGruppiList.put(gruppoNumRiga, Boolean.valueOf(false));
        }
      } else {
        if (sendUssdString(ReteunicaStatics.USSDStringType.GRUPPOOPERATORE_CONNETTI_MOBILE, 
          gruppoNumRiga)) { this.mGruppiList.put(gruppoNumRiga, Boolean.valueOf(true));
        }
      }
      // With the server API the list is saved when the result arrives
      if (!ReteunicaStatics.useUssdServerApi) {
        writeGruppiList();
        this.mGruppiAdapter.notifyDataSetChanged();
      }
    
    } else if (id == R.id.bt_row_gruppooperatori_cancella) {
      LinearLayout rowLayout = 
        (LinearLayout)v.getParent();
      
      String gruppoNumRiga = (String)rowLayout.getTag();
      
      // A connected group gets a fixed warning text. Otherwise the resource message is used.
      if (this.mGruppiList.get(gruppoNumRiga).booleanValue()) {
        this.mEliminaPopup.setMessage("Il numero di servizio risulta connesso. Cancellare il numero di servizio selezionato?");
      }
      else {
        this.mEliminaPopup.setMessage(getResources().getString(R.string.configuraservizi_elimina_message));
      }
      
      // Same tag as gruppoNumRiga.
      this.mGruppoElimina = ((String)((LinearLayout)v.getParent()).getTag());
      
      this.mEliminaPopup.show();
      
      this.mGruppiAdapter.notifyDataSetChanged();
    }
  }
  
 
  private void initEliminaPopup()
  {
    // setCancelable(false) keeps back and outside touches from dismissing the dialog, so only its
    // two buttons close it.
    this.mEliminaPopup = new AlertDialog.Builder(this).setCancelable(false)
      .setTitle(R.string.configuraservizi_elimina_title)
      .setMessage(R.string.configuraservizi_elimina_message)
      .setPositiveButton(R.string.configuraservizi_elimina_button, this)
      .setNegativeButton(R.string.generic_annulla, this).create();
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    switch (which)
    {
    case DialogInterface.BUTTON_POSITIVE: 
      // A connected group is not removed yet. Only a disconnect is sent, and mGruppoElimina stays
      // set so that setJsonResult can remove the group after a successful disconnect.
      if (this.mGruppiList.get(this.mGruppoElimina).booleanValue()) {
        Log.d(TAG, "GRUPPO CONNESSO");
        if (this.mIsStateFissoOn) {
          if (sendUssdString(ReteunicaStatics.USSDStringType.GRUPPOOPERATORE_DISCONNETTI_FISSO, 
            this.mGruppoElimina)) this.mGruppiList.put(this.mGruppoElimina, Boolean.valueOf(false));
        } else {
          if (sendUssdString(ReteunicaStatics.USSDStringType.GRUPPOOPERATORE_DISCONNETTI_MOBILE, 
            this.mGruppoElimina)) { this.mGruppiList.put(this.mGruppoElimina, Boolean.valueOf(false));
          }
        }
      } else {
        Log.d(TAG, "GRUPPO NON CONNESSO");
        // A disconnected group needs no request and is removed and saved at once.
        this.mGruppiList.remove(this.mGruppoElimina);
        writeGruppiList();
        this.mGruppiAdapter.notifyDataSetChanged();
        this.mGruppoElimina = null;
      }
      
      break;
    
    case DialogInterface.BUTTON_NEGATIVE: 
      this.mGruppoElimina = null;
      break;
    }
    
    // Dismisses the dialog after either button.
    this.mEliminaPopup.cancel();
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The picked number only fills the field, and the user still confirms with OK.
    if (resultCode == RESULT_OK)
    {
      ((EditText)findViewById(R.id.et_configuraservizi_aggiungi_numerooperatore))
        .setText(data.getStringExtra("csnrrubrica"));
    }
  }
  

  /**
   * Runs after an ERROR or FAIL reply. When no delete is pending, it puts back mCurrGruppo's entry
   * as it stands, saves and refreshes. In either case the pending delete is dropped, so the group
   * stays listed.
   */
  private void unableToDeleteGroup()
  {
    if (this.mGruppoElimina == null) {
      this.mGruppiList.put(this.mCurrGruppo, 
        this.mGruppiList.get(
        this.mCurrGruppo));
      writeGruppiList();
      this.mGruppiAdapter.notifyDataSetChanged();
    }
    this.mGruppoElimina = null;
  }
  public void setJsonResult(JSONObject jsonResult)
  {
    try {
      // Risultato holds a USSDResultValue object placed in the reply by the caller, not JSON text.
      // get throws JSONException when the key is absent, which is caught below.
      UssdToServerAsyncTask.USSDResultValue res = (UssdToServerAsyncTask.USSDResultValue)jsonResult
        .get("Risultato");
      switch (res) {
      case RESULT_ERROR: 
      case RESULT_FAIL: 
        String messaggio = null;
        if (jsonResult.has("Messaggio")) {
          messaggio = jsonResult.getString("Messaggio");
        }
        // A null or empty Messaggio falls back to the generic connection error string.
        Toast.makeText(this, messaggio == null || 
          messaggio.length() == 0 ? 
          getString(R.string.generic_connection_error_message) : 
          messaggio, Toast.LENGTH_LONG).show();
        unableToDeleteGroup();
        
        break;
      case RESULT_OK: 
        // Data is a list of the request types that were sent, and string_tag_object names the
        // group they were for.
        ArrayList<ReteunicaStatics.USSDStringType> USSDStringTypeList = (ArrayList)jsonResult
          .get("Data");
        if ((this.mGruppiList != null) && (USSDStringTypeList != null)) {
          for (ReteunicaStatics.USSDStringType type : USSDStringTypeList) {
            switch (type) {
            case GRUPPOOPERATORE_CONNETTI_FISSO: 
            case GRUPPOOPERATORE_CONNETTI_MOBILE: 
              this.mGruppiList.put(jsonResult.getString("string_tag_object"), 
                Boolean.valueOf(true));
              break;
            case GRUPPOOPERATORE_DISCONNETTI_FISSO: 
            case GRUPPOOPERATORE_DISCONNETTI_MOBILE: 
              this.mGruppiList.put(jsonResult.getString("string_tag_object"), 
                Boolean.valueOf(false));
              // A pending delete completes only here, after a disconnect succeeds, by removing the
              // group from the map.
              if (this.mGruppoElimina != null) {
                this.mGruppiList.remove(this.mGruppoElimina);
                writeGruppiList();
                this.mGruppiAdapter.notifyDataSetChanged();
                this.mGruppoElimina = null;
              }
              break;
            }
          }
        }
        // Saves and refreshes after every OK reply, even when Data is null. Request types other
        // than the four group types leave the map unchanged.
        writeGruppiList();
        this.mGruppiAdapter.notifyDataSetChanged();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
