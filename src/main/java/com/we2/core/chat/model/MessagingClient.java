/*
 * Outgoing messaging contract; sendText sends text to a recipient.
 */
package com.we2.core.chat.model;

public interface MessagingClient {

	void sendText(String to, String text);

	void sendComposing(String p, String m);
}
