/*
 * Shows goods from a Basket in a list, re-sorts them from a popup menu, narrows them with one of
 * three text filters, and opens dialogs for a tapped row. Each sort or search changes the Basket
 * first, and then a new SalesAdapter is set so the list reads the new order. filterMode says which
 * filter field is open, and refreshFilters rebuilds the button and field visibility from it; the
 * buttons, F3 and Tab all go through selectFilter. Each filter's watcher searches on every edit
 * and drops the last letter until a search succeeds. A short click opens the checks holding the
 * item, which are loaded once and cached.
 */
package com.PRIDATIA.SMPos;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Sales screen: lists goods from the Basket, with a sort menu, three filter fields and
 * long/short click actions per row.
 */
final class SalesFragment extends Application.Screen {
	/**
	 * Which filter field is open: 1 to 3 pick filter1 to filter3, -1 is the start value and 0 is
	 * set when an empty filter is closed; refreshFilters opens no field for 0 or -1.
	 */
	private int filterMode = -1;
	/**
	 * Set by F3 and Tab just before a filter opens, so refreshFilters does not pop up the soft
	 * keyboard for a hardware key; refreshFilters resets it to false at its end.
	 */
	private boolean keyPressed = false;

	private Basket salesModel;
	private CacheSyncer checkRepository;
	/**
	 * Length of the current filter text, written by FilterWatcher and reset by selectFilter; the
	 * editor action closes the filter only while it is 0.
	 */
	private int filterLength = 0;
	/**
	 * Checks cache, filled by the first row click and reused after that.
	 */
	private CacheSyncer.CheckRef[] checks = null;
	/**
	 * One watcher per field, kept as fields so refreshFilters can remove the same instance before
	 * adding it and never registers it twice; filter1 searches column 1, filter2 column 0 and
	 * filter3 column 2.
	 */
	private final FilterWatcher watcher1 = new FilterWatcher(1);
	private final FilterWatcher watcher2 = new FilterWatcher(0);
	private final FilterWatcher watcher3 = new FilterWatcher(2);

	private class SalesAdapter extends BaseAdapter {
		Basket.ItemAdapter items;

		SalesAdapter() {
			// Takes a new item adapter from the Basket at build time, which is why callers set a
			// new SalesAdapter after each sort or search instead of refreshing this one.
			items = salesModel.newAdapter();
		}

		@Override
		public int getCount() {
			return items.getCount();
		}

		@Override
		public Object getItem(int position) {
			return items.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return items.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view and inflates a new one only when the list has none to
			// give.
			if (convertView == null) {
				convertView = Application.Screen.getActivity().getLayoutInflater().inflate(R.layout.prot_sales_item, parent, false);
			}
			Basket.ItemRecord rec = (Basket.ItemRecord) getItem(position);
			// A code of zero or less leaves the barcode field empty instead of showing the number.
			long bcLong = rec.code;
			((TextView) convertView.findViewById(R.id.pdvBarCode)).setText((bcLong > 0) ? String.valueOf(rec.code) : null);
			((TextView) convertView.findViewById(R.id.pdvName)).setText(String.valueOf(rec.name));
			((TextView) convertView.findViewById(R.id.pdvLocalCode)).setText(String.valueOf(rec.id));
			((TextView) convertView.findViewById(R.id.pdvPrice)).setText(StringUtils.formatMoney(-rec.stock));
			((TextView) convertView.findViewById(R.id.pdvCountPlus)).setText(StringUtils.formatQuantity(rec.refId));
			((TextView) convertView.findViewById(R.id.pdvCountMinus)).setText(StringUtils.formatQuantity(rec.counter));
			((TextView) convertView.findViewById(R.id.pdvCount)).setText(StringUtils.formatQuantity(rec.refId - rec.counter));
			// The last field is the difference of the two counts shown before it; for example
			// refId 5 and counter 2 show 3.
			return convertView;
		}
	}

	SalesFragment(CacheSyncer syncer, Basket goodsStore) {
		super();
		salesModel = goodsStore;
		checkRepository = syncer;
	}

	private final boolean onSortMenuItem (MenuItem item) {
		try {
			ListView list = (ListView) Application.Screen.getActivity().findViewById(R.id.list);
			// Each sort pair passes its own Basket code (4/5 for barcode, 0/1 for local code, 2/3
			// for name) and then sets a new adapter so the list shows the new order.
			switch (item.getItemId()) {
				case R.id.menu_help:
					new ProtocolDialog(((TextView) getScreenView().findViewById(R.id.header_txt)).getText());
					break;
				case R.id.sortu_BC:
					salesModel.sortActive(5);
					list.setAdapter(new SalesAdapter());
					break;
				case R.id.sortd_BC:
					salesModel.sortActive(4);
					list.setAdapter(new SalesAdapter());
					break;
				case R.id.sortu_LC:
					salesModel.sortActive(1);
					list.setAdapter(new SalesAdapter());
					break;
				case R.id.sortd_LC:
					salesModel.sortActive(0);
					list.setAdapter(new SalesAdapter());
					break;
				case R.id.sortu_Name:
					salesModel.sortActive(3);
					list.setAdapter(new SalesAdapter());
					break;
				case R.id.sortd_Name:
					salesModel.sortActive(2);
					list.setAdapter(new SalesAdapter());
					break;
				default:
					return false;
			}
		} catch (Exception e) {
		}
		// Returns false for every item, including the ones it handled.
		return false;
	}

	private final class FilterWatcher implements TextWatcher {
		int column;

		FilterWatcher(int col) {
			column = col;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Stored so the editor action can tell whether the field is empty.
			filterLength = s.length();
			// The search runs on each edit; when nothing matches and there is text, the last
			// letter is cut off.
			if (!salesModel.search(s.toString(), column, false, 0, 0, false) && filterLength > 0 ){					// no result, filter is too selective
				MainController.dismissScreen();
				// Editing the Editable here fires afterTextChanged again, so the search repeats
				// with one letter less until it matches or the text is empty; for example, if
				// "abc" matches nothing, "ab" is tried next.
				s.delete(filterLength-1, filterLength);														// make one letter less, search again
			} else {
				ListView list = (ListView) getScreenView().findViewById(R.id.list);
				list.setAdapter(new SalesAdapter());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			//do nothing
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// do nothing
		}
	}

	/**
	 * Puts all three buttons back and hides and clears all three fields, then opens only the field
	 * chosen by filterMode. Clearing a field that still has its watcher fires that watcher with
	 * empty text.
	 */
	private final void refreshFilters() {
		Application.Screen.getActivity().findViewById(R.id.button1).setVisibility(View.VISIBLE);
		Application.Screen.getActivity().findViewById(R.id.button2).setVisibility(View.VISIBLE);
		Application.Screen.getActivity().findViewById(R.id.button3).setVisibility(View.VISIBLE);
		Application.Screen.getActivity().findViewById(R.id.filter1).setVisibility(View.GONE);
		Application.Screen.getActivity().findViewById(R.id.filter2).setVisibility(View.GONE);
		Application.Screen.getActivity().findViewById(R.id.filter3).setVisibility(View.GONE);
		((EditText) Application.Screen.getActivity().findViewById(R.id.filter1)).setText("");
		((EditText) Application.Screen.getActivity().findViewById(R.id.filter2)).setText("");
		((EditText) Application.Screen.getActivity().findViewById(R.id.filter3)).setText("");

		switch(filterMode) {
			case 1 : {
				Application.Screen.getActivity().findViewById(R.id.button1).setVisibility(View.GONE);
				final EditText filter = (EditText) Application.Screen.getActivity().findViewById(R.id.filter1);
				filter.setVisibility(View.VISIBLE);
				filter.requestFocus();
				final InputMethodManager inputMethod = (InputMethodManager)
					Application.Screen.getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (!keyPressed) {
					inputMethod.showSoftInput(filter, InputMethodManager.SHOW_IMPLICIT);
				}
				filter.setOnEditorActionListener(
						new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								// A null event comes from a soft-keyboard action, so it is handled
								// the same way as a key press down.
								if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {
									inputMethod.hideSoftInputFromWindow(
										filter.getWindowToken(), 0);
									// Closing an empty filter sets mode 0, and the refresh then
									// shows all three buttons with no field open; a filter that
									// holds text stays open.
									if (filterLength == 0) {
										filterMode = 0;
										refreshFilters();
									}
								}
								// Returns true to consume the action, so the framework takes no
								// default editor step.
								return true;
							}
						}
				);
				// Removed before adding, so repeated refreshes leave exactly one copy of the
				// watcher on the field.
				filter.removeTextChangedListener(watcher1);
				filter.addTextChangedListener(watcher1);
				break;
			}
			case 2 : {
				Application.Screen.getActivity().findViewById(R.id.button2).setVisibility(View.GONE);
				final EditText filter = (EditText) Application.Screen.getActivity().findViewById(R.id.filter2);
				filter.setVisibility(View.VISIBLE);
				filter.requestFocus();
				final InputMethodManager inputMethod = (InputMethodManager)
					Application.Screen.getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (!keyPressed) {
					inputMethod.showSoftInput(filter, InputMethodManager.SHOW_IMPLICIT);
				}
				filter.setOnEditorActionListener(
						new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {
									inputMethod.hideSoftInputFromWindow(
										filter.getWindowToken(), 0);
									if (filterLength == 0) {
										filterMode = 0;
										refreshFilters();
									}
								}
								return true;
							}
						}
				);
				filter.removeTextChangedListener(watcher2);
				filter.addTextChangedListener(watcher2);
				break;
			}
			case 3 : {
				Application.Screen.getActivity().findViewById(R.id.button3).setVisibility(View.GONE);
				final EditText filter = (EditText) Application.Screen.getActivity().findViewById(R.id.filter3);
				filter.setVisibility(View.VISIBLE);
				filter.requestFocus();
				final InputMethodManager inputMethod = (InputMethodManager)
					Application.Screen.getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (!keyPressed) {
					inputMethod.showSoftInput(filter, InputMethodManager.SHOW_IMPLICIT);
				}
				filter.setOnEditorActionListener(
						new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {
									inputMethod.hideSoftInputFromWindow(
										filter.getWindowToken(), 0);
									if (filterLength == 0) {
										filterMode = 0;
										refreshFilters();
									}
								}
								return true;
							}
						}
				);
				filter.removeTextChangedListener(watcher3);
				filter.addTextChangedListener(watcher3);
				break;
			}
		}
		keyPressed = false;
	}

	@Override
	boolean onDeleteKey() {
		return false;
	}

	@Override
	public View createView(LayoutInflater li, ViewGroup parent, Bundle sik) {
		return li.inflate(R.layout.prot_sales, parent, false);
	}
	
	@Override
	boolean onKeyDown(int keyCode, KeyEvent event) {
		// F3 jumps straight to filter 2, Tab cycles through the filters, and every other key goes
		// to the base screen.
		switch ( keyCode) {
			case KeyEvent.KEYCODE_F3:
				keyPressed = true;
				selectFilter(Application.Screen.getActivity().findViewById(R.id.button2));
				return true;
			case KeyEvent.KEYCODE_TAB:
				keyPressed = true;
				cycleFilter(event.isShiftPressed());
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onViewCreated(View v, Bundle savedInstanceState) {
		try {
			v.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View vv) {
					// The go button closes this screen.
					unregister();
				}
			});
			v.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						PopupMenu popup = new PopupMenu(Application.Screen.getActivity(), getScreenView().findViewById(R.id.header_logo));
						popup.inflate(R.menu.prot_sales);
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								return onSortMenuItem(item);
							}
						});
						popup.show();
					} catch (Exception e) {
						Dialogs.showErrorFromException(e);
					}
				}
			});
			v.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						new ProtocolDialog(ProtocolDialog.Screen.PROTOCOL_SALES, ((TextView)getScreenView().findViewById(R.id.header_txt)).getText());
					} catch (Exception e) {
						Dialogs.showErrorFromException(e);
					}
				}
			});
			ListView list = (ListView) Application.Screen.getActivity().findViewById(R.id.list);
			list.setAdapter(new SalesAdapter());
			list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The row id, cast to int, is used as the position to look up.
					int intSelectedPos = (int)id;
					try {
						Basket.ItemRecord itemRec = (Basket.ItemRecord) parent.getItemAtPosition(intSelectedPos);
						if (itemRec == null) {
							return true;
						}
						// Looks up the current record by the row's id; if none is found, a
						// placeholder with the same id and code and a "not in list" name is used,
						// so the action dialog always opens.
						Basket.ItemRecord itemActive = AppContext.sessionManager.findByCode(itemRec.id);
						if (itemActive == null) {
							itemActive = new Basket.ItemRecord();
							itemActive.id = itemRec.id;
							itemActive.code = itemRec.code;
							itemActive.name = AppContext.getResourceString(R.string.s_artnotinlist);
						}
						(new ItemActionDialog(itemActive)).register();
					} catch (Exception e) {
						AppContext.logError(e);
					}
					return true;
				}
			});
			list.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
					try {
						// Loads the checks on the first click only and keeps them in the checks
						// field.
						if (checks == null) {
							checks = checkRepository.loadChecks();
						}
						if (checks != null && checks.length > 0) {
							Basket.ItemRecord itemRec = (Basket.ItemRecord) adapter.getItemAtPosition((int) id);
							if (itemRec != null) {
								CacheSyncer.CheckRef[] filtered = checkRepository.findChecks(checks, itemRec.id);
								// Opens the checks screen only when a filtered array exists; an
								// empty or missing check list, a missing row or a null result all
								// fall through to the "no checks" message.
								if (filtered != null) {
									new ProtChecksFragment(checkRepository, filtered, R.string.btn_sales, itemRec).register();
									return;
								}
							}
						}
						Dialogs.showMessage(AppContext.getResourceString(R.string.e_nochecks));
					} catch (Exception e) {
						AppContext.logError(e);
					}
				}
			});
			Application.Screen.getActivity().findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectFilter(v);
				}
			});
			Application.Screen.getActivity().findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectFilter(v);
				}
			});
			Application.Screen.getActivity().findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectFilter(v);
				}
			});
		} catch (Exception e) {
			AppContext.logError(e);
		}
		// Runs after the wiring even when the wiring throws, since the exception is caught and
		// logged above.
		super.onViewCreated(v, savedInstanceState);
	}

	/**
	 * Resets filterLength, sets filterMode from the tapped button and redraws the filters. A view
	 * that is not one of the three buttons keeps the mode, but the list adapter is rebuilt in
	 * every case.
	 */
	public final void selectFilter(View v) {
		ListView list = (ListView) Application.Screen.getActivity().findViewById(R.id.list);
		switch(v.getId()) {
			case R.id.button1:
				filterMode = 1;
				filterLength = 0;
				refreshFilters();
				break;
			case R.id.button2:
				filterMode = 2;
				filterLength = 0;
				refreshFilters();
				break;
			case R.id.button3:
				filterMode = 3;
				filterLength = 0;
				refreshFilters();
				break;
		}
		list.setAdapter(new SalesAdapter());
	}

	/**
	 * Tab moves forward 2→1→3→2 and Shift+Tab moves back 2→3→1→2. With no filter open (mode 0 or
	 * -1), Tab opens filter 2 and Shift+Tab opens filter 3.
	 */
	void cycleFilter(boolean shift) {
		View button;
		if (false == shift) {
			switch (filterMode) {
				case 1:
					button = Application.Screen.getActivity().findViewById(R.id.button3);
					break;
				case 2:
					button = Application.Screen.getActivity().findViewById(R.id.button1);
					break;
				default:
					button = Application.Screen.getActivity().findViewById(R.id.button2);
					break;
			}
		} else {
			switch (filterMode) {
				case 1:
					button = Application.Screen.getActivity().findViewById(R.id.button2);
					break;
				case 3:
					button = Application.Screen.getActivity().findViewById(R.id.button1);
					break;
				default:
					button = Application.Screen.getActivity().findViewById(R.id.button3);
					break;
			}
		}
		selectFilter(button);
	}
}
