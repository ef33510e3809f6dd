/*
 * Edits one catalog product on two swiped pages. The details page fills its widgets from barcode
 * and barcode.item, and the items page fills eight rows of costs, stocks and prices. Both page
 * views are built once and cached, so their edits survive the pager destroying and recreating
 * pages. User edits set modified, which onBack uses to decide whether to ask about saving.
 * saveItem reads the widgets back into barcode.item, turning a bad field into an error named after
 * that field, and on success runPendingAndExit runs onSaveAction before leaving the screen.
 */
package com.PRIDATIA.SMPos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

class ProductEditFragment extends Application.Screen {
	ProductEditFragment() {
	}
	
	/**
	 * Run by runPendingAndExit once the item is saved and before the screen closes; null means
	 * there is nothing extra to run.
	 */
	Runnable onSaveAction=null;
	boolean hasPendingAction=false;
	/**
	 * Set by the text watcher and by the checkbox and spinner listeners; onBack offers to save
	 * only while it is true.
	 */
	boolean modified=false;
	Basket catalog=AppContext.sessionManager;

	/**
	 * Ids offered as tare choices, from catalog.collectIds(); spinner position k stands for
	 * tareValues[k-1] and position 0 for no tare.
	 */
	private int[] tareValues=null;
	private int pendingTareIndex=-1;
	
	CacheSyncer.Barcode barcode;
	/**
	 * Folder the item will be linked to, where 0 means the root folder; only saveItem copies it
	 * into barcode.item.linkId.
	 */
	int folderId;

	/**
	 * Cached page views; createView returns them again so widget contents survive page recreation,
	 * and onBack and saveItem read the fields from them.
	 */
	private View detailsView=null;
	private View itemsView=null;

	/**
	 * Shared by the edit fields of both pages; it is attached after the fields get their first
	 * text, so filling them does not count as an edit.
	 */
	private TextWatcher changeWatcher=new TextWatcher(){
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) { modified=true; }
		@Override public void afterTextChanged(Editable s) {}
	};

	/**
	 * Has one row more than tareValues: row 0 is the no-tare label and row k shows the catalog
	 * name of tareValues[k-1]; with tareValues null only row 0 exists.
	 */
	private class TareSpinnerAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			if(tareValues==null) return 1;
			return tareValues.length+1;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return (long)position;
		}
		
		/**
		 * The closed spinner and its dropdown show the same text and differ only in layout; a
		 * recycled convertView is reused as a TextView.
		 */
		private final View buildView(int position,View convertView,ViewGroup parent,
				int resId){
			if(convertView==null) convertView=getActivity().getLayoutInflater().inflate(resId,parent,false);
			((TextView)convertView).setText(position==0?AppContext.getResourceString(R.string.no_tare):catalog.findById(tareValues[position-1]).name);
			return convertView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return buildView(position,convertView,parent,android.R.layout.simple_spinner_item);
		}
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return buildView(position,convertView,parent,android.R.layout.simple_spinner_dropdown_item);
		}
	}
	
	/**
	 * Side of the drawn icon in pixels; it stays 0 until the details page is built, and a value of
	 * 0 or less turns off icon loading, clicks and drawing.
	 */
	private int iconSize=0;
	
	class DetailsPageFragment extends Application.Page{
		@Override
		View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Filling widgets below fires listeners that set modified (the folder checkbox, for
			// one), so the flag is saved here and restored before returning.
			final boolean modified1=modified;
			
			// A cached view is detached from its old parent so the pager can add it again with its
			// edited contents intact.
			if(detailsView!=null){
				ViewGroup parent = (ViewGroup) detailsView.getParent();
				if(parent!=null) parent.removeView(detailsView);
				return detailsView;
			}
			View r=detailsView=inflater.inflate(R.layout.docs_edit_page1,container,false);
			
			try{
				DisplayMetrics metrics = getPageResources().getDisplayMetrics();
				iconSize=getPageResources().getDimensionPixelSize(R.dimen.di_icon_size);
				// A fifth of the shorter screen side minus four times the dimension: a 1080x1920
				// screen with a 20 px dimension gives 216-80=136.
				iconSize=Math.min(metrics.heightPixels,metrics.widthPixels)/5-iconSize*4;
				if(iconSize>0){
					// Loads the stored icon bytes, as many as available() reports, so the item
					// keeps its current icon unless the user changes it.
					InputStream is=catalog.openIcon(barcode.item.id);
					if(is!=null){
						try {
							int lLen = is.available();
							byte[] lData=new byte[lLen];
							is.read(lData);
							barcode.item.iconData=lData;
						}catch(Exception e){}finally{
							try{ is.close(); }catch(Exception e){}
						}
					}
					
					r.findViewById(R.id.di_icon).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(iconSize<=0) return;
								
								// With icon bytes present and a file found for the item, a click
								// offers to remove the icon; otherwise it opens an image picker.
								if(barcode.item.iconData!=null && Basket.findFile(barcode.item.id)!=null){
									Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.idq_removeIcon), new Dialogs.DialogCallback() {
										@Override
										void onButton1() {
											barcode.item.iconData=null;
											barcode.item.iconChanged=true;
											modified=true;
											updateIcon();
										}
									});
								}else Dialogs.pickFile("image/*", new Dialogs.DialogCallback() {
									@Override
									void onButton1() {
										try{
											byte[] lData=(byte[])secondaryValue;
	
											Bitmap bitmap= BitmapFactory.decodeStream(new ByteArrayInputStream(lData));
	
											// Images larger than twice iconSize on either side are
											// scaled to a 2*iconSize square and re-encoded as JPEG
											// at quality 100, so with iconSize 136 a 400x300 image
											// becomes 272x272; smaller images keep their picked
											// bytes.
											if(bitmap.getHeight()>iconSize*2 || bitmap.getWidth()>iconSize*2){
												bitmap=Bitmap.createScaledBitmap(bitmap,iconSize*2,iconSize*2,true);
												ByteArrayOutputStream stream = new ByteArrayOutputStream();
												bitmap.compress(Bitmap.CompressFormat.JPEG,100, stream);
												lData=stream.toByteArray();
											}
	
											barcode.item.iconData=lData;
											barcode.item.iconChanged=true;
											modified=true;
											updateIcon();
										}catch(Exception e2){
											// A failure while decoding or scaling is shown as an
											// error and leaves the icon as it was.
											Dialogs.showErrorFromException(e2);
										}
									}
								});
							}
						});
					
					updateIcon();
				}
				
				((EditText)r.findViewById(R.id.fr1text1)).setText(""+ barcode.item.name);
				if(barcode.item.code>0) ((EditText)r.findViewById(R.id.di_barcode)).setText("" + barcode.item.code);
				
				r.findViewById(R.id.di_barcode).setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						// Asks MainController for a value, titled with the page header; only a
						// String result replaces the barcode text.
						return MainController.requestAction(((TextView)getPageView().findViewById(R.id.header_txt)).getText().toString(), new MainController.Callback(){
							@Override
							public void onResult(Object result) {
								if(result==null) return;
								if(result instanceof String) ((EditText)r.findViewById(R.id.di_barcode)).setText((String)result);
							}
						});
					}
				});
				// Only ids below 1000000 show the goods code row, and onBack applies the same
				// limit to its extra warnings.
				if(barcode.item.id<1000000) ((TextView)r.findViewById(R.id.fr1text3)).setText(""+barcode.item.id);
				else r.findViewById(R.id.goodscoderow).setVisibility(View.GONE);
				
				((CheckBox)r.findViewById(R.id.di_isfolder)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							modified=true;
							ViewGroup cont=(ViewGroup)r.findViewById(R.id.info_table);
							
							// tagged rows only apply to goods, not folders
							for(int i=0;i<cont.getChildCount();i++) {
								View row=cont.getChildAt(i);
								String rowTag=(String)row.getTag();
								if(rowTag!=null) row.setVisibility(isChecked?View.GONE:View.VISIBLE);
							}
						}
					});
				
				// bit 0 of the flags marks a folder
				((CheckBox)r.findViewById(R.id.di_isfolder)).setChecked((barcode.item.flags&1)!=0);

				TextView lInfoFolder=((TextView)r.findViewById(R.id.di_infolder));
				
				// The item's stored folder link is kept only if the catalog has that record;
				// otherwise it falls back to root.
				folderId=barcode.item.linkId;
				Basket.ItemRecord ir=catalog.findById(folderId);
				if(ir==null) folderId=0;

				lInfoFolder.setText(folderId==0?AppContext.getResourceString(R.string.di_rootfolder):ir.name);
				lInfoFolder.setOnLongClickListener(new View.OnLongClickListener(){
						@Override
						public boolean onLongClick(View v){
							// A long press resets the link to the root folder; when it is already
							// at root nothing changes and modified is left alone.
							if(folderId==0) return true;
						
							modified=true;
							folderId=0;

							TextView lInfoFolder2=((TextView)v);
							lInfoFolder2.setText(AppContext.getResourceString(R.string.di_rootfolder));
							return true;
						}
					});
				
				lInfoFolder.setOnClickListener(new FolderPickClickListener(this,r));
				
				((EditText)r.findViewById(R.id.fr1text4)).setText(StringUtils.formatQuantity(barcode.quantity));
				((EditText)r.findViewById(R.id.fr1text5)).setText(StringUtils.formatMoney(barcode.price));
				((CheckBox)r.findViewById(R.id.di_dividable)).setChecked(barcode.item.taxable);
				ArrayList<String> taxList=new ArrayList<String>();
				RemotePrinter printer=ReceiptPrinter.getStatus(true);
				// Eight tax choices, each titled by the printer's errorText for its index when a
				// printer status is returned, else "1" to "8"; the chosen position is saved as the
				// tax index.
				for(int i=0;i<8;i++) {
					String lTitle=printer!=null?printer.errorText(i):String.format("%d",i+1);
					
					taxList.add(lTitle);
				}
				bindListSpinner(r, R.id.di_tax, taxList, barcode.item.taxIndex);
				
				ArrayList<String> departmentList=new ArrayList<String>();

				// Sixteen departments, each titled by its price label; the chosen position is
				// saved as the department number.
				for(int i=0;i<16;i++){
					String lTitle=AppContext.sessionManager.priceLabel(i);
					
					departmentList.add(lTitle);
				}

				bindListSpinner(r, R.id.di_department, departmentList, barcode.item.department);
				
				tareValues=catalog.collectIds();
				
				// Maps the stored tare id to a spinner position: with tareValues {5,9,12} and tare
				// 9 the loop stops at index 1 and the position becomes 2, while an id missing from
				// the list gives position 0, no tare.
				int tareValue=0;
				if(barcode.item.tare!=0 && tareValues!=null){
					while(tareValue< tareValues.length && tareValues[tareValue]!= barcode.item.tare) tareValue++;
					if(tareValue < tareValues.length) tareValue++; else tareValue=0; 
				}
				
				bindSpinner(r,R.id.di_tare,new TareSpinnerAdapter(),tareValue);
				
				if(barcode.item.label!=null) ((EditText)r.findViewById(R.id.di_sertcode)).setText(""+ barcode.item.label);
				
				if(barcode.item.article!=null) ((EditText)r.findViewById(R.id.di_barcodeex)).setText(""+ barcode.item.article);
				
				((CheckBox)r.findViewById(R.id.di_dividable)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							modified=true;
						}
					});

                ((EditText)r.findViewById(R.id.fr1text1)).addTextChangedListener(changeWatcher);
				((EditText)r.findViewById(R.id.di_barcode)).addTextChangedListener(changeWatcher);
				((TextView)r.findViewById(R.id.fr1text3)).addTextChangedListener(changeWatcher);
				((EditText)r.findViewById(R.id.fr1text4)).addTextChangedListener(changeWatcher);
				((EditText)r.findViewById(R.id.fr1text5)).addTextChangedListener(changeWatcher);
				((EditText)r.findViewById(R.id.di_sertcode)).addTextChangedListener(changeWatcher);
			    
				// Moves the pager to the items page; the items page's own button moves it back to
				// page 0.
				r.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Pager pager=(Pager)getPageView().getParent();
						if(pager!=null) pager.setCurrentItem(1);
					}
				});				
				
				r.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							new ProtocolDialog(((TextView)getPageView().findViewById(R.id.header_txt)).getText());
						}catch(Exception e){
							Dialogs.showErrorFromException(e);
						}
					}
				});
				
				// Both header buttons open a ProtocolDialog with the header text; this one also
				// passes the GOODS_INFO screen.
				r.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							new ProtocolDialog(ProtocolDialog.Screen.GOODS_INFO,
									((TextView)getPageView().findViewById(R.id.header_txt)).getText());
						}catch(Exception e){
							Dialogs.showErrorFromException(e);
						}
					}
				});
			}catch(Exception e){
				// A failure while filling widgets is logged, and the partly filled view is still
				// returned and stays cached.
				AppContext.logError(e);
			}
			
			modified=modified1;
			return r;
		}
		
		/**
		 * Shows the icon bytes scaled to an iconSize square, or a grey one-pixel outline of that
		 * size when there are none.
		 */
		private final void updateIcon(){
			try{
				if(iconSize<=0) return;
				
				View v=detailsView.findViewById(R.id.di_icon);
				
				Bitmap bitmap=null;
				
				if(barcode.item.iconData!=null)
					try {
						bitmap = Bitmap.createScaledBitmap(
								BitmapFactory.decodeStream(new ByteArrayInputStream(barcode.item.iconData)), iconSize, iconSize, true);
					}catch (Exception e){
						barcode.item.iconData=null;
						barcode.item.iconChanged=true;
					}

				if(bitmap==null){
					bitmap= Bitmap.createBitmap(iconSize,iconSize, Bitmap.Config.ARGB_8888);
					Canvas canvas=new Canvas(bitmap);

					Paint paint=new Paint();
					paint.setColor(0xFF808080);
					paint.setStrokeWidth(1f);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(0,0,iconSize-1,iconSize-1, paint);
				}
				
				v.setBackground(new BitmapDrawable(getPageResources(),bitmap));
			}catch(Exception e){
			}
		}

		/**
		 * Lets FolderPickClickListener and FolderPickCallback reach the editor's catalog, folderId
		 * and modified flag.
		 */
		final ProductEditFragment getOuter(){
			return ProductEditFragment.this;
		}
	}
	
	class ItemsPageFragment extends Application.Page{
		@Override
		View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Same reuse as on the details page, so the eight rows keep their edits.
			if(itemsView!=null){
				ViewGroup parent=(ViewGroup) itemsView.getParent();
				if(parent!=null) parent.removeView(itemsView);
				return itemsView;
			}

			View r=inflater.inflate(R.layout.docs_edit_page2,container,false);
			
			try{
				final TableLayout cont1=(TableLayout)r.findViewById(R.id.table111);

				// saveItem reads back rows 0 to 7 of table111 by child index, so the row count and
				// order here must match what it expects.
				final int size=8;
				for (int i=0;i<size;i++)
				{

					View newRow=(LinearLayout)inflater.inflate(R.layout.docs_edit_page2_item, null);
					((TextView)newRow.findViewById(R.id.fragment_t0)).setText(""+(i+1));
					// Costs are shown with quantity formatting, and stocks and prices with money
					// formatting, matching the scales saveItem uses to parse them back.
					TextView lValue;
					
					((EditText)(lValue=(TextView)newRow.findViewById(R.id.fragment_t1))).setText(StringUtils.formatQuantity(barcode.item.costs[i]));
					lValue.addTextChangedListener(changeWatcher);

					((EditText)(lValue=(TextView)newRow.findViewById(R.id.fragment_t2))).setText(StringUtils.formatMoney(barcode.item.stocks[i]));
					lValue.addTextChangedListener(changeWatcher);

					((EditText)(lValue=(TextView)newRow.findViewById(R.id.fragment_t3))).setText(StringUtils.formatMoney(barcode.item.prices[i]));
					lValue.addTextChangedListener(changeWatcher);
					
					// Only the last row's price field ends input with a Done action.
					if(i==size-1) lValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
						
					cont1.addView(newRow);
				}
				
				r.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Pager pager=(Pager)getPageView().getParent();
						if(pager!=null) pager.setCurrentItem(0);
					}
				});				
				
				r.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							new ProtocolDialog(((TextView)getPageView().findViewById(R.id.header_txt)).getText());
						}catch(Exception e){
							Dialogs.showErrorFromException(e);
						}
					}
				});
				
				r.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							new ProtocolDialog(ProtocolDialog.Screen.GOODS_INFO_PBC,
									((TextView)getPageView().findViewById(R.id.header_txt)).getText());
						}catch(Exception e){
							Dialogs.showErrorFromException(e);
						}
					}
				});
				
			}
			catch(Exception e)  {
				AppContext.logError(e);
			}

			return itemsView=r;
		}
	}
	
	@Override
	void onBack(){
		// Prefixes warnings to the save question: one if the name field differs from the stored
		// name, and one if the barcode text parses to a number that hasDuplicate reports for this
		// item's id. Both checks are skipped in read-only mode or for ids of 1000000 or more, and
		// barcode text that does not parse skips the duplicate check.
		if(modified){
			String q1=AppContext.getResourceString(R.string.idq_savesettings);
			
			if(!AppContext.readOnly && barcode.item.id<1000000){
				if(!((EditText)detailsView.findViewById(R.id.fr1text1)).getText().toString().equals(barcode.item.name))
					q1=AppContext.getResourceString(R.string.idq_savesettings2)+"\n"+q1;
				
				String barcodeText=((EditText)detailsView.findViewById(R.id.di_barcode)).getText().toString();
				try{
					long longValue=Long.valueOf(barcodeText);
					if(AppContext.sessionManager.hasDuplicate(longValue,barcode.item.id))
						q1=AppContext.getResourceString(R.string.idq_savesettings3)+"\n"+q1;
				}catch(Exception e){}
			}

			// Yes saves. No discards the changes and leaves.
			Dialogs.showChoiceYesNo(q1,new Dialogs.DialogCallback(){
					@Override
					void onButton1() {
						saveItem();
					}

					@Override
					void onButton0() {
						exitWithoutSaving();
					}
				});
		}else exitWithoutSaving();
	}
	
	@Override
	boolean onDeleteKey(){
		return false;
	}
	
	/**
	 * Serves two page objects created once per adapter; instantiateItem attaches the activity,
	 * builds the page view and adds it to the container, and positions outside the list get a
	 * placeholder page.
	 */
	class ProductPagerAdapter extends Pager.PagerAdapter{
		Activity activity;
		private ArrayList pages;
		
		ProductPagerAdapter(Activity activity_){
			activity=activity_;
			if(pages==null){
				pages=new ArrayList();

				pages.add(new DetailsPageFragment());
				pages.add(new ItemsPageFragment());
			}
		}

		/**
		 * Removes the view and clears only the page's link to it; the editor's cached view field
		 * stays set, so the next createView returns the same view.
		 */
		@Override
		void destroyItem(ViewGroup container, int position, Object object) {
			Application.Page fragment=(Application.Page)object;
			container.removeView(fragment.view);
			fragment.view=null;
		}

		@Override
		final int getCount() {
			return 2;
		}

		@Override
		Object instantiateItem(ViewGroup container, int position) {
			try{
				Application.Page fragment;
				if(position>=0 && position<pages.size()){
					fragment=(Application.Page)pages.get(position);
				}else fragment=new PlaceholderPageFragment();
				
				fragment.activity=activity;
				fragment.view=fragment.createView(activity.getLayoutInflater(),container,null);
				fragment.onViewCreated(fragment.view,null);
				container.addView(fragment.view);
				
				return fragment;
			}catch(Exception e){
				AppContext.logError(e);
				return null;
			}
		}

		@Override
		boolean isViewFromObject(View view, Object object) {
			return object instanceof Application.Page && view==((Application.Page)object).view;
		}
	}

	static class PlaceholderPageFragment extends Application.Page{
		@Override
		View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.goodsinfo_info, container, false);
		}
	}

	@Override
	View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View r=null;
		
		try{
			r=new Pager(getActivity());
			((Pager)r).setAdapter(new ProductPagerAdapter(getActivity()));
			// When pendingTareIndex is zero or more, the pager opens on that page instead of the
			// first.
			if(pendingTareIndex>=0) ((Pager)r).setCurrentItem(pendingTareIndex);
		}catch (Exception e) {
			AppContext.logError(e);
		}
		return r;
	}

	@Override
	void onDestroyView(){
		super.onDestroyView();
	}
	
	void exitWithoutSaving(){
		super.onBack();
	}
	
	/**
	 * When onSaveAction is set, runWhenFree is called with 20 and a Runnable that re-enters this
	 * method; if it returns true this call stops there, otherwise the action runs now and the
	 * screen closes. An error from the action is shown as an input error and keeps the screen
	 * open.
	 */
	void runPendingAndExit(){
		try{
			if(onSaveAction != null){
				if(!AppContext.currentScreen.runWhenFree(20, new Runnable(){
						@Override
						public void run(){
							runPendingAndExit();
						}
					})) onSaveAction.run();
				else return;
			}

			super.onBack();
		}catch(Exception e){
			Dialogs.showError(getActivityString(R.string.e_inputerror)+" "+e.getMessage());
		}
	}
	
	/**
	 * Copies the widgets into barcode and barcode.item in a fixed order. Each step wraps its
	 * failure in an Exception whose message is that field's label plus any reason, and the outer
	 * catch shows it and leaves the screen open. Fields written before the failing one keep their
	 * new values.
	 */
	void saveItem(){
		String errorString="";
		int p1;
		View ver=detailsView;
		
		try{
			double d;
			Calendar ce;
			ce=Calendar.getInstance();
			ce.set(1980,1,1);

			int scaleCoeff=1;
			// 10 to the power of AppContext.decimals, for example 100 for two decimals, used to
			// store the price in its smallest unit.
			for(p1=0;p1<AppContext.decimals;p1++) scaleCoeff*=10;
			
			try{
				barcode.item.name=((EditText)ver.findViewById(R.id.fr1text1)).getText().toString();
				if(barcode.item.name.length()==0) {
					errorString=getActivityString(R.string.doc_nameNotNull);
					throw new Exception();
				}
			}catch(Exception e){
				throw new Exception(getActivityString(R.string.name)+errorString);
			}

			try{
				// Only bit 0 is changed; the other flag bits keep their stored values.
				barcode.item.flags&=~1;
				if(((CheckBox)ver.findViewById(R.id.di_isfolder)).isChecked()) barcode.item.flags|=1;
			}catch(Exception e){
				throw new Exception(getActivityString(R.string.di_isfolder));
			}

			try{
				CharSequence text=((EditText)ver.findViewById(R.id.di_barcode)).getText();
				String barcodeText=text==null?"":text.toString();
				// An empty field stores code 0; any other text must parse as a long.
				if(barcodeText.isEmpty()) barcode.item.code=0; else barcode.item.code=Long.valueOf(barcodeText);
			}catch (Exception e) {
				throw new Exception(getActivityString(R.string.bar_code));
			}

			try{
				// Quantity is stored in thousandths and rounded half away from zero, so "1.2345"
				// gives 1234.5 and then 1235.
				d=Double.valueOf(((EditText)ver.findViewById(R.id.fr1text4)).getText().toString())*1000;
				barcode.item.counter=barcode.quantity=(long)(d>=0? d+0.5 : d-0.5);
			}catch (Exception e) {
				throw new Exception(getActivityString(R.string.count));
			}

			try{
				d=Double.valueOf(((EditText)ver.findViewById(R.id.fr1text5)).getText().toString());
				// Adds 0.5 and truncates; with two decimals "3.456" gives 345.6+0.5=346.1 and so
				// 346. A negative result is rejected.
				barcode.item.stock=barcode.price=(long)(d*scaleCoeff+0.5);

				if(barcode.price<0){
					errorString=getActivityString(R.string.doc_priceNotNull);
					throw new Exception();
				}
			}catch(Exception e){
				throw new Exception(getActivityString(R.string.price)+errorString);
			}

			try{
				barcode.item.taxable=((CheckBox)ver.findViewById(R.id.di_dividable)).isChecked();
			}catch(Exception e){
				throw new Exception(getActivityString(R.string.dividable));
			}

			try{
				barcode.item.taxIndex=(byte)((Spinner)ver.findViewById(R.id.di_tax)).getSelectedItemPosition();
			}catch(Exception e){
				throw new Exception(getActivityString(R.string.tax));
			}

			try{
				barcode.item.department=(byte)((Spinner)ver.findViewById(R.id.di_department)).getSelectedItemPosition();
			}catch(Exception e){
				throw new Exception(getActivityString(R.string.department));
			}
			
			try{
				if(tareValues==null) barcode.item.tare=0;
				else{
					// Position 0, or any position past the list, stores tare 0; position k stores
					// the id tareValues[k-1].
					barcode.item.tare=((Spinner)ver.findViewById(R.id.di_tare)).getSelectedItemPosition();
					if(barcode.item.tare>0 && barcode.item.tare<=tareValues.length) barcode.item.tare=tareValues[barcode.item.tare-1];
						else barcode.item.tare=0;
				}
			}catch(Exception e){
				throw new Exception(getActivityString(R.string.tare));
			}
			
			barcode.item.linkId=folderId;
			
			try{
				barcode.item.label=((EditText)ver.findViewById(R.id.di_sertcode)).getText().toString();
			}catch(Exception e){
				throw new Exception(getActivityString(R.string.sert_code));
			}
			
			// An empty label is stored as null, and the name is cut to its first 100 characters
			// only after the earlier empty check.
			if(barcode.item.label.length()==0) barcode.item.label=null;
			
			if(barcode.item.name.length()>100) barcode.item.name=barcode.item.name.substring(0,100);

			try{
				ViewGroup table=(TableLayout)itemsView.findViewById(R.id.table111);
				for(int i=0;i<8;i++){
					LinearLayout layout=(LinearLayout)table.getChildAt(i);
					android.widget.TextView num1=(TextView)layout.findViewById(R.id.fragment_t1);
					// Cost values are kept in thousandths and the other two columns in hundredths.
					// Values are rounded to the nearest unit, so "2.5" gives a cost of 2500.
					barcode.item.costs[i]=(int)Math.round(Double.valueOf(num1.getText().toString())*1000);
					num1=(TextView)layout.findViewById(R.id.fragment_t2);
					barcode.item.stocks[i]=(int)Math.round(Double.valueOf(num1.getText().toString())*100);

					num1=(TextView)layout.findViewById(R.id.fragment_t3);
					barcode.item.prices[i]=(int)Math.round(Double.valueOf(num1.getText().toString())*100);
				}
			}catch (Exception e){
				throw new Exception(getActivityString(R.string.to_pbc));
			}

			runPendingAndExit();
			return;
		}catch(Exception e){
			Dialogs.showError(getActivityString(R.string.e_inputerror)+" "+e.getMessage());
		}
	}
	
	/**
	 * Sets the adapter and selection before attaching the listener, which ignores its first
	 * callback and marks modified on every later one.
	 */
	final void bindSpinner(View r,int id,SpinnerAdapter adapter,int selected){
		Spinner spinner=(Spinner)r.findViewById(id);
		spinner.setAdapter(adapter);
		spinner.setSelection(selected);
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			// the first callback comes from setSelection, not from the user
			boolean first=true;
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				if(first) first=false;
				else modified=true;
			}
			@Override
			public void onNothingSelected(AdapterView parent) {
			}
		});
	}
	
	/**
	 * Wraps a list of titles in a plain text adapter, so a spinner position equals the list index.
	 */
	final void bindListSpinner(View r,int id,ArrayList list,int selected){
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bindSpinner(r, id, adapter,selected);
	}
	
	@Override
	boolean onKey(KeyEvent event) {
		return super.onKey(event);
	}
}
