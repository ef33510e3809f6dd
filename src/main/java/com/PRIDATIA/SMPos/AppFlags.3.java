package com.PRIDATIA.SMPos;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

class AppFlags extends Application.BaseFragment
{
  static boolean canEdit;
  static boolean demoMode;
  static boolean adminMode;
  static boolean loaded;
  private static boolean autoDetect;
  private static Map cache;
  private static SharedPreferences.Editor prefsEditor;
  private static AppContext.SessionState currentMenu;
  private static AppContext.ZReportSettings currentProfile;

  private boolean initialized = false;
  private int lastIndex = 0;
  private int endIndex = 0;
  private ArrayList pendingItems = new ArrayList<>();
  private FormState groups[] = createGroups();

  static final class PrefKey
  {
    int viewId;
    int code;
    int type;

    PrefKey(int viewId,int code,int type)
    {
      this.code = code;
      this.viewId = viewId;
      this.type = type;
    }
  };

  /**
   * Settings page for one printer configuration. isFirst changes the printer list and the
   * defaults, and decides whether the two app-wide switches are shown, loaded and saved.
   */
  private static final class OptionsSection extends PageBase
  {
    private boolean changed;
    private ArrayList codeValues;
    private ArrayList labels;
    private int pageIndex;
    private int loadedVersion;
    private String blankText;
    private boolean isFirst;
    private AppContext.SessionState config;

    @Override
    final void clearSelection()
    {
      // Only the language code is compared, so any ru or uk locale, whatever its country, takes
      // the ru/uk code page and template defaults below.
      String sLocale = Locale.getDefault().getLanguage();
      config.printerType = 0;
      // The payment device check runs after the API level check, so when both apply type 1 wins
      // over 10. Only the first page gets a non-zero default printer.
      if (isFirst)
      {
        if (Build.VERSION.SDK_INT >= 19)
            config.printerType = 10;
        if (config.paymentDevice != null)
            config.printerType = 1;
      }

      // These switches are static in AppContext, so resetting them here changes them for the whole
      // app, not just this page.
      if (!isFirst)
      {
        AppContext.printerSelectionEnabled = false;
        AppContext.cashToSecondEnabled = false;
        }
      config.portIndex = 1;
      config.spacer = "";
      config.spacerMatches = false;
      config.netIp = "";
      config.netPort = 9100;
      config.textWidth = 0;
      config.paperFeed = 0;
      // canEdit takes precedence over the language. ru and uk get page 7 with auto-detect off;
      // every other language gets page 0 with auto-detect on.
      if(AppFlags.canEdit)
      {
        config.codePage = 18;
        config.autoCodePage = false;
      }
      else if (!sLocale.equals("ru") && !sLocale.equals("uk"))
      {
       config.codePage = 0;
       config.autoCodePage = true;
      }
      else
      {
        config.codePage = 7;
        config.autoCodePage = false;
      }
      config.barPrint = 0;
      config.checkPaper = 0;
      config.cutPaper = 0;
      config.savePaper = false;
      config.ignoreErrors = false;
      config.printBarcode = true;
      config.printGraphics = false;

      config.templates.header.text = null;
      config.templates.upper2.text = null;
      config.templates.upper3.text = null;
      config.templates.upper4.text = null;

      config.templates.footer.text = null;
      config.templates.lower2.text = null;
      config.templates.lower3.text = null;

	  config.templates.header.doubleHeight = false;
      config.templates.upper2.doubleHeight = false;
      config.templates.upper3.doubleHeight = false;
      config.templates.upper4.doubleHeight = false;
      config.templates.footer.doubleHeight = false;
      config.templates.lower2.doubleHeight = false;
      config.templates.lower3.doubleHeight = false;

	  config.templates.header.doubleWidth = false;
      config.templates.upper2.doubleWidth = false;
      config.templates.upper3.doubleWidth = false;
      config.templates.upper4.doubleWidth = false;
      config.templates.footer.doubleWidth = false;
      config.templates.lower2.doubleWidth = false;
      config.templates.lower3.doubleWidth = false;

	  // All templates were cleared above, so for other languages every header and footer line
	  // stays null. ru and uk get the default head and tail text in double height.
	  if(sLocale.equals("ru") || sLocale.equals("uk"))
      {
        config.templates.header.text = AppContext.getResourceString(R.string.sDefHead);
        config.templates.footer.text = AppContext.getResourceString(R.string.sDefTail);
        config.templates.header.doubleHeight = true;
        config.templates.footer.doubleHeight = true;
      }

}

    @Override
    final void loadSettings()
    {
      try
      {
        // Each stored value is read with the current field as fallback, so missing keys keep what
        // clearSelection or an earlier load left. A stored value of another type throws on the
        // cast. The catch logs it, and every field after that point keeps its prior value.
        config.printerType = (Integer) readPref(SettingKeys.printerSpinner, config.printerType);
        // When isFirst, initViews leaves vendor 14 out of the printer list, so a stored 14 becomes
        // 0 rather than a type the spinner cannot show.
        if (isFirst && config.printerType == 14)
          config.printerType = 0;
        if (!isFirst)
        {
          AppContext.printerSelectionEnabled = (Boolean) readPref(SettingKeys.printerSelectionButton, AppContext.printerSelectionEnabled);
          AppContext.cashToSecondEnabled = (Boolean) readPref(SettingKeys.cashToSecondButton, AppContext.cashToSecondEnabled);
        }
        // save never writes an index above 8, so such a value is reset to the first port.
        config.portIndex = (Integer) readPref(SettingKeys.portSpinner, config.portIndex);
        if (config.portIndex > 8)
          config.portIndex = 1;
        config.spacer = (String) readPref(SettingKeys.printerSpacer, config.spacer);
        // The first eight ports are kept by index only
        if (config.portIndex > 0 && config.portIndex <= 8)
          config.spacer = "";
        config.spacerMatches = config.spacer.contentEquals(blankText);
        config.netIp = (String) readPref(SettingKeys.prNetIp, config.netIp);
        config.netPort = (Integer) readPref(SettingKeys.prNetPort, config.netPort);
        config.textWidth = (Integer) readPref(SettingKeys.printersTextWidth, config.textWidth);
        config.paperFeed = (Integer) readPref(SettingKeys.printersPaperFeed, config.paperFeed);
        config.codePage = (Integer) readPref(SettingKeys.codePage, config.codePage);
        config.autoCodePage = (Boolean) readPref(SettingKeys.codeSpinner, config.autoCodePage);
        config.barPrint = (Integer) readPref(SettingKeys.barPrintSpinner, config.barPrint);
        config.checkPaper = (Integer) readPref(SettingKeys.checkPaperSpinner, config.checkPaper);
        config.cutPaper = (Integer) readPref(SettingKeys.cutPaperSpinner, config.cutPaper);
        config.savePaper = (Boolean) readPref(SettingKeys.printerSavePaper, config.savePaper);
        config.ignoreErrors = (Boolean) readPref(SettingKeys.printerIgnoreErrors, config.ignoreErrors);
        config.printBarcode = (Boolean) readPref(SettingKeys.printerPrintBarcode, config.printBarcode);
        config.printGraphics = (Boolean) readPref(SettingKeys.printGraphicsButton, config.printGraphics);

        config.templates.header.text = (String) readPref(SettingKeys.printers1stUpperString, config.templates.header.text);
        config.templates.upper2.text = (String) readPref(SettingKeys.printers2ndUpperString, config.templates.upper2.text);
        config.templates.upper3.text = (String) readPref(SettingKeys.printers3rdUpperString, config.templates.upper3.text);
        config.templates.upper4.text = (String) readPref(SettingKeys.printers4thUpperString, config.templates.upper4.text);
        config.templates.footer.text = (String) readPref(SettingKeys.printers1stBelowString, config.templates.footer.text);
        config.templates.lower2.text = (String) readPref(SettingKeys.printers2ndBelowString, config.templates.lower2.text);
        config.templates.lower3.text = (String) readPref(SettingKeys.printers3rdBelowString, config.templates.lower3.text);

        config.templates.header.doubleHeight = (Boolean) readPref(SettingKeys.printers1stStringDh, config.templates.header.doubleHeight);
        config.templates.upper2.doubleHeight = (Boolean) readPref(SettingKeys.printers2ndStringDh, config.templates.upper2.doubleHeight);
        config.templates.upper3.doubleHeight = (Boolean) readPref(SettingKeys.printers3rdStringDh, config.templates.upper3.doubleHeight);
        config.templates.upper4.doubleHeight = (Boolean) readPref(SettingKeys.printers4thStringDh, config.templates.upper4.doubleHeight);
        config.templates.footer.doubleHeight = (Boolean) readPref(SettingKeys.printers5thStringDh, config.templates.footer.doubleHeight);
        config.templates.lower2.doubleHeight = (Boolean) readPref(SettingKeys.printers6thStringDh, config.templates.lower2.doubleHeight);
        config.templates.lower3.doubleHeight = (Boolean) readPref(SettingKeys.printers7thStringDh, config.templates.lower3.doubleHeight);

        config.templates.header.doubleWidth = (Boolean) readPref(SettingKeys.printers1stStringDw, config.templates.header.doubleWidth);
        config.templates.upper2.doubleWidth = (Boolean) readPref(SettingKeys.printers2ndStringDw, config.templates.upper2.doubleWidth);
        config.templates.upper3.doubleWidth = (Boolean) readPref(SettingKeys.printers3rdStringDw, config.templates.upper3.doubleWidth);
        config.templates.upper4.doubleWidth = (Boolean) readPref(SettingKeys.printers4thStringDw, config.templates.upper4.doubleWidth);
        config.templates.footer.doubleWidth = (Boolean) readPref(SettingKeys.printers5thStringDw, config.templates.footer.doubleWidth);
        config.templates.lower2.doubleWidth = (Boolean) readPref(SettingKeys.printers6thStringDw, config.templates.lower2.doubleWidth);
        config.templates.lower3.doubleWidth = (Boolean) readPref(SettingKeys.printers7thStringDw, config.templates.lower3.doubleWidth);
      } catch (Exception e){
        	AppContext.logError(e);
        	}
    }

    @Override
    final void refresh()
    {
      // populatePorts runs only when the config version differs from loadedVersion, and it gets no
      // handler.
      if(loadedVersion != config.configVersion)
        {
            populatePorts(null);
        }
    }

    @Override
    final void save()
    {
      try
      {
        // Returns before writing any preference when the page has no container, so stored values
        // stay as they were.
        if (container == null)
          return;

        int currentPrinter = currentPrinterId();
        int spinnerIndex;
        writePref(SettingKeys.printerSpinner, currentPrinter);

        // Finds the handler whose vendorId matches the chosen printer. It is null when none
        // matches, and then only the spinner position decides how the port is stored.
        AppContext.DeviceHandler currentDevice = AppContext.deviceHandlers;
        while (currentDevice !=null && currentDevice.vendorId != currentPrinter)
          currentDevice = currentDevice.next;

        // The stored port index is one-based, and 0 means the port is kept by name in
        // printerSpacer. Spinner position 3 is stored as 4. Position 9, or any position on a
        // device that uses ports and is not virtual, stores labels.get(position) as the spacer and
        // 0 as the index. loadSettings reads this same encoding back.
        spinnerIndex = ((Integer)readValue(SettingKeys.portSpinner)).intValue();
        if (spinnerIndex >= 8 || (currentDevice != null && currentDevice.usesPorts && ! currentDevice.isVirtual))
        {
          writePref(SettingKeys.printerSpacer, labels.get(spinnerIndex));
          spinnerIndex = -1;
        }
        else
          writePref(SettingKeys.printerSpacer, "");

        // Turns the -1 from the by-name branch into 0 and every other position into position + 1.
        spinnerIndex++;
        writePref(SettingKeys.portSpinner, spinnerIndex);
		saveValue(SettingKeys.prNetIp);
		saveValue(SettingKeys.prNetPort);
		if (!isFirst)
		{
		saveValue(SettingKeys.printerSelectionButton);
		saveValue(SettingKeys.cashToSecondButton);
		}
		saveValue(SettingKeys.codeSpinner);
		saveValue(SettingKeys.barPrintSpinner);
		saveValue(SettingKeys.checkPaperSpinner);
		saveValue(SettingKeys.cutPaperSpinner);
	    saveValue(SettingKeys.codePage);
		saveValue(SettingKeys.printersTextWidth);
		saveValue(SettingKeys.printersPaperFeed);
		saveValue(SettingKeys.printerSavePaper);
		saveValue(SettingKeys.printerIgnoreErrors);
		saveValue(SettingKeys.printerPrintBarcode);
		saveValue(SettingKeys.printGraphicsButton);
        saveValue(SettingKeys.printers1stUpperString);
        saveValue(SettingKeys.printers2ndUpperString);
        saveValue(SettingKeys.printers3rdUpperString);
        saveValue(SettingKeys.printers4thUpperString);
        saveValue(SettingKeys.printers1stBelowString);
        saveValue(SettingKeys.printers2ndBelowString);
        saveValue(SettingKeys.printers3rdBelowString);

	    saveValue(SettingKeys.printers1stStringDh);
        saveValue(SettingKeys.printers2ndStringDh);
        saveValue(SettingKeys.printers3rdStringDh);
        saveValue(SettingKeys.printers4thStringDh);
        saveValue(SettingKeys.printers5thStringDh);
        saveValue(SettingKeys.printers6thStringDh);
        saveValue(SettingKeys.printers7thStringDh);

	    saveValue(SettingKeys.printers1stStringDw);
        saveValue(SettingKeys.printers2ndStringDw);
        saveValue(SettingKeys.printers3rdStringDw);
        saveValue(SettingKeys.printers4thStringDw);
        saveValue(SettingKeys.printers5thStringDw);
        saveValue(SettingKeys.printers6thStringDw);
        saveValue(SettingKeys.printers7thStringDw);

      } catch (Exception e){
        	AppContext.logError(e);
        	}
	}

    @Override
    final void applySelection()
{
      try
      {
        // Without a container nothing is written back to the views.
        if (container == null)
          return;

        // Maps the saved printer type back to its spinner position through codeValues. A type with
        // no entry in the list falls back to position 0.
        int spinnerValues = 0;
        while (spinnerValues < codeValues.size() && ((Integer)codeValues.get(spinnerValues)).intValue() != config.printerType)
          spinnerValues++;

        if (spinnerValues >= codeValues.size())
          spinnerValues = 0;
        writeValue(SettingKeys.printerSpinner, spinnerValues);
		writeValue(SettingKeys.prNetIp, config.netIp);
		writeValue(SettingKeys.prNetPort, config.netPort);
		if (!isFirst)
		{
		writeValue(SettingKeys.printerSelectionButton, AppContext.printerSelectionEnabled);
		writeValue(SettingKeys.cashToSecondButton, AppContext.cashToSecondEnabled);
		}
		writeValue(SettingKeys.printersTextWidth, config.textWidth);
		writeValue(SettingKeys.printersPaperFeed, config.paperFeed);
		writeValue(SettingKeys.codePage, config.codePage);
		writeValue(SettingKeys.codeSpinner, config.autoCodePage);
		writeValue(SettingKeys.barPrintSpinner, config.barPrint);
		writeValue(SettingKeys.checkPaperSpinner, config.checkPaper);
		writeValue(SettingKeys.cutPaperSpinner, config.cutPaper);
		writeValue(SettingKeys.printerSavePaper, config.savePaper);
		writeValue(SettingKeys.printerIgnoreErrors, config.ignoreErrors);
		writeValue(SettingKeys.printerPrintBarcode, config.printBarcode);
		writeValue(SettingKeys.printGraphicsButton, config.printGraphics);

        writeValue(SettingKeys.printers1stUpperString, config.templates.header.text);
        writeValue(SettingKeys.printers2ndUpperString, config.templates.upper2.text);
        writeValue(SettingKeys.printers3rdUpperString, config.templates.upper3.text);
        writeValue(SettingKeys.printers4thUpperString, config.templates.upper4.text);

        writeValue(SettingKeys.printers1stBelowString, config.templates.footer.text);
        writeValue(SettingKeys.printers2ndBelowString, config.templates.lower2.text);
        writeValue(SettingKeys.printers3rdBelowString, config.templates.lower3.text);

	    writeValue(SettingKeys.printers1stStringDh, config.templates.header.doubleHeight);
        writeValue(SettingKeys.printers2ndStringDh, config.templates.upper2.doubleHeight);
        writeValue(SettingKeys.printers3rdStringDh, config.templates.upper3.doubleHeight);
        writeValue(SettingKeys.printers4thStringDh, config.templates.upper4.doubleHeight);
        writeValue(SettingKeys.printers5thStringDh, config.templates.footer.doubleHeight);
        writeValue(SettingKeys.printers6thStringDh, config.templates.lower2.doubleHeight);
        writeValue(SettingKeys.printers7thStringDh, config.templates.lower3.doubleHeight);

	    writeValue(SettingKeys.printers1stStringDw, config.templates.header.doubleWidth);
        writeValue(SettingKeys.printers2ndStringDw, config.templates.upper2.doubleWidth);
        writeValue(SettingKeys.printers3rdStringDw, config.templates.upper3.doubleWidth);
        writeValue(SettingKeys.printers4thStringDw, config.templates.upper4.doubleWidth);
        writeValue(SettingKeys.printers5thStringDw, config.templates.footer.doubleWidth);
        writeValue(SettingKeys.printers6thStringDw, config.templates.lower2.doubleWidth);
        writeValue(SettingKeys.printers7thStringDw, config.templates.lower3.doubleWidth);
        }

        catch (Exception e){
        	AppContext.logError(e);
        	}
    }

    @Override
	final void initViews()
    {
      try
      {
	  // codeValues runs parallel to the spinner labels: index i holds the printer type code of
	  // entry i. Entries 0 and 1 are fixed with codes 0 and 1, and only the label of entry 1
	  // depends on isFirst. Each device handler follows with its vendorId.
	  this.codeValues = new ArrayList();
	  String[] llstnames_array = Application.BaseFragment.getAppResources().getStringArray(R.array.printertype);

      ArrayList<String> llstnames = new ArrayList<String>();
      llstnames.add(llstnames_array[0]);
      codeValues.add(0);
      if (isFirst)
      {
        llstnames.add(llstnames_array[1]);
        codeValues.add(1);
      }
      else
      {
        llstnames.add(llstnames_array[2]);
        codeValues.add(1);
      }
	  for (AppContext.DeviceHandler handler = AppContext.deviceHandlers; handler != null; handler = handler.next)
        if (!isFirst || handler.vendorId != 14)
		{
          // Vendor 14 is listed under a resource label instead of its deviceName, and only on the
          // non-first page.
          llstnames.add(handler.vendorId != 14 ? handler.deviceName : llstnames_array[3]);
          codeValues.add(handler.vendorId);
        }

	  setSpinnerItems(R.id.printerspinner,llstnames, new AdapterView.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long l)
        {
          try
          {
            // Visibility uses the raw View constants: 8 is GONE and 0 is VISIBLE.
            View strings = findView(R.id.printer_strings);
            View textWidth = findView(R.id.printer_textwidth_tr);
            View portRow = findView(R.id.printer_port_tr);
            View printerSelection = findView(R.id.bPrinterSelection);
            View cashToSecond = findView(R.id.bCashToSecond);

            AppContext.DeviceHandler handler;
            // Position 1 is the payment device entry and never shows the port row. Other non-zero
            // positions are replaced by their vendor code so the lookup below can match vendorId.
            // Position 0 stays 0 and means no printer.
            if (position == 1)
            {
              handler = config.paymentDevice;
              portRow.setVisibility(8);
            }
            else
            {
              handler = null;
              if (position != 0)
              {
                position = (Integer) codeValues.get(position);
                portRow.setVisibility(0);
              }
              else
              {
                portRow.setVisibility(8);
              }
            }

            // If paymentDevice is null, position 1 is still 1 here, and the search looks for a
            // handler with vendorId 1.
            if (handler == null && position != 0)
            {
              handler = AppContext.deviceHandlers;
              while (handler != null && handler.vendorId != position)
                  handler = handler.next;
              }

            if (!isFirst)
            {
              printerSelection.setVisibility(position == 0 ? 8 : 0);
              cashToSecond.setVisibility(position == 0 ? 8 : 0);
              }
            // With no handler only these rows are hidden. Paper feed, save paper, print barcode,
            // ignore errors and print graphics keep the visibility left by the previous selection.
            if (handler == null)
            {
              strings.setVisibility(8);
              textWidth.setVisibility(8);
			  findView(R.id.printer_code_tr1).setVisibility(8);
              findView(R.id.printer_code_tr2).setVisibility(8);
			  findView(R.id.printer_barprint).setVisibility(8);
			  findView(R.id.printers_checkpaper).setVisibility(8);
			  findView(R.id.printers_cutpaper).setVisibility(8);
            }
            else
            {
              // The network and port rows are only hidden in this branch, never shown. A device
              // without network support hides the port row even if it was made visible above.
              if (!handler.supportsNetwork)
              {
                portRow.setVisibility(8);
                findView(R.id.pr_netIp_tr).setVisibility(8);
                findView(R.id.pr_netPort_tr).setVisibility(8);
              }
              findView(R.id.printers_checkpaper).setVisibility(handler.vendorId == 5 ? 0:8);
              if (handler.supportsStrings)
                  strings.setVisibility(0);
              else
                  strings.setVisibility(8);
              textWidth.setVisibility(handler.supportsTextWidth ? 0:8);
              findView(R.id.printer_paperfeed_tr).setVisibility(handler.supportsPaperFeed ? 0:8);
			  // Vendor 5 shows the graphics and ignore-errors rows and runs updatePrintOptions.
			  // The barcode-print, code page and save-paper rows are not set in this branch,
			  // unlike for other vendors.
			  if (handler.vendorId == 5)
			  {
               findView(R.id.bPrintGraphics).setVisibility(0);
			   updatePrintOptions();
			   findView(R.id.printer_ignoreerrors).setVisibility(0);
			   }
			   else
			   {
			   findView(R.id.printer_ignoreerrors).setVisibility(8);
               findView(R.id.bPrintGraphics).setVisibility(8);
			   findView(R.id.printer_barprint).setVisibility(handler.supportsBarcode ? 0:8);
		       findView(R.id.printer_code_tr1).setVisibility(handler.supportsCodePage ? 0:8);
               findView(R.id.printer_code_tr2).setVisibility(handler.supportsCodePage ? 0:8);
              findView(R.id.printer_savepaper).setVisibility(handler.supportsSavePaper ? 0:8);
			  }
              findView(R.id.printer_printbarcode).setVisibility(handler.supportsPrintBarcode ? 0:8);
			  }
			  populatePorts(handler);
              }
          catch (Exception e)
          {
            AppContext.logError(e);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
      });
      setSpinnerFromResource(R.id.codespinner, R.array.codepage, null);
      this.findView(R.id.bPrintGraphics).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
             updatePrintOptions();
        }
      });
    }
    catch (Exception e)
    {
        AppContext.logError(e);
    }

    }
}
}
