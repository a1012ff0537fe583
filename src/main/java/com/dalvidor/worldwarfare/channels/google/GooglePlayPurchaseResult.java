/*
 * A CommonResult that also carries one purchase's product id, order id, raw JSON and signature.
 * The code and message come from the constructor. The purchase fields stay null until their
 * setters run, so a failed purchase can be sent with only a code and a message.
 */
package com.dalvidor.worldwarfare.channels.google;

import com.dalvidor.worldwarfare.channels.CommonResult;

public class GooglePlayPurchaseResult extends CommonResult {
    private String productId;
    private String orderId;
    private String originalJson;
    private String signature;

    public GooglePlayPurchaseResult(int code, String msg) {
        super(code, msg);
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
