package it.vodafone.reteunica.util;

/**
 * Soft assertion helper: a failed check is only logged at error level, never thrown.
 */
public interface Asserts {
    String TAG = initTag();

    static String initTag(){ return Asserts.class.getSimpleName(); }

    //This method should be used when the assert result can be false BUT the application can continue without crashing
    static boolean Assert(boolean condition, String message){
        if(!condition){
            Log.e(TAG, message);
            return false;
        }
        return true;
    }
}
