/*
 * Gson-mapped entitlement record. The JSON keys "id" and "name" fill skuId and skuName, and the
 * other fields use their own names as keys, so "created" and "updated" back getCreatedDate and
 * getLastModifiedDate.
 */
package com.gartabex.billing.impl;

import com.gartabex.data.Entitlement;
import com.google.gson.annotations.SerializedName;

public class ProductEntitlement implements Entitlement {

	@SerializedName("id")
	private String skuId;

	@SerializedName("name")
	private String skuName;

	private String description;

	private String code;

	private long expirationDate;

	private long created;

	/**
	 * Private, so callers cannot construct instances; Gson creates them.
	 */
	private ProductEntitlement() {

	}

	private long updated;

	public String getSkuId() {
		return skuId;
	}

	public String getSkuName() {
		return skuName;
	}

	@Override
	public String getCode() {
		return code;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public long getCreatedDate() {
		return created;
	}

	public long getLastModifiedDate() {
		return updated;
	}
}
