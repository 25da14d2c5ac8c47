/*
 * Wraps one Smack XMPPConnection so the app can connect, log in, send chat messages and turn
 * incoming ones into stored and broadcast XmppItems. connectAndLogin registers this object as a
 * connection-creation listener and connects on a background task. connectionCreated then drops
 * that listener and calls login, which attaches the packet and connection listeners before logging
 * in with the stored credentials. Incoming chat messages pass through processPacket and outgoing
 * text through sendText, and both end in publishItem, which writes the item to the
 * DatabaseProvider and sends an Android broadcast. Connection changes are reported as CONNECTED or
 * DISCONNECTED broadcasts, and the connection sits in a static field that all instances share.
 */
package com.we2.core.chat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.we2.core.chat.data.DatabaseProvider;
import com.we2.core.chat.model.ChatUser;
import com.we2.core.chat.model.ItemStatus;
import com.we2.core.chat.model.ItemsProvider;
import com.we2.core.chat.model.XmppItem;
import com.we2.core.chat.utils.We2UserPacketExtension;
import com.we2.core.chat.utils.XMPPUtils;
import com.we2.core.net.GrandCentralDispatch;
import com.we2.core.net.We2Connection;
import com.we2.ln.Ln;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.PrivacyListListener;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

public class XmppConnector implements PacketListener, ConnectionListener,
        ConnectionCreationListener, ChatManagerListener, PacketInterceptor, PrivacyListListener {

    /**
     * Key to the extra that contains the Item
     */
    public static final String ITEM_EXTRA = "com.we2.core.chat.We2ChatService.ITEM";

    /**
     * Key for the extra that indicates if a message has been received while offline
     */
    public static final String OFFLINE_MSG_EXTRA = "com.we2.core.chat.We2ChatService.offline";

    /**
     * Action to notify the RECONNECTION success
     */
    public static final String RECONNECTION_ACTION = "com.we2.core.chat.We2ChatService.RECONNECTION";

    /**
     * Action to notify the User that is already loggin
     */
    public static final String LOGGED_ACTION = "com.we2.core.chat.We2ChatService.ALREADY_LOGIN_ACTION";

    /**
     * Action to notify that a new item has been received.
     * The intent must has the extra ITEM_EXTRA with it.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.we2.core.chat.We2ChatService.MESSAGE_RECEIVED";

    /**
     * Action to notify that a new chat messaged has been sent
     */
    public static final String MESSAGE_SENT_ACTION = "com.we2.core.chat.We2ChatService.MESSAGE_SENT";

    /**
     * Action to notify that the connection has been completed
     */
    public static final String INTENT_ACTION_CONNECTED = "com.we2.core.chat.We2ChatService.CONNECTED";
    /**
     * Action to notify that the connection has been dropped
     */
    public static final String INTENT_ACTION_DISCONNECTED = "com.we2.core.chat.We2ChatService.DISCONNECTED";

    /**
     * Static, so every XmppConnector shares one connection; each constructor call replaces it with
     * a freshly built one.
     */
    private static XMPPConnection xmppConnection;
    /**
     * The interval at which keep-alive packets are sent to the server, to keep the
     * connection open, in milliseconds
     */
    private static final int KEEP_ALIVE_INTERVAL = 15000;
    private Connection connection;
    /**
     * True while this object is registered as a connection-creation listener; set in
     * connectAndLogin and cleared in connectionCreated, so the registration is made at most once
     * per connect.
     */
    private boolean isConnectionCreationListener = false;
    private PacketListener offlinePacketListener;
    private Context context;
    /**
     * Credentials are set only by connectAndLogin(String, String) and read later by login on a
     * background thread; if only the no-argument overload has been called they stay null.
     */
    private String userName = null;
    private String password = null;
    private ItemsProvider itemsProvider;

    private PacketListener presencePacketListener;
    private ArrayList<Chat> chatList;
    /**
     * These two flags record that the presence and chat-message listeners were added, so
     * removeXmppListeners only removes listeners that exist.
     */
    private boolean isOfflinePacketListener = false;

    private boolean isPresencePacketListener = false;

    /**
     * Builds the DatabaseProvider that publishItem writes into, and a new shared connection, but
     * does not connect.
     */
    public XmppConnector(Context ctx) {
        this.context = ctx;
        this.itemsProvider = new DatabaseProvider(context);

        this.xmppConnection = createXmppConnection();
        this.chatList = new ArrayList<Chat>();
    }

    /*****************************************************************************************/
    /* XMPP Connection stuff */
    /*****************************************************************************************/

    private XMPPConnection createXmppConnection() {

        ReconnectionManager.class.getConstructors();
        PrivacyListManager.class.getConstructors();

        // Sets the Smack-wide keep-alive interval to 15 seconds before the connection is built.
        SmackConfiguration.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);

        // The IM server URL is used both as the host and as the XMPP service name, with the port
        // taken from We2ChatSettings.
        ConnectionConfiguration connConfig = new ConnectionConfiguration(
                We2Connection.getServerUrl(context, We2Connection.UrlsFunctionsPositions.IM),
                We2ChatSettings.SERVER_PORT, We2Connection.getServerUrl(context, We2Connection.UrlsFunctionsPositions.IM));

        // TLS is mandatory, and certificates are checked against the Android system CA store, so
        // no store path or password is given.
        connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        connConfig.setTruststoreType("AndroidCAStore");
        connConfig.setTruststorePassword(null);
        connConfig.setTruststorePath(null);
        // Allowing reconnection lets Smack call reconnectingIn, reconnectionFailed and
        // reconnectionSuccessful below; the roster is not fetched at login.
        connConfig.setReconnectionAllowed(true);
        connConfig.setRosterLoadedAtLogin(false);
        connConfig.setDebuggerEnabled(We2Chat.debug);
        ProviderManager pm = ProviderManager.getInstance();
        XMPPUtils.configure(pm);

        return new XMPPConnection(connConfig);
    }


    public XMPPConnection getXmppConnection() {
        return xmppConnection;
    }



    /**
     * Connects asynchronously; the login follows once the connection has been created.
     */
    public void connectAndLogin() {
        // Rebuilds the connection if the shared field has been cleared.
        if (xmppConnection == null) {
            Ln.d("connectAndLogin xmppConnection is null create new one");
            xmppConnection = createXmppConnection();
        }
        // Registers once, so connectionCreated fires when the connect succeeds and starts the
        // login.
        if (!isConnectionCreationListener) {
            Ln.d("connectAndLogin(): NO ConnectionCreationListener, create new one");
            XMPPConnection.addConnectionCreationListener(this);
            isConnectionCreationListener = true;
        }
        // connect blocks on the network, so it runs as a high-priority background task; if it
        // throws, a DISCONNECTED broadcast goes out and login never runs.
        GrandCentralDispatch.dispatchAsyncHighPriority(new java.lang.Runnable() {

            @Override
            public void run() {
                try {
                    Ln.d("connectAndLogin(): connect");
                    xmppConnection.connect();
                } catch (XMPPException e) {
                    Ln.e(e, "Error establishing XMPP Connection");
                    context.sendBroadcast(new Intent(INTENT_ACTION_DISCONNECTED));
                }
            }
        });
    }

    /**
     * The credentials are stored before connecting because login reads these fields later on
     * another thread.
     */
    public void connectAndLogin(String userName, String password) {
        this.userName = userName;
        this.password = password;
        connectAndLogin();
    }

    /**
     * Wires the connection's callbacks: a presence listener, a chat-type message listener, this
     * object as connection listener and as catch-all packet listener, and, once connected, the
     * chat listener and outgoing packet interceptor.
     */
    public void addXmppListeners() {

        PacketTypeFilter presFilter = new PacketTypeFilter(Presence.class);
        PacketFilter filter = new MessageTypeFilter(Message.Type.chat);


        presencePacketListener = new PacketListener() {

            @Override
            public void processPacket(Packet packet) {
                Presence pr = (Presence) packet;
                // Only presences whose sender, upper-cased, contains userName count; for userName
                // "ABC", a presence from "abc@host/res" becomes "ABC@HOST/RES" and matches. An
                // available presence sends the LOGGED broadcast.
                if (pr.getFrom().toUpperCase().contains(userName)) {
                    if (pr.getType() == Presence.Type.available) {
                        Ln.d("presencePacketListener available from: %s", pr.getFrom());
                        broadcastLogged();
                    } else if (pr.getType() == Presence.Type.unavailable) {
                        Ln.d("presencePacketListener unavailable from: %s", pr.getFrom());
                    }
                }
            }
        };


        // Turns chat-type messages that carry a body into received items, published with the
        // offline flag set.
        offlinePacketListener = new PacketListener() {

            public void processPacket(Packet mesPack) {
                Message message = (Message) mesPack;
                // Bodyless messages, such as the composing notices sendComposing sends, produce no
                // item.
                if (message.getBody() != null) {
                    String fromName = StringUtils.parseName(message.getFrom());
                    String text = message.getBody();
                    String fromUserName="";
                    String fromPicture="";
                    We2UserPacketExtension we2UserPacketExtension = (We2UserPacketExtension) message.getExtension("http://we2");
                    if (we2UserPacketExtension != null) {
                        Ln.d("we2UserPacketExtension received: picture: %s from: %s", we2UserPacketExtension.getFromProfilePictureUrl(), we2UserPacketExtension.getFromUserName());
                        fromUserName=we2UserPacketExtension.getFromUserName();
                        fromPicture=we2UserPacketExtension.getFromProfilePictureUrl();
                    }
                    XmppItem item = XmppItem.received(fromName, text,fromUserName,fromPicture);
                    publishItem(item, true);
                    String fromAddress = StringUtils.parseBareAddress(message.getFrom());
                    Ln.d("XMPPClient Offline: %s from %s", message.getBody(), fromAddress);
                }
            }
        };


        this.xmppConnection.addPacketListener(presencePacketListener, presFilter);
        isPresencePacketListener = true;
        this.xmppConnection.addPacketListener(offlinePacketListener, filter);
        isOfflinePacketListener = true;
        this.xmppConnection.addConnectionListener(this);
        // A null filter makes processPacket receive every packet on the connection.
        this.xmppConnection.addPacketListener(this, null);

        // The chat listener and interceptor are attached only when the connection is already up;
        // login calls this after connectionCreated, so that is the usual case.
        if (this.xmppConnection.isConnected()) {
            this.xmppConnection.addConnectionListener(this);


            this.xmppConnection.getChatManager().addChatListener(this);
            this.xmppConnection.addPacketInterceptor(this, null);
        }
        xmppConnection.removePacketListener(offlinePacketListener);


    }

    public void removeXmppListeners() {
        xmppConnection.removePacketListener(this);
        xmppConnection.removeConnectionListener(this);
        xmppConnection.getChatManager().removeChatListener(this);
        xmppConnection.removePacketInterceptor(this);

        // The flags keep listeners that were never added from being removed.
        if (isPresencePacketListener) {
            xmppConnection.removePacketListener(presencePacketListener);
        }
        if (isOfflinePacketListener) {
            xmppConnection.removePacketListener(offlinePacketListener);
        }
    }


    public void disconnect() {
        if (xmppConnection != null) {
            xmppConnection.disconnect();
        }
        removeXmppListeners();
    }


    /**
     * Sends a bodyless chat-state message telling the peer the user is typing; like sendText, it
     * needs an authenticated connection, and here the IllegalStateException from sendPacket is not
     * caught.
     */
    public void sendComposing(final String gaid, String name) {
        Message message = createChatMessage(gaid);
        PacketExtension packetExtension = new ChatStateExtension(ChatState.composing);
        message.addExtension(packetExtension);
        sendPacket(message);
    }


    /**
     * Sends a typed text to an User, in the context of some conversation.
     *
     * @param fromUser self
     * @param toUser   User to send the text
     * @param text     Text to send to the user in the context of the current conversation
     */
    public void sendText(ChatUser toUser, ChatUser fromUser, String text) {
        // The recipient's gaid becomes the local part of the recipient JID built by
        // createChatMessage.
        final String clientGuid = toUser.getGaid();
        Message msg = createChatMessage(clientGuid);
        msg.setBody(text);
        // The extension carries the sender's nickname and photo to the receiver, while the stored
        // item records the recipient's nickname and photo.
        msg.addExtension(new We2UserPacketExtension(fromUser.getNickname(), fromUser.getPhotoUrl()));
        final XmppItem item = XmppItem.sent(clientGuid, text, toUser.getNickname(), toUser.getPhotoUrl());
        send(item, msg);
    }


    /**
     * Sends a packet
     *
     * @param packet to be sent
     */
    private void sendPacket(Packet packet) {
        Ln.d("sendPacket %s", packet.toXML());
        // Refuses to send before login completes by throwing IllegalStateException; send catches
        // it, but sendComposing does not.
        if (!xmppConnection.isAuthenticated()) {
            if (We2Chat.debug)
                Log.d(this.getClass().getName(), "Sending packet while not connected");
            throw new IllegalStateException("Not authenticated while sending");
        } else {
            xmppConnection.sendPacket(packet);
        }
    }


    /**
     * Sends the message and always stores and broadcasts the item as sent; if sending failed
     * because the connection was not authenticated, the item is first marked Unread.
     */
    private void send(XmppItem item, Message message) {
        try {
            sendPacket(message);
        } catch (IllegalStateException e) {
            item.setStatus(ItemStatus.Unread);
        }
        publishItem(item, false);
    }

    private Message createChatMessage(String clientGuid) {
        Message msg = new Message();
        // Builds the JID as gaid@IM-server, so gaid "a1" on server "host" gives "a1@host".
        msg.setTo(String.format("%s@%s", clientGuid, We2Connection.getServerUrl(context, We2Connection.UrlsFunctionsPositions.IM)));
        msg.setType(Message.Type.chat);
        return msg;
    }


    @Override
    public void processPacket(Packet packet) {
        Ln.d("processPacket %s", packet.toXML());
        if (packet instanceof Message) {
            Message message = (Message) packet;
            Ln.d("Message received: %s", message.toXML());
        }
        if (packet instanceof Message) {
            Message message = (Message) packet;
            String fromName = StringUtils.parseName(message.getFrom());
            String text = message.getBody();
            String fromUserName="";
            String fromPicture="";
            message.getExtension("composing");
            We2UserPacketExtension we2UserPacketExtension = (We2UserPacketExtension) message.getExtension("http://we2");
            if (we2UserPacketExtension != null) {
                Ln.d("we2UserPacketExtension received: %s, %s", we2UserPacketExtension.getFromProfilePictureUrl(), we2UserPacketExtension.getFromUserName());
                fromUserName=we2UserPacketExtension.getFromUserName();
                fromPicture=we2UserPacketExtension.getFromProfilePictureUrl();
            }
            Ln.d("Message received: %s", message.toXML());

            // Bodyless messages, such as chat-state notices, are dropped here, so only real text
            // becomes an item.
            if (message.getBody() == null) {
                Ln.d("processPacket Ignoring message without body");
                return;
            } else {

                XmppItem item = XmppItem.received(fromName, text,fromUserName,fromPicture);
                // delayed delivery marks a message received while offline
                PacketExtension packetExtension = message.getExtension("jabber:x:delay");
                if (packetExtension == null) {
                    publishItem(item, false);
                } else {
                    publishItem(item, true);
                }
            }
        }
    }

    /**
     * Stores and broadcasts an XmppItem
     * Used for A manual notification of a new/sent item.
     *
     * @param item    The item to broadcast
     * @param offline indicates if the message was received while offline
     */
    private void publishItem(XmppItem item, boolean offline) {
        Ln.i("publishItem %s Offline msg? %s", item.toString(), offline);
        this.itemsProvider.addItem(item);
        broadcast(item, offline);
    }

    private void broadcast(XmppItem item, boolean offline) {
        Ln.d("broadcast: %s", item.toString());
        final Intent intent = new Intent();
        final String action;
        // Items built by XmppItem.sent in sendText go out as MESSAGE_SENT and received items as
        // MESSAGE_RECEIVED; either way the item rides in ITEM_EXTRA.
        if (item.isSent()) {
            action = MESSAGE_SENT_ACTION;
        } else {
            action = MESSAGE_RECEIVED_ACTION;
        }
        intent.setAction(action);
        intent.putExtra(ITEM_EXTRA, item);
        // indicates if this item was received while offline
        intent.putExtra(OFFLINE_MSG_EXTRA, offline);
        context.sendBroadcast(intent);
    }


    /**
     * Sent when the presence listener sees this user's own available presence.
     */
    private void broadcastLogged() {

        final Intent intent = new Intent();
        intent.setAction(LOGGED_ACTION);
        context.sendBroadcast(intent);
    }


    /**
     * A normal close and an error close both report DISCONNECTED, so receivers cannot tell them
     * apart.
     */
    @Override
    public void connectionClosed() {
        Ln.i("connectionClosed");

        final Intent intent = new Intent(INTENT_ACTION_DISCONNECTED);
        context.sendBroadcast(intent);

    }

    @Override
    public void connectionClosedOnError(Exception arg0) {
        Ln.e(arg0, "connectionClosedOnError");
        final Intent intent = new Intent(INTENT_ACTION_DISCONNECTED);
        context.sendBroadcast(intent);
    }

    /**
     * Smack's countdown before a reconnect attempt is ignored; only the outcome is acted on.
     */
    @Override
    public void reconnectingIn(int arg0) {
        return;
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Ln.e(e, "reconnectionFailed");
        return;
    }

    /**
     * After Smack reconnects on its own, CONNECTED is broadcast without calling login again, since
     * the listeners are still attached to the same connection.
     */
    @Override
    public void reconnectionSuccessful() {
        Ln.i("reconnectionSuccessful");
        final Intent intent = new Intent(INTENT_ACTION_CONNECTED);
        context.sendBroadcast(intent);
    }

    /**
     * The creation listener is static in Smack, so it is removed here before login to keep later
     * connections from triggering another login.
     */
    @Override
    public void connectionCreated(final Connection connection) {
        Ln.d("connectionCreated: id: %s", connection.getConnectionID());
        if (isConnectionCreationListener) {
            XMPPConnection.removeConnectionCreationListener(this);
            isConnectionCreationListener = false;
        }
        login();
    }

    public Connection getConnection() {
        return xmppConnection;
    }

    /**
     * Runs on a background task because login blocks; the listeners are attached before login so
     * packets arriving as soon as the session is authenticated are caught. Success broadcasts
     * CONNECTED and failure broadcasts DISCONNECTED.
     */
    public void login() {
        GrandCentralDispatch.dispatchAsyncHighPriority(new java.lang.Runnable() {

            @Override
            public void run() {
                try {
                    addXmppListeners();

                    xmppConnection.login(userName, password);

                    final Intent intent = new Intent(INTENT_ACTION_CONNECTED);
                    context.sendBroadcast(intent);

                } catch (XMPPException e) {
                    Ln.e(e, "connectionCreated() Error establishing XMPP Connection");
                    context.sendBroadcast(new Intent(INTENT_ACTION_DISCONNECTED));
                }
            }
        });
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        Ln.d("chatCreated() with %s ", chat.getParticipant());
        chatList.add(chat);
    }

    @Override
    public void interceptPacket(Packet packet) {
        Ln.d("interceptPacket() with %s ", packet.toXML());
    }

    @Override
    public void setPrivacyList(String listName, List<PrivacyItem> listItem) {
        Ln.d("setPrivacyList() with %s", listName);

    }

    @Override
    public void updatedPrivacyList(String listName) {
        Ln.d("updatedPrivacyList() with %s", listName);
    }

}
