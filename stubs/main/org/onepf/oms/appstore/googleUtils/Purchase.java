/* Billing stand-in (see org.onepf.oms.OpenIabHelper): one item bought, with the payload it was bought with. */
package org.onepf.oms.appstore.googleUtils;

public class Purchase {
	private final String sku;
	private final String developerPayload;

	/**
	 * Set straight from a SKU and a payload, while the library's Purchase is parsed from a store's
	 * JSON.
	 */
	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + sku;
	}
}
