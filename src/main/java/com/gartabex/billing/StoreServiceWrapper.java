/*
 * Contract for a wrapper around an app-store billing service. It is generic over the handler that
 * starts a purchase and over the result data passed to handleResult. Callers register listeners
 * and initialize the service, then query inventory, buy or consume. Each request carries an int
 * requestCode, which the matching listener callbacks also take.
 */
package com.gartabex.billing;

import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;

import java.lang.reflect.Type;
import java.util.List;

public interface StoreServiceWrapper<ResultHandler, Data> extends Destroyable {

	/**
	 * Told how the store's setup, inventory queries and purchases went; other failures carry the
	 * store's own error codes.
	 */
	interface StoreServiceWrapperListener {

		/**
		 * Both codes are for onServiceInitializationFailed.
		 */
		int ERROR_WHILE_INITIALIZING_FAILED_BECAUSE_OF_UNKNOWN_REASON = 1000;
		int ERROR_WHILE_INITIALIZING_FAILED_BECAUSE_OF_MISSING_GOOGLE_ACCOUNTS = 1001;

		void onServiceInitializationSuccess();

		void onServiceInitializationFailed(int errorCode);

		void onQueryInventorySuccess(Object inventory, int requestCode);

		void onQueryInventoryFailed(int errorCode, Object inventory, int requestCode);

		void onPurchaseSuccess(Order order, int requestCode);

		void onPurchaseFailed(int errorCode, Order order, int requestCode);
	}

	void setGartaBexApi(GartaBexAPI client);

	boolean isBusy();

	void addStoreServiceWrapperListener(StoreServiceWrapperListener listener);

	void removeStoreServiceWrapperListener(StoreServiceWrapperListener listener);

	void initializeService();

	void queryInventory(List<String> sku, int requestCode);

	void consumePurchase(Order order, int requestCode);

	void makePurchase(ResultHandler resultHandler, Product purchase, String payload, int requestCode);

	void makeSubscriptionPurchase(ResultHandler resultHandler, Product product, String developerPayload, int requestCode);

	void handleResult(int requestCode, int resultCode, Data data);

	void cleanUp();

	void release();

	Type getMapType();
}
