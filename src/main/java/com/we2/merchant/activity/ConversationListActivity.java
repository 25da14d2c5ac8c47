package com.we2.merchant.activity;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.we2.core.BlurImageTransformation;
import com.we2.core.chat.We2Chat;
import com.we2.core.chat.data.DatabaseProvider;
import com.we2.core.chat.model.ChatUser;
import com.we2.core.chat.model.ItemsProvider;
import com.we2.core.chat.model.UserTypes;
import com.we2.core.chat.model.UsersProvider;
import com.we2.core.chat.model.XmppItem;
import com.we2.core.chat.utils.CursorUtils;
import com.we2.core.chat.utils.NotificationHelper;
import com.we2.core.model.User;
import com.we2.core.net.GrandCentralDispatch;
import com.we2.ln.Ln;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;
import com.we2.merchant.adapters.ConversationAdapter;

public class ConversationListActivity extends ListActivity {

    public static final String OPEN_FROM_APP = "openFromApp";

    private Cursor cursor;
    private ConversationAdapter conversationAdapter;
    private EditText edittext; //the message input
    private UsersProvider usersProvider;

    private ItemsProvider itemsProvider;

    private Button sendButton;
    private ImageView background;

    private ChatUser chatUser; //the reciver

    /**
     * Picasso holds its targets weakly: the notification's target is kept here while its picture
     * loads.
     */
    private Target notificationTarget;

    private boolean isXmppItemReceiverRegistered = false;
    private boolean isLoggingBroadcastReciverRegistered = false;
    private boolean isConnectionBroadcastReciverRegistered = false;

    private boolean isOpenedByPreviousActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_conversation_list);

        this.sendButton = (Button) findViewById(R.id.fragment_conversation_button);
        this.edittext = (EditText) findViewById(R.id.fragment_conversation_edittext);
        background = (ImageView) findViewById(R.id.fragment_conversation_background);


        this.chatUser = getExtrasFromIntent(getIntent().getExtras());
        usersProvider = new DatabaseProvider(this.getApplicationContext());

        if (this.chatUser != null)
            initUserView();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(edittext.getText().toString())) {

                    final String gaid = (chatUser != null) ? chatUser.getGaid() : null;
                    ChatUser toUserChat = null;
                    if (chatUser != null) {
                        toUserChat = new ChatUser(chatUser.getGaid(), chatUser.getPhotoUrl(), chatUser.getNickname(), UserTypes.user);

                        User user = We2Application.getMainUser(getApplicationContext());
                        ChatUser fromUserChat = new ChatUser(user.getId(), user.getImageUrl(), user.getNickname(), UserTypes.user);
                        We2Application.we2Chat.sendMessage(toUserChat, fromUserChat, edittext.getText().toString());
                    }

                    usersProvider.addUser(toUserChat);

                    edittext.setText("");
                    refreshConversationList();
                }
            }
        });

        if (We2Application.we2Chat == null) {
            We2Application.we2Chat = new We2Chat(We2Application.isDebugVersion, getApplicationContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initActionBar();

        initiListItems();

        registerLoggingReceiver();
        registerXmppItemReceiver();
        registerConnectionReceiver();

        if( We2Application.we2Chat.login(getApplicationContext())) {
            changeToLogged();
        }

        // keep the list scrolled to the latest message
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        getListView().setStackFromBottom(true);
        getListView().setSelection(conversationAdapter.getCount() - 1);
        getListView().smoothScrollToPosition(conversationAdapter.getCount());
    }

    private void initActionBar(){
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);

        textViewTitle.setTypeface(We2Application.fontBold);
        if (chatUser != null) {
            textViewTitle.setText(chatUser.getNickname());
        }

        findViewById(R.id.buttonRight).setVisibility(View.INVISIBLE);
        findViewById(R.id.buttonLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void startMainActivity() {
        Intent intent = new Intent (getApplicationContext(), TabsActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Loads the conversation with the current chat user, called on every resume
     */
    private void initiListItems() {

        itemsProvider = new DatabaseProvider(getApplicationContext());

        if (cursor != null)
            cursor.close();
        if (chatUser != null)
            cursor = itemsProvider.fetchMessageFromParticipant(chatUser.getGaid());

        conversationAdapter = new ConversationAdapter(getApplicationContext(), cursor);
        getListView().setAdapter(conversationAdapter);

        if (We2Application.isDebugVersion)
            Log.d(this.getClass().getName(), "ConversationListFragment.initiListItems() conversationAdapter.getCount() = " + conversationAdapter.getCount());

        /**
         * - mark every message as read in the database
         */
        if (conversationAdapter.getCount() > 0) {
            getListView().smoothScrollToPosition(conversationAdapter.getCount());

            ItemsProvider _itemsProvider = new DatabaseProvider(getApplicationContext());
            cursor.moveToFirst();
            do {
                _itemsProvider.updateReadChat(CursorUtils.getLong(cursor, BaseColumns._ID));
                We2Application.removeUnreadGCMCount(getApplicationContext());
            } while (cursor.moveToNext());
            cursor.moveToFirst();
        } else {
            edittext.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edittext, 0);
        }
    }

    private void initUserView() {
        Drawable loginScreenBackgroundImage = getResources().getDrawable(R.drawable.login_screen_background);

        if (!TextUtils.isEmpty(chatUser.getNickname())) {


            chatUser.getNickname();
        } else if (We2Application.isDebugVersion) {
            Log.d(getClass().getName(), "user.getFirstName() empty! ");
        }

        if (!TextUtils.isEmpty(chatUser.getPhotoUrl())) {

            Picasso.with(getApplicationContext())
                    .load(chatUser.getPhotoUrl())
                    .placeholder(loginScreenBackgroundImage)
                    .transform(new BlurImageTransformation())
                    .into(background);

        } else {
            Ln.d("user.getCoverImageUrl() empty! ");
        }
    }

    public void refreshConversationList() {

        if (this.chatUser != null)
            cursor = itemsProvider.fetchMessageFromParticipant(this.chatUser.getGaid());

        this.conversationAdapter.changeCursor(this.cursor);
        this.conversationAdapter.notifyDataSetChanged();

        if (getListView() != null) {
            getListView().smoothScrollToPosition(this.conversationAdapter.getCount());
        }

    }

    @Override
    public void onPause() {

        unRegisterLoggingReceiver();
        unRegisterConnectionReceiver();

        //disconnect from the chat
        We2Application.we2Chat.logout(getApplicationContext());

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

        unRegisterLoggingReceiver();
        GrandCentralDispatch.cancelAllAsync();

        unregisterXmppItemReceiver();

        if (cursor != null)
            cursor.close();

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                // app icon in action bar clicked; go home
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private BroadcastReceiver loggingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Ln.d("loggingReceiver: ", intent.getAction());
            changeToLogged();
        }
    };

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            Ln.d("connectionReceiver: %s ", intent.getAction());

            if (!TextUtils.isEmpty(action)) {

                if (action.equalsIgnoreCase("com.we2.core.chat.We2ChatService.CONNECTED")) {
                    ConversationListActivity.this.sendButton.setEnabled(true);
                    ConversationListActivity.this.edittext.setEnabled(true);
                } else if (action.equalsIgnoreCase("com.we2.core.chat.We2ChatService.DISCONNECTED")) {
                    ConversationListActivity.this.sendButton.setEnabled(false);
                    ConversationListActivity.this.edittext.setEnabled(false);
                }
            }

        }
    };

    private void registerLoggingReceiver() {

        if (!isLoggingBroadcastReciverRegistered) {
            IntentFilter intentFilter = new IntentFilter("com.we2.core.chat.We2ChatService.ALREADY_LOGIN_ACTION");
            registerReceiver(loggingReceiver, intentFilter);
            isLoggingBroadcastReciverRegistered = true;
        }
    }

    private void unRegisterLoggingReceiver() {
        if (isLoggingBroadcastReciverRegistered) {
            unregisterReceiver(loggingReceiver);
            isLoggingBroadcastReciverRegistered = false;
        }
    }

    private void changeToLogged() {
        if (this != null) {
            unregisterReceiver(loggingReceiver);
            isLoggingBroadcastReciverRegistered = false;
            sendButton.setEnabled(true);
            edittext.setEnabled(true);
        }
    }

    private void registerConnectionReceiver() {

        if (!isConnectionBroadcastReciverRegistered) {
            IntentFilter intentFilter = new IntentFilter("com.we2.core.chat.We2ChatService.CONNECTED");
            intentFilter.addAction("com.we2.core.chat.We2ChatService.DISCONNECTED");
            registerReceiver(connectionReceiver, intentFilter);
            isConnectionBroadcastReciverRegistered = true;
        }
    }

    private void unRegisterConnectionReceiver() {
        if (isConnectionBroadcastReciverRegistered) {
            unregisterReceiver(connectionReceiver);
            isConnectionBroadcastReciverRegistered = false;
        }
    }

    private ChatUser getExtrasFromIntent(final Bundle extras) {
        ChatUser chatUser = null;

        if (extras != null) {
            if (We2Application.isDebugVersion)
                Log.v(this.getClass().getName(), "getExtrasFromIntent() ");

            this.isOpenedByPreviousActivity = extras.getBoolean(OPEN_FROM_APP, false);

            final String gaid = extras.getString("gcmGaid");
            final String nickname = extras.getString("gcmName");
            final String photoUrl = extras.getString("gcmPhotoUrl");

            chatUser = new ChatUser(gaid, photoUrl, nickname, UserTypes.user);
        } else {
            if (We2Application.isDebugVersion)
                Log.i(this.getClass().getName(), "getExtrasFromIntent(): extras NULL!");
        }

        return chatUser;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Ln.d("onNewIntent(): ", intent.getAction());
        if (TextUtils.equals(intent.getAction(), "com.we2.user.network.SHOW_NOTIFICATION")){
            final Bundle extras = intent.getExtras();

            final ChatUser chatUser = getExtrasFromIntent(extras);
            if (chatUser != null) {
                // the conversation, shown again on resume, is now with this user
                this.chatUser = chatUser;
                initUserView();
            }
        }
    }

    /*****
     * BROADCAST RECEIVER
     ******/

    private BroadcastReceiver xmppItemReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final XmppItem xmppItem = intent.getParcelableExtra("com.we2.core.chat.We2ChatService.ITEM");
            final String gaid = xmppItem.getParticipant();
            final String body = xmppItem.getBody();
            final String name = xmppItem.getNickname();


            if (We2Application.isDebugVersion)
                Log.v(this.getClass().getName(), "itemReceiver: " + xmppItem.toString());


            ConversationListActivity.this.refreshConversationList();

            UserTypes userType = UserTypes.user;
            if (xmppItem.getParticipant().contains("_")) {
                userType = UserTypes.merchant;
            }

            UsersProvider userProvider = new DatabaseProvider(ConversationListActivity.this.getApplicationContext());
            ChatUser userChat = new ChatUser(xmppItem.getParticipant(), xmppItem.getPictureUrl(), xmppItem.getNickname(), userType);
            userProvider.addUser(userChat);


            final NotificationHelper notificationHelper = new NotificationHelper(context);
            final Bundle extras = intent.getExtras();

            if (chatUser == null || !gaid.equalsIgnoreCase(chatUser.getGaid())) {
                /**
                 * Show the notification
                 */
                notificationTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

                                boolean offline = false;

                                if (extras != null)
                                    offline = extras.getBoolean("com.we2.core.chat.We2ChatService.offline");

                                notificationHelper.showNotificationMessage(gaid, body, name, bitmap, !offline, this.getClass().getName(), createIntentForNotification(gaid));
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {

                                boolean offline = false;

                                if (extras != null)
                                    offline = extras.getBoolean("com.we2.core.chat.We2ChatService.offline");

                                notificationHelper.showNotificationMessage(gaid, body, name, null, !offline, this.getClass().getName(), createIntentForNotification(gaid));
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }

                        };
                // Picasso takes no empty path: without a picture the notification goes without one
                if (TextUtils.isEmpty(xmppItem.getPictureUrl())) {
                    notificationTarget.onBitmapFailed(null);
                } else {
                    Picasso.with(getApplicationContext()).load(xmppItem.getPictureUrl()).into(notificationTarget);
                }
            }
        }

    };

    private void registerXmppItemReceiver() {

        if (!isXmppItemReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter("com.we2.core.chat.We2ChatService.MESSAGE_RECEIVED");
            // only senders holding the app's signature permission, the app itself, reach it
            registerReceiver(xmppItemReceiver, intentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);
            isXmppItemReceiverRegistered = true;
        }

    }

    private void registerXmppConnectionReceiver() {

        if (!isXmppItemReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter("com.we2.core.chat.We2ChatService.MESSAGE_RECEIVED");
            // only senders holding the app's signature permission, the app itself, reach it
            registerReceiver(xmppItemReceiver, intentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);
            isXmppItemReceiverRegistered = true;
        }
    }

    private void unregisterXmppItemReceiver() {
        if (isXmppItemReceiverRegistered) {
            try {
                unregisterReceiver(xmppItemReceiver);
                isXmppItemReceiverRegistered = false;
            } catch (Exception e) {
                if (We2Application.isDebugVersion)
                    Log.e(this.getClass().getName(), "unregisterReceiver: ", e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (this.isOpenedByPreviousActivity) {
            super.onBackPressed();
            finish();
        } else {
            startMainActivity();
        }
    }


    private void onXmppItemReceived(XmppItem xmppItem, boolean offline) {
        ConversationListActivity.this.refreshConversationList();

        if (TextUtils.isEmpty(chatUser.getGaid()) || xmppItem.getParticipant().compareToIgnoreCase(chatUser.getGaid()) != 0) {

            UserTypes userType = UserTypes.user;
            if (xmppItem.getParticipant().contains("_")) {
                userType = UserTypes.merchant;
            }

            showNotification(xmppItem, offline);

        }

    }

    public void showNotification(final XmppItem xmppItem, final boolean offline) {

        final NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());

        if (!TextUtils.isEmpty(xmppItem.getPictureUrl())) {
            Picasso.with(getApplicationContext())
                    .load(xmppItem.getPictureUrl())
                    .into(notificationTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            notificationHelper.showNotificationMessage(xmppItem.getParticipant(), xmppItem.getBody(), xmppItem.getNickname(), bitmap, !offline, "NO", createIntentForNotification(xmppItem.getParticipant()));
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            notificationHelper.showNotificationMessage(xmppItem.getParticipant(), xmppItem.getBody(), xmppItem.getNickname(), null, !offline, "NO", createIntentForNotification(xmppItem.getParticipant()));
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }

                    });

        }

    }

    private Intent createIntentForNotification(String gaid) {
        Intent intent = new Intent(getApplicationContext(), TabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("gcmGaid", gaid);

        return intent;
    }
}
