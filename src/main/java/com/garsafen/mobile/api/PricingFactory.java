package com.garsafen.mobile.api;

import pricing.PricingServiceImpl;

/**
 * This is the factory to get the pricing service object
 * {@link com.garsafen.mobile.api.PricingService}
 */
public class PricingFactory {

	// creates a new pricing service on every call
	public static PricingService newPricingInstance() {
		// Callers see only the PricingService interface, not PricingServiceImpl.
		return new PricingServiceImpl();
	}
}
