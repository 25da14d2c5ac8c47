/*
 * Checks the we2user packet extension in both directions. Its XML escapes quotes and ampersands in
 * the attributes, and a message carrying it, parsed by Smack with the app's providers, gives back
 * the original strings.
 */
package com.we2.core.chat.utils;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class We2UserPacketExtensionTest {

	@Test
	public void extensionWritesEscapedXmlAndParsesBack() throws Exception {
		We2UserPacketExtension extension = new We2UserPacketExtension("Ann \"&\" Co", "http://x/a.png?s=1&t=2");
		assertEquals("<we2user xmlns=\"http://we2\" fromProfilePictureUrl=\"http://x/a.png?s=1&amp;t=2\" fromUserName=\"Ann &quot;&amp;&quot; Co\" />",
				extension.toXML());

		// as a received message, with the providers the connector registers
		XMPPUtils.configure(ProviderManager.getInstance());
		Message sent = new Message("shop@localhost", Message.Type.chat);
		sent.setBody("Hello");
		sent.addExtension(extension);
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(sent.toXML()));
		// Moves the parser onto the message start tag, where parseMessage expects to begin.
		parser.next();
		Message received = (Message) PacketParserUtils.parseMessage(parser);

		We2UserPacketExtension parsed = (We2UserPacketExtension) received.getExtension("http://we2");
		assertEquals("Ann \"&\" Co", parsed.getFromUserName());
		assertEquals("http://x/a.png?s=1&t=2", parsed.getFromProfilePictureUrl());
	}
}
