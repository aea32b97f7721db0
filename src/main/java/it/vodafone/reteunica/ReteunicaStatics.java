/*
 * Holds the application's shared constants: runtime switches, JSON field labels, SharedPreferences
 * keys, intent actions, database table and column names, USSD entry keys and the enums for screen,
 * request and connection types. Nothing here computes anything. Other classes read these values so
 * that every writer and reader of the same preference, column or JSON field uses one spelling.
 * Four fields are mutable statics, so any assignment to them changes behaviour for every later
 * reader in the process.
 */
package it.vodafone.reteunica;

public class ReteunicaStatics {
	/*
	 * Demos configuration
	 */
	public static boolean IS_DEMO;
	/**
	 * Like IS_DEMO above, these switches are non-final statics. IS_DEMO and RUN_WITHOUT_SIM start
	 * false by Java's default for boolean fields, and the other two start true.
	 */
	public static boolean useCameraIntent = true;
	/**
	 * When true, ConfiguraServizi registers itself for server replies in onCreate. It then saves
	 * its operator-group list only when setJsonResult receives the outcome, instead of right after
	 * sending the USSD request.
	 */
	public static boolean useUssdServerApi = true;
	public static boolean RUN_WITHOUT_SIM;

	/*
	 * General request statics
	 */
	public static final String mJsonNumrecordsLabel = "NumRecord";
	/**
	 * Names of fields in server JSON replies. A lookup by name only finds a field whose spelling
	 * matches exactly, including case.
	 */
	public static final String mJsonAggiornamentiLabel = "Aggiornamenti";
	public static final String mJsonUssdStringlistLabel = "JUSSDListResponse";
	public static final String mJsonCellsResponse = "JCellsResponse";
	public static final String mJsonRubricaResponse = "JSearchUserResponse";
	public static final String mJsonAuthResponse = "JIsCorporateIDResponse";
	/*
	 * Presence values in JSON responses
	 */
	public static final String mJsonPresenceBUSY = "BUSY";
	/**
	 * Presence states as exact upper-case strings. Any comparison against a reply value is
	 * case-sensitive.
	 */
	public static final String mJsonPresenceIDLE = "IDLE";
	public static final String mJsonPresenceRINGING = "RINGING";
	public static final String mJsonPresenceUNKNOWN = "UNKNOWN";

	/*
	 * Contatto Costants
	 */
	public static final float mSchedacontattoMaxAvatarSizeDip = 250f;
	public static final String mSchedacontattoPresence = "phonePresence";

	/*
	 * Preferences statics
	 */
	public static final String firstBoot = "FIRSTBOOT";
	/**
	 * These two keys use upper-case values, unlike the camel-case keys below. Callers should refer
	 * to the constants rather than retype the strings.
	 */
	public static final String askedPhonePermission = "ASKEDPHONEPERMISSION";
	public static final String mGlobalPreferences = "reteunicaPreferences";

	/**
	 * Preference keys are the stored strings themselves. Changing a value orphans data already
	 * saved under the old key on installed devices.
	 */
	public static final String mPreferencesAuthed = "auth";
	public static final String mPreferencesIsBoot = "isBoot";
	public static final String mPreferencesIsBootFisso = "isBootFisso";
	public static final String mPreferencesIsBootMobile = "isBootMobile";
	public static final String mPreferencesTempFileUri = "tempUri";
	public static final String mPreferencesTimestampUssd = "ussdTimestamp";
	public static final String mPreferencesTimestampRubrica = "rubricaTimestamp";
	public static final String mPreferencesDashboardIsFisso = "dashboardFisso";
	public static final String mPreferencesConnesso4G = "connessoCella4G";
	/**
	 * The stored key differs from the constant's name, so the constant is the only reliable way to
	 * reach this entry.
	 */
	public static final String mPreferencesRubricaSyncScheduleMobile = "nowItIsToSyncM";
	public static final String mPreferencesRubricaSyncScheduleFisso = "nowItIsToSyncF";

	/**
	 * The Fisso and Mobile groups mirror each other key for key, with one set for each line mode.
	 */
	public static final String mPreferencesSegreteriaFisso = "segreteriaFisso";
	public static final String mPreferencesSegreteriaFissoSempre = "segreteriaFissoSempre";
	public static final String mPreferencesSegreteriaFissoSpento = "segreteriaFissoSpento";
	public static final String mPreferencesSegreteriaFissoOccupato = "segreteriaFissoOccupato";
	public static final String mPreferencesSegreteriaFissoNorisp = "segreteriaFissoNorisp";

	public static final String mPreferencesSegreteriaMobile = "segreteriaMobile";
	public static final String mPreferencesSegreteriaMobileSempre = "segreteriaMobileSempre";
	public static final String mPreferencesSegreteriaMobileSpento = "segreteriaMobileSpento";
	public static final String mPreferencesSegreteriaMobileOccupato = "segreteriaMobileOccupato";
	public static final String mPreferencesSegreteriaMobileNorisp = "segreteriaMobileNorisp";

	/**
	 * ConfiguraServizi picks one of these two keys by its fixed-mode flag. It stores the whole
	 * operator-group map there as one JSON object string of number to connected flag. It writes
	 * the literal values rather than these constants, so a changed value here would no longer
	 * match the list it saves.
	 */
	public static final String mPreferencesGruppiLista = "gruppiOperatore";
	public static final String mPreferencesGruppiListaFisso = "gruppiOperatoreFisso";

	public static final String mPreferencesReperibilita = "reperibilita";
	public static final String mPreferencesFilterString = "filterString";
	public static final String mPreferencesTutorialHasAlreadyBeenPresented = "tutorialHasBeenPresented";
	public static final String mPreferencesInAreaUfficio = "inAreaUfficio";

	/**
	 * Keys for a reachability program: an active flag, an on flag, start and stop values, and the
	 * days it applies to.
	 */
	public static final String mPreferencesReperibilitaProgrammaAttivo = "reperibilitaAttiva";
	public static final String mPreferencesReperibilitaProgrammaAttivoOn = "reperibilitaAttivaOn";
	public static final String mPreferencesReperibilitaProgrammaAttivoStart = "startProgramma";
	public static final String mPreferencesReperibilitaProgrammaAttivoStop = "stopProgramma";
	public static final String mPreferencesReperibilitaProgrammaAttivoWeekdays = "giorniProgramma";

	/**
	 * Custom intent actions. A sender and its receiver must use the identical string for the
	 * intent to match.
	 */
	public static final String mStartProgramAction = "it.vodafone.reteunica.intent.action.START_PROGRAM";
	public static final String mStopProgramAction = "it.vodafone.reteunica.intent.action.STOP_PROGRAM";
	/*
	 * Remote address book preferences
	 */
	public static final String PREFERENCES_REMOTE_ADDRESS_BOOK_NEXT_RETRY = "addressBookNextRetry";
	/**
	 * Preference keys that track downloads and retries of the remote address book.
	 */
	public static final String PREFERENCES_REMOTE_ADDRESS_BOOK_LAST_CHANGE_DATE = "addressBookChangeDate";
	public static final String PREFERENCES_REMOTE_ADDRESS_BOOK_LAST_DOWNLOAD_DATE = "addressBookDownloadDate";
	public static final String PREFERENCES_REMOTE_ADDRESS_BOOK_FILTER = "addressBookFilter";

	/*
	 * Database statics
	 */
	public static final String mConfiguraserviziNumeroDaRubrica = "csnrrubrica";
	public static final String mDatabaseName = "reteunica";
	public static final String mDatabaseId = "_id";
	public static final String mDatabaseTableHomecells = "celle";
	public static final String mPhonenumberChiamaSegreteriaFisso = "123456789";
	public static final String mPhonenumberChiamaSegreteriaMobile = "123456789";

	public static final String mDatabaseTableContatti = "contatti";
	/**
	 * Column names of the contatti table. They are the SQL identifiers, so they must stay in step
	 * with the table definition and with any database already on the device.
	 */
	public static final String mDatabaseContattoNome = "givenName";
	public static final String mDatabaseContattoCognome = "familyName";
	public static final String mDatabaseContattoPresence = "available";
	public static final String mDatabaseContattoEmail = "email";
	public static final String mDatabaseContattoAvatar = "avathar";
	public static final String mDatabaseContattoRete = "rete";
	public static final String mDatabaseContattoPreferito = "preferito";

	public static final String mDatabaseTableContattiTemp = "contattiTemp";

	/**
	 * Table and column names for stored phone numbers and their temp copy.
	 */
	public static final String mDatabaseTablePhonenumbers = "numeri";
	public static final String mDatabasePhoneIdcontatto = "contatto";
	public static final String mDatabasePhoneNumber = "numero";
	public static final String mDatabasePhoneNumberType = "tipo";
	public static final String mDatabaseTablePhonenumbersTemp = "numeriTemp";

	public static final String mDatabaseTableUssd = "ussd";
	public static final String mDatabaseUssdFisso = "USCITA_FISSO_FISSO";
	public static final String mDatabaseUssdSegreteriaTutteAttivaFisso = "DEV_TUTTE_ATTIVA_FISSO";
	public static final String mDatabaseUssdSegreteriaSpentoAttivaMobile = "DEV_SPENTO_ATTIVA_MOBILE";
	public static final String mDatabaseUssdSegreteriaOccupatoAttivaMobile = "DEV_OCCUPATO_ATTIVA_MOBILE";
	public static final String mDatabaseUssdSegreteriaNorispAttivaMobile = "DEV_NORISP_ATTIVA_MOBILE";

	public static final String mDatabaseUssdSegreteriaTutteDisattivaFisso = "DEV_TUTTE_DISATTIVA_FISSO";
	public static final String mDatabaseUssdSegreteriaOccupatoDisattivaFisso = "DEV_OCCUPATO_DISATTIVA_FISSO";
	public static final String mDatabaseUssdSegreteriaOccupatoDisattivaMobile = "DEV_OCCUPATO_DISATTIVA_MOBILE";
	public static final String mDatabaseUssdSegreteriaSpentoDisattivaMobile = "DEV_SPENTO_DISATTIVA_MOBILE";
	public static final String mDatabaseUssdSegreteriaNorispDisattivaMobile = "DEV_NORISP_DISATTIVA_MOBILE";

	public static final String mDatabaseUssdSegreteriaTutteAttivaMobile = "DEV_TUTTE_ATTIVA_MOBILE";
	public static final String mDatabaseUssdSegreteriaNorispDisattivaFisso = "DEV_DISATTIVA_FISSO";
	public static final String mDatabaseUssdSegreteriaOccupatoAttivaFisso = "DEV_OCCUPATO_ATTIVA_FISSO";
	public static final String mDatabaseUssdSegreteriaNorispAttivaFisso = "DEV_ATTIVA_FISSO";
	public static final String mDatabaseUssdSegreteriaTutteDisattivaMobile = "DEV_TUTTE_DISATTIVA_MOBILE";

	public static final String mDatabaseUssdRaggiungibileSempre = "SEMPRE_RAGGIUNGIBILE";
	public static final String mDatabaseUssdRaggiungibileMai = "RAGGIUNGIBILE_MAI";
	public static final String mDatabaseUssdRaggiungibileInarea = "RAGGIUNGIBILE_SOLO_IN_AREA";
	public static final String mDatabaseUssdMobile = "USCITA_FISSO_MOBILE";
	public static final String mDatabaseUssdGruppoConnettiMobile = "OPERATORE_ATTIVA_DA_MOBILE";
	public static final String mDatabaseUssdGruppoDisconnettiMobile = "OPERATORE_DISATTIVA_DA_MOBILE";
	public static final String mDatabaseUssdGruppoConnettiFisso = "OPERATORE_ATTIVA_DA_FISSO";
	public static final String mDatabaseUssdGruppoDisconnettiFisso = "OPERATORE_DISATTIVA_DA_FISSO";

	public static final String mDatabaseCellsIds = "cellids";

	/**
	 * Intent extra for the fixed-line mode. ConfiguraServizi reads it with a false default and
	 * passes it on to ConfiguraServiziOperatoreDaRubrica under the same literal.
	 */
	public static final String mModeFissoOn = "modeFissoOn";

	/*
	 * Rubrica costants
	 */
	public static final String mRubricaSchedaId = "IDscheda";
	/**
	 * Keys for contact record fields, with separate short, long and VRU forms for mobile and fixed
	 * numbers.
	 */
	public static final String mRubricaIsToSync = "contattoSync";
	public static final String mRubricaMobileShort = "vruMobileShortNum";
	public static final String mRubricaMobileLong = "mobileTel";
	public static final String mRubricaMobileLongVRU = "vruMobileTel";
	public static final String mRubricaFissoShort = "vruFixedShortNum";
	public static final String mRubricaFissoLong = "fixedTel";
	public static final String mRubricaFissoLongVRU = "vruFixedTel";

	/*
	 * Enum for RUBRICA ACTIVITY call type
	 */
	public static enum RubricaType {
		/**
		 * A two-value enum. Callers pass it to choose which of the two list kinds a rubrica screen
		 * shows.
		 */
		RUBRICA_PREFERITI, RUBRICA_RUBRICA
	};

	/*
	 * Reperibilita modes
	 */
	public static final int REPERIBILE_SEMPRE = 0;
	/**
	 * Reachability modes as int codes 0 to 3. Any code that compares or saves them relies on these
	 * exact numbers, so renumbering would change what saved values mean.
	 */
	public static final int REPERIBILE_INAREA = 1;
	public static final int REPERIBILE_MAI = 2;
	public static final int REPERIBILE_PROGRAMMA = 3;

	/*
	 * USSD request types
	 */
	public static enum USSDStringType {

		/**
		 * ConfiguraServizi sends the four GRUPPOOPERATORE_ values through sendUssdString. In
		 * setJsonResult it reads a list of these values back under Data to decide whether a group
		 * became connected or disconnected.
		 */
		SWITCH_TO_MOBILE,
		SWITCH_TO_FISSO,
		SEGRETERIA_SEMPRE_FISSO,
		SEGRETERIA_SPENTO_FISSO,
		SEGRETERIA_OCCUPATO_FISSO,
		SEGRETERIA_NORISPOSTA_FISSO,
		SEGRETERIA_SEMPRE_MOBILE,
		SEGRETERIA_SPENTO_MOBILE,
		SEGRETERIA_OCCUPATO_MOBILE,
		SEGRETERIA_NORISPOSTA_MOBILE,
		SEGRETERIA_DISATTIVA_SEMPRE_FISSO,
		SEGRETERIA_DISATTIVA_SPENTO_FISSO,
		SEGRETERIA_DISATTIVA_OCCUPATO_FISSO,
		SEGRETERIA_DISATTIVA_NORISPOSTA_FISSO,
		SEGRETERIA_DISATTIVA_SEMPRE_MOBILE,
		SEGRETERIA_DISATTIVA_SPENTO_MOBILE,
		SEGRETERIA_DISATTIVA_OCCUPATO_MOBILE,
		SEGRETERIA_DISATTIVA_NORISPOSTA_MOBILE,
		GRUPPOOPERATORE_CONNETTI_FISSO,
		GRUPPOOPERATORE_DISCONNETTI_FISSO,
		GRUPPOOPERATORE_CONNETTI_MOBILE,
		GRUPPOOPERATORE_DISCONNETTI_MOBILE,
		REPERIBILE_SEMPRE_FISSO,
		REPERIBIlE_MAI_FISSO,
		REPERIBILE_INAREA_FISSO,
		REPERIBILE_SEMPRE_MOBILE,
		REPERIBIlE_MAI_MOBILE,
		REPERIBILE_INAREA_MOBILE,
		EXIT_FISSO,
		EXIT_MOBILE,
		USSD_ERROR
	};

	/*
	 * Enum for connection type to check
	 */
	public static enum ConnectionControl {
		/**
		 * Four outcome values of a connection check.
		 */
		MOBILE_OFF,
		MOBILE_OK,
		NO_CONNECTION,
		WIFI_ON
	}
}
