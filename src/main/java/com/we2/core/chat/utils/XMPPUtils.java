package com.we2.core.chat.utils;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.provider.DelayInformationProvider;

public class XMPPUtils {

	private static final String CHAT_STATES_NAMESPACE = "http://jabber.org/protocol/chatstates";

	/**
	 * Registers the providers for the extensions XmppConnector reads: the We2 user extension, the
	 * chat states and the delayed delivery of offline messages.
	 */
	public static void configure(ProviderManager pm) {
		pm.addExtensionProvider(We2UserPacketExtension.ELEMENT_NAME, We2UserPacketExtension.NAMESPACE, new We2UserPacketExtension.Provider());

		ChatStateExtension.Provider chatStateProvider = new ChatStateExtension.Provider();
		for (String state : new String[] { "active", "composing", "paused", "inactive", "gone" }) {
			pm.addExtensionProvider(state, CHAT_STATES_NAMESPACE, chatStateProvider);
		}

		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
	}
}
