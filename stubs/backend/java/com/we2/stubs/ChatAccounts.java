// Stands in for the We2 backend's chat provisioning: it creates the users' XMPP accounts on the chat server (prosody) by in-band registration.
package com.we2.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Registrations run one after another on their own thread, so an HTTP answer never waits for the
 * chat server; one that cannot reach it is tried a few times, then given up (and logged).
 */
final class ChatAccounts {

	private static final String HOST = "127.0.0.1", DOMAIN = "localhost";
	private static final int PORT = 5222, ATTEMPTS = 5;

	private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "chat-accounts");
		thread.setDaemon(true);
		return thread;
	});

	ChatAccounts() {
		SmackConfiguration.setPacketReplyTimeout(5000);
	}

	/** The password the app derives for a chat user: md5 (lower-case hex) of the base64 of its id. */
	static String password(String id) {
		try {
			String base64 = Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8));
			byte[] md5 = MessageDigest.getInstance("MD5").digest(base64.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : md5) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	void register(final String user, final String password) {
		worker.execute(() -> {
			for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
				if (create(user, password, attempt == ATTEMPTS)) {
					return;
				}
				sleep(1000);
			}
		});
	}

	/** True when done (created, or it already existed); false to try again. */
	private static boolean create(String user, String password, boolean last) {
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, PORT, DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		config.setSendPresence(false);
		XMPPConnection connection = new XMPPConnection(config);
		try {
			connection.connect();
			connection.getAccountManager().createAccount(user, password);
			return true;
		} catch (XMPPException e) {
			if (e.getXMPPError() != null && "conflict".equals(e.getXMPPError().getCondition())) {
				return true; // conflict: the account is there already
			}
			if (last) {
				System.err.println("[backend] chat account " + user + " not created: " + e);
			}
			return false;
		} finally {
			connection.disconnect();
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
