/*
 * Runs card payments and refunds by handing them to an external terminal app. runPayment builds a
 * pay or refund JSON body, and request() POSTs it, signed, to the server's token endpoint to get a
 * JWT. runWithCallback launches the terminal app with that token and blocks until the activity
 * result arrives. parseResponse validates the returned JSON, and checkResult asks the server to
 * confirm the operation. parseResult maps the confirmed data to a TransactionRecord, and receipts
 * are queued according to the print mode.
 */
package com.PRIDATIA.SMPos;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The client token and print mode used below come from the inherited config.
 */
class PrivatNfcExecutor extends DeviceCommands.TerminalDriver
{
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * clientId is sent openly as the clid query parameter, while signingKey is never sent and only
	 * feeds the SHA-1 signature in request().
	 */
	private final String clientId = "YOUR_CLIENT_ID";
	private final String signingKey = "YOUR_SIGNING_KEY";
	/**
	 * The token, and an optional callback, are appended to this URI as query parameters when the
	 * terminal app is launched.
	 */
	private final String callbackScheme = "nfcterminal://executor"; 
	private final Charset charset = Charset.forName("UTF-8");

	/**
	 * Instances are created through the descriptor's getDriver().
	 */
	private PrivatNfcExecutor()
	{
	}
	
	/**
	 * Reads until read() returns 0 or -1, doubling the buffer each time it fills, then trims to
	 * the exact length. For example, 1500 bytes fill 1024, grow the buffer to 2048, read 476 more
	 * and are copied into a 1500-byte array. A ProtocolException ends reading but keeps the bytes
	 * read so far.
	 */
	private static final byte[] readAllBytes(InputStream s) throws IOException
	{
		int du = 1024;
		byte[] data = new byte[du];
		int dlen = 0;
		while (true)
		{
			try
			{
				int res = s.read(data, dlen, du - dlen);
				if (res>0)
				{
					dlen+=res;
					if (dlen==du)
					{
						du*=2;
						byte[] tmp = new byte[du];
						System.arraycopy(data, 0, tmp, 0, dlen);
						data = tmp;
					}
					continue;
				}
				break;
			} catch (ProtocolException e)
			{
				break;
			}
		}
		// Returns null rather than an empty array. request() turns a null success body into a
		// server-answer error, and in its error path the resulting failure falls back to the
		// status message.
		if (dlen == 0) data = null;
		else
		{
			byte[] tmp = new byte[dlen];
			System.arraycopy(data, 0, tmp, 0, dlen);
			data = tmp;
		}
		return data;
	}
	
	/**
	 * Prefixes the server host and appends clid, a seconds timestamp and a signature. The
	 * signature is the SHA-1 of timestamp + key + body + key. Connect, write and response-code
	 * timeouts become the localized timeout error, and any non-2xx status becomes an exception.
	 */
	private final JSONObject request(String url, String method, String postData) throws Exception
	{
		InputStream probablyClose = null;
		HttpsURLConnection connection = null;
		OutputStream writer = null;
		JSONObject result = null;
		try
		{
			url = "https://dio.privatbank.ua" + url;
			// Whole seconds since the epoch: 12345678 ms becomes "12345". The same value is sent
			// as the signed parameter.
			String as = String.valueOf(System.currentTimeMillis() / 1000);
			MessageDigest r = MessageDigest.getInstance("SHA1");
			r.update((as + signingKey + postData + signingKey).getBytes());
			byte[] ss = r.digest();
			String k = "";
			// Each digest byte becomes two lowercase hex digits, and a negative byte such as -1
			// gives "ff", so the 20-byte SHA-1 always yields 40 characters.
			for (int h = 0; h < ss.length; h++)
				k += String.format("%02x", ss[h]);
			String fullUrl = url + "?clid=" + clientId + "&signed=" + as + "&signature=" + k;		
			connection = (HttpsURLConnection)(new URL(fullUrl).openConnection());
			try
			{
				// Only the calls inside the inner try map SocketTimeoutException to the localized
				// message; a timeout while reading the body propagates unchanged.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setDoInput(true);
				// Output is enabled only when there is a body to write, and the same check guards
				// the write after connect().
				connection.setDoOutput(postData != null && !postData.isEmpty());
				connection.setRequestMethod(method);
				connection.setRequestProperty("Content-Type", "application/json");
				int rcode;
				String ctype;
				try
				{
					connection.connect();
					if (postData != null && !postData.isEmpty())
					{
						writer = connection.getOutputStream();
						writer.write(postData.getBytes(UTF8));
					}
					rcode = connection.getResponseCode();
					ctype = connection.getContentType();
				} catch (SocketTimeoutException e)
				{
					throw new Exception(AppContext.getResourceString(R.string.e_timeout));
				}
				// A missing content type becomes empty so the contains() checks cannot throw; a
				// successful reply then fails the JSON check below.
				if (ctype == null) ctype = "";
				String respStr = null;
				byte[] binResp = null;
				// Any 2xx status counts as success, for example 204 / 100 = 2.
				if (rcode / 100 == 2)
				{
					probablyClose = connection.getInputStream();
					binResp = readAllBytes(probablyClose);
				}
				else
				{
					// an unreadable error body falls back to the HTTP status message
					if (ctype.contains("text/plain"))
					{
						try
						{
							probablyClose = connection.getErrorStream();
							byte[] respBytes = readAllBytes(probablyClose);
							respStr = new String(respBytes, charsetFromContentType(ctype));
						} catch (Exception e)
						{
						}
					}
					else if (ctype.contains("application/json"))
					{
						try
						{
							probablyClose = connection.getErrorStream();
							byte[] respBytes = readAllBytes(probablyClose);
							respStr = new String(respBytes, charsetFromContentType(ctype));
						} catch (Exception e)
						{
						}
					}
					if (respStr == null)
						respStr = connection.getResponseMessage();
					// The message carries the status code plus either the decoded error body or
					// the HTTP status text.
					throw new Exception("TapXPrivat Http error " + rcode + (respStr != null ? " " + respStr : ""));
				}
				// A 2xx reply with an empty body is reported as a bad server answer.
				if (binResp == null)
					throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer));
                if (!ctype.contains("application/json"))
                    throw new Exception(AppContext.getResourceString(R.string.term_prot) + " bad server output");
                result = new JSONObject(new String(binResp, charsetFromContentType(ctype)));
            }
            finally
            {
                // Closes whatever was opened and disconnects, swallowing close errors so they
                // neither mask the result nor replace an exception already thrown.
                if (probablyClose != null)
                    try
                    {
                        probablyClose.close();
                    }
                    catch(Exception e3)
                    {
                    }
                if (writer != null)
                    try
                    {
                        writer.close();
                    }
                    catch(Exception e3)
                    {
                    }
                if (connection != null)
                    try
                    {
                        connection.disconnect();
                    }
                    catch(Exception e3)
                    {
                    }
            }
        }
        catch(Exception e)
        {
        	throw e;
        }
		return result;
	}
	
	
		
	/**
	 * Takes the text after "charset=" up to the next ';'. For example, "text/plain;
	 * charset=windows-1251; x" gives "windows-1251". A missing or unknown name falls back to
	 * UTF-8.
	 */
	private static final Charset charsetFromContentType(String ctype)
	{
		try
		{
			if (ctype.contains("charset="))
			{
				String n = ctype.substring(ctype.indexOf("charset=") + "charset=".length());
				if (n.contains(";")) n = n.substring(0, n.indexOf(";"));
				if (n.equals("UTF-8")) return UTF8;
				return Charset.forName(n);
			}
		} catch (Exception e)
		{}
		return UTF8;
	}

	/**
	 * Returns the app's launch intent when it is installed. Otherwise it tries to open the store
	 * page through the market scheme, then through the web URL, ignores any failure to do so, and
	 * throws; it never returns null.
	 */
	private final Intent getAppIntent() throws Exception
	{
		String appPkg = "ua.privatbank.pterminal";
		Intent appIntent = AppContext.appContext.getPackageManager().getLaunchIntentForPackage(appPkg);
		if (appIntent != null) return appIntent;
		try
		{
			try
			{
				AppContext.appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg)));
				
			} catch (ActivityNotFoundException anfe)
			{
				AppContext.appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPkg)));
			}
		} catch(Exception x) {}
		throw new Exception("Application not installed");
	}

	/**
	 * A body that is not JSON, or that lacks a boolean "result", becomes the protocol error.
	 * "error" and "operation_id" default to empty strings.
	 */
	JSONObject parseResponse(String response, final String token) throws Exception
	{
		long mydtime = System.currentTimeMillis();
		String description = null;
		boolean result = false;
		Object date;
		JSONObject jcallback = null;
		String myid = "";
		try
		{
			jcallback = new JSONObject(response);
			description = jcallback.optString("error", "");
			result = jcallback.getBoolean("result");
			myid = jcallback.optString("operation_id", "");
		} catch(Exception err)
		{
			throw new Exception(AppContext.getResourceString(R.string.term_prot));
		}
		try
		{
			date = jcallback.optString("date", null);
			if (date == null)
				throw new Exception();
			// Takes characters 0-3, 5-6, 8-9, 11-12, 14-15 and 17-18 of a "YYYY-MM-DD HH:MM:SS"
			// layout into 14 digits. These are split into fields, with the month reduced by one
			// for GregorianCalendar in the default time zone. Any failure keeps the current time.
			date = ((String)(date)).substring(0, 4) + ((String)(date)).substring(5, 7) + ((String)(date)).substring(8, 10) + ((String)(date)).substring(11, 13) + ((String)(date)).substring(14, 16) + ((String)(date)).substring(17, 19);
			GregorianCalendar cal = new GregorianCalendar(Integer.valueOf(((String)(date)).substring(0, 4)).intValue(), Integer.valueOf(((String)(date)).substring(4, 6)).intValue() - 1, Integer.valueOf(((String)(date)).substring(6, 8)).intValue(), Integer.valueOf(((String)(date)).substring(8, 10)).intValue(), Integer.valueOf(((String)(date)).substring(10, 12)).intValue(), Integer.valueOf(((String)(date)).substring(12, 14)).intValue());
			mydtime = cal.getTimeInMillis();
		}
		catch(Exception e) { }
		// On failure, an empty error text means the terminal cancelled; otherwise the server's
		// text follows the localized prefix.
		if (!result)
		{
			if (description == null || description.isEmpty())
			{
				throw new Exception(AppContext.getResourceString(R.string.term_canc_byterm));
			}
			else
			{
				throw new Exception(AppContext.getResourceString(R.string.term_prefix) + " " + description);
			}
		} else
		{
			// The operation id and time are stored in the confirmed JSON by checkResult, and
			// runPayment reads them back from there.
			return checkResult(myid, mydtime, token);
		}
	}
	

	/**
	 * Blocks the calling thread on the res monitor until the activity callback notifies. The
	 * one-element array lets the anonymous callback hand back the result string.
	 */
	JSONObject runWithCallback(final String token, String callback) throws Exception
	{
		if (getAppIntent() == null) return null;
		final String res[] = new String[] { null };
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The token is URL-encoded, but the callback is inserted as given. The encoded form is
		// also what later goes into the check request.
		String encodedToken = URLEncoder.encode(token, "utf-8");
		if (callback != null) intent.setData(Uri.parse(callbackScheme + "?token=" + encodedToken + "&callback=" + callback));
		else intent.setData(Uri.parse(callbackScheme + "?token=" + encodedToken));
		AppContext.activity.launchForResult(intent, new Application.ResultCallback()	
		{
			@Override public void onResult(int resultCode, Intent data)
			{
				// For any code other than RESULT_CANCELED the "result" extra is read, and an
				// exception there is shown while res stays null. The notify runs in every case, so
				// the waiting thread wakes up.
				if (resultCode != Activity.RESULT_CANCELED) try
				{
					res[0] = data.getStringExtra("result");
				} catch (Exception e) { Dialogs.showErrorFromException(e); }
				synchronized(res)
				{
					res.notify();
				}
			}
		});
		synchronized(res)
		{
			res.wait();
		}
		// A cancelled activity or a missing extra leaves null, which is reported as a
		// cancellation.
		if (res[0] == null)
			throw new Exception(AppContext.getResourceString(R.string.term_canceled));
		return parseResponse(res[0], encodedToken);
	}
	
	
	@Override
	void open() throws Exception
	{
		super.open();
	}

	/**
	 * Every action throws the bad-action error, matching supports(), which returns false for all
	 * actions.
	 */
	@Override
	final void runAction(DeviceCommands.Action action, Runnable onSuccess, Runnable onFailure, Object... args) throws Exception
	{
		switch (action)
		{
			default:
				throw new Exception(AppContext.getResourceString(R.string.e_badaction));
		}
	}
	
	/**
	 * summ is in minor units, and a negative value means a refund of receiptNoForRefund. For
	 * example, -12345 becomes refund amount "123.45", and 5 becomes "0.05".
	 */
	@Override
	String runPayment(long summ, String receiptNoForRefund) throws Exception
	{
		if (config.clientToken.isEmpty()) throw new Exception(AppContext.getResourceString(R.string.e_no_client_token));
		String request;
		if (summ < 0)
		{
			summ = -summ;
			request = "{\"operation\":\"refund\",\"amount\":" + String.format(Locale.getDefault(), "%d.%02d", summ/100, summ%100) + ",\"transaction_id\":\"" + receiptNoForRefund + "\",\"client_token\":\"" + config.clientToken + "\"}";
		}
		else request = "{\"operation\":\"pay\",\"amount\":" + String.format(Locale.getDefault(), "%d.%02d", summ/100, summ%100) + ",\"purpose\":\"SMPosPayment\",\"client_token\":\"" + config.clientToken + "\"}";
		JSONObject receipt = request("/api/nfcpos/integrators/token.php", "POST", request);
		// optString yields an empty string when the reply has no "jwt".
		String transactionToken = receipt.optString("jwt");
		// This is null when checkResult failed, and parseResult then produces a record whose rrn
		// is "no answer".
		receipt = runWithCallback(transactionToken, null);
		TransactionRecord state = parseResult(receipt, StringUtils.formatMoney(summ));
		state.refundRrn = receiptNoForRefund;
		
		// These overwrite the receiptTail and tid set by parseResult, using the confirmed JSON's
		// mydatetime and myid, or the current time when there is no reply.
		state.receiptTail = StringUtils.formatDateTime(receipt != null ? receipt.optLong("mydatetime", new Date().getTime()) : new Date().getTime());
		state.tid = receipt != null ? receipt.optString("myid") : null;
		// Print mode 2 queues one receipt built with true; mode 3 queues both the true and false
		// variants; other modes queue none.
		int receiptMode = config.printMode;
		if (receiptMode == 2 || receiptMode == 3)
			addPendingList(buildReceipt(state, true));
		if (config.printMode == 3)
			addPendingList(buildReceipt(state, false));
		return serializeRecord(state);				
	}

	@Override
	final boolean supports(DeviceCommands.Action action)
	{
		switch(action)
		{
			default:
				return false;
		}
	}
	

	@Override void rejectPaymentImpl(long amount, String rrn) throws Exception
	{
		// Always throws; the message says cancellation is not yet supported.
		throw new Exception("Відміна поки що не підтримується");
	}

	@Override
	void release()
	{
		super.release();
	}

	/**
	 * Registers the driver under id 14, exposes only the client-token and print-mode settings, and
	 * creates a new driver on each getDriver() call.
	 */
	static final AppContext.DeviceHandler createDescriptor()
	{
		return new AppContext.DeviceHandler(14, "NFC Privat")
		{
			@Override DeviceCommands.TerminalDriver getDriver() { return new PrivatNfcExecutor(); };
			{
				hasPort = false;
				hasNetwork = false;
				hasMerch = false;
				hasRrnError = false;
				hasTerminalId = false;
				hasClientToken = true;
				hasPrintMode = true;
				hasAcquirer = false;
				hasPortList = false;
				enabled = true;
			}
		};
	}

	
	/**
	 * POSTs the token to the check endpoint and adds the mydatetime and myid keys used by
	 * runPayment. Any failure is shown to the user, and null is returned instead of being thrown.
	 */
	JSONObject checkResult(String operationId, long dtime, String encodedToken)
	{
		JSONObject result = null;
		try
		{
			result = request("/api/nfcpos/integrators/check.php", "POST", "{\"jwt\":\"" + encodedToken + "\"}");
			if (result == null) throw new Exception("Result check = null");			
			result.put("mydatetime", dtime);
			result.put("myid", operationId);
		}
		catch(Exception e)
		{
			Dialogs.showErrorFromException(e);
		}
		return result;
	}
	
	/**
	 * A missing "pay" object is replaced by an empty one, so rrn becomes "no RRN" and the other
	 * fields become null.
	 */
	TransactionRecord parseResult(JSONObject result, String amount)
	{
		TransactionRecord ret = new TransactionRecord();
		ret.amount = amount;
		if (result == null)
		{
			ret.rrn = "no answer";
			return ret;
		}
		JSONObject pay = result.optJSONObject("pay");
		if (pay == null) pay = new JSONObject();
		ret.rrn = pay.optString("rrn", "no RRN");
		ret.paySystem = pay.optString("payment_system", null);
		ret.pan = pay.optString("masked_pan", null);
		ret.authorization = pay.optString("approval_code", null);
		ret.terminalInfo = pay.optString("merchant", null);
		ret.tid = pay.optString("transaction_id", null);
		ret.receiptTail = pay.optString("date", null);
		return ret;
	}
}
