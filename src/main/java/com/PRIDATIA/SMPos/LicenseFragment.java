/*
 * Shows the license text at startup when the default language is Russian or Ukrainian and the
 * stored acceptance flag is false, and records the user's choice. showIfNeeded makes that decision
 * and registers the screen. createView inflates the layout, wires the logo, decline and agree
 * buttons, and loads help/License.txt from the assets as HTML. Agreeing stores the flag as true
 * and unregisters the screen; clearLicenseAccepted stores it as false on the caller's editor so
 * that a later check shows the license again.
 */
package com.PRIDATIA.SMPos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Shows the license text with agree and decline buttons.
 */
final class LicenseFragment extends Application.Screen {

	static final void showIfNeeded() {
		String lang = Locale.getDefault().getLanguage();
		// Any language other than "ru" or "uk" skips the license, whatever the flag holds.
		if (!lang.equals("ru") && !lang.equals("uk")) {
			return;
		}
		// A missing preference defaults to true, so the screen appears only after the flag was
		// stored as false, for example through clearLicenseAccepted.
		if (AppContext.profilePrefs.getBoolean(AppContext.getResourceString(R.string.licenseAccepted), true)) return;
		// show license since the user didn't accept it
		new LicenseFragment().register();
	}

	/**
	 * Only puts the value; the caller must commit or apply the editor for it to be saved.
	 */
	static final void clearLicenseAccepted(SharedPreferences.Editor ed) {
		ed.putBoolean(AppContext.getResourceString(R.string.licenseAccepted), false);
	}

	/**
	 * Empty override, so a back press on this screen does nothing here.
	 */
	@Override
	final void onBack() {
	}

	@Override
	public final View createView(LayoutInflater inflater,
		final ViewGroup parent, Bundle savedInstanceState) {
		View view = null;
		try
		{
			view = inflater.inflate(R.layout.license, parent, false);
			(view.findViewById(R.id.header_logo)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View p) {
					try {
						View view = getScreenView();
						final TextView n = (TextView) view.findViewById(R.id.header_txt);
						new ProtocolDialog(n.getText());
					}
					catch (Exception e) {
						Dialogs.showErrorFromException(e);
					}
				}
			});
			(view.findViewById(R.id.key_notagree)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View p) {
					try {
						// Declining leaves the flag unchanged and sends the task to the
						// background, so the next showIfNeeded check shows the license again; any
						// failure is ignored.
						AppContext.activity.moveTaskToBack(true);
					}
					catch (Exception e)
					{
					}
				}
			});
			(view.findViewById(R.id.key_agree)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View p) {
					try {
						SharedPreferences.Editor ed = AppContext.profilePrefs.edit();
						ed.putBoolean(Application.Screen.getActivityString(R.string.licenseAccepted), true);
						// apply() saves asynchronously, and unregister() runs right after without
						// waiting for the write.
						ed.apply();
						unregister();
					}
					catch (Exception e) {
						Dialogs.showErrorFromException(e);
					}
				}
			});
			InputStream  t = AppContext.activity.getAssets().open("help/License.txt");
			int  q = t.available();
			byte[] bb = new byte [q];
			t.read(bb);
			t.close();
			Spanned str = null;
			String x = "";
			// The leading bytes pick the charset that the code maps to UTF-16 or UTF-8; any other
			// file is decoded as Windows-1251.
			if (q > 2 && bb[0] == -1 && bb[1] == -2) x = "UTF-16";
			else if (q > 3 && bb[0] == -17 && bb[1] == -69) x = "UTF-8";
			String xx = (x.length() > 0) ? new String(bb, Charset.forName(x)) : new String(bb, 0, q, Charset.forName("Windows-1251"));
			// Parsed as HTML with no image getter or tag handler; the LinkMovementMethod set below
			// makes its links clickable.
			str = Html.fromHtml(xx, null, null);
			SpannableStringBuilder stBuilder=new SpannableStringBuilder();
			stBuilder.append(str);
			TextView messageText = (TextView) view.findViewById(R.id.helpText);
			messageText.setText(stBuilder, TextView.BufferType.SPANNABLE);
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		catch (Exception e) {
			// On failure an error dialog is shown and the view built so far is still returned,
			// which is null if inflation itself failed.
			Dialogs.showErrorFromException(e);
		}
		return view;
	}

}
