package it.vodafone.reteunica.vars;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * State shared by the copy of company contacts to the device's address book.
 */
public class StaticVars {
    // Contacts read from the fisso book, one entry each
    public static ArrayList<ContentValues> containerValues = new ArrayList<>();
    // Contacts already in the device's book, to be merged
    public static ArrayList<ContentValues> containerValuesExited = new ArrayList<>();
    // Entries of containerValuesExited still to merge
    public static int count = 0;
    // Device contacts as "name,id"
    public static ArrayList<String> listID = new ArrayList<>();
}
