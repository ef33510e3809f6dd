/*
 * Shows the check references of one protocol as a list, with an optional panel for a single goods
 * record above it. onViewCreated binds the header buttons and the list. ChecksAdapter draws each
 * row, looking up amounts through protocol.findBarcode. Tapping a row opens a ProtocolDataFragment
 * for that CheckRef, while the go button unregisters this screen.
 */
package com.PRIDATIA.SMPos;

import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.GregorianCalendar;

final class ProtChecksFragment extends Application.Screen {
	private int titleRes;
	/**
	 * Source of barcode amounts for each row, and the protocol handed on to ProtocolDataFragment.
	 */
	private CacheSyncer protocol;
	/**
	 * Backing array for ChecksAdapter; list positions index straight into it, both for drawing
	 * rows and for the item click.
	 */
	private CacheSyncer.CheckRef[] items;
	/**
	 * When null, the goods panel is hidden instead of showing a name and local code.
	 */
	private Basket.ItemRecord goodsInfo;

	ProtChecksFragment(final CacheSyncer iStwProtocol, final CacheSyncer.CheckRef[] iStwItems, int iStwTitleRes, Basket.ItemRecord iStwGoodsInfo) {
		titleRes = iStwTitleRes;
		this.protocol = iStwProtocol;
		this.items = iStwItems;
		this.goodsInfo = iStwGoodsInfo;
	}
	
	@Override public final View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.prot_checks, container, false);
    }
    @Override public final void onViewCreated(View v, Bundle savedInstanceState) {	
    	try {
    		if (goodsInfo == null)
    			v.findViewById(R.id.ll_goodsinfo).setVisibility(View.GONE);
    		else {
    			((TextView)v.findViewById(R.id.pdvName)).setText(String.valueOf(goodsInfo.name));
    			((TextView)v.findViewById(R.id.pdvLocalCode)).setText(String.valueOf(goodsInfo.localCode));
    		}
    		
    		((TextView)v.findViewById(R.id.header_txt_go)).setText(titleRes);
    		v.findViewById(R.id.header_btn_go).setOnClickListener(new OnClickListener() {
   				@Override public void onClick(View tmpView) {
   					unregister();
   				}	
    		});
    		
    		// The logo and header button both read the header_txt text at click time, not when the
    		// listener is set.
    		v.findViewById(R.id.header_logo).setOnClickListener(new OnClickListener() {
    			@Override public void onClick(View iStw) {
    				try {
    					new ProtocolDialog(((TextView)getScreenView().findViewById(R.id.header_txt)).getText());
    				} catch (Exception e) {Dialogs.showErrorFromException(e);}
    			}
    		});
    		
    		v.findViewById(R.id.header_btn).setOnClickListener(new OnClickListener() {
   				@Override public void onClick(View v) {
   					try {
   						new ProtocolDialog(ProtocolDialog.Screen.PROTOCOL_CHECKS, ((TextView)getScreenView().findViewById(R.id.header_txt)).getText());
   					} catch (Exception e) {Dialogs.showErrorFromException(e);}
   				}
    		});
    		
    		final ListView rootView = (ListView)v.findViewById(R.id.protlist);
            rootView.setAdapter(new ChecksAdapter());
            rootView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            	@Override public void onItemClick(AdapterView parent, View view, int position, long id) {
            		try {
            			final ProtocolDataFragment protData = new ProtocolDataFragment(protocol, items[position], R.string.btn_checks);
            			protData.register();
            		} catch (Exception e) {AppContext.logError(e);}
            	}
            });
    	} catch (final Exception e) {
    		AppContext.logError(e);
    	}	
    	// Sits outside the try, so the base setup runs even when binding the views fails part way.
    	super.onViewCreated(v, savedInstanceState);
    }
	
	private final class ChecksAdapter extends BaseAdapter {
		
		// large sample value used to measure the widest amount text
		long startTime = (new GregorianCalendar(2016, 12, 26, 22, 33, 44)).getTimeInMillis();

		@Override public final CacheSyncer.CheckRef getItem(int i) {return items[i];}
		@Override public final long getItemId(int arg0) {return arg0;}
		@Override public final int getCount() {return items.length;}
        
        @Override
        public final View getView(final int index, View view, final ViewGroup vg) {
        	
        	try {
        		boolean oversizedElement = false;
        		if (view == null)
        			view = getActivity().getLayoutInflater().inflate(R.layout.prot_checks_item, vg, false);
        		
        		CacheSyncer.CheckRef item = getItem(index);
        		int iStrWidth_max_tv1 = 0;
        		
        		// A recycled row may still carry a colour from an earlier state, so state 0 clears
        		// the background explicitly.
        		switch (item.state) {
        		case 0:	//normal state
        			LinearLayout ll = (LinearLayout) view.findViewById(R.id.check_ll);
					ll.setBackground(null);
					break;
				case 1:	//'Declined'
	        		// Get color depending on theme
	        		TypedArray array = getActivity().obtainStyledAttributes(new int[] {R.attr.color_back_checks_reject});
	        	    // Falls back to black when the current theme does not define the attribute.
	        	    int iColorText = array.getColor(0, getActivityResources().getColor(R.color.black));
	        	    array.recycle();

	        	    LinearLayout ll_checks_item = (LinearLayout)view.findViewById(R.id.check_ll);
	        	    ll_checks_item.setBackgroundColor(iColorText);
					break;
				default:	//other states
	        		array = getActivity().obtainStyledAttributes(new int[] {R.attr.color_back_checks_other});
	        	    iColorText = array.getColor(0, getActivityResources().getColor(R.color.black));
	        	    array.recycle();

	        	    ll_checks_item = (LinearLayout)view.findViewById(R.id.check_ll);
	        	    ll_checks_item.setBackgroundColor(iColorText);
					break;
        		}
        		
        		//is content wider than prot_item_tv1?
        		try {
        			// Any failure while measuring leaves oversizedElement false, so the row uses
        			// formatMoney.
        			TextView tv1= (TextView) view.findViewById(R.id.prot_item_tv1);
        			final Rect bounds = new Rect();
        			
        			// The same sample value is measured for every row, so all rows get the same
        			// format choice.
        			final String amount = StringUtils.formatMoney(startTime);
        			
        			Paint textPaint = tv1.getPaint();
        			textPaint.getTextBounds(amount,0,amount.length(),bounds);
        			// The width limit is two fifths of the screen width minus the view's
        			// horizontal padding, with integer division first. On a 1080 px screen with 16
        			// px padding on each side, 1080/5*2 = 432, minus 32 gives 400. Ninety percent
        			// of that is 360, so a sample wider than 360 px switches the row to
        			// formatAmountAlt.
        			iStrWidth_max_tv1 = getActivity().getResources().getDisplayMetrics().widthPixels/5*2 - 
        					(tv1.getPaddingLeft()+tv1.getPaddingRight());
        			if ((bounds.right-bounds.left) > (int)((double)(iStrWidth_max_tv1)*0.90)) {
        				oversizedElement = true;
        			}
        		} catch (Exception e) {}

				long amount;
				// A check whose barcode is not in the protocol shows an amount of 0.
				final CacheSyncer.Barcode ecb = protocol.findBarcode(item.barcodeId);
				if (ecb != null) amount = ecb.amount;
				else amount = 0;
				((TextView) view.findViewById(R.id.prot_item_tv1)).setText(
        				oversizedElement ? StringUtils.formatAmountAlt(amount)
        						: StringUtils.formatMoney(amount));
				// A stored comment is shown as is; otherwise the second column describes the
				// linked check.
				String ctext = item.comment;
				if (ctext == null) {
					// With a linkedCheckId of 0 the check_opened string is shown.
					if (item.linkedCheckId == 0) {
						ctext = getActivityResources().getString(R.string.check_opened);
					} else {
						// If the linked barcode is not found, amount still holds this row's own
						// amount from above, and that value is formatted.
						final CacheSyncer.Barcode bc2 = protocol.findBarcode(item.linkedCheckId);
						if (bc2 != null)
							amount = bc2.amount;
						ctext = oversizedElement ? StringUtils.formatAmountAlt(amount) : StringUtils.formatMoney(amount);
					}
				}
				((TextView) view.findViewById(R.id.prot_item_tv2)).setText(ctext);
				((TextView) view.findViewById(R.id.prot_item_tv3)).setText(StringUtils.formatTime(
						item.createdTime == 0 ? item.fallbackTime : item.createdTime));

        	} catch (final Exception e) {
        		// A failing row is logged and returned as far as it was filled, so the list keeps
        		// drawing.
        		AppContext.logError(e);
        	}
        	
            return view;
        }
	}
	

}
