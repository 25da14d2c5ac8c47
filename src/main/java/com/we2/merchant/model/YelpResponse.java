/*
 * Wraps a list of YelpBusiness entries behind one getter.
 */
package com.we2.merchant.model;

import java.util.ArrayList;

public class YelpResponse {
    private ArrayList<YelpBusiness> businesses;
    
     public ArrayList<YelpBusiness> getBusinesses(){
         // Hands back the stored list itself, not a copy.
         return this.businesses;
     }
}
