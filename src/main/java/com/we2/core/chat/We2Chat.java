/*
 * Wraps the XMPP chat. It holds the stored settings, a local user database that is opened in the
 * constructor and closed in onTerminate, and the IM server domain used to build JIDs as name + '@'
 * + imServer. login creates the connector lazily, so sendMessage and the blocking methods need a
 * prior login. Blocking uses a single privacy list named "ignore-list", whose deny items hold the
 * blocked JIDs. Each change rewrites the whole list with the items read back from the server.
 * After onTerminate, the database provider is null, so addUser and clearDatabase must be called
 * before it.
 */
package com.we2.core.chat;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.we2.core.chat.data.DatabaseProvider;
import com.we2.core.chat.model.ChatUser;
import com.we2.core.net.We2Connection;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.PrivacyItem;

public class We2Chat {
    /**
     * Static, so it is shared by all instances; each constructor overwrites it with its own
     * argument.
     */
    public static boolean debug = false;

	/**
     * SETTINGS HOLDER
     */
    private We2ChatSettings settings;

    /**
     * CONNECTOR AND LISTENER
     */
    public XmppConnector xmppConnector;
    
    /**
     * Opened in the constructor and set to null in onTerminate.
     */
    private DatabaseProvider dataBaseProvider;
    
    /**
     * Domain appended after '@' to turn a user name into a JID.
     */
    private String imServer;
    
    
    public We2Chat(boolean debug, Context context) {
    	We2Chat.debug = debug;
        settings = new We2ChatSettings(context);
        dataBaseProvider = new DatabaseProvider(context);
        dataBaseProvider.open();

        imServer = We2Connection.getServerUrl(context, We2Connection.UrlsFunctionsPositions.IM);
    }

    public We2ChatSettings getSettings() {
        return settings;
    }

    /**
     * Returns true only when the connection was already open. After starting connectAndLogin, it
     * returns false whatever the outcome, because that call's result is not read.
     */
    public boolean login(Context context) {
		boolean login = false;

        String name = settings.getUserName();
        String password = settings.getPassword();
        
        if (debug) {
            Log.d(getClass().getName(), "login => " + name);
        }
        if (xmppConnector == null) {
            if (debug) {
                Log.d(getClass().getName(), "xmppConnector is null, create new one");
            }
            xmppConnector = new XmppConnector(context);
        }
        
        if (!xmppConnector.getXmppConnection().isConnected()) {
            if (debug) {
                Log.d(getClass().getName(), "xmppConnection NOT isConnected, connect");
            }
            xmppConnector.connectAndLogin(name, password);
        }
        else {
            if (debug) {
                Log.d(getClass().getName(), "xmppConnection isConnected, Login");
            }
            // Connected but not authenticated: logs in again on the existing connection.
            if (!xmppConnector.getXmppConnection().isAuthenticated()) {
            	xmppConnector.login();
            }
            login = true;
        }

		return login;
	}


	public void logout(Context context) {
		if (xmppConnector != null) {
			xmppConnector.disconnect();
		}
	}

	/**
	 * Disconnects before deleting the database, so no incoming chat writes into it while it is
	 * being deleted.
	 */
	public void clearDatabase() {
        if (xmppConnector != null) {
            xmppConnector.disconnect();
        }
        dataBaseProvider.deleteDatabase();
	}
    
    public void sendMessage(ChatUser toUser, ChatUser fromUser, String message) {
        // Needs login to have run first, since xmppConnector is created only there.
        xmppConnector.sendText(toUser, fromUser, message);
    }
    
    /**
     * Returns false when there is no authenticated connection or the privacy lists cannot be read,
     * so "unknown" and "not blocked" look the same.
     */
    public boolean isUserBlocked(String userName) {
    	boolean blocked = false;
    	
    	if (xmppConnector != null && xmppConnector.getXmppConnection() != null && xmppConnector.getXmppConnection().isAuthenticated()) {
	        PrivacyListManager mgr = PrivacyListManager.getInstanceFor(xmppConnector.getXmppConnection());
	        try {
	        	// getPrivacyList fails on a list the server doesn't have; a list's toString is its name
	        	for (PrivacyList list : mgr.getPrivacyLists()) {
	        		if ("ignore-list".equals(list.toString())) {
	        			for (PrivacyItem item : list.getItems()) {
	        				// For user "bob", a match needs a deny item whose value equals "bob@"
	        				// + imServer. Because of |=, one matching item is enough.
	        				blocked |= !item.isAllow() && (userName + "@" + imServer).equals(item.getValue());
	        			}
	        		}
	        	}
			} catch (XMPPException e) {
				if (debug) {
					Log.e(getClass().getName(), "isUserBlocked ", e);
				}
			}
    	}
    	return blocked;
    }
    
    public void blockUser(String user) {
    	// Does nothing if the user is already found on the list.
    	if (!isUserBlocked(user)) {
	    	String listName = "ignore-list";
	        
    		if (xmppConnector.getXmppConnection() != null) {
		        PrivacyListManager mgr = PrivacyListManager.getInstanceFor(xmppConnector.getXmppConnection());
		        List<PrivacyItem> items = new ArrayList<PrivacyItem>();
		        
		        // A jid item with allow=false denies all traffic from user@imServer.
		        PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid.name(), false, 0);
		        item.setValue(user + "@" + imServer);
		        items.add(item);
		        
				try {
					// the users blocked before stay on the list, and the new item's order follows theirs
					for (PrivacyList list : mgr.getPrivacyLists()) {
						if (listName.equals(list.toString())) {
							for (PrivacyItem blocked : list.getItems()) {
								// New items go after the existing ones; for example, existing
								// orders 0 and 3 give the new item order 4.
								item.setOrder(Math.max(item.getOrder(), blocked.getOrder() + 1));
								items.add(blocked);
							}
						}
					}
					if (debug) {
						Log.i(getClass().getName(), "blockUser " + items.toString());
					}
					// Writes the whole list: the new item followed by every previously blocked
					// item.
					mgr.createPrivacyList(listName, items);
					// Makes the list the active one for this session and the default one used when
					// no list is active.
					mgr.setActiveListName(listName);
					mgr.setDefaultListName(listName);
				} catch (XMPPException e) {
					
					if (debug) {
						Log.e(getClass().getName(), "createPrivacyList ERROR ", e);
					}
				}
    		}
    		else {
    			if (debug) {
					Log.w(getClass().getName(), "blockUser getXmppConnection is null");
				}
    		}
    	}
    }
    
    public void unBlockUser(String user) {
    	if (isUserBlocked(user)) {
	    	String listName = "ignore-list";
	    	if (xmppConnector.getXmppConnection() != null && xmppConnector.getXmppConnection().isAuthenticated()) {
		        PrivacyListManager mgr = PrivacyListManager.getInstanceFor(xmppConnector.getXmppConnection());
		        try {
		        	// the other blocked users stay on the list
		        	List<PrivacyItem> others = new ArrayList<PrivacyItem>();
		        	for (PrivacyList list : mgr.getPrivacyLists()) {
		        		if (listName.equals(list.toString())) {
		        			for (PrivacyItem item : list.getItems()) {
		        				// Drops every item whose value is this user's JID and keeps the
		        				// rest.
		        				if (!(user + "@" + imServer).equals(item.getValue())) {
		        					others.add(item);
		        				}
		        			}
		        		}
		        	}
		        	// When the last user is removed, the list is deleted instead of being stored
		        	// empty.
		        	if (others.isEmpty()) {
		        		mgr.deletePrivacyList(listName);
		        	} else {
		        		mgr.updatePrivacyList(listName, others);
		        	}
				} catch (XMPPException e) {
					if (debug) {
						Log.e(getClass().getName(), "unblock ",e );
					}
				}
	    	}
    	}
    }

	/**
	 * Deduplicates by gaid: an existing row is left unchanged, not updated.
	 */
	public void addUser(ChatUser chatUser) {

		Cursor cursor = dataBaseProvider.fetchUser(chatUser.getGaid());
		if (cursor.getCount() == 0) {
			dataBaseProvider.addUser(chatUser);
		} else {
			if (debug) {
				Log.w(getClass().getName(),
						"addUser() user with GAID : " + chatUser.getGaid() + " Already exists!");
			}
		}
		// Closed on both branches, so the cursor is released whether or not a row was added.
		cursor.close();

	}

	public void onTerminate(){
		dataBaseProvider.close();
		// Set to null after closing, so any later database call through this object fails.
		dataBaseProvider = null;
	}
    

}
