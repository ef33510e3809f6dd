package com.PRIDATIA.SMPos;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

public class ProtocolDialog extends DialogFragment {
	/**
	 * Each label is the asset file name loaded as help/<lang>/<label>.txt.
	 */
	enum Screen {//screen identifiers
		WORK_START("work_start"), MAIN("main"), MAIN_CHECK_CLOSED("main_check_closed"), MAIN_CHECK_OPENED("main_check_opened"), MAIN_CHECK_INPAY("main_check_inpay"), MAIN_CHECKS(
				"main_checks"), MAIN_DOC("main_doc"), MAIN_SERVICE("main_service"), MAIN_SERVICE_PROC("main_service_proc"), MAIN_SERVICE_UNPROC("main_service_unproc"), PROTOCOL_INFO(
				"protocol_info"), PROTOCOL_DATA("protocol_data"), PROTOCOL_CHECKS("protocol_checks"), PROTOCOL_SALES("protocol_sales"), GOODS_SELECT("goods_select"), GOODS_INFO(
				"goods_info"), GOODS_INFO_PBC("goods_info_pbc"), SETTINGS("settings"), SETTINGS_SERVER("settings_server"), SETTINGS_OPS("settings_ops"), SETTINGS_FSERVER(
				"settings_fiscalserver"), SETTINGS_PRINTER("settings_printer"), SETTINGS_PRINTER2("settings_second_printer"), SETTINGS_CASHLESS("settings_terminal"), SETTINGS_OTHER(
				"settings_other"), SETTINGS_DOCK("settings_dock"), SETTINGS_INTERFACE("settings_interface");

		CharSequence label;

		Screen(CharSequence label) {
			this.label = label;
		}

		final CharSequence getLabel() {
			return label;
		}
	}

	/* contains the help text currently displayed in the dialog */
	private CharSequence currentText = null;

	/* handles link clicks in html text */
	final class LinkHandler {
		// called when an HTML link is clicked
		final boolean handleLink(String url) {
			// handle the action starting with help: prefix
			if (url.startsWith("help:")) {
				// Strips the 5-character "help:" prefix. For example, "help:main_doc" opens
				// "main_doc" and pushes the current page onto history.
				url = url.substring(5);
				loadHelp((CharSequence) url);
				return true;
			}
			if (url.startsWith("runsetup")) {
				dismiss();
				SettingsFragment.demoMode = true;
				AppContext.openIndex(0);
				return true;

			}
			return false;
		}
	}

	/* custom Android Dialog class for showing help screens */
	private final class HelpDialog extends Dialog {
		HelpDialog(final Context context) {
			super(context);
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		@Override
		public void dismiss() {
			//prevent double dismissal
			if (dismissed) return;
			dismissed = true;
			super.dismiss();
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			return super.dispatchKeyEvent(event);
		}

		@Override
		public void onBackPressed() {
			// Back steps through history and closes the dialog only when history is empty.
			showPrevious();
		}

		@Override
		public void setContentView(final View view) {
			((ScrollView) getView().findViewById(R.id.anchorID)).scrollTo(0, 0);
			final DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int w = view.getMeasuredWidth(), width = metrics.widthPixels;
			// Caps the width at 95% of the screen and at 20px less than the screen. At 1080px the
			// cap is 1026, and at 300px it is 280. Below 400px the 20px margin is the tighter
			// limit.
			if (w > width - width / 20) {
				w = width - width / 20;
			}
			if (w > width - 20) {
				w = width - 20;
			}
			super.setContentView(view, new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/* gets drawables when HTML image is requested */
	static final class HelpImageGetter implements Html.ImageGetter {
		@Override
		public Drawable getDrawable(final String source) {
			try {
				// imageName stays set if any step fails and is cleared only when a drawable is
				// found. After the call, a non-null value names the image that was not found.
				imageName = source;
				final Resources resources = AppContext.activity.getResources();
				String name = source;
				boolean key = false;
				if (source.startsWith("key:")) {
					name = source.substring(4);
					key = true;
				}

				int rID = 0;
				// With displayMode 1, a "_graymetal" variant is tried first, then the plain name.
				if (AppContext.displayMode == 1) {
					// check the grayscale version first
					rID = resources.getIdentifier(name + "_graymetal", "drawable", AppContext.activity.getPackageName());
				}

				if (rID == 0) {
					rID = resources.getIdentifier(name, "drawable", AppContext.activity.getPackageName());
				}

				if (rID == 0) {
					return null;
				}

				final Drawable d = resources.getDrawable(rID);
				if (d == null) {
					return null;
				}

				imageName = null;
				// "key:" images are mutated before tinting so the filter does not change the
				// shared drawable used elsewhere.
				if (key) {
					d.mutate();
					if (AppContext.displayMode == 1) {
						d.setColorFilter(0xFFCCCCCC, PorterDuff.Mode.SRC_IN);
					} else {
						d.setColorFilter(0xFF777777, PorterDuff.Mode.SRC_IN);
					}
				}

				// Html needs explicit bounds; without them the image is drawn with zero size.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

				return d;
			} catch (final Exception ex) {
			}
			return null;
		}
	}

	/* language chosen by the user for help; name of the image being loaded, null once it was found */
	private static String selectedLanguage, imageName;

	/* previously displayed help texts */
	private ArrayList history = new ArrayList();

	/* caption of the header button */
	private CharSequence headerText = null;

	/* flag of this dialog being closed */
	private boolean dismissed = false;

	/* open the help of the given screen */
	ProtocolDialog(final Screen context, final CharSequence caption) {
		startHelp(context.getLabel(), caption);
	}

	/* open the main screen */
	ProtocolDialog(final CharSequence caption) {
		startHelp(Screen.MAIN.getLabel(), caption);
	}

	/* open the screen with an explicit name */
	ProtocolDialog(final CharSequence filename, final CharSequence caption) {
		startHelp(filename, caption);
	}

	// return to the previous help screen
	private final void showPrevious() {
		try {
			if (history.size() > 0) {
				currentText = (CharSequence) history.get(history.size() - 1);
				history.remove(history.size() - 1);
				// set the current screen from the saved help text
				((TextView) getView().findViewById(R.id.helpText)).setText(currentText, TextView.BufferType.SPANNABLE);
				getDialog().setContentView(getView());
				return;
			}
		} catch (final Exception ex) {
		}
		dismiss();
	}

	// Called when user asks to dismiss this dialog
	private final boolean closeHelp() {
		dismiss();
		return true;
	}

	// load the help text from the assets and display it to the user.
	private final boolean loadHelp(final CharSequence filename) {
		InputStream stream = null;
		try {
			String error = "Sorry, help not available";
			final AssetManager assets = AppContext.activity.getAssets();
			String lang = Locale.getDefault().getLanguage();
			final String[] langs = assets.list("help");
			int i = 0;
			for (i = 0; i < langs.length; ++i) {
				if (langs[i].equalsIgnoreCase(lang)) break;
			}
			// Language order is the device locale, then the language chosen earlier (kept in a
			// static field), then asking the user.
			if (i >= langs.length) {
				lang = selectedLanguage;
				if (lang != null) {
					for (i = 0; i < langs.length; ++i) {
						if (langs[i].equalsIgnoreCase(lang)) break;
					}
				}
				if (i >= langs.length) {
					final Locale[] locales = Locale.getAvailableLocales();
					final String[] names = new String[langs.length];
					for (i = 0; i < langs.length; ++i) {
						int j = 0;
						for (j = 0; j < locales.length; ++j) {
							if (langs[i].equalsIgnoreCase(locales[j].getLanguage())) break;
						}
						if (j < locales.length) {
							names[i] = locales[j].getDisplayLanguage();
						} else {
							names[i] = null;
						}
					}

					int count = 0;
					for (int k = 0; k < names.length; ++k) {
						if (names[k] != null) ++count;
					}
					if (count == 0) {
						Dialogs.showMessage(error);
						return false;
					}

					final String[] items = new String[count];
					// Compacts langs in place, dropping languages with no display name, so chooser
					// index j maps back to its folder name.
					for (int k = 0, j = 0; k < names.length; ++k) {
						if (names[k] != null) {
							langs[j] = langs[k];
							items[j] = names[k];
							++j;
						}
					}

					Dialogs.showListDialog("Choose help language", items, new Dialogs.DialogCallback() {
						@Override
						void onButton1() {
							try {
								// The chooser reports the picked index as a Long. It indexes the
								// compacted langs array, whose first count entries line up with
								// items.
								final int i = (int) (long) (Long) primaryValue;
								selectedLanguage = langs[i];
								new ProtocolDialog(filename, ProtocolDialog.this.headerText);
							} catch (final Exception ex) {
								Dialogs.showErrorFromException(ex);
							}
						}
					});
					return false;
				}
			}
			String fullName = "help/" + lang + "/" + filename + ".txt";

			try {
				stream = assets.open(fullName);
			} catch (final Exception openError) {
				error = "Sorry, help not available - " + StringUtils.errorMessage(openError);
			}
			// Falls back to the part before the first '_'. For example, "main_check_closed" loads
			// "main.txt". A name with no '_' or a leading '_' gets no fallback.
			if (stream == null) {
				// fall back to the file named by the part before the first '_'
				fullName = filename.toString();
				i = fullName.indexOf('_');
				if (i > 0) {
					fullName = fullName.substring(0, i);
					try {
						fullName = "help/" + lang + "/" + fullName + ".txt";
						stream = assets.open(fullName);
					} catch (final Exception ignored) {
					}
				}
				if (stream == null) throw new Exception(error);
			}

			final int size = stream.available(); // in bytes
			final byte[] bytes = new byte[size];
			stream.read(bytes);
			stream.close();
			Spanned text;
			// Picks the charset from the byte-order mark: FF FE means UTF-16, EF BB means UTF-8,
			// and anything else is read as Windows-1251.
			if (size > 2 && bytes[0] == -1 && bytes[1] == -2) {
				text = Html.fromHtml(new String(bytes, Charset.forName("UTF-16")), new HelpImageGetter(), null);
			} else if (size > 3 && bytes[0] == -17 && bytes[1] == -69) {
				text = Html.fromHtml(new String(bytes, Charset.forName("UTF-8")), new HelpImageGetter(), null);
			} else {
				text = Html.fromHtml(new String(bytes, 0, size, Charset.forName("Windows-1251")), new HelpImageGetter(), null);
			}

			SpannableStringBuilder builder = new SpannableStringBuilder(text);
			final URLSpan[] urls = builder.getSpans(0, builder.length(), URLSpan.class);

			// process hyperlinks
			for (i = 0; i < urls.length; i++) {
				URLSpan span = urls[i];
				int start = builder.getSpanStart(span), end = builder.getSpanEnd(span), flags = builder.getSpanFlags(span);
				builder.removeSpan(span);
				builder.setSpan(new LinkSpan(span.getURL(), new LinkHandler()), start, end, flags);
			}

			// add previous help text to the history if not starting
			if (currentText != null) {
				history.add(currentText);
				// show the new help text
				((TextView) getView().findViewById(R.id.helpText)).setText(builder, TextView.BufferType.SPANNABLE);
				getDialog().setContentView(getView());
			}

			// store the current help text for future go-back actions
			currentText = builder;
			return true;
		} catch (final Exception ex) {
			if (stream != null) {
				try {
					stream.close();
				} catch (final Exception ignored) {
				}
			}
			// show the error message
			Dialogs.showErrorFromException(ex);
		}
		return false;
	}

	// close the help on the Escape key
	private final boolean handleKeyEvent(final KeyEvent event) {
		try {
			// Acts only on ACTION_DOWN so one press closes once. Returns false so default key
			// handling still runs.
			if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
			if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
				closeHelp();
			}
		} catch (final Exception ex) {
			AppContext.logError(ex);
		}
		return false;
	}

	// show this dialog to the user
	private final void showDialog() {
		Application.showDialog(this);
	}

	// start showing the new screen help text
	private final void startHelp(final CharSequence screen, final CharSequence caption) {
		try {
			headerText = caption;
			// The dialog is shown only after the text has loaded. If loadHelp fails or opens the
			// language chooser, nothing is shown, and the chooser builds a fresh ProtocolDialog
			// itself.
			if (!loadHelp(screen)) return;

			// show the dialog!
			showDialog();
		} catch (final Exception ex) {
			Dialogs.showErrorFromException(ex);
		}
	}

	@Override
	public void dismiss() {
		try {
			// hide keyboard if open
			final View view = this.getView();
			// Hides the soft keyboard before closing, and only when a view exists.
			if (view != null) {
				final InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imgr.isActive()) imgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			super.dismiss();
		} catch (final Exception ignored) {
		}
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		closeHelp();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		try {
			// Keeps currentText and history across configuration changes.
			setRetainInstance(true);

			// create the help dialog
			final Dialog dialog = new HelpDialog(getActivity());

			// close dialog on "Escape" key event
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
					return handleKeyEvent(event);
				}
			});
			// Each newly created dialog starts as not dismissed.
			dismissed = false;
			return dialog;
		} catch (final Exception ex) {
			AppContext.logError(ex);
		}
		return null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(R.layout.help, container, false);

			// set the help text from the currentText string
			final TextView helpText = (TextView) view.findViewById(R.id.helpText);
			helpText.setText(currentText, TextView.BufferType.SPANNABLE);
			helpText.setMovementMethod(LinkMovementMethod.getInstance());

			// make header button close the help
			final TextView header = (TextView) view.findViewById(R.id.header_txt_go);
			header.setText(headerText);
			header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					closeHelp();
				}
			});
		} catch (final Exception ex) {
			AppContext.logError(ex);
		}
		// return the created view
		return view;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// pass the dismissal on only once the dialog has been closed
		if (dismissed) super.onDismiss(dialog);
	}
}
