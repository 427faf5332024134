/*
 * Pairs billing queries, for purchases or SKU details by item type, with callbacks that return a
 * SKU list, one SkuDetails, or a purchase count with its SKUs.
 */
package com.mivatec.services;

import com.android.billingclient.api.SkuDetails;

public interface BroadcastCommunicatorBillingCallback {
	public void getPurchases(String itemType);
	public void getSkuDetails(String itemType, String itemSku);
	public void onSkuDetails(String[] skusList);
	public void onSkuDetail(SkuDetails skuDetails);
	public void onPurchases(int purchases, String[] skusList);

}
