package com.PRIDATIA.SMPos;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

class SettingsFragment extends Application.BaseFragment {
	static final class PrefKey {
		int viewId;
		int type;
		int code;
		PrefKey(int aCode, int aViewId, int aType) {
			code = aCode;
			viewId = aViewId;
			type = aType;
		}
	}
	private boolean initialized=false;
	private int lastIndex=0,endIndex=0;
	private ArrayList pendingItems=new ArrayList();
	private FormState[] groups=createPages();
	private static int selectedIndex=-1;
	private static AppContext.ZReportSettings currentProfile;
	private static AppContext.SessionState currentMenu;
	static boolean canEdit,autoDetect,demoMode;
	private static boolean loaded;
	private static Map cache;
	private static void setDefaultsFirst() {
		selectedIndex=-1;
		putValue(SettingKeys.clTerminalId,0);
		putValue(SettingKeys.terminalNumber,1);
		putValue(SettingKeys.terminalModel,0);
		putValue(SettingKeys.terminalAddress,"");
		putValue(SettingKeys.terminalEnabled,false);
		putValue(SettingKeys.terminalAutoConnect,false);
		putValue(SettingKeys.terminalPortIndex,0);
		putValue(SettingKeys.terminalCopies,1);
		putValue(SettingKeys.terminalDelay,0);
		putValue(SettingKeys.terminalTimeout,200);
		putValue(SettingKeys.terminalCategoryIndex,0);
		putValue(SettingKeys.terminalSectionIndex,1);
		putValue(SettingKeys.terminalOptions,0);
		putValue(SettingKeys.terminalCategory,AppContext.defaultCategory);
		putValue(SettingKeys.terminalSection,AppContext.defaultSection);
	}
	private static void setDefaultsSecond() {
		selectedIndex=-1;
		putValue(SettingKeys.saleNotePrefix,"");
		putValue(SettingKeys.saleStartNumber,0);
		putValue(SettingKeys.saleDefaultQuantity,1);
		putValue(SettingKeys.saleQuantityStep,1);
		putValue(SettingKeys.saleConfirmDelete,false);
		putValue(SettingKeys.saleAllowNegativeStock,false);
		putValue(SettingKeys.saleShowPrices,true);
		putValue(SettingKeys.saleShowImages,true);
		putValue(SettingKeys.saleAutoPrint,false);
		putValue(SettingKeys.saleShowTotal,true);
		putValue(SettingKeys.saleShowDiscount,true);
		putValue(SettingKeys.saleShowCategories,true);
		putValue(SettingKeys.saleDiscountText,"");
		putValue(SettingKeys.saleCommentText,"");
		putValue(SettingKeys.saleCurrencyText,"");
		putValue(SettingKeys.saleAskPayment,true);
		putValue(SettingKeys.saleShowCash,true);
		putValue(SettingKeys.saleRoundTotal,false);
		putValue(SettingKeys.saleRounding,0);
		putValue(SettingKeys.saleDefaultPayment,0);
		putValue(SettingKeys.saleConfirmClose,true);
		putValue(SettingKeys.saleKeepScreenOn,false);
		putValue(SettingKeys.saleSound,true);
		putValue(SettingKeys.saleVibrate,false);
		putValue(SettingKeys.saleFullScreen,false);
		putValue(SettingKeys.saleShowSearch,true);
		putValue(SettingKeys.saleFooterText,"");
	}
	private static void setDefaultsForMode(boolean selected) {
		// 0 marks the selected profile and 1 the alternate; the other default sets use -1.
		selectedIndex=selected?0:1;
		currentProfile=selected?AppContext.zReportSettings:AppContext.zReportSettingsAlt;
		String lang=Locale.getDefault().getLanguage();
		boolean ruCompatible=lang.equals("ru") || lang.equals("uk");
		boolean defaultCodePage=true;
		int i=0;
		// Only the selected profile picks a printer type: 10 from SDK 19, else 0, and 1 whenever
		// its device is set; the alternate always gets 0.
		if(selected) {
			i=Build.VERSION.SDK_INT>=19?10:0;
			if(currentProfile.device!=null)
				i=1;
		}
		putValue(SettingKeys.printerType,i);
		putValue(SettingKeys.printerAddress,"");
		putValue(SettingKeys.printerCopies,1);
		putValue(SettingKeys.printerHost,"");
		putValue(SettingKeys.printerPort,9100);
		// Auto-cut and drawer are reset only for the alternate profile; the selected one keeps its
		// values.
		if(!selected) {
			putValue(SettingKeys.printerAutoCut,false);
			putValue(SettingKeys.printerOpenDrawer,false);
		}
		// code page depends on the edit mode and the system language
		i=0;
		// Edit mode wins over the system language; the default flag stays true only when neither
		// applies.
		if(canEdit) {
			i=0x12;
			defaultCodePage=false;
		} else if(ruCompatible) {
			i=7;
			defaultCodePage=false;
		}
		putValue(SettingKeys.printerDefaultCodePage,defaultCodePage);
		putValue(SettingKeys.printerCodePage,i);
		putValue(SettingKeys.printerLeftMargin,0);
		putValue(SettingKeys.printerRightMargin,0);
		putValue(SettingKeys.printerLineSpacing,0);
		putValue(SettingKeys.printerFontSize,0);
		putValue(SettingKeys.printerDelay,0);
		putValue(SettingKeys.printerBoldFont,false);
		putValue(SettingKeys.printerSmallFont,false);
		putValue(SettingKeys.printerCenterText,true);
		putValue(SettingKeys.printerLogo,false);
		if(ruCompatible) {
			putValue(SettingKeys.headerLine1,AppContext.getResString(R.string.sDefHead));
			putValue(SettingKeys.footerLine1,AppContext.getResString(R.string.sDefTail));
			putValue(SettingKeys.headerLine1Enabled,true);
			putValue(SettingKeys.footerLine1Enabled,true);
		} else {
			putValue(SettingKeys.headerLine1,null);
			putValue(SettingKeys.footerLine1,null);
			putValue(SettingKeys.headerLine1Enabled,false);
			putValue(SettingKeys.footerLine1Enabled,false);
		}
		putValue(SettingKeys.headerLine2,"");
		putValue(SettingKeys.headerLine3,"");
		putValue(SettingKeys.headerLine4,"");
		putValue(SettingKeys.footerLine2,"");
		putValue(SettingKeys.footerLine3,"");
		putValue(SettingKeys.headerLine2Enabled,false);
		putValue(SettingKeys.headerLine3Enabled,false);
		putValue(SettingKeys.headerLine4Enabled,false);
		putValue(SettingKeys.footerLine2Enabled,false);
		putValue(SettingKeys.footerLine3Enabled,false);
		putValue(SettingKeys.headerLine1Bold,false);
		putValue(SettingKeys.headerLine2Bold,false);
		putValue(SettingKeys.headerLine3Bold,false);
		putValue(SettingKeys.headerLine4Bold,false);
		putValue(SettingKeys.footerLine1Bold,false);
		putValue(SettingKeys.footerLine2Bold,false);
		putValue(SettingKeys.footerLine3Bold,false);
	}
	private static void setDefaultsThird() {
		selectedIndex=-1;
		putValue(SettingKeys.serverUrl,AppContext.defaultServerUrl);
		putValue(SettingKeys.serverHost,AppContext.getResString(R.string.sTFPKCOMUA));
		putValue(SettingKeys.serverPort,11111);
		putValue(SettingKeys.serverSecure,false);
		putValue(SettingKeys.serverAutoConnect,false);
		putValue(SettingKeys.serverLogin,AppContext.defaultLogin);
		putValue(SettingKeys.serverSection,AppContext.getResString(R.string.s_defaultsection));
		putValue(SettingKeys.serverPassword,"");
		putValue(SettingKeys.serverTimeout,500);
		putValue(SettingKeys.syncOnStart,false);
		putValue(SettingKeys.syncPrices,false);
		putValue(SettingKeys.syncStock,false);
		putValue(SettingKeys.syncRetries,5);
		putValue(SettingKeys.syncInterval,0);
		putValue(SettingKeys.syncImages,false);
		putValue(SettingKeys.syncOrders,true);
		putValue(SettingKeys.syncClients,true);
		putValue(SettingKeys.syncDeleteMissing,false);
		putValue(SettingKeys.syncBatchSize,1);
		putValue(SettingKeys.syncLastId,0);
		putValue(SettingKeys.syncDeviceName,"");
		putValue(SettingKeys.syncComment,"");
	}

	private static final class FormState {
		PageBase page;
		boolean enabled;
		FormState(int navIcon,PageBase p,boolean e,HelpDialogFragment.Screen helpScreen) {
			page=p;
			enabled=e;
			// The constructor writes the icon and help screen into the page itself.
			p.layoutId=navIcon;
			p.pageType=helpScreen;
		}
	}

	@Override
	final void onBack() {
		// Pages are saved before the change check, so edits still open in the form are counted.
		saveAll();
		if(hasChanges())
			Dialogs.confirm(AppContext.getResString(R.string.idq_savesettings), new Dialogs.DialogCallback()
			{
				@Override
				void onPositive() {
					onStageOne();
				}
				@Override
				void onNegative() {
					onStageTwo();
				}
			});
		else
			onStageOne();
	}
	@Override
	final boolean onBackPressed() {
		return false;
	}
	@Override
	final public void onStop2() {
		// Only indices 1 and 2 switch the mode on leaving; any other value leaves it unchanged.
		if(lastIndex==1)
			AppContext.applyMode(false);
		else if(lastIndex==2)
			AppContext.applyMode(true);
		super.onStop2();
	}
	@Override
	void onCreate2(Bundle savedInstanceState) {
		super.onCreate2(savedInstanceState);
		// A backup of the prefs is taken before any page can edit them.
		copyPrefsToBackup();
	}
	@Override
	final public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.settings, container, false);
	}
	@Override
	void onDestroyView() {
		// Every group is detached, including disabled ones that were never listed.
		for(int i=0;i<groups.length;i++)
			groups[i].page.detach();
		super.onDestroyView();
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			// Cleared first so re-creating the view does not append the enabled groups twice.
			pendingItems.clear();
			String[] optionTitles=getResources3().getStringArray(R.array.set_menu);
			ArrayList rawItems= new ArrayList();
			for(int i=0;i<groups.length;i++) {
				FormState o=groups[i];
				if(o.enabled) {
					// List positions index pendingItems, not groups, because disabled groups are
					// skipped.
					pendingItems.add(o);
					// Titles are indexed by group position, so R.array.set_menu needs at least
					// groups.length entries.
					o.page.header=optionTitles[i];
					rawItems.add(optionTitles[i]);
				}
			}
			super.onViewCreated(view, savedInstanceState);
			final ListView list=(ListView)view.findViewById(R.id.setlist);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					selectPage(arg2);
				}
			});
			DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
			int w = dm.widthPixels;
			// Width in density-independent units, e.g. 720 px at density 2.0 gives 360, below 480,
			// so the narrow single-list layout is used.
			float dx = w / dm.density;
			// Narrow screens hide the workspace and open the saved page only if already
			// initialized or in demo mode; wide screens always open it.
			if (dx < 480) {
				ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.settings__list_center, android.R.id.text1, rawItems);
				list.setAdapter(adapter);
				View v=getView3();
				v.findViewById(R.id.setup_workspace).setVisibility(View.GONE);
				initialized|=demoMode;
			} else {
				ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.settings__list_left, android.R.id.text1, rawItems);
				list.setAdapter(adapter);
				initialized=true;
			}
			if(initialized) {
				demoMode=false;
				// Checking the item is posted to the main thread so it runs after the adapter set
				// above has been applied.
				MainController.postToMain(new Runnable(){
					@Override
					public void run() {
						ListView m=(ListView)getView3().findViewById(R.id.setlist);
						m.setItemChecked(endIndex,true);
					}});
				selectPage(endIndex);
			}
			view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new HelpDialogFragment(HelpDialogFragment.Screen.MAIN,((TextView)getView3().findViewById(R.id.header_txt)).getText());
				}
			});
			view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBack();
				}
			});
			view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						HelpDialogFragment.Screen s=null;
						// With the workspace visible, help follows the open page; otherwise it
						// shows the settings list help, and without a screen no dialog opens.
						if(getView3().findViewById(R.id.setup_workspace).getVisibility()==View.VISIBLE) {
							// Guarded because endIndex may point past the enabled pages.
							if(endIndex>=0&&endIndex<pendingItems.size())
								s=((FormState)pendingItems.get(endIndex)).page.pageType;
						} else {
							s=HelpDialogFragment.Screen.SETTINGS;
						}
						if(s!=null)
							new HelpDialogFragment(s,((TextView) getView3().findViewById(R.id.header_txt)).getText());
					} catch(Exception e) {
						Dialogs.showError(e);
					}
				}
			});
		} catch(Exception x) {
			AppContext.logError(x);
		}
	}

	final void loadSettings() {
		try {
			try {
				for(int i=0;i<groups.length;i++) {
					PageBase o=groups[i].page;
					o.clearSelection();
				}
				cache=AppContext.profilePrefs.getAll();
				// Read before the pages load, after the selections are cleared.
				autoDetect=(Boolean)groups[0].page.readPref(SettingKeys.emptySetting,Boolean.FALSE);
				demoMode=false;
				for(int i=0;i<groups.length;i++) {
					PageBase o=groups[i].page;
					o.load();
				}
				loadHttp500Message();
				// A failed activation is only reported and does not abort the rest of the load.
				try {
					new ActivationKey().activate(AppContext.activationData);
				} catch(Exception x1) {
					Dialogs.showMessage(x1.getLocalizedMessage());
				}
				loaded=false;
			}
			catch(Exception x) {
				Dialogs.showError(x);
			}
		} finally {
			// The snapshot lives only for this load; it is dropped even when loading fails.
			cache=null;
		}
	}
}
