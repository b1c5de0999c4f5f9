// Stand-in for Google's User Messaging Platform consent SDK (no network, no real forms); written for this project.
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {
	private volatile int consentStatus = ConsentStatus.UNKNOWN;
	private volatile PrivacyOptionsRequirementStatus privacyOptions = PrivacyOptionsRequirementStatus.UNKNOWN;

	ConsentInformation() {}

	/** The EEA debug geography makes consent REQUIRED (unless OBTAINED); anywhere else it is NOT_REQUIRED. */
	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
		// Only the debug geography decides the outcome here, with no network request, and the
		// failure listener is never called; the real SDK asks Google's servers and can report
		// failure.
		ConsentDebugSettings debug = params.debugSettings;
		boolean eea = debug != null && debug.geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
		UserMessagingPlatform.post(() -> {
			if (eea) {
				if (consentStatus != ConsentStatus.OBTAINED) consentStatus = ConsentStatus.REQUIRED;
				privacyOptions = PrivacyOptionsRequirementStatus.REQUIRED;
			} else {
				consentStatus = ConsentStatus.NOT_REQUIRED;
				privacyOptions = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
			}
			onSuccess.onConsentInfoUpdateSuccess();
		});
	}

	public boolean canRequestAds() {
		int s = consentStatus;
		return s == ConsentStatus.NOT_REQUIRED || s == ConsentStatus.OBTAINED;
	}

	public int getConsentStatus() {
		return consentStatus;
	}

	void setConsentStatus(int status) {
		consentStatus = status;
	}

	public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
		return privacyOptions;
	}

	public void reset() {
		consentStatus = ConsentStatus.UNKNOWN;
		privacyOptions = PrivacyOptionsRequirementStatus.UNKNOWN;
	}

	public interface ConsentStatus {
		int UNKNOWN = 0;
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	public enum PrivacyOptionsRequirementStatus {
		UNKNOWN, NOT_REQUIRED, REQUIRED
	}

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError formError);
	}
}
