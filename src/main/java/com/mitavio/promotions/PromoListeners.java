/*
 * PromoManager.lookForPromo calls one of these, depending on a kept active promotion.
 */
package com.mitavio.promotions;

public interface PromoListeners {
    void onHasActivePromoFound();

    void onNoActivePromoFound();
}
