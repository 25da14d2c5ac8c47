package com.we2.merchant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Spinner;

import com.we2.core.CustomToast;
import com.we2.core.Utils;
import com.we2.core.We2CoreApp;
import com.we2.core.chat.We2Chat;
import com.we2.core.gcm.We2GCM;
import com.we2.core.model.User;
import com.we2.ln.Ln;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class We2Application extends We2CoreApp {

    private static final String LOCALE_DEFAULT = "en";
    private static final String GCM_UNREADS = "gcmUnreads";

    public static Typeface font;
    public static Typeface fontBold;

    public static We2Chat we2Chat;
    public static We2GCM we2gcm;

    public static int gcmUnreadCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        font = Typeface.createFromAsset( getAssets(), "opensans.ttf" );
        fontBold = Typeface.createFromAsset( getAssets(), "opensansbold.ttf" );

        User user = getMainUser(getApplicationContext());

        if (user != null) {
            we2gcm = new We2GCM (getApplicationContext(), isDebugVersion, user.getSessionToken(), false);
            we2gcm.initiate();
        }
    }

    public static void initMainUser(Context context, User user){

        Ln.v("initMainUser: %s", user.toString());

        saveMainUser(context, user);

        We2Chat we2Chat = new We2Chat(isDebugVersion, context);

        String merchantUserId = We2Application.getMainUser(context).getMerchantId() + "_" + We2Application.getMainUser(context).getId();
        String password = Utils.md5(Utils.toBase64(We2Application.getMainUser(context).getId()));

        we2Chat.getSettings().setUserName(merchantUserId);
        we2Chat.getSettings().setPassword(password);

        Ln.d("initMainUser xmpp chat settings %s", merchantUserId);

        we2gcm = new We2GCM(context, isDebugVersion, user.getSessionToken(), true);
        we2gcm.initiate();
    }

    public static final void showToast(final Context context, final String message) {
        CustomToast.show(context, message);
    }

	public static final void showError(final Context context, final int message) {
        showError(context, context.getText(message));
    }

    public static final void showError(final Context context, final CharSequence message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setNegativeButton(android.R.string.ok, null)
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public static final String getCategoryFromSpinner(Spinner category_dropdown, JSONArray jsonCategoriesArray, final String locale) {

        final String categorySelectedName = category_dropdown.getSelectedItem().toString();
        String id = null;

        for (int i = 0; i < jsonCategoriesArray.length(); i++) {
            try {
                if (TextUtils.equals(jsonCategoriesArray.getJSONObject(i).getString(locale), categorySelectedName))
                    id = String.valueOf(jsonCategoriesArray.getJSONObject(i).getInt("id"));
            } catch (JSONException e) {
                if (We2CoreApp.isDebugVersion)
                    Log.e("getCategoryFromSpinner", "continueButton Error to parse JSONArray Categorie :(", e);
            }
        }
        return id;
    }

    public static void addUnreadGCMCount(Context context){

        udpdateGCMCount (context);

        gcmUnreadCount++;

        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(GCM_UNREADS, gcmUnreadCount).commit();
    }

    public static void removeUnreadGCMCount(Context context){

        udpdateGCMCount (context);

        if (gcmUnreadCount > 0)
            gcmUnreadCount--;

        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(GCM_UNREADS, gcmUnreadCount).commit();
    }

    public static void udpdateGCMCount(Context context){
        gcmUnreadCount = PreferenceManager.getDefaultSharedPreferences(context).getInt(GCM_UNREADS, 0);
    }

    public static final void logout(Context context){

        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();

        if (We2Application.we2gcm != null) {
            We2Application.we2gcm.logout(context);
        }

        new We2Chat(isDebugVersion, context).clearDatabase();
    }

    public static User upgradeMainUser (Context context){

        Ln.d("upgradeMainUser from previous version");

        User user = new User();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        user.setMerchantId(prefs.getString("merchant_id", ""));
        user.setId(We2CoreApp.getMainUser(context).getId());
        user.setEmail(prefs.getString("user_email", ""));
        user.setSessionToken(prefs.getString("session_token", ""));
        user.setAdminCode(prefs.getString("admin_code", ""));
        user.setMd5Password(prefs.getString("PASSWORD",""));

        user.setActive(prefs.getInt("active", 1));
        user.setRoleId(String.valueOf(prefs.getInt("role_id", 2)));

        prefs.edit().clear().commit();

        We2Application.initMainUser(context, user);


        return  user;
    }

    public static final String getLocale(){

        String locale = Locale.getDefault().getLanguage();
        if (TextUtils.isEmpty(locale)){
            locale = LOCALE_DEFAULT;
        }
        return locale;
    }
}
