/*
 * Response model exposing the user's promotion through a getter.
 */
package com.draritia.garrinix.network.model;

import com.draritia.garrinix.model.Promotion;

public class GetMeResponse {
    public Promotion promotion;
    
    public Promotion getPromotion() {
        return this.promotion;
    }
}
