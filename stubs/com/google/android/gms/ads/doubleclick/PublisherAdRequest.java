/*
 * Stand-in for Google Play services Ads' com.google.android.gms.ads.doubleclick.PublisherAdRequest
 * (DFP ad request): holds what the app sets; no ad service is asked.
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder gathers a manual-impression flag and extras keyed by adapter class; build() copies the
 * map, so later builder calls leave built requests unchanged.
 */
public final class PublisherAdRequest
{
	public static final int ERROR_CODE_NO_FILL = AdRequest.ERROR_CODE_NO_FILL;

	final boolean manualImpressionsEnabled;
	final Map<Class<?>, Bundle> networkExtras;

	private PublisherAdRequest(Builder builder)
	{
		this.manualImpressionsEnabled = builder.manualImpressionsEnabled;
		this.networkExtras = new HashMap<Class<?>, Bundle>(builder.networkExtras);
	}

	public static final class Builder
	{
		private boolean manualImpressionsEnabled;
		private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

		public Builder setManualImpressionsEnabled(boolean enabled)
		{
			this.manualImpressionsEnabled = enabled;
			return this;
		}

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
		{
			networkExtras.put(adapterClass, extras);
			return this;
		}

		public PublisherAdRequest build()
		{
			return new PublisherAdRequest(this);
		}
	}
}
