/*
 * Shows one goods record in a two-page pager: a details page listing the record's fields and an
 * editable icon, and a price table page with sixteen numbered rows. The constructor stores the
 * record in a static field that every page reads. createView builds the pager, and its adapter
 * creates each page's view on demand, calls onViewCreated on it and adds it to the pager. Both
 * pages carry the same header: one button flips to the other page through the pager that holds the
 * page view, and two others open a ProtocolDialog with the header text, the second also naming
 * which page asked.
 */
package com.PRIDATIA.SMPos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Goods item information screen with a details page and a price table page
 */
class ItemActionDialog extends Application.Screen
{
	/**
	 * Inflates the same layout as the details page but fills nothing in; the adapter falls back to
	 * it for any position outside the static page list.
	 */
	static class GoodsInfoPlaceholderPage extends Application.Page
	{
		@Override
		View createView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate (R.layout.goodsinfo_info, container, false);
		}		
	}
		
	/**
	 * Fills its table inside createView from the shared static record, so each time the adapter
	 * instantiates the page the rows show the current record.
	 */
	static class GoodsPriceTablePage extends Application.Page
	{
		@Override
		View createView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate (R.layout.goodsinfo_pbc, container, false);
			try {
				TableLayout tableLayout = (TableLayout) v.findViewById(R.id.table111);
	        	final HashMap discountTable = DiscountTable.activeDiscounts ();
				// costs and stocks need at least 16 entries and prices at least 15, or
				// the catch below stops the table part way.
				for (int i = 0; i < 16; i++) {
					// Inflated with no parent and attached to the table only at the end of each
					// pass, so a row that throws partway is never added.
					LinearLayout outer = (LinearLayout) inflater.inflate (R.layout.goodsinfo_pbc_item, null);
					TextView label = (TextView) outer.findViewById (R.id.fragment_t0);
					label.setText (String.valueOf (i + 1));
					label = (TextView) outer.findViewById (R.id.fragment_t1);
					label.setText (StringUtils.formatQuantity (goodsData.costs [i]));
					label = (TextView) outer.findViewById (R.id.fragment_t2);
					label.setText (StringUtils.formatMoney (goodsData.stocks [i]));
					// The 16th row leaves its price column unset, so prices[15] is never read.
					if (i != 15) {
						label = (TextView) outer.findViewById (R.id.fragment_t3);
						// The key is boxed as a Byte, so only Byte keys holding the 1-based row
						// number can match, e.g. pass i = 0 checks Byte 1.
						if (discountTable.containsKey ((byte) (i + 1)))
							label.setTextColor (0xFF00FF00);
						else
							label.setTextColor (0xFF000000);
						label.setText (StringUtils.formatMoney (goodsData.prices [i]));
					}
					tableLayout.addView (outer);
				}
				// The page view's parent is the pager because the adapter adds each page view to
				// it; item 0 is the details page in the static list.
				v.findViewById (R.id.header_btn_go).setOnClickListener (new View.OnClickListener () {
	                	@Override
						public void onClick (View v) {
							Pager pager = (Pager) GoodsPriceTablePage.this.getPageView().getParent ();
							if (pager != null)
								pager.setCurrentItem (0);
						}
					});
				v.findViewById (R.id.header_logo).setOnClickListener (new View.OnClickListener () {
	                	@Override
						public void onClick (View v) {
							try {
								// A failure while opening the dialog is shown in an error dialog
								// instead of escaping the click handler.
								new ProtocolDialog (((TextView) GoodsPriceTablePage.this.getPageView().findViewById (R.id.header_txt)).getText ());
							} catch (Exception ex) {
								Dialogs.showErrorFromException (ex);
							}
						}
					});
				v.findViewById (R.id.header_btn).setOnClickListener (new View.OnClickListener () {
	                	@Override
						public void onClick (View v) {
							try {
								// Same as the logo button, but also tells ProtocolDialog that the
								// price table page asked.
								new ProtocolDialog (ProtocolDialog.Screen.GOODS_INFO_PBC,
																			((TextView) GoodsPriceTablePage.this.getPageView().findViewById (R.id.header_txt)).getText ());
							} catch (Exception ex) {
								Dialogs.showErrorFromException (ex);
							}
						}
					});
			} catch (Exception ex) {
				// Rows already added stay, and header buttons not yet wired stay inert.
				AppContext.logError (ex);
			}
			return v;
		}		
	}

	/**
	 * Lists the record's fields as label and value rows and lets the user set or remove the item's
	 * icon by tapping it; all wiring happens in onViewCreated, after createView has inflated the
	 * layout.
	 */
	static class GoodsInfoDetailsPage extends Application.Page
	{
		
		@Override
		View createView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate (R.layout.goodsinfo_info, container, false);
		}

		private final void addRowFromResource (TableLayout tableLayout, int rid, String s) {
			addRow (tableLayout, getPageResources().getString (rid), s);
		}

		private final void addRow (TableLayout tableLayout, String s1, String s2) {
			// Inflating against the table gives the row the table's layout parameters without
			// attaching it; addView then adds it once.
			TableRow row = (TableRow) getActivity ().getLayoutInflater ().inflate (R.layout.goodsinfo_info_item,
																																						 tableLayout, false);
			TextView tv = (TextView) row.findViewById (R.id.tv1);
			tv.setText (s1);
			tv = (TextView) row.findViewById (R.id.tv2);
			tv.setText (s2);
			tableLayout.addView (row);
		}

		/**
		 * Side of the square icon in pixels; it stays 0 until onViewCreated computes it, and
		 * loadIcon and the icon tap do nothing while it is not positive.
		 */
		private int itemSize = 0;
		/**
		 * Shows iconData scaled to an itemSize square, or a grey one-pixel outline if there are
		 * no usable bytes. Any failure leaves the view as it was.
		 */
		private final void loadIcon () {
			try {
				if (itemSize <= 0)
					return;
				View v = this.view.findViewById (R.id.di_icon);
				Bitmap b = null;
				if (goodsData.iconData != null) {
					try {
						Bitmap b2 = BitmapFactory.decodeStream (new ByteArrayInputStream (goodsData.iconData));
						// decodeStream returns null for bytes it cannot decode, and scaling a null
						// bitmap throws, so unreadable data also lands in the catch below and is
						// dropped from the record.
						b = Bitmap.createScaledBitmap (b2, itemSize, itemSize, true);
					} catch (Exception ex1) {
						goodsData.iconData = null;
						goodsData.iconChanged = true;
					}
				}
				if (b == null) {
					b = Bitmap.createBitmap (itemSize, itemSize, Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas (b);
					Paint p = new Paint ();
					p.setColor (0xFF808080);
					p.setStrokeWidth (1);
					p.setStyle (Paint.Style.STROKE);
					// Corners at 0 and itemSize - 1 keep all four edges of the outline inside the
					// bitmap.
					c.drawRect (0, 0, itemSize - 1, itemSize - 1, p);
				}
				v.setBackground (new BitmapDrawable (getPageResources(), b));
			} catch (Exception ex) {
			}
		}

		@Override
		void onViewCreated (View v, Bundle savedInstanceState) {
			// One try covers the whole method, so a failure in the icon code also skips the field
			// rows and the header buttons that follow.
			try {
				// *** ICON ***
				DisplayMetrics metrics = getPageResources().getDisplayMetrics ();
				itemSize = getPageResources().getDimensionPixelSize (R.dimen.pBCItemSize);
				// The dimension acts as a margin: the icon side is a fifth of the shorter screen
				// edge less four margins, e.g. 1080 by 1920 pixels with a 20 pixel margin gives
				// 216 - 80 = 136. At 0 or below the whole icon section, tap handler included, is
				// skipped.
				itemSize = Math.min (metrics.heightPixels, metrics.widthPixels) / 5 - itemSize * 4;
				if (itemSize > 0) {
					// A null stream leaves iconData with whatever the record already held.
					InputStream stream = AppContext.sessionManager.openIcon (goodsData.id);
					if (stream != null) {
						try {
							// If reading fails, iconData keeps its earlier value; the stream is
							// closed either way.
							byte [] data = new byte [stream.available ()];
							stream.read (data);
							goodsData.iconData = data;
						} catch (Exception ex) {
						} finally {
							try {
								stream.close ();
							} catch (Exception ex) {
							}
						}
					}
					this.view.findViewById (R.id.di_icon).setOnClickListener (new View.OnClickListener () {
						@Override
						public void onClick (View v) {
							// Removal is offered only when the record has icon bytes and
							// Basket.findFile finds something for this id; otherwise the tap opens
							// an image picker.
							if (itemSize <= 0)
								return;
							else if (goodsData.iconData != null && Basket.findFile (goodsData.id) != null)
								Dialogs.showChoiceYesNo(AppContext.getResourceString (R.string.idq_removeIcon),
																		 new Dialogs.DialogCallback () {
																			 @Override
																			 void onButton1 () {
																				 // The record is cleared and redrawn before saveIcon,
																				 // so it receives a record already marked changed
																				 // with no data.
																				 goodsData.iconData = null;
																				 goodsData.iconChanged = true;
																				 loadIcon ();
																				 AppContext.sessionManager.saveIcon (goodsData.id, goodsData);
																				 MainController.refreshStatus ();
																			 }
																		 });
							else
								Dialogs.pickFile ("image/*",
																				 new Dialogs.DialogCallback () {
																					 @Override
																					 void onButton1 () {
																						 try {
																							 // The picker hands the chosen image over in the
																							 // callback's secondaryValue field as a byte array.
																							 byte [] iconData = (byte []) secondaryValue;
																							 Bitmap bitmap = BitmapFactory.decodeStream (new ByteArrayInputStream (iconData));
																							 // Images larger than twice the icon side in either
																							 // direction are squashed to a square and re-encoded
																							 // as JPEG at quality 100, which can change their
																							 // aspect ratio, e.g. with itemSize 136 a 300 by 200
																							 // image becomes 272 by 272; smaller images keep
																							 // their original bytes.
																							 if (bitmap.getHeight () > itemSize * 2 ||
																									 bitmap.getWidth () > itemSize * 2) {
																								 bitmap = Bitmap.createScaledBitmap (bitmap,
																																										 itemSize * 2, itemSize * 2, true);
																								 ByteArrayOutputStream bs = new ByteArrayOutputStream ();
																								 bitmap.compress (Bitmap.CompressFormat.JPEG, 100, bs);
																								 iconData = bs.toByteArray ();
																							 }
																							 goodsData.iconData = iconData;
																							 goodsData.iconChanged = true;
																							 loadIcon ();
																							 AppContext.sessionManager.saveIcon (goodsData.id, goodsData);
																							 MainController.refreshStatus ();
																						 } catch (Exception ex) {
																							 // A pick that does not decode makes the size check
																							 // throw before the record changes, and the error is
																							 // shown here.
																							 Dialogs.showErrorFromException (ex);
																						 }
																					 }
																				 });
							}						
					});
					// Draws the stored icon, or the outline placeholder, after the bytes have been
					// read above.
					loadIcon ();
				}
			// *** FIELDS ***
			((TextView) view.findViewById (R.id.fr1text1)).setText (goodsData.name + "");
			TableLayout tableLayout = (TableLayout) this.view.findViewById (R.id.info_table);
			addRowFromResource (tableLayout, R.string.local_code, String.format ("%d", goodsData.id));
			addRowFromResource
				(tableLayout, R.string.bar_code, goodsData.code > 0 ? String.format ("%d", goodsData.code) : null);
			addRowFromResource
				(tableLayout, R.string.price, StringUtils.formatMoney (goodsData.stock));
			addRowFromResource
				(tableLayout, R.string.count, StringUtils.formatQuantity (goodsData.counter));
			addRowFromResource
				(tableLayout, R.string.dividable, goodsData.taxable ? AppContext.getResourceString (R.string.key_yes) : AppContext.getResourceString (R.string.key_no));
			addRowFromResource
				(tableLayout, R.string.department, AppContext.sessionManager.priceLabel(goodsData.department));

			final RemotePrinter printer = ReceiptPrinter.getStatus (true);
			addRowFromResource
				(tableLayout, R.string.tax,
				 printer == null ? String.format ("%d", goodsData.taxIndex + 1) : printer.errorText (goodsData.taxIndex));
			
			// Optional text rows need a non-null, non-empty value and the numeric ones a non-zero
			// value.
			if (goodsData.label != null && !goodsData.label.isEmpty ())
				addRowFromResource
					(tableLayout, R.string.sert_code, goodsData.label);
			if (goodsData.article != null && !goodsData.article.isEmpty ())
				addRowFromResource
					(tableLayout, R.string.bar_code_ex, goodsData.article);
			if (goodsData.param1 != 0)
				addRowFromResource
					(tableLayout, R.string.param1, String.format ("%d", goodsData.param1));
			if (goodsData.param2 != 0)
				addRowFromResource
					(tableLayout, R.string.param2, String.format ("%d", goodsData.param2));
			if (goodsData.param3 != 0)
				addRowFromResource
					(tableLayout, R.string.param3, String.format ("%d", goodsData.param3));
			if (goodsData.param4 != 0)
				addRowFromResource
					(tableLayout, R.string.param4, String.format ("%d", goodsData.param4));				
			if (goodsData.addFlags != 0)
				addRowFromResource
					(tableLayout, R.string.add_flags, String.format ("0x%02X", goodsData.addFlags & 0xFF));
				// Moves to item 1, the price table page in the static list.
				view.findViewById (R.id.header_btn_go).setOnClickListener (new View.OnClickListener () {
	                	@Override
						public void onClick (View v) {
							Pager pager = (Pager) GoodsInfoDetailsPage.this.getPageView().getParent ();
							if (pager != null)
								pager.setCurrentItem (1);
						}
					});
				this.view.findViewById (R.id.header_logo).setOnClickListener (new View.OnClickListener () {
	                	@Override
						public void onClick (View v) {
							try {
								new ProtocolDialog (((TextView) GoodsInfoDetailsPage.this.getPageView().findViewById (R.id.header_txt)).getText ());
							} catch (Exception ex) {
								Dialogs.showErrorFromException (ex);
							}
						}
					});
				view.findViewById (R.id.header_btn).setOnClickListener (new View.OnClickListener () {
	                	@Override
						public void onClick (View v) {
							try {
								// Same as the logo button, but also tells ProtocolDialog that the
								// details page asked.
								new ProtocolDialog (ProtocolDialog.Screen.GOODS_INFO,
																			((TextView) GoodsInfoDetailsPage.this.getPageView().findViewById (R.id.header_txt)).getText ());
							} catch (Exception ex) {
								Dialogs.showErrorFromException (ex);
							}
						}
					});

			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Serves two pages from a static list that the first adapter builds and every later one
	 * reuses, so the page objects are shared across adapter instances.
	 */
	static class GoodsInfoPagerAdapter extends Pager.PagerAdapter
	{
		Activity activity;
		private static ArrayList pages = null;

		@Override
		void destroyItem (ViewGroup container, int position, Object o) {
			// Dropping the view reference lets a later instantiateItem build a fresh view for the
			// same shared page object.
			Application.Page p = (Application.Page) o;
			container.removeView (p.view);
			p.view = null;
		}

		@Override
		final int getCount () {
			return 2;
		}

		@Override
		Object instantiateItem (ViewGroup container, int position) {
			try {
				// A position outside the list gets a new placeholder page instead of throwing.
				Application.Page p = position >= 0 && position < pages.size () ? (Application.Page) pages.get (position)
					: new GoodsInfoPlaceholderPage ();
				// The view is assigned before onViewCreated, which finds its children through the
				// page's view field.
				p.view = p.createView ((p.activity = this.activity).getLayoutInflater (),
															 container, null);
				p.onViewCreated (p.view, null);
				container.addView (p.view);
				return p;
			} catch (Exception ex) {
				AppContext.logError (ex);
				// The pager then gets no page for this position; the error is only logged.
				return null;
			}
		}

		@Override
		boolean isViewFromObject (View view, Object o) {
			return o instanceof Application.Page && view == ((Application.Page) o).view;
		}
		
		GoodsInfoPagerAdapter (Activity activity) {
			this.activity = activity;
			// Only the first adapter fills the list; later ones keep the same two pages but bring
			// their own activity, which instantiateItem copies onto each page.
			if (pages == null) {
				pages = new ArrayList ();
				pages.add (new GoodsInfoDetailsPage ());
				pages.add (new GoodsPriceTablePage ());
			}
		}
	}
	
	/**
	 * Writes to the static field, so constructing another dialog changes what every page shows.
	 */
	ItemActionDialog (Basket.ItemRecord goodsData) {
		this.goodsData = goodsData;
	}

	private static Basket.ItemRecord goodsData;
	
	@Override
	View createView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Pager pager = null;
		try {
			pager = new Pager (getActivity ());
			// The adapter gets the activity that built the pager and hands it to each page when
			// creating its view.
			pager.setAdapter (new GoodsInfoPagerAdapter (getActivity ()));
			if (selectedPage >= 0)
				pager.setCurrentItem (selectedPage);
		} catch (Exception ex) {
			AppContext.logError (ex);
		}
		// Null if the Pager constructor threw.
		return pager;
	}
	
	/**
	 * A negative value stops createView from calling setCurrentItem.
	 */
	private int selectedPage = -1;
}
