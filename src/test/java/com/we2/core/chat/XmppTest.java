/*
 * Exercises the chat layer against an XMPP server on localhost and the backend reached through
 * Host. It covers the repeating alarm that starts XmppService, the broadcast sent when a login is
 * refused, blocking users through a server-side privacy list, and chat-state notices. The tests
 * that log in share ownerInChat: it signs up a merchant owner, creates its chat account by logging
 * a client in once, then logs We2Chat in and waits for authentication. The chat and other fields
 * hold the open connections, and tearDown closes them after each test, so a failed assertion still
 * logs out.
 */
package com.we2.core.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.we2.core.model.User;
import com.we2.merchant.Host;

import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XmppTest {

	/**
	 * Namespace of the XEP-0085 chat state extension, used both to filter packets and to look up
	 * the extension.
	 */
	private static final String CHAT_STATES = "http://jabber.org/protocol/chatstates";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Set by the tests that log in so tearDown can log out; otherwise null.
	 */
	private We2Chat chat;
	/**
	 * The second client of a test, disconnected in tearDown.
	 */
	private XMPPConnection other;

	@After
	public void tearDown() {
		if (chat != null) {
			chat.logout(context);
		}
		if (other != null) {
			other.disconnect();
		}
	}

	@Test
	public void serviceAlarmIsSetAndCancelled() throws Exception {
		// getServiceInfo throws NameNotFoundException if the service is missing from the manifest,
		// so this fails before any alarm is checked.
		assertNotNull(context.getPackageManager().getServiceInfo(new ComponentName(context, XmppService.class), 0));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

		XmppService.activateXmppService(context);
		XmppService.activateXmppService(context); // replaces the alarm
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
		// A repeating wake-up alarm every 30 seconds.
		assertEquals(30000, scheduled.get(0).getIntervalMs());
		// when it goes off, the service starts
		scheduled.get(0).operation.send();
		Intent started = shadowOf(context).getNextStartedService();
		assertEquals(XmppService.class.getName(), started.getComponent().getClassName());
		// Counts receivers before the service runs, so the check after destroy shows that whatever
		// the service registered was unregistered again.
		int receivers = shadowOf(context).getRegisteredReceivers().size();
		Robolectric.buildService(XmppService.class, started).create().startCommand(0, 1).destroy();
		assertEquals(receivers, shadowOf(context).getRegisteredReceivers().size());

		XmppService.disableXmppService(context);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// disabled from a new process, where the intent of the alarm set before is not kept
		XmppService.activateXmppService(context);
		// Clears the stored PendingIntent; the empty alarm list afterwards shows that disable
		// still finds the alarm without that field.
		ReflectionHelpers.setStaticField(XmppService.class, "pendingIntent", null);
		XmppService.disableXmppService(context);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void aRefusedLoginIsBroadcast() {
		// No exception is expected from login with a refused name and password; the failure only
		// shows up as the INTENT_ACTION_DISCONNECTED broadcast polled for below.
		chat = new We2Chat(false, context);
		chat.getSettings().setUserName("nobody");
		chat.getSettings().setPassword("wrong");
		chat.login(context);
		Host.waitFor("the disconnection", () -> {
			for (Intent intent : shadowOf(context).getBroadcastIntents()) {
				if (XmppConnector.INTENT_ACTION_DISCONNECTED.equals(intent.getAction())) {
					return true;
				}
			}
			return false;
		});
	}

	/** A new merchant's owner logged in to the chat, as the app does; returns its chat user name. */
	private String ownerInChat() throws Exception {
		Host.bindSpiceService();
		User owner = Host.signUpOwner();
		String user = owner.getMerchantId() + "_" + owner.getId();
		Host.chatClient(user, owner.getId()).disconnect(); // its account is there
		// No user name or password is set here, unlike in aRefusedLoginIsBroadcast; the sender
		// check in composingReachesTheOtherClient shows the login uses the owner's
		// merchantId_userId name.
		chat = new We2Chat(false, context);
		chat.login(context);
		// Polls for authentication because login may return before the connection is
		// authenticated.
		Host.waitFor("the chat login", () -> chat.xmppConnector.getXmppConnection().isAuthenticated());
		return user;
	}

	/** A chat message from this client to the user. */
	private static void send(XMPPConnection from, String user, String body) {
		// Addresses the bare JID on the localhost domain.
		Message message = new Message(user + "@localhost", Message.Type.chat);
		message.setBody(body);
		from.sendPacket(message);
	}

	@Test
	public void blockedUsersMessagesStopUntilUnblocked() throws Exception {
		String user = ownerInChat();
		User annoying = Host.registerConsumer("{\"nickname\":\"Annoying\"}");
		User kind = Host.registerConsumer("{\"nickname\":\"Kind\"}");
		other = Host.chatClient(annoying.getId(), annoying.getId());
		XMPPConnection third = Host.chatClient(kind.getId(), kind.getId());
		// Blocked before any message is sent, so the first message below is the one the server
		// must drop.
		chat.blockUser(annoying.getId());
		// what the server keeps for the user
		PrivacyItem item = PrivacyListManager.getInstanceFor(chat.xmppConnector.getXmppConnection())
				.getPrivacyList("ignore-list").getItems().get(0);
		assertEquals(annoying.getId() + "@localhost", item.getValue());
		assertEquals(PrivacyItem.Type.jid, item.getType());
		assertFalse(item.isAllow());

		// Created before the sends so no message slips past; it collects every chat message the
		// owner's connection receives, from any sender.
		PacketCollector collector = chat.xmppConnector.getXmppConnection().createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		send(other, user, "blocked");
		send(third, user, "welcome");
		// Waits up to 10 s. The blocked message was sent first, so receiving welcome first shows
		// the blocked one was dropped.
		Message message = (Message) collector.nextResult(10000);
		third.disconnect();
		assertNotNull(message);
		assertEquals("welcome", message.getBody());
		// One more second of silence shows the blocked message is not just late.
		assertNull(collector.nextResult(1000));
		assertTrue(chat.isUserBlocked(annoying.getId()));
		assertFalse(chat.isUserBlocked(kind.getId()));
		// a second one joins the first
		chat.blockUser(kind.getId());
		assertTrue(chat.isUserBlocked(annoying.getId()));
		assertTrue(chat.isUserBlocked(kind.getId()));

		// Unblocking removes only that user's item; kind stays blocked.
		chat.unBlockUser(annoying.getId());
		assertFalse(chat.isUserBlocked(annoying.getId()));
		assertTrue(chat.isUserBlocked(kind.getId()));
		// The same collector now receives messages from the unblocked sender.
		send(other, user, "again");
		message = (Message) collector.nextResult(10000);
		assertNotNull(message);
		assertEquals("again", message.getBody());
	}

	@Test
	public void composingReachesTheOtherClient() throws Exception {
		String user = ownerInChat();
		User consumer = Host.signInConsumer("Chatty");
		other = Host.chatClient(consumer.getId(), consumer.getId());
		// Only packets that carry a chat-state extension are collected, so plain messages are
		// ignored.
		PacketCollector collector = other.createPacketCollector(new PacketExtensionFilter(CHAT_STATES));

		chat.xmppConnector.sendComposing(consumer.getId(), "Owner");
		Message message = (Message) collector.nextResult(10000);
		assertNotNull(message);
		assertEquals("composing", message.getExtension(CHAT_STATES).getElementName());
		// The sender's local part is the owner's merchantId_userId chat name.
		assertEquals(user, StringUtils.parseName(message.getFrom()));
	}
}
