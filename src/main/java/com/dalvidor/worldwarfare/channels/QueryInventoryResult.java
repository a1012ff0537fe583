/*
 * Adds a store item list to the code and message of a CommonResult, for inventory replies sent to
 * Unity.
 */
package com.dalvidor.worldwarfare.channels;

import java.util.List;

public class QueryInventoryResult extends CommonResult {

    private List<StoreItemInfo> inventory;
    public QueryInventoryResult(int code, String msg) {
        super(code, msg);
    }

    public List<StoreItemInfo> getInventory() {
        return inventory;
    }

    public void setInventory(List<StoreItemInfo> inventory) {
        this.inventory = inventory;
    }
}
