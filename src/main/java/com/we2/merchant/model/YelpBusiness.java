package com.we2.merchant.model;

/**
 * A business of a YelpResponse.
 */
public class YelpBusiness {
}
