/*
 * Holds the server mode that Analytics.isProductionBuild compares with PRODUCTION.
 */
package com.we2.core;

public class We2Configuration {

	public static int serverMode = 2;

}
