package com.pridenor.rc2module.util;

import android.content.SharedPreferences;
import android.os.Build;

import com.pridenor.rc2module.RC2Module;

/**
 * This class is used to House all Utility functions not related to API.
 */
public class Utils {

    /**
     * This method will return the saved myuserid from SharedPreferences or a -1 value if it does not find one.
     *
     * @return myuserid or -1
     */
    public static int getMyUserId() {
        // All these getters read RC2Module's shared preferences, the same store RetrofitUtils
        // keeps tokens in. userLoggedOut does not remove these user fields.
        SharedPreferences prefs = RC2Module.getSharedPreferences();
        // getInt throws ClassCastException if "myuserid" was stored under another type.
        return prefs.getInt("myuserid", -1);
    }

    /**
     * This method will return the saved RecPass ID from SharedPreferences or an empty string if it does not find one.
     *
     * @return myRecPassId or ""
     */
    public static String getMyRecpassId() {
        SharedPreferences prefs = RC2Module.getSharedPreferences();
        return prefs.getString("myrecpassid", "");
    }

    /**
     * This method will return the saved myusername from SharedPreferences or an empty string
     *
     * @return myusername or empty string
     */
    public static String getMyUserName() {
        SharedPreferences prefs = RC2Module.getSharedPreferences();
        return prefs.getString("myusername", "");
    }

    /**
     * This method will return the saved user's first name from SharedPreferences or an empty string
     *
     * @return first name or empty string
     */
    public static String getMyFirstName() {
        SharedPreferences prefs = RC2Module.getSharedPreferences();
        return prefs.getString("myuserfirstname", "");
    }

    /**
     * This method will return the saved user's last name from SharedPreferences or an empty string
     *
     * @return last name or empty string
     */
    public static String getMyLastName() {
        SharedPreferences prefs = RC2Module.getSharedPreferences();
        return prefs.getString("myuserlastname", "");
    }

    /**
     * This method will return the saved users email from SharedPreferences or an empty string
     *
     * @return email or empty string
     */
    public static String getMyUserEmail() {
        SharedPreferences prefs = RC2Module.getSharedPreferences();
        return prefs.getString("myuseremail", "");
    }

    /**
     * This method will return the saved user picture from SharedPreferences or an empty string
     *
     * @return picture or empty string
     */
    public static String getMyUserPicture() {
        SharedPreferences prefs = RC2Module.getSharedPreferences();
        return prefs.getString("myuserpic", "");
    }

    /**
     * This method will return the saved user type from SharedPreferences or an empty string
     *
     * @return usertype or empty string
     */
    public static String getMyUserType() {
        SharedPreferences prefs = RC2Module.getSharedPreferences();
        return prefs.getString("myusertype", "");
    }

    /**
     * This method will return the saved phone number from SharedPreferences or an empty string
     *
     * @return phonenumber or empty string
     */
    public static String getMyPhoneNumber() {
        SharedPreferences prefs = RC2Module.getSharedPreferences();
        return prefs.getString("myphonenumber", "");
    }

    /**
     * This method is used to tell us if we are running on a kindle or not
     *
     * @return true/false
     */
    public static boolean isKindle() {
        // The manufacturer must equal "Amazon" exactly. The model must be "Kindle Fire" or start
        // with "KF", and both comparisons are case-sensitive.
        return Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }
}
