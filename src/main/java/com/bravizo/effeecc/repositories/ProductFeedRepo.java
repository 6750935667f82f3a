/*
 * Contract for a product data source: a LiveData stream of status, a session bound to one product,
 * and commands reporting through ResultHandler.
 */
package com.bravizo.effeecc.repositories;

import androidx.lifecycle.LiveData;

import com.bravizo.effeecc.models.ProductStatus;
import com.bravizo.effeecc.models.ProductWeb;

import java.util.List;

public interface ProductFeedRepo {
    void getAll(ResultHandler<List<ProductWeb>> handler);
    LiveData<ProductStatus> getUpdate();
    void startSession(ProductWeb product);
    void stopSession();

    /**
     * LocalProductsRepo delivers the result through getUpdate, not a handler.
     */
    void getStatus();
    void setOnOff(final ButtonAction act, final Boolean onOff, final ResultHandler<Boolean> handler);
    void setScene(final ButtonAction act, final int scene, final ResultHandler<Boolean> handler);
    void setSetpoint(final ButtonAction act, final ResultHandler<Boolean> handler);

}
