/*
 * Shows the goods held by a Basket as a list that can be browsed into groups, filtered by one
 * column at a time, sorted, or narrowed to a sell-by date. Every search runs on goodsSource, and
 * the list is then given a new GoodsAdapter built from that search's result; that is why each
 * search call below is followed by setAdapter. Opening a group pushes the id of the group being
 * left onto history, and onBack pops it. A pick stores the item id in pendingId and unregisters
 * the screen. onStop then passes the id to pickCallback, or to the current screen when there is no
 * callback.
 */
package com.PRIDATIA.SMPos;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A screen with two modes. The four-argument constructor browses goods, optionally allowing add
 * and edit. The callback constructor is standalone, and any click or long press on an item picks
 * it.
 */
final class GoodsListFragment extends Application.Screen {
    /**
     * The filter field that is open. Count is the last stop of the Tab cycle in onHardwareKey;
     * Sellby is never assigned, because onSellByClick sets None.
     */
    private enum FilterMode {
        None,
        Name,
        Code,
        Barcode,
        Count,
        Price,
        Sellby
    }
    
    // Constants.
    private final int pageStep = 5;
    private final int pageSize = (pageStep * 4);
    // Members.
    private Basket goodsSource;
    private String searchText;
    private boolean allowAdd;
    /**
     * Only one filter field is visible at a time; updateFilterButtons shows the field for this
     * mode and restores the buttons for all others.
     */
    private FilterMode filterMode = FilterMode.None;
    /**
     * Set by onKeyDown so the next updateFilterButtons skips the soft keyboard for hardware input;
     * updateFilterButtons clears it again at its end.
     */
    private boolean keyPressed = false;
    private boolean showSellBy = false;
    /**
     * Id of the picked item, read in onStop; 0 means no pick.
     */
    private int pendingId = 0;
    /**
     * Passed to search negated, so true means no group restriction flag; showGroupFilterDialog
     * also uses it to decide whether group 16 is offered.
     */
    private boolean showAllGroups = true;
    /**
     * 0 means no group filter, otherwise a group number 1..16 chosen in showGroupFilterDialog.
     */
    private int groupFilter = 0;//show all!
    private boolean standalone = false;
    /**
     * Id of the group whose contents are listed; item clicks on group rows replace it and onBack
     * restores it from history.
     */
    private int currentId = 0;
    private Dialogs.DialogCallback pickCallback = null;
    /**
     * Stack of Integer group ids, one pushed for each group entered; its size is the browsing
     * depth.
     */
    private ArrayList history = new ArrayList();

    /**
     * Runs an empty-text search for group id before any view exists, so the adapter built in
     * onViewCreated already lists that group.
     */
    GoodsListFragment(Basket goods, String search, boolean add, int id) {
        this.goodsSource = goods;
        this.currentId = id;
        this.goodsSource.search(null, 0, !showAllGroups, groupFilter, currentId, standalone);
        this.searchText = search;
        this.allowAdd = add;
        // Read-only mode wins over the caller: no add or edit entry is offered.
        if (AppContext.readOnly)
            this.allowAdd = false;
    }
    
    /**
     * currentId stays 0 here, so the first listing is for group 0; allowAdd is forced off, and
     * long presses pick instead of editing.
     */
    GoodsListFragment(Basket goods, String search, Dialogs.DialogCallback callback) { // Standalone mode.
        this.goodsSource = goods;
        this.standalone = true;
        this.goodsSource.search(null, 0, !showAllGroups, groupFilter, currentId, standalone);
        this.pickCallback = callback;
        this.searchText = search;
        this.allowAdd = false;
    }
    
    /**
     * Thin wrapper over the Basket's row adapter; it reads the result of the search made just
     * before it was created, so a new instance is needed after each search.
     */
    private class GoodsAdapter extends BaseAdapter {
    	Basket.ItemAdapter rows;
    	GoodsAdapter() {
            // Taken once at construction, so later searches are not seen until a new GoodsAdapter
            // is set.
            rows = GoodsListFragment.this.goodsSource.newAdapter();
    	}
    	
        @Override
        public int getCount() {
            return rows.getCount();
        }

        @Override
        public Object getItem(int i) {
            return rows.getItem(i);
        }

        @Override
        public long getItemId(int i) {
            return rows.getItemId(i);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled, so every field below is set again for each item, and the sell-by
            // column is set up only when a view is first inflated.
            View v = view;
            if (v == null) {
                v = Application.Screen.getActivity().getLayoutInflater().inflate(
                    R.layout.goodsinfo_item, viewGroup, false);
                // showSellBy is fixed in onViewCreated before the first adapter exists, so every
                // inflated row gets the same layout; the name column gains 5 weight to match the
                // header change there.
                if (showSellBy) {
	                v.findViewById(R.id.tvSellBy).setVisibility(View.VISIBLE);
	                TableRow.LayoutParams lp = (TableRow.LayoutParams) v.findViewById(R.id.tvName).
	                    getLayoutParams();
	                lp.weight += 5;
                }
            }
            Basket.ItemRecord item = (Basket.ItemRecord)getItem(i);
            // Bit 0 of flags marks a group; group rows get the themed group color (black if the
            // theme lacks it) and show no price or count.
            boolean isGroup = (item.flags & 1) != 0; // group row
            
            int backColor = -1;
            if (isGroup) {
                int[] attrs = new int[] { R.attr.color_goods_group };
                TypedArray ta = Application.Screen.getActivity().obtainStyledAttributes(attrs);
                backColor = ta.getColor(0, Application.Screen.getActivityResources().getColor(R.color.black));
                ta.recycle();
            }
        	// A recycled view may come from a group row, so plain rows must drop its background.
        	if (backColor != -1)
        		v.setBackgroundColor(backColor);
        	else
        		v.setBackground(null);
        	
            long code = item.code;
            TextView tv = (TextView) v.findViewById(R.id.tvBarCode);
            // A code of 0 or less shows as blank rather than "0".
            if (code > 0)
                tv.setText(String.valueOf(item.code));
            else
                tv.setText(null);
            tv = (TextView) v.findViewById(R.id.tvName);
            tv.setText(String.valueOf(item.name));
            if (AppContext.twoStringName)
                tv.setMaxLines(2);
            tv = (TextView) v.findViewById(R.id.tvLocalCode);
            tv.setText(String.valueOf(item.id));
            if (showSellBy) {
	            tv = (TextView) v.findViewById(R.id.tvSellBy);
	            int days = item.sellByDays;
	            if (days > 0) {
	            	long sb = StringUtils.daysToMillis(days);
		            tv.setText(StringUtils.formatDate(sb));
		            // Highlights dates that are past or fall within the next three days; 3 * 24 *
		            // 60 * 60 * 1000 is 259,200,000 ms, which still fits in an int.
		            if (sb < System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000) {
	                    int[] attrs = new int[] { R.attr.color_back_checks_reject };
	                    TypedArray ta = Application.Screen.getActivity().obtainStyledAttributes(attrs);
	                    int color = ta.getColor(0, Application.Screen.
                            getActivityResources().getColor(R.color.red));
	                    ta.recycle();
	                    // The first time a date is colored, the view's normal text color is saved
	                    // in selectedRow so that recycled rows with later dates can be set back to
	                    // it.
	                    if (!sellByColored) {
	                    	selectedRow = tv.getCurrentTextColor();
	                    	sellByColored = true;
	                    }
		            	tv.setTextColor(color);
		            } else {
		                // Until any row has been colored, nothing needs restoring, so the text
		                // color is left alone.
		                if (sellByColored)
		                	tv.setTextColor(selectedRow);
		            }
	            } else
	            	tv.setText("");
            }
            // Only plain items have a stock and counter to show; for group rows both cells are
            // cleared, since recycled views may still hold values.
            if ((item.flags & 1) == 0) {//not group
	            tv = (TextView) v.findViewById(R.id.tvPrice);
	            tv.setText(StringUtils.formatMoney(item.stock));
	            tv = (TextView) v.findViewById(R.id.tvCount);
	            tv.setText(StringUtils.formatQuantity(item.counter));
            } else {
            	((TextView) v.findViewById(R.id.tvPrice)).setText(null);
            	((TextView) v.findViewById(R.id.tvCount)).setText(null);
            }
            
            return v;
        }
        /**
         * Saved normal sell-by text color; valid only once sellByColored is true.
         */
        private int selectedRow;
        private boolean sellByColored = false;
    }

    /**
     * Runs a search for one filter column each time its field changes; column is the value passed
     * to search (0 code, 1 name, 2 barcode, 3 count, 4 price).
     */
    private final class FilterTextWatcher implements TextWatcher {        
        FilterTextWatcher(int col) { column = col; }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
        		int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
            		int count) { }
		@Override
		public void afterTextChanged(Editable s) {
			try {
				// Kept so the editor's done action can tell an empty field (close the filter) from
				// a filled one (just hide the keyboard).
				filterLength = s.length();
				boolean ok = goodsSource.search(s.toString(), column, !showAllGroups, groupFilter, currentId, standalone);
				// Example: "ab" matches but "abx" matches nothing, so the x is removed; that edit
				// runs this watcher again with "ab", which searches and sets the adapter. A failed
				// search on empty text still falls through to setAdapter.
				if (!ok && filterLength > 0) { // Last character query make empty. So, do not allow this.
					MainController.dismissScreen();
					s.delete(filterLength - 1, filterLength);
				} else {
					// Rebuilds the adapter so the list shows the new search result.
					ListView goods = (ListView)GoodsListFragment.super.getScreenView().findViewById(R.id.list);
                    goods.setAdapter(new GoodsAdapter());
				}
			} catch (Exception ex) {
                Dialogs.showErrorFromException(ex);
            }
		}        
        int column;
    }
    
    @Override
    void onBack() {
    	try {
            // With entries on history, back leaves the current group instead of the screen; the
            // filter is closed first so its text does not narrow the parent's listing.
            int csz = history.size();
            if (csz > 0) {
            	filterMode = FilterMode.None;
                updateFilterButtons();
	            // The pop and the search use the same id, so currentId and the listing stay in
	            // step.
	            currentId = ((Integer) history.remove(csz - 1)).intValue();
                goodsSource.search(null, 0, !showAllGroups, groupFilter, currentId, standalone);    	            	
                ListView goods = (ListView)GoodsListFragment.super.getScreenView().findViewById(R.id.list);
                goods.setAdapter(new GoodsAdapter());
	        } else
	            super.onBack();
    	} catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
    	}
    }
    
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.goodsinfo, container, false);        
        return fragment;
    }
    
    @Override
    boolean onDeleteKey() { return false; }
    
    private int filterLength = 0;
    
    @Override
    boolean onKeyDown(int keyCode, KeyEvent event) {
        // F3 jumps to the name filter and Tab moves between filters; both set keyPressed first so
        // no soft keyboard is shown, and both are consumed.
        if (keyCode == KeyEvent.KEYCODE_F3 || keyCode == KeyEvent.KEYCODE_TAB) {
            keyPressed = true;
            if (keyCode == KeyEvent.KEYCODE_F3)
                onFilterButtonClick(super.getScreenView().findViewById(R.id.button_name));
            if (keyCode == KeyEvent.KEYCODE_TAB)
                onHardwareKey(event.isShiftPressed());
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Tab order going forward is Name, Price, Barcode, Code, Count; Shift+Tab (back true) walks it
     * in reverse. Count forward and Name backward have no next field and do nothing, as does mode
     * None.
     */
    void onHardwareKey(boolean back) {
    	View v = null;
        if (!back)
            switch (filterMode) {
            case None: return;
            case Name: v = super.getScreenView().findViewById(R.id.button_price); break;
            case Price: v = super.getScreenView().findViewById(R.id.button_barcode); break;
            case Barcode: v = super.getScreenView().findViewById(R.id.button_code); break;
            case Code: v = super.getScreenView().findViewById(R.id.button_count); break;
            }
        else
            switch (filterMode) {
            case None: return;
            case Name: return;
            case Price: v = super.getScreenView().findViewById(R.id.button_name); break;
            case Barcode: v = super.getScreenView().findViewById(R.id.button_price); break;
            case Code: v = super.getScreenView().findViewById(R.id.button_barcode); break;
            case Count: v = super.getScreenView().findViewById(R.id.button_code); break;
            }
        if (v != null)
        	onFilterButtonClick(v);
    }
    /**
     * The sell-by column is sized before the list gets its first adapter, because rows read
     * showSellBy only when inflated.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
    	try {// show sell by button only when wide enough
    		DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
	    	String txt = StringUtils.formatDate(System.currentTimeMillis());
	    	TextView tv = (TextView) view.findViewById(R.id.button_sellby);
	    	Paint p = tv.getPaint();
	    	Rect r = new Rect();
	    	p.getTextBounds(txt, 0, txt.length(), r);
	    	// Compound assignment truncates back to int: a 100-pixel date width becomes 130.
	    	r.right *= 1.3;
	    	
	    	// The screen must be more than five times the padded date width: with r.right 130, 650
	    	// pixels or fewer keep the column hidden and 651 or more show it. Any failure here
	    	// leaves showSellBy false.
	    	if (dm.widthPixels * 5 > r.right * 25) {
    	    	showSellBy = true;
    	    	view.findViewById(R.id.fl_button_sellby).setVisibility(View.VISIBLE);
    	    	FrameLayout fl = (FrameLayout) view.findViewById(R.id.fl_button_name);
    	    	TableRow.LayoutParams lp = (TableRow.LayoutParams) fl.getLayoutParams();
    	    	lp.weight += 5;
	    	} else
	    		showSellBy = false;
    	} catch (Exception ex) {
    	}
        try {
	        // The rest of the wiring stays inside one try, so an error logs and stops the
	        // remaining listeners from being attached, but base onViewCreated still runs.
	        final ListView goods = (ListView)view.findViewById(R.id.list);
	        goods.setAdapter(new GoodsAdapter());
	        
	        goods.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {			
				@Override
				public boolean onItemLongClick(AdapterView parent, View view,
						int position, long id) {
					try {
						// Returning true with no action keeps a read-only long press from also
						// firing as a click.
						if (AppContext.readOnly)
							return true;
						onItemLongPress((Basket.ItemRecord) parent.getItemAtPosition((int)id));
					} catch (Exception ex) {
						AppContext.logError(ex);
					}
					return true;
				}
			});
	        goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view,
						int position, long id) {
                    try {
                        Basket.ItemRecord item = (Basket.ItemRecord) parent.getItemAtPosition((int) id);
                        // Entering a group pushes the group being left and then makes item.id
                        // current, after a search for the new group; onBack undoes exactly this
                        // pair.
                        if ((item.flags & 1) != 0) {
                        	filterMode = FilterMode.None;
                            updateFilterButtons();
	                        // Navigate to group.
	                        goodsSource.search(null, 0, !showAllGroups, groupFilter, item.id, standalone);
	                        history.add(Integer.valueOf(currentId));
	                        currentId = item.id;
	                        ListView goods = (ListView)GoodsListFragment.super.getScreenView().findViewById(R.id.list);
	                        goods.setAdapter(new GoodsAdapter());
                        }
                        else {
                        	// The pick is not delivered here. Unregistering the screen leads to
                        	// onStop, which hands pendingId to the callback or to the current
                        	// screen.
                        	pendingId = item.id;
                        	GoodsListFragment.super.unregister();
                        }
                    } catch (Exception ex) {
                        AppContext.logError(ex);
                    }
				}
			});
	        
	        // Filter buttons.
	        view.findViewById(R.id.button_name).setOnClickListener(new View.OnClickListener() {
	        	@Override
                public void onClick(View view) {
                    onFilterButtonClick(view);
                }
	        });
	        view.findViewById(R.id.button_code).setOnClickListener(new View.OnClickListener() {
	        	@Override
                public void onClick(View view) {
                    onFilterButtonClick(view);
                }
	        });
	        view.findViewById(R.id.button_barcode).setOnClickListener(new View.OnClickListener() {
	        	@Override
                public void onClick(View view) {onFilterButtonClick(view);
                }
	        });
	        view.findViewById(R.id.button_count).setOnClickListener(new View.OnClickListener() {
	        	@Override
                public void onClick(View view) {
                    onFilterButtonClick(view);
                }
	        });
	        view.findViewById(R.id.button_price).setOnClickListener(new View.OnClickListener() {
	        	@Override
                public void onClick(View view) {
                    onFilterButtonClick(view);
                }
	        });
	        view.findViewById(R.id.button_sellby).setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View view) {
                    onSellByClick();
                }
            });
	        // Header buttons.
	        
	        view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					try {
						PopupMenu pm = new PopupMenu(Application.Screen.getActivity(),
                            GoodsListFragment.super.getScreenView().findViewById(R.id.header_logo));
					    
	                    pm.inflate(R.menu.goods_menu);
	                    
	                    Menu menu = pm.getMenu();
	                    // Help is removed from the inflated menu and re-added only when not
	                    // read-only, which also moves it to the end.
	                    menu.removeItem(R.id.menu_help);
	                    // The group filter entry appears only when the session manager has
	                    // entries, since the dialog lists groups from its flags.
	                    if (AppContext.sessionManager.size() > 0)
	                    	menu.add(0, R.id.button3, 0, R.string.menu_group_filter);
	                    // Adding needs allowAdd and either unrestricted mode or admin mode, the
	                    // same rule onItemLongPress applies to editing.
	                    if (allowAdd && (!AppContext.restrictedMode || SettingsFragment.adminMode))
	                        menu.add(0, R.id.button1, 0, R.string.menu_addArt);
	                    if (!AppContext.readOnly)
	                    	menu.add(0, R.id.menu_help, 0, R.string.menu_help);
					                  
					    pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	                        @Override
	                        public boolean onMenuItemClick(MenuItem item) {
                                return onMenuItemSelected(item);
                            }
					    });
					    
					    pm.show(); // Showing the popup menu.
					} catch (Exception ex) {
						Dialogs.showErrorFromException(ex);
					}
				}
			});
	        view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
		    		try {
		            	if (AppContext.readOnly)
		            		return;
		    			new ProtocolDialog(
                            ProtocolDialog.Screen.GOODS_SELECT,
                            ((TextView)GoodsListFragment.super.getScreenView().findViewById(R.id.header_txt)).
                                getText());
		        	} catch (Exception ex) {
		        		Dialogs.showErrorFromException(ex);
		        	}	        		
	        	}
	        });
	        
	        // Shows the search text handed to the constructor; it is not used for filtering.
	        TextView tv = (TextView)view.findViewById(R.id.header_txt_go);
	        tv.setText(searchText);
	        view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                // Closes without setting pendingId, so onStop delivers nothing.
	                GoodsListFragment.super.unregister();
	            }
	        });
	        view.requestFocus();
        } catch (Exception ex) {
        	AppContext.logError(ex);
        }
        super.onViewCreated(view, savedInstanceState);        
    }
    @Override
    public final void onStop() {
    	// pendingId 0 means nothing was picked, so an item with id 0 can never be delivered. The
    	// pick is delivered before the base onStop runs.
    	if (pendingId != 0) {
    		if (pickCallback != null) {
    			pickCallback.primaryValue = pendingId;
    			pickCallback.onButton1();
    		} else
    			AppContext.currentScreen.onMenu(pendingId);
    	}
        super.onStop();
    }
    
    /**
     * In standalone mode a long press picks like a click. Otherwise it opens the edit flow when
     * adding is allowed, which reloads and scrolls to the item when it finishes, or else an action
     * dialog for the item.
     */
    private void onItemLongPress(Basket.ItemRecord item) {
        if (standalone) {
        	pendingId = item.id;
        	super.unregister();
        } else
            if (allowAdd && (!AppContext.restrictedMode || SettingsFragment.adminMode))
                ActionGate.updateItem(item, new Runnable() {
                	@Override
                	public void run() {
                		refreshAndSelect(item.id);
                	}
                });
            else
                new ItemActionDialog(item).register();
    }
    
    /**
     * Builds two parallel lists, ids and labels, so the dialog's chosen index maps back to a group
     * number.
     */
    private void showGroupFilterDialog() {
        final ArrayList ids = new ArrayList();
        ArrayList groups = new ArrayList();
        // "All" is offered only while a filter is active, and always first. Example: groupFilter 3
        // with flags used at slots 0 and 4 gives ids [0, 1, 5] and labels [all, "1", "5"]; picking
        // index 2 sets groupFilter 5.
        if (groupFilter != 0) {
        	ids.add(Integer.valueOf(0));
        	groups.add(AppContext.getResourceString(R.string.menu_group_all));
        }
        boolean[] flags = AppContext.sessionManager.flagsUsed();
        // Assumes flagsUsed returns at least 16 entries; slot i is group i + 1, and slot 15 is
        // listed only while showAllGroups is true.
        for (int i = 0; i < 16; i++)
        	if (flags[i] && (i != 15 || showAllGroups)) {
        		ids.add(Integer.valueOf(i + 1));
        		groups.add(String.format("%d", i + 1));
        	}
        // With no groups and no active filter there is nothing to choose, so no dialog opens.
        if (groups.size() == 0)
        	return;
        String[] txtItems = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++)
        	txtItems[i] = (String) groups.get(i);
    	Dialogs.showListDialog(AppContext.getResourceString(R.string.menu_group_filter), txtItems,
            new Dialogs.DialogCallback() {
                @Override
                void onButton1() {
                    try {
                        // primaryValue holds the chosen list index as a Long. It is mapped through ids,
                        // never used as a group id itself.
                        groupFilter = ((Integer)ids.get((int) ((Long) primaryValue).longValue())).intValue();
                        goodsSource.search(null, 0, !showAllGroups, groupFilter, currentId, standalone);
                        filterMode = FilterMode.None;
                        updateFilterButtons();
                        GoodsAdapter adapter = new GoodsAdapter();
                        ListView goods =
                            (ListView) GoodsListFragment.super.getScreenView().findViewById(R.id.list);
                        goods.setAdapter(adapter);
                    } catch (Exception ex) {
                        AppContext.logError(ex);
                    }
                }
            });
    }
    
    /**
     * Only the sort cases set adapter, since sortActive reorders the current result in place and
     * needs a new GoodsAdapter; the other actions refresh the list themselves. It always returns
     * false.
     */
    private final boolean onMenuItemSelected(MenuItem item) {
    	try {
	    	GoodsAdapter adapter = null;
	    	ListView goods = (ListView)GoodsListFragment.super.getScreenView().findViewById(R.id.list);
            AppContext.logDebug("" + item.getItemId());
	        switch (item.getItemId()) {
	        case R.id.button1: openSearch(); break;
	        case R.id.button2: resetFilters(); break;
            case R.id.button3: showGroupFilterDialog(); break;
	        
	        // Sort orders: even descending, odd ascending.
	        case R.id.sortu_LC: goodsSource.sortActive(1); adapter = new GoodsAdapter(); break;
	        case R.id.sortd_LC: goodsSource.sortActive(0); adapter = new GoodsAdapter(); break;
	        case R.id.sortu_Name: goodsSource.sortActive(3); adapter = new GoodsAdapter(); break;
	        case R.id.sortd_Name: goodsSource.sortActive(2); adapter = new GoodsAdapter(); break;
	        case R.id.sortu_BC: goodsSource.sortActive(5); adapter = new GoodsAdapter(); break;
	        case R.id.sortd_BC: goodsSource.sortActive(4); adapter = new GoodsAdapter(); break;
	        case R.id.sortu_Count: goodsSource.sortActive(7); adapter = new GoodsAdapter(); break;
	        case R.id.sortd_Count: goodsSource.sortActive(6); adapter = new GoodsAdapter(); break;
	        case R.id.sortu_Price: goodsSource.sortActive(9); adapter = new GoodsAdapter(); break;
	        case R.id.sortd_Price: goodsSource.sortActive(8); adapter = new GoodsAdapter(); break;
	        case R.id.menu_help:
	            new ProtocolDialog(
	                ((TextView)GoodsListFragment.super.getScreenView().findViewById(R.id.header_txt)).getText());
	        }
            if (adapter != null)
                goods.setAdapter(adapter);
    	} catch (Exception ex) {
            AppContext.logError(ex);
        }
    	return false;
	}
    
    /**
     * Starts the add-item flow with the current group as its place; after the add, the list is
     * reloaded and scrolled to the new item's id.
     */
    private final void openSearch() {
        Basket.ItemRecord item = new Basket.ItemRecord();
        item.currentId = currentId;
        ActionGate.addItem(item, new Runnable() {
        	@Override
        	public void run() {
        		refreshAndSelect(item.id);
            }
        });
    }
    
    /**
     * Clears group filter and column filter together, then relists the current group without text.
     */
    private final void resetFilters() {
    	showAllGroups = true;
    	groupFilter = 0;
        goodsSource.search(null, 0, !showAllGroups, groupFilter, currentId, standalone);
	    filterMode = FilterMode.None;
	    updateFilterButtons();
	    GoodsAdapter adapter = new GoodsAdapter();
	    ListView listView = (ListView) GoodsListFragment.super.getScreenView().findViewById(R.id.list);
	    listView.setAdapter(adapter);
    }
    
    /**
     * Reloads the current group without filter text so a just-added or edited item is not hidden
     * by an old filter. If positionOf returns a negative value the item is not in this listing and
     * the scroll is skipped.
     */
    private final void refreshAndSelect(int id) {
    	goodsSource.search(null, 0, !showAllGroups, groupFilter, currentId, standalone);
	    filterMode = FilterMode.None;
	    updateFilterButtons();
	    ListView listView = (ListView) GoodsListFragment.super.getScreenView().findViewById(R.id.list);
	    GoodsAdapter adapter = new GoodsAdapter();
	    listView.setAdapter(adapter);
	    int n = adapter.rows.positionOf(id);
	    if (n < 0)
	    	return;
	    listView.setSelection(n);
    }
    
    /**
     * Sell-by searches use column 5. Cancel (onButton0) searches with no text. OK (onButton1) searches with the
     * chosen date and, when nothing matches, shows a message and leaves the list as it was.
     */
    private final void onSellByClick() {
    	try {
	    	filterMode = FilterMode.None;
            filterLength = 0;
            updateFilterButtons();
            Dialogs.promptDate(AppContext.getResourceString(R.string.sell_by),
            		new Dialogs.DialogCallback() {
    			{
    				// dialog starts three days ahead
    				primaryValue = System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 3;
    			}
    			@Override
    			void onButton0() {
    				try {    			        
    			        // Cancel searches column 5 with null text, so no sell-by date narrows the
    			        // list.
    			        goodsSource.search(null, 5,
    			        	!showAllGroups,
    			            groupFilter, currentId, standalone);
	                    ListView goods = (ListView)GoodsListFragment.super.getScreenView().
                            findViewById(R.id.list);
                        goods.setAdapter(new GoodsAdapter());
    				} catch (Exception ex) {
		                Dialogs.showErrorFromException(ex);
		            }    				
    			}
    			@Override
    			void onButton1() {
    				try {
    			        // The chosen date goes to search as its millisecond value in decimal text.
    			        boolean ep = goodsSource.search(String.valueOf(primaryValue),
    			        	5,
    			        	!showAllGroups, groupFilter, currentId, standalone);
    			        if (!ep) {
							Dialogs.showMessage(AppContext.
                                getResourceString(R.string.good_not_found));
							return;
						}
	                    ListView goods = (ListView)GoodsListFragment.super.getScreenView().
                            findViewById(R.id.list);
                        goods.setAdapter(new GoodsAdapter());
    				} catch (Exception ex) {
		                Dialogs.showErrorFromException(ex);
		            }
    			}    			
            });
    	} catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }            
    }
    
    /**
     * Switching columns resets filterLength and shows the new field; an unknown id changes no
     * mode, but the list is still rebuilt from the current result.
     */
    private final void onFilterButtonClick(View v) {
    	try {
	        switch (v.getId()) {
	        case R.id.button_name: filterMode = FilterMode.Name; filterLength = 0; updateFilterButtons(); break;
	        case R.id.button_code: filterMode = FilterMode.Code; filterLength = 0; updateFilterButtons(); break;
	        case R.id.button_barcode: filterMode = FilterMode.Barcode; filterLength = 0; updateFilterButtons(); break;
	        case R.id.button_price: filterMode = FilterMode.Price; filterLength = 0; updateFilterButtons(); break;
	        case R.id.button_count: filterMode = FilterMode.Count; filterLength = 0; updateFilterButtons(); break;
	        }
	        // The adapter is replaced even when the mode did not change, so the list reflects
	        // whatever search the field clearing last triggered.
	        ListView listView = (ListView) GoodsListFragment.super.getScreenView().findViewById(R.id.list);
		    GoodsAdapter adapter = new GoodsAdapter();
		    listView.setAdapter(adapter);
    	} catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }
    
    /**
     * The watcher last attached to each filter field, indexed by column 0..4.
     */
    private final FilterTextWatcher[] watchers = new FilterTextWatcher[5];
    
    /**
     * Each field keeps at most one watcher from here; without removing the old one, every reopen
     * of a filter would add another watcher and run another search per keystroke.
     */
    private void attachWatcher(EditText tv, int col) {
        if (watchers[col] != null)
            tv.removeTextChangedListener(watchers[col]);
        watchers[col] = new FilterTextWatcher(col);
        tv.addTextChangedListener(watchers[col]);
    }
    
    /**
     * Resets all five filter fields to hidden and empty, then opens only the field for filterMode;
     * every path that changes filterMode calls this afterwards.
     */
    private final void updateFilterButtons() {
    	try {
	        View parent = super.getScreenView();
	        parent.findViewById(R.id.button_name).setVisibility(View.VISIBLE);
	        parent.findViewById(R.id.button_code).setVisibility(View.VISIBLE);
	        parent.findViewById(R.id.button_barcode).setVisibility(View.VISIBLE);
	        parent.findViewById(R.id.button_count).setVisibility(View.VISIBLE);
	        parent.findViewById(R.id.button_price).setVisibility(View.VISIBLE);
	        parent.findViewById(R.id.filter_name).setVisibility(View.INVISIBLE);
	        parent.findViewById(R.id.filter_code).setVisibility(View.INVISIBLE);
	        parent.findViewById(R.id.filter_barcode).setVisibility(View.INVISIBLE);
	        parent.findViewById(R.id.filter_count).setVisibility(View.INVISIBLE);
	        // Clearing a field that already has a watcher runs that watcher, which searches its
	        // column with empty text before the next field is opened.
	        parent.findViewById(R.id.filter_price).setVisibility(View.INVISIBLE);
	        ((EditText)(parent.findViewById(R.id.filter_name))).setText("");
	        ((EditText)(parent.findViewById(R.id.filter_code))).setText("");
	        ((EditText)(parent.findViewById(R.id.filter_barcode))).setText("");
	        ((EditText)(parent.findViewById(R.id.filter_count))).setText("");
	        ((EditText)(parent.findViewById(R.id.filter_price))).setText("");
	        // The five cases differ only in their views and the column passed to attachWatcher:
	        // Code 0, Name 1, Barcode 2, Count 3, Price 4.
	        switch (filterMode) {
	        case None: break;
	        case Name: {
	            parent.findViewById(R.id.button_name).setVisibility(View.INVISIBLE);
	            final EditText tv = (EditText)parent.findViewById(R.id.filter_name);
	            tv.setVisibility(View.VISIBLE);
	            tv.requestFocus();
	            final InputMethodManager imm = (InputMethodManager) Application.Screen.getActivity().getSystemService(
	                Context.INPUT_METHOD_SERVICE);
	            // Hardware F3 or Tab input skips the soft keyboard; touch opens it.
	            if (!keyPressed)
	            	imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT);
	            
	            tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        try {
                            // A null event comes from the soft keyboard's action key; for hardware
                            // keys only the down event acts, so one press does not act twice.
                            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
                                // Done on an empty field closes the filter and brings the button
                                // back; with text, only the keyboard hides and the filter stays.
                                if (filterLength == 0) {
                                    filterMode = FilterMode.None;
                                    updateFilterButtons();
                                }
                            }
	            	    } catch (Exception ex) {
	                        Dialogs.showErrorFromException(ex);
	                    }
                        return true;
                    }
	            });
	            // Name field searches column 1.
	            attachWatcher(tv, 1);
	        } break;
	        case Code: {
	             parent.findViewById(R.id.button_code).setVisibility(View.INVISIBLE);
	            final EditText tv = (EditText)parent.findViewById(R.id.filter_code);
	            tv.setVisibility(View.VISIBLE);
	            tv.requestFocus();
	            final InputMethodManager imm = (InputMethodManager) Application.Screen.getActivity().getSystemService(
	                Context.INPUT_METHOD_SERVICE);
	            if (!keyPressed)
	            	imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT);
	            
	            tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        try {
                            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
                                if (filterLength == 0) {
                                    filterMode = FilterMode.None;
                                    updateFilterButtons();
                                }
                            }
	            	    } catch (Exception ex) {
                            Dialogs.showErrorFromException(ex);
                        }
                        return true;
                    }
	            });
	            // Code field searches column 0.
	            attachWatcher(tv, 0);
	        } break;
	        case Barcode: {
	            parent.findViewById(R.id.button_barcode).setVisibility(View.INVISIBLE);
	            final EditText tv = (EditText)parent.findViewById(R.id.filter_barcode);
	            tv.setVisibility(View.VISIBLE);
	            tv.requestFocus();
	            final InputMethodManager imm = (InputMethodManager) Application.Screen.getActivity().getSystemService(
	                Context.INPUT_METHOD_SERVICE);
	            if (!keyPressed)
	            	imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT);
	            tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        try {
                            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
                                if (filterLength == 0) {
                                    filterMode = FilterMode.None;
                                    updateFilterButtons();
                                }
                            }
                        } catch (Exception ex) {
                            Dialogs.showErrorFromException(ex);
                        }
                        return true;
                    }
                });
	            // Barcode field searches column 2.
	            attachWatcher(tv, 2);
	        } break;
	        case Count: {
	            parent.findViewById(R.id.button_count).setVisibility(View.INVISIBLE);
	            final EditText tv = (EditText)parent.findViewById(R.id.filter_count);
	            tv.setVisibility(View.VISIBLE);
	            tv.requestFocus();
	            final InputMethodManager imm = (InputMethodManager) Application.Screen.getActivity().getSystemService(
	                Context.INPUT_METHOD_SERVICE);
	            if (!keyPressed)
	            	imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT);
	            tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        try {
                            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
                                if (filterLength == 0) {
                                    filterMode = FilterMode.None;
                                    updateFilterButtons();
                                }
                            }
                        } catch (Exception ex) {
                            Dialogs.showErrorFromException(ex);
                        }
                        return true;
                    }
                });
	            // Count field searches column 3.
	            attachWatcher(tv, 3);
	        } break;
	        case Price: {
	            parent.findViewById(R.id.button_price).setVisibility(View.INVISIBLE);
	            final EditText tv = (EditText)parent.findViewById(R.id.filter_price);
	            tv.setVisibility(View.VISIBLE);
	            tv.requestFocus();
	            final InputMethodManager imm = (InputMethodManager) Application.Screen.getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
	            if (!keyPressed)
	            	imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT);
	            tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        try {
                            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
                                if (filterLength == 0) {
                                    filterMode = FilterMode.None;
                                    updateFilterButtons();
                                }
                            }
                        } catch (Exception ex) {
                            Dialogs.showErrorFromException(ex);
                        }
                        return true;
                    }
                });
	            // Price field searches column 4.
	            attachWatcher(tv, 4);
	        } break;
	        }
	        // Cleared on every call, so the hardware-key hint covers only the update that followed
	        // the key press.
	        keyPressed = false;
    	} catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }
}
