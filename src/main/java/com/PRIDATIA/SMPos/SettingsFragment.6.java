package com.PRIDATIA.SMPos;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Map;

class SettingsFragment extends Application.BaseFragment
{
  static boolean settingsChanged;
  static boolean restartPending;
  static boolean reloadPending;
  static boolean bLimitedMode;
  private static boolean pageActive;
  private static Map cache;
  private static SharedPreferences.Editor prefsEditor;
  private static int selectedIndex = -1;
  private static AppContext.SettingsSource settingsSource;
  private static AppContext.SettingsTarget settingsTarget;
  private int currentPage = 0;
  private int previousPage = 0;
  private ArrayList pages = new ArrayList<> ();

  static final class PrefKey
  {
	  PrefKey (int code, int spinnerView, int pref_type)
	  {
	    id = code;
	    spinnerid = spinnerView;
	    type = pref_type;
	  }
	  
	  int id;
	  int spinnerid;
	  int type;
  }

  // Device network page: reads, writes and applies the network, DHCP and license settings.
  private static final class PrefsBackedSettings extends PageBase
  {
    ArrayList spinnerEntries;
    
    private final int readAddress (PrefKey key)
    {
    	try
    	{
        String value = (String) readValue (key);

        try
        {
          ipToInt (value);
        }
        catch (Exception ex)
        {
          ;
        }

        return ipToInt (value);
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
      }

      return 0;
    }

    // Little-endian packed IPv4 address to dotted notation
    private final String intToIp (int address)
    {
      if (address == 0)
        return null;

      try
      {
        return Integer.toString (address & 0xff) + "." + Integer.toString ((address >> 8) & 0xff) + "."
               + Integer.toString ((address >> 16) & 0xff) + "." + Integer.toString ((address >> 24) & 0xff);
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
        return null;
      }
    }
    
    private final void reloadSettings ()
    {
      try 
      {
        AppContext.printerState.license = (String) readValue (SettingKeys.dsLicense);
        AppContext.printerState.dhcp = (int) readValue (SettingKeys.dsDhcp) == 0;
        AppContext.printerState.ip = readAddress (SettingKeys.dsIp); 
       
        try
        {
          AppContext.printerState.ip = readAddress (SettingKeys.dsIp); 
        }
        catch (Exception ex)
        {
          ;
        }
        
        AppContext.printerState.gateway = readAddress (SettingKeys.dsGate);
        AppContext.printerState.mask = readAddress (SettingKeys.dsMask);
        AppContext.printerState.dns = readAddress (SettingKeys.dsDns);
        
        AppContext.screenHandler.pushChanges ();
      }
      catch (Exception ex)
      {
        Dialogs.showError (ex);
      }
      
      try
      {      
        SettingsFragment.cache = AppContext.profilePrefs.getAll ();
        load ();
      }
      catch (Exception ex)
      {
        Dialogs.showError (ex);
      }
      finally
      {
        SettingsFragment.cache = null;
      }
    }

    private final int ipToInt (String addrString)
    {
      int address;
      byte[] octets = null;

      try
      {
        address = 0;
        if (!TextTools.isEmpty (addrString))
        {
          octets = TextTools.toBytes (addrString);
          try
          {
            TextTools.toBytes (addrString);
          }
          catch (Exception ex)
          {
            ;
          }

          if (octets != null && octets.length == 4)
            address = ((octets[0] & 0xFF) | ((octets[1] << 8) & 0xFF00) | ((octets[2] << 16) & 0xFF0000) | ((octets[3] << 24) & 0xFF000000));
        }

        return address;
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
      }

      return 0;
    }

    @Override
    final void clearSelection ()
    {
      try
      {
        AppContext.printerState.ip = 0;
        AppContext.printerState.gateway = 0;
        AppContext.printerState.mask = 0;
        AppContext.printerState.dns = 0;

        try
        {
          SettingsFragment.bLimitedMode = true;

          AppContext.printerState.license = null;
          AppContext.printerState.connectSelection = null;
          AppContext.printerState.dhcp = true;
          AppContext.printerState.connectMode = 0;
        }
        catch (Exception ex)
        {
          ;
        }

        AppContext.printerState.netName = "";
        AppContext.printerState.netPort = 55555;
        AppContext.printerState.netTimeout = 1000;
      }
      catch (Exception ex)
      {
        ;
      }
    }

    @Override
    final void load ()
    {
      Object value; 
      
      try
      {
        AppContext.printerState.connectSelection = (String) readPref (SettingKeys.dsSpacer,
            AppContext.printerState.connectSelection);

        AppContext.printerState.dhcp = (int) readPref (SettingKeys.dsDhcp, AppContext.printerState.dhcp ? 0 : 1) == 0;

        AppContext.printerState.ip = ipToInt ((String) readPref (SettingKeys.dsIp, intToIp (AppContext.printerState.ip)));

        AppContext.printerState.gateway = ipToInt ((String) readPref (SettingKeys.dsGate, intToIp (AppContext.printerState.gateway)));

        AppContext.printerState.mask = ipToInt ((String) readPref (SettingKeys.dsMask, intToIp (AppContext.printerState.mask)));

        AppContext.printerState.dns = ipToInt ((String) readPref (SettingKeys.dsDns, intToIp (AppContext.printerState.dns)));

        try
        {
          // Host mode defaults to on when no license is stored yet
          value = !SettingsFragment.cache.containsKey (keyName (SettingKeys.dsLicense)) ? 1 : null;

          AppContext.hostMode = (Boolean) readPref (SettingKeys.bHostMode, value != null);
          
          value = SettingsFragment.bLimitedMode;

          SettingsFragment.bLimitedMode = (boolean) readPref (SettingKeys.bLimitedMode, value);
          
          if (AppContext.selectedProfile != null && !AppContext.selectedProfile.isEmpty ())
            SettingsFragment.bLimitedMode = false;

          AppContext.printerState.license = (String) readPref (SettingKeys.dsLicense, AppContext.printerState.license);

          value = readPref (SettingKeys.dsConnectSpinner, -1);

          AppContext.printerState.connectMode = (int) value;

          if (AppContext.printerState.connectMode < 0)
          {
            if (AppContext.printerState.connectSelection == null || AppContext.printerState.connectSelection.isEmpty ())
              AppContext.printerState.connectMode = 0;
            else
              AppContext.printerState.connectMode = 2;
          }
          else if (AppContext.printerState.connectMode > 1)
          {
            if (AppContext.printerState.connectSelection == null || AppContext.printerState.connectSelection.isEmpty ())
              AppContext.printerState.connectMode = 0;
            else if (AppContext.printerState.connectMode > 2)
              AppContext.printerState.connectMode = 2;
          }
        }
        catch (Exception ex)
        {
          throw new Exception (ex);
        }

        AppContext.printerState.netName = (String) readPref (SettingKeys.dsNetName, AppContext.printerState.netName);

        AppContext.printerState.netPort = (int) readPref (SettingKeys.dsNetPort, AppContext.printerState.netPort);

        if ((AppContext.printerState.netPort <= 0) || (AppContext.printerState.netPort > 65535))
          AppContext.printerState.netPort = 55555;

        AppContext.printerState.netTimeout = (int) readPref (SettingKeys.dsNetTimeout, AppContext.printerState.netTimeout);

        if ((AppContext.printerState.netTimeout <= 0) || (AppContext.printerState.netTimeout > 30000))
          AppContext.printerState.netTimeout = 1000;
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
      }
    }

    @Override
    final void save ()
    {
      try
      {
        saveValue (SettingKeys.bHostMode);

        SettingsFragment.bLimitedMode = (boolean) readValue (SettingKeys.bLimitedMode);
        if (AppContext.selectedProfile != null && !AppContext.selectedProfile.isEmpty ())
          SettingsFragment.bLimitedMode = false;
        
        writePref (SettingKeys.bLimitedMode, SettingsFragment.bLimitedMode);
        
        saveValue (SettingKeys.dsLicense);
        Object value = readValue (SettingKeys.dsConnectSpinner);
        Object currentSel;
        int selval = (int) value;

        // A listed device is stored by name, the mode itself as 2
        if ((int) selval > 1)
        {
          currentSel = spinnerEntries.get ((int) selval);

          writePref (SettingKeys.dsSpacer, currentSel);
          
          selval = 2;
        }
        
        try
        {
          writePref (SettingKeys.dsConnectSpinner, selval);
        }
        catch (Exception ex)
        {
          ;
        }
        
        writePref (SettingKeys.dsConnectSpinner, selval);
        
        value = findView (SettingKeys.dsNetName.spinnerid).getVisibility ();
        if ((int) value == View.VISIBLE)
        {
          saveValue (SettingKeys.dsNetName);
          saveValue (SettingKeys.dsNetPort);
          saveValue (SettingKeys.dsNetTimeout);
        }

        value = findView (R.id.ds_dhcpsetup).getVisibility ();

        if ((int) value == View.VISIBLE)
        {
          saveValue (SettingKeys.dsDhcp);
          saveValue (SettingKeys.dsIp);
          saveValue (SettingKeys.dsGate);
          saveValue (SettingKeys.dsMask);
          saveValue (SettingKeys.dsDns);
        }
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
      }
    }

    @Override
    final void applySelection ()
    {      
      try
      {
        writeValue (SettingKeys.dsConnectSpinner, AppContext.printerState.connectMode);
        writeValue (SettingKeys.dsDhcp, AppContext.printerState.dhcp ? 0 : 1);
        writeValue (SettingKeys.dsIp, intToIp (AppContext.printerState.ip));
        writeValue (SettingKeys.dsGate, intToIp (AppContext.printerState.gateway));
        writeValue (SettingKeys.dsMask, intToIp (AppContext.printerState.mask));
        writeValue (SettingKeys.dsDns, intToIp (AppContext.printerState.dns));

        try
        {
          writeValue (SettingKeys.dsLicense, AppContext.printerState.license);
        }
        catch (Exception ex)
        {
          ;
        }
        
        writeValue (SettingKeys.dsLicense, AppContext.printerState.license);

        writeValue (SettingKeys.bHostMode, AppContext.hostMode);
        writeValue (SettingKeys.bLimitedMode, SettingsFragment.bLimitedMode);

        writeValue (SettingKeys.dsNetName, AppContext.printerState.netName);
        writeValue (SettingKeys.dsNetPort, AppContext.printerState.netPort);
        writeValue (SettingKeys.dsNetTimeout, AppContext.printerState.netTimeout);
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
      }
    }

    @Override
    final void initViews ()
    {
    	int sel;
    	
      sel = AppContext.printerState.connectMode;
      sel = sel > 1 ? 1 : 0;
      
      spinnerEntries = new ArrayList ();

      try
      {
        spinnerEntries.add (new String (new byte[] {}));

        try
        {
          spinnerEntries.add (new String (new byte[]{}));
        }
        catch (Exception ex)
        {
          throw new Exception (ex);
        }

        if (sel > 0)
          spinnerEntries.add (AppContext.printerState.connectSelection);

        String[] list = null;
        if (AppContext.stateHandler != null)
        {
          AppContext.stateHandler.load ();
        }

        if (AppContext.stateHandler != null)
          list = AppContext.stateHandler.load ();
        
        if (list != null)
        {
          for (String s : list)
          {
            if (sel > 0)
              if (s.equals (AppContext.printerState.connectSelection))
                continue;

            spinnerEntries.add (s);
          }
        }
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
        return;
      }

      try
      {
        if (AppContext.selectedProfile != null && !AppContext.selectedProfile.isEmpty ())
        {
          findView (SettingKeys.bLimitedMode.spinnerid).setVisibility (View.GONE);
        }
        
        setSpinnerItems (R.id.ds_connectspinner, spinnerEntries, new AdapterView.OnItemSelectedListener ()
        {
          @Override
          public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
          {
            try
            {
              position = position == 1 ? View.VISIBLE : View.GONE;

              findView (R.id.ds_trnetName).setVisibility (position);
              try
              {
                findView (R.id.ds_trnetPort).setVisibility (position);
              }
              catch (Exception ex)
              {
                ;
              }

              findView (R.id.ds_trnetTimeout).setVisibility (position);
            }
            catch (Exception ex)
            {
              AppContext.logError (ex);
            }
          }

          @Override
          public void onNothingSelected (AdapterView<?> parent)
          {
          }
        });

        if (AppContext.printerState.deviceName != null)
          ((TextView) findView (R.id.dsdevname)).setText (AppContext.printerState.deviceName);
        else
          try
          {
            ((TextView) findView (R.id.dsdevname)).setText (Build.MODEL);
          }
          catch (Exception ex)
          {
            ;
          }
        
        ((Switch) findView (R.id.bHostMode)).setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
        {
          @Override
          public final void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
          {
            try
            {
              if (isChecked)
              {
                ((Spinner) findView (R.id.ds_connectspinner)).setSelection (0);

                findView (R.id.ds_ipsetup).setVisibility (View.GONE);

                findView (R.id.ds_gatesetup).setVisibility (View.GONE);
                try
                {
                  findView (R.id.ds_masksetup).setVisibility (View.GONE);
                }
                catch (Exception ex)
                {
                  ;
                }
                findView (R.id.ds_dnssetup).setVisibility (View.GONE);

                findView (R.id.ll_dsdevname).setVisibility (View.GONE);

                findView (R.id.ll_ds_connectspinner).setVisibility (View.GONE);
              }
              else
              {
                findView (R.id.ll_dsdevname).setVisibility (View.VISIBLE);

                findView (R.id.ll_ds_connectspinner).setVisibility (View.VISIBLE);
              }
            }
            catch (Exception ex)
            {
              AppContext.logError (ex);
            }
          }
        });

        ((Switch) findView (R.id.bLimitedMode)).setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
        {
          @Override
          public final void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
          {
            try
            {
              if (isChecked)
              {
                findView (R.id.ll_dslicense);
                try
                {
                  findView (R.id.ll_dslicense).setVisibility (View.GONE);
                }
                catch (Exception ex)
                {
                  ;
                }

                findView (R.id.ll_dslicense);
              }
              else
              {
                try
                {
                  findView (R.id.ll_dslicense).setVisibility (View.VISIBLE);
                }
                catch (Exception ex)
                {
                  ;
                }
              }
            }
            catch (Exception ex)
            {
              AppContext.logError (ex);
            }
          }
        });

        if (AppContext.printerState.isReadyForPrint ())
        {
          ((View) findView (R.id.ds_dhcpsetup)).setVisibility (View.VISIBLE);

          setSpinnerListener (R.id.ds_dhcp, new AdapterView.OnItemSelectedListener ()
          {
            @Override
            public void onItemSelected (AdapterView<?> p, View v, int p1, long id)
            {
              int enable;

              try
              {
                enable = p1 != 0 ? View.VISIBLE : View.GONE;

                findView (R.id.ds_ipsetup).setVisibility (enable);

                try
                {
                  findView (R.id.ds_gatesetup).setVisibility (enable);
                }
                catch (Exception ex)
                {
                  ;
                }
                
                findView (R.id.ds_masksetup).setVisibility (enable);
                findView (R.id.ds_dnssetup).setVisibility (enable);
              }
              catch (Exception ex)
              {
                AppContext.logError (ex);
              }
            }

            @Override
            public void onNothingSelected (AdapterView<?> p)
            {

            }
          });

          Button dhcp = (Button) findView (R.id.ds_savedhcp);

          dhcp.setVisibility (View.VISIBLE);
          dhcp.setOnClickListener (new View.OnClickListener ()
          {
            @Override
            public void onClick (View v)
            {
              try
              {
            	  Dialogs.showConfirm (
                                    AppContext.getResourceString (R.string.e_ce_setup), 
                                    new Dialogs.DialogCallback ()
                {
                  @Override
                  void onConfirm ()
                  {
                    try
                    {
                      reloadSettings ();

                      try
                      {
                        findView (R.id.ds_dnssetup);
                      }
                      catch (Exception ex)
                      {
                        ;
                      }

                      findView (R.id.ds_dnssetup);
                    }
                    catch (Exception ex)
                    {
                      AppContext.logError (ex);
                    }
                  }
                }
                );

                try
                {
                  findView (R.id.ds_dnssetup);
                }
                catch (Exception ex)
                {
                  ;
                }
                
                findView (R.id.ds_dnssetup);
              }
              catch (Exception ex)
              {
                AppContext.logError (ex);
              }
            }
          });
        }
       

        final Button updater = (Button) findView (R.id.ds_update);
        if (AppContext.screenHandler.isUpdateAvailable ())
        {
          updater.setVisibility (View.VISIBLE);

          updater.setOnClickListener (new View.OnClickListener ()
          {
            @Override
            public void onClick (View v)
            {
              String prev_license;
              
              prev_license = AppContext.printerState.license;

              // The update runs with the license from the input field, then the stored one is restored
              try
              {
                AppContext.printerState.license = (String) readValue (SettingKeys.dsLicense);
                AppContext.screenHandler.runUpdate ();

                try
                {
            	    findView (R.id.ds_dnssetup);
                }
                catch (Exception ex)
                {
            	    ;
                }

                findView (R.id.ds_dnssetup);
              }
              catch (Exception ex)
              {
                Dialogs.showError (ex);
              }

              AppContext.printerState.license = prev_license;
            }
          });
        }
      }
      catch (Exception ex)
      {
        AppContext.logError (ex);
      }
    }
  }
}
