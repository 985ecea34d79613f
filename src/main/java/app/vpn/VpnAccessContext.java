/*
 * Immutable value that holds the account and routing settings a queued connection needs;
 * PendingVpnTask turns its fields into intent extras for the chosen engine service. equals and
 * hashCode cover all eight fields, so two contexts match only when every field matches.
 */
package app.vpn;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class VpnAccessContext {
	public final String hwid;
	public final String licenseKey;
	public final boolean isPremium;
	public final String apiBaseUrl;
	/**
	 * Nullable; null means no expiry and is sent as -1 when PikoVpnService is started.
	 */
	public final Long expiresAtMs;
	/**
	 * Copied into an ArrayList when passed to the Xray service.
	 */
	public final List<String> excludedPackages;
	public final String dnsMode;
	public final String ipMode;

	public VpnAccessContext(String hwid, String licenseKey, boolean isPremium, String apiBaseUrl, Long expiresAtMs,
			List<String> excludedPackages, String dnsMode, String ipMode) {
		this.hwid = hwid;
		this.licenseKey = licenseKey;
		this.isPremium = isPremium;
		this.apiBaseUrl = apiBaseUrl;
		this.expiresAtMs = expiresAtMs;
		this.excludedPackages = excludedPackages;
		this.dnsMode = dnsMode;
		this.ipMode = ipMode;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof VpnAccessContext)) return false;
		VpnAccessContext that = (VpnAccessContext) other;
		// licenseKey and expiresAtMs are compared in a null-tolerant way, while the other fields
		// are dereferenced directly and must not be null.
		return hwid.equals(that.hwid) && Intrinsics.areEqual(licenseKey, that.licenseKey) && isPremium == that.isPremium
			&& apiBaseUrl.equals(that.apiBaseUrl) && Intrinsics.areEqual(expiresAtMs, that.expiresAtMs)
			&& excludedPackages.equals(that.excludedPackages) && dnsMode.equals(that.dnsMode) && ipMode.equals(that.ipMode);
	}

	@Override
	public int hashCode() {
		// Folds each field with a multiplier of 31, and the nullable fields add 0 when null, so
		// contexts that are equal also hash the same.
		int result = hwid.hashCode();
		result = result * 31 + (licenseKey == null ? 0 : licenseKey.hashCode());
		result = result * 31 + Boolean.hashCode(isPremium);
		result = result * 31 + apiBaseUrl.hashCode();
		result = result * 31 + (expiresAtMs == null ? 0 : expiresAtMs.hashCode());
		result = result * 31 + excludedPackages.hashCode();
		result = result * 31 + dnsMode.hashCode();
		result = result * 31 + ipMode.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Prints every field, licenseKey included.
		return "VpnAccessContext(hwid=" + hwid + ", licenseKey=" + licenseKey + ", isPremium=" + isPremium + ", apiBaseUrl=" + apiBaseUrl
			+ ", expiresAtMs=" + expiresAtMs + ", excludedPackages=" + excludedPackages + ", dnsMode=" + dnsMode + ", ipMode=" + ipMode + ")";
	}
}
