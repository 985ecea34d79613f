/*
 * Background jobs for PikoVpnService chosen by mode: 0 reacts to an upstream network change, 1
 * refreshes the default network, 2 resets the command server's sessions, and any other value runs
 * the premium license check. Mode 0 publishes "connecting" and hands mode 2 to workerExecutor,
 * which publishes "connected" afterwards unless the service has stopped. The license check posts
 * hwid and licenseKey to the API and maps the answer and the local expiry to a PremiumCheckAction.
 * On DISCONNECT it publishes an error, resets the service and stops it.
 */
package app.vpn;

import android.net.Network;
import android.util.Log;

import com.renrara.app.PikoVpnService;

import h3.k0;

import io.nekohasekai.libbox.CommandServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.json.JSONObject;

import kotlin.Result;
import kotlin.Unit;

public final class VpnServiceTask implements Runnable {
	public final int mode;
	public final PikoVpnService service;

	public VpnServiceTask(PikoVpnService service, int mode) {
		this.mode = mode;
		this.service = service;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0 -> {
				// Skipped when there is no monitored session (monitorStart 0) or a stop has been
				// requested.
				if (service.monitorStart == 0 || service.stopRequested) return;
				TunnelUtils.publishSingboxStatus$default(6, "connecting", null, false);
				// The session reset runs on the worker, so this caller is not blocked.
				service.workerExecutor.execute(new VpnServiceTask(service, 2));
			}
			case 1 -> service.updateDefaultNetwork();
			case 2 -> {
				Object result;
				try {
					CommandServer server = service.commandServer;
					if (server != null) {
						server.resetNetwork();
						// Success with a server yields Unit.INSTANCE; no server yields null, which is
						// still logged as a reset; failure is wrapped in Result.Failure.
						result = Unit.INSTANCE;
					} else {
						result = null;
					}
				} catch (Throwable error) {
					result = new Result.Failure(error);
				}
				if (!(result instanceof Result.Failure)) {
					Log.i("PikoVpnService", "VPN sessions reset after upstream network change");
				}
				Throwable error = s5.e_2.a(result);
				if (error != null) Log.w("PikoVpnService", "Unable to reset VPN sessions", error);
				// Checked again after the reset, because a stop may have been requested while it
				// ran.
				if (service.stopRequested || service.monitorStart == 0) return;
				TunnelUtils.publishSingboxStatus$default(6, "connected", null, false);
			}
			default -> {
				// Only premium sessions are checked.
				if (service.monitorStart == 0 || !service.isPremium) return;
				Boolean allowed;
				HttpURLConnection connection = null;
				try {
					try {
						URL url = new URL(service.apiBaseUrl + "/api/app/check");
						Network network = service.defaultNetwork;
						// Opens the connection on the tracked network when one is known, and
						// otherwise through default routing.
						URLConnection raw = network != null ? network.openConnection(url) : null;
						if (raw == null) raw = url.openConnection();
						connection = (HttpURLConnection) raw;
						connection.setRequestMethod("POST");
						connection.setConnectTimeout(10_000);
						connection.setReadTimeout(10_000);
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json");
						// JSONObject.quote escapes both values, so the body stays valid JSON
						// whatever characters they contain.
						String body = "{\"hwid\":" + JSONObject.quote(service.hwid) + ",\"licenseKey\":" + JSONObject.quote(service.licenseKey) + "}";
						OutputStream stream = connection.getOutputStream();
						Charset charset = k6.a_2.a;
						try {
							stream.write(body.getBytes(charset));
						} catch (Throwable error) {
							a.a_2.g(stream, error);
							throw error;
						}
						stream.close();
						int status = connection.getResponseCode();
						// For a 2xx response the full body decides; a 4xx means the server
						// refused, giving false; any other code, such as 503, gives null.
						if (200 <= status && status < 300) {
							InputStream input = connection.getInputStream();
							InputStreamReader streamReader = new InputStreamReader(input, charset);
							BufferedReader buffered = new BufferedReader(streamReader, 8 * 1024);
							String text;
							try {
								StringWriter writer = new StringWriter();
								char[] buffer = new char[8 * 1024];
								// Reads 8 KiB chunks until read returns -1 at end of stream.
								for (int read = buffered.read(buffer); read >= 0; read = buffered.read(buffer)) {
									writer.write(buffer, 0, read);
								}
								text = writer.toString();
							} catch (Throwable error) {
								a.a_2.g(buffered, error);
								throw error;
							}
							buffered.close();
							allowed = k6.j_2.d0(text, "\"mode\":\"PREMIUM\"", false);
						} else if (400 <= status && status < 500) allowed = Boolean.FALSE;
						else allowed = null;
					} catch (Exception error) {
						// Any exception, including a 10 second connect or read timeout, leaves
						// allowed null, and only the exception class is logged.
						Log.w("PikoVpnService", "Temporary license verification failure: " + error.getClass().getSimpleName());
						allowed = null;
					}
				} finally {
					if (connection != null) connection.disconnect();
				}
				long now = System.currentTimeMillis();
				Long expired = service.premiumExpiresAtMs;
				PremiumCheckAction action;
				// The local expiry is checked first, so a passed premiumExpiresAtMs disconnects
				// even when the server still reports premium.
				if (expired != null && now >= expired) action = PremiumCheckAction.DISCONNECT;
				else if (e6.h_2.a(allowed, Boolean.TRUE)) action = PremiumCheckAction.KEEP;
				else if (e6.h_2.a(allowed, Boolean.FALSE)) action = PremiumCheckAction.DISCONNECT;
				else if (allowed == null) action = PremiumCheckAction.RETRY;
				else throw new k0();
				// KEEP and RETRY both leave the session running.
				if (action == PremiumCheckAction.DISCONNECT) {
					// The message separates a server refusal from a purely local expiry.
					String message = e6.h_2.a(allowed, Boolean.FALSE) ? "Premium license expired or disabled." : "Premium license expired.";
					Log.w("PikoVpnService", message);
					TunnelUtils.publishSingboxStatus$default(4, "error", message, false);
					service.resetState();
					// Flag 1 is STOP_FOREGROUND_REMOVE, which also removes the notification before
					// the service stops itself.
					service.stopForeground(1);
					service.stopSelf();
				}
			}
		}
	}
}
