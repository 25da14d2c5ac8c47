/*
 * Carries the sender's user name and profile picture URL as a Smack packet extension on chat
 * packets. toXML writes both values as attributes of one empty element in the extension's
 * namespace. The nested Provider does the reverse, reading the same two attributes from the
 * parser's current element and building a new extension. The attribute constants are shared by
 * both directions, so renaming one keeps writing and parsing in step.
 */
package com.we2.core.chat.utils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class We2UserPacketExtension implements PacketExtension {

	public static final String USERNAME_ATTRIBUTE = "fromUserName";
	public static final String PICTURE_ATTRIBUTE = "fromProfilePictureUrl";

	/**
	 * The element name and namespace are reported by getElementName and getNamespace and are
	 * written into the XML produced by toXML.
	 */
	public static final String ELEMENT_NAME = "we2user";
	public static final String NAMESPACE = "http://we2";
	
	private String fromProfilePictureUrl;
	private String fromUserName;
	
	public We2UserPacketExtension(final String fromUserName, final String fromProfilePictureUrl) {		
		setFromUserName(fromUserName);
		setFromProfilePictureUrl(fromProfilePictureUrl);		
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
	
    /**
     * @return The XML representation of the We2UserPacketExtension object
     */
    public String toXML() {
    	// Both values are XML-escaped before being put in quotes. For example, user name "Ann &
    	// Bo" and picture "p.png" give a we2user element with fromProfilePictureUrl="p.png" and
    	// fromUserName="Ann &amp; Bo".
    	return "<" + getElementName() + " xmlns=\"" + getNamespace() +"\" " + PICTURE_ATTRIBUTE + "=\"" + StringUtils.escapeForXML(getFromProfilePictureUrl()) + "\" "+ USERNAME_ATTRIBUTE +"=\""+ StringUtils.escapeForXML(getFromUserName()) +"\" />";
    }
    
	public String getFromProfilePictureUrl() {
		return fromProfilePictureUrl;
	}

	public void setFromProfilePictureUrl(final String profilePictureUrl) {
		this.fromProfilePictureUrl = profilePictureUrl;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(final String fromUserName) {
		this.fromUserName = fromUserName;
	}
	
    /**
     * The extension provider
     */
    public static class Provider implements PacketExtensionProvider {

        /**
         * @see org.jivesoftware.smack.provider.PacketExtensionProvider#parseExtension(org.xmlpull.v1.XmlPullParser)
         */
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        	// Attributes are read with no namespace from the element the parser is positioned on;
        	// an absent attribute comes back as null and is stored as such.
        	final String profilePictureUrl = parser.getAttributeValue(null, PICTURE_ATTRIBUTE);
        	final String userName = parser.getAttributeValue(null, USERNAME_ATTRIBUTE);
            return new We2UserPacketExtension(userName, profilePictureUrl);
        }
    }


}
