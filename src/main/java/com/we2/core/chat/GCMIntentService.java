/*
 * Handles intents started by the GCM receiver. For a data message, it reads the gaid, body and
 * type extras. It then looks up the sender: user info for type "U", merchant details for type "M".
 * When the answer arrives, it stores a ChatUser in the local database and posts a notification
 * that opens the conversation screen. The lookups are asynchronous, so their callbacks hold the
 * message's own gaid and body instead of reading the fields. Any following intent can overwrite
 * those fields, and the same applies to isFromUserApp, which is set per intent from the package
 * name.
 */
package com.we2.core.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.we2.core.We2CoreApp;
import com.we2.core.chat.data.DatabaseProvider;
import com.we2.core.chat.model.ChatUser;
import com.we2.core.chat.model.UserTypes;
import com.we2.core.chat.model.UsersProvider;
import com.we2.core.chat.utils.NotificationHelper;
import com.we2.core.gcm.We2GCM;
import com.we2.core.model.Merchant;
import com.we2.core.model.User;
import com.we2.core.model.adapters.UserActionsAdapter;
import com.we2.core.net.We2Server;
import com.we2.core.services.We2IntentSpiceService;
import com.we2.ln.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends We2IntentSpiceService {

    /**
     * Target activities are given by class name and resolved in this application's package, so the
     * same service can serve both the user app and the merchant app.
     */
    private static final String USER_CLASS = "com.we2.user.activity.ConversationActivity";
    private static final String MERCHANT_CLASS = "com.we2.merchant.activity.TabsActivity";
    private static final String GCM = "GCM";

    /**
     * Broadcast with no extras before each notification is built.
     */
    public static final String GCM_MESSAGE_ACTION_SHOW_NOTIFICATION = "com.we2.user.network.SHOW_NOTIFICATION";

    public static final String GCM_MESSAGE_IDENTIFIER_EXTRAS = GCMIntentService.class.getName() + ".IDENTIFIER";
    public static final String GCM_MESSAGE_BODY_EXTRAS = GCMIntentService.class.getName() + ".BODY";

    public static final String GCM_MESSAGE_RECEIVED_ACTION = GCMIntentService.class.getName() + ".MESSAGE_RECEIVED";

    /**
     * Possible values of the "type" extra; any other value stores nothing and posts no
     * notification.
     */
    public static final String GCM_TYPE_USER = "U";
    public static final String GCM_TYPE_MERCHANT = "M";

    /**
     * Extra keys placed on the notification's launch intent for the opened activity to read.
     */
    public static final String GCM_GAID = "gcmGaid";
    public static final String GCM_TYPE = "gcmType";
    public static final String GCM_NAME = "gcmName";
    public static final String GCM_PHOTO = "gcmPhotoUrl";

    /**
     * Chooses between USER_CLASS and MERCHANT_CLASS. If the package name contains neither "user"
     * nor "merchant", the value from the previous intent stays.
     */
    private boolean isFromUserApp = false;

    /**
     * Updated only by keys present in a message, so a message missing one of them leaves the
     * previous message's value in place.
     */
    private String gaid;
    private String body;
    private String type;

    /**
     * Replaced with a new DatabaseProvider for every message that is handled.
     */
    private UsersProvider userProvider;

    /**
     * Picasso holds its targets weakly: the notification's target is kept here while its picture
     * loads.
     */
    private Target notificationTarget;

    /**
     * Both callbacks read the gaid and body of the message they look up, not the fields, which the
     * next message may have changed by then.
     */
    private UserActionsAdapter userActionsAdapter(final String gaid, final String body) {
        return new UserActionsAdapter() {

        // Success path: the server's nickname and image replace the placeholder taken from the
        // body.
        @Override
        public void onGetUserInfoIM(User user) {
            super.onGetUserInfoIM(user);

            if (user == null) {
                Ln.e(new Exception("USER retrieve is null"));
            } else {
                Ln.d("getUserInfoIM.onRequestSuccess User: %s", user.toString());

                final ChatUser userChat = new ChatUser();
                userChat.setGaid(gaid);
                // Takes the text before the first ':' of the body; for example, "Ana: hi" gives
                // "Ana".
                userChat.setNickname(body.split(":")[0]);
                userChat.setNickname(user.getNickname());
                userChat.setPhotoUrl(user.getImageUrl());
                userChat.setType(UserTypes.user.ordinal());
                // The user is stored before the notification is posted, so an activity opened from
                // the notification can find it.
                userProvider.addUser(userChat);
                sendNotification(body, gaid, userChat.getNickname(), userChat.getPhotoUrl(), GCM_TYPE_USER);
            }

        }

        // Fallback when the lookup fails: the name comes from the body and there is no photo, so
        // the notification is posted without a picture.
        @Override
        public void onApiError(com.we2.core.model.Error error) {
            super.onApiError(error);
            final ChatUser userChat = new ChatUser();
            userChat.setGaid(gaid);
            userChat.setNickname(body.split(":")[0]);

            userChat.setType(UserTypes.user.ordinal());

            userProvider.addUser(userChat);
            sendNotification(body, gaid, userChat.getNickname(), userChat.getPhotoUrl(), GCM_TYPE_USER);

        }
    };
    }

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The user check comes first, so a package name containing both "user" and "merchant"
        // counts as the user app.
        if (getApplication().getPackageName().contains("user")) {
            Ln.d("Intent from user app");
            isFromUserApp = true;
        } else if (getApplicationInfo().packageName.contains("merchant")) {
            Ln.d("Intent from merchant app");
            isFromUserApp = false;
        }else {
            Ln.d("Intent from merchant %s", getApplication().getPackageName());
        }

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Lets the GCM library classify the intent as a send error, a deleted-messages notice or a
        // normal message.
        String messageType = gcm.getMessageType(intent);

        // it seems extras can be null
        if (extras != null && !extras.isEmpty()) {
            Ln.d("Extras: %s", extras.toString());
            // Send errors and deleted-message notices are only logged, and only when We2GCM.debug
            // is set.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                if (We2GCM.debug) {
                    android.util.Log.e(this.getClass().getName(), "MESSAGE_TYPE_SEND_ERROR" + extras.toString());
                }
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                if (We2GCM.debug) {
                    android.util.Log.e(this.getClass().getName(), "MESSAGE_TYPE_DELETED" + extras.toString());
                }
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                if (We2CoreApp.isDebugVersion) {
                    android.util.Log.i(intent.getClass().getName(), "Received: " + extras.toString());
                }
                // Every extra is visited; only the keys "gaid", "body" and "type" are kept.
                for (String key : extras.keySet()) {

                    Object value = extras.get(key);

                    if (key.contentEquals("gaid")) {
                        gaid = value.toString();
                       
                    }
                    if (key.contentEquals("body")) {
                        body = value.toString();

                    }
                    if (key.contentEquals("type")) {
                        type = value.toString();

                    }
                    if (We2GCM.debug) {
                        android.util.Log.d(this.getClass().getName(),
                                String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                    }
                }

                userProvider = new DatabaseProvider(getApplicationContext());

                // A user message triggers a user-info lookup, and a merchant message triggers a
                // merchant-detail request. Both end in addUser and sendNotification.
                if (type.contentEquals(GCM_TYPE_USER)) {
                    //getUserImage
                    User.getUserInfoIM(getSpiceManager(), getApplicationContext(), gaid, userActionsAdapter(gaid, body));

                } else if (type.contentEquals(GCM_TYPE_MERCHANT)) {
                    // the look-up answers later: its callbacks keep this message's gaid and body
                    final String gaid = this.gaid;
                    final String body = this.body;

                    // Built before the request, so both callbacks share one object that already
                    // carries the nickname from the body.
                    final ChatUser userChat = new ChatUser();
                    userChat.setGaid(gaid);
                    userChat.setNickname(body.split(":")[0]);
                    userChat.setType(UserTypes.merchant.ordinal());

                    // a merchant gaid holds the merchant id and the user id joined by '_'
                    String[] merchantIdUserId = gaid.split("_");

                    // For a gaid such as "12_34", the merchant id is "12" and the user id is "34".
                    String merchantId = merchantIdUserId[0];
                    String userId = merchantIdUserId[1];

                    // Passed as false to getMerchantDetail.
                    boolean isUpdate = false;


                    We2Server.getMerchantDetail(merchantId, isUpdate, getApplicationContext(), getSpiceManager(), new RequestListener<String>() {
                        @Override
                        public void onRequestFailure(SpiceException arg0) {
                            // On failure, the user keeps the nickname from the body and has no
                            // photo.
                            userProvider.addUser(userChat);
                            sendNotification(body, gaid, userChat.getNickname(), userChat.getPhotoUrl(), GCM_TYPE_MERCHANT);

                        }

                        @Override
                        public void onRequestSuccess(String response) {

                            Merchant merchant = null;
                            try {
                                // The response wraps the merchant object under the key
                                // "getMerchantDetails".
                                JSONObject jsonResult = new JSONObject(response).getJSONObject("getMerchantDetails");
                                merchant = new Merchant(jsonResult);

                            } catch (JSONException e) {
                                Log.e(getClass().getName(), "getMerchantDetail() ERROR PARSE ", e);
                            }

                            // When parsing fails, the placeholder nickname from the body and the
                            // empty photo are kept.
                            if (merchant != null) {
                                userChat.setNickname(merchant.getOwnerName());
                                userChat.setPhotoUrl(merchant.getImageUrl());
                            }

                            userProvider.addUser(userChat);
                            sendNotification(body, gaid, userChat.getNickname(), userChat.getPhotoUrl(), GCM_TYPE_MERCHANT);
                        }
                    });

                }


            }
        }
        // Runs for every intent, including those with empty extras and non-message types. It runs
        // right after the requests are started, so their callbacks can finish later.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Broadcasts SHOW_NOTIFICATION first, then loads the photo. The notification is posted either
     * way, with a null bitmap if there is no photo or loading fails.
     */
    private void sendNotification(final String body, final String gaid, final String name, final String photoUrl, final String type) {

        // The broadcast goes out before the picture loads, so listeners hear of the message even
        // if the load is slow.
        Intent intentActionShowNotification = new Intent(GCM_MESSAGE_ACTION_SHOW_NOTIFICATION);
        getApplicationContext().sendBroadcast(intentActionShowNotification);

        // Stored in the field so that Picasso's weak reference does not lose the target before it
        // is called back.
        notificationTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());

                // Posts the notification with the loaded picture and an intent that opens the
                // conversation with this sender.
                notificationHelper.showNotificationMessage(gaid, body, name, bitmap, true, GCM
                        , createIntentForNotification(gaid, type, name,
                        photoUrl));
            }

            @Override
            public void onBitmapFailed(Drawable arg0) {
                NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());

                // Same notification as the success path, but with no bitmap.
                notificationHelper.showNotificationMessage(gaid, body, name, null, true, GCM
                        , createIntentForNotification(gaid, type, name,
                        photoUrl));
            }

            @Override
            public void onPrepareLoad(Drawable arg0) {
            }
        };
        // Picasso takes no empty path: without a photo the notification goes without one
        if (TextUtils.isEmpty(photoUrl)) {
            // Calling the failure callback directly reuses the no-picture path.
            notificationTarget.onBitmapFailed(null);
        } else {
            Picasso.with(getApplicationContext()).load(photoUrl).into(notificationTarget);
        }
    }

    /**
     * The activity is chosen by isFromUserApp, and the sender's gaid, type, name and photo travel
     * as extras.
     */
    private Intent createIntentForNotification(String gaid, String type, String nickname, String photo) {

        Intent intent = new Intent();
        if (isFromUserApp) {
            intent.setClassName(getApplicationContext(), USER_CLASS);
        } else {
            intent.setClassName(getApplicationContext(), MERCHANT_CLASS);
        }

        // CLEAR_TOP: if the activity is already in the task, the activities above it are closed
        // and it is reused instead of being stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra(GCM_GAID, gaid);
        intent.putExtra(GCM_TYPE, type);
        intent.putExtra(GCM_NAME, nickname);
        intent.putExtra(GCM_PHOTO, photo);

        if (We2CoreApp.isDebugVersion) {
            // getExtras is not null here because four extras were just added.
            android.util.Log.v(this.getClass().getName(), "createIntentForNotification with extras: " + intent.getExtras().toString());
        }

        return intent;
    }
}
