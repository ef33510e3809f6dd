package com.PRIDATIA.SMPos;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class SettingsFragment extends Application.BaseFragment
{
    static boolean canEdit;
    static boolean adminMode;
    static boolean autoDetect;
    static boolean demoMode;
    private static boolean loaded;
    private static Map<String, Object> cache;
    private static SharedPreferences.Editor prefsEditor;
    private static int lastSelection = -1;
    private static AppContext.SessionState currentMenu;
    private boolean dirty = false;
    private int pageIndex = 0;
    private int subPageIndex = 0;
    private ArrayList openPages = new ArrayList<>();
    private FormState[] groups = createGroups();

    static final class PrefKey
    {
        int code;
        int viewId;
        int type;

        PrefKey(int paramInt1, int paramInt2, int paramInt3)
        {
            code = paramInt1;
            viewId = paramInt2;
            type = paramInt3;
        }
    }

    static final class AccountRecord
    {
        String login;
        String password;
        boolean active;
        boolean enabled;
        long lastSync;
        int retryCount;
        long expiresAt;
    }

    private abstract static class PageBase
    {
        ViewGroup container;
        int layoutId;
        String header;
        int index;
        ProtocolDialog.ProtocolType pageType;
        SectionFragment fragment;

        PageBase()
        {
            index = -1;
            pageType = null;
            fragment = null;
        }

        PageBase(int paramInt)
        {
            pageType = null;
            fragment = null;
            index = paramInt;
        }

        final View findView(int paramInt)
        {
            return container.findViewById(paramInt);
        }

        final Object readValue(PrefKey paramPrefKey)
        {
            View localView = findView(paramPrefKey.viewId);
            if (localView instanceof Spinner)
            {
                int position = ((Spinner) localView).getSelectedItemPosition();
                switch (paramPrefKey.type)
                {
                    case 0:
                        return position != 0;
                    case 2:
                        return (long) position;
                    default:
                        return position;
                }
            }
            if (localView instanceof EditText)
            {
                String str = ((EditText) localView).getText().toString();
                switch (paramPrefKey.type)
                {
                    case 0:
                        try
                        {
                            return Boolean.valueOf(str);
                        }
                        catch (Exception localException3)
                        {
                            return Boolean.FALSE;
                        }
                    case 1:
                        try
                        {
                            return Integer.valueOf(str);
                        }
                        catch (Exception localException2)
                        {
                            return 0;
                        }
                    case 2:
                        try
                        {
                            return Long.valueOf(str);
                        }
                        catch (Exception localException1)
                        {
                            return 0L;
                        }
                    default:
                        return str;
                }
            }
            if (localView instanceof CheckBox)
            {
                boolean bool = ((CheckBox) localView).isChecked();
                switch (paramPrefKey.type)
                {
                    case 1:
                        return bool ? 1 : 0;
                    case 2:
                        return bool ? 1L : 0L;
                    case 3:
                        return String.valueOf(bool);
                    default:
                        return bool;
                }
            }
            if (localView instanceof Switch)
            {
                boolean isChecked = ((Switch) localView).isChecked();
                switch (paramPrefKey.type)
                {
                    case 1:
                        return isChecked ? 1 : 0;
                    case 2:
                        return isChecked ? 1L : 0L;
                    case 3:
                        return String.valueOf(isChecked);
                    default:
                        return isChecked;
                }
            }
            return null;
        }

        final String keyFor(PrefKey paramPrefKey)
        {
            if (index < 0)
                return String.valueOf(paramPrefKey.code);
            return String.format(Locale.getDefault(), "%d_%d", Integer.valueOf(index), Integer.valueOf(paramPrefKey.code));
        }

        final void detach()
        {
            if (container == null)
                return;
            ViewGroup localViewGroup = (ViewGroup) container.getParent();
            if (localViewGroup == null)
                return;
            InputMethodManager localInputMethodManager = (InputMethodManager) Application.BaseFragment.getMainActivity()
                    .getSystemService("input_method");
            if (localInputMethodManager.isActive())
                localInputMethodManager.hideSoftInputFromWindow(container.getWindowToken(), 0);
            localViewGroup.removeView(container);
            Application.BaseFragment localFragment = fragment;
            if (localFragment != null)
            {
                fragment = null;
                localFragment.unregister();
            }
        }

        abstract void clearSelection();

        abstract void load();

        // Each type falls through to the wider conversions below it and ends with the given default.
        final Object readPref(PrefKey paramPrefKey, Object paramObject)
        {
            String str = keyFor(paramPrefKey);
            Object value = cache.containsKey(str) ? cache.get(str) : paramObject;
            switch (paramPrefKey.type)
            {
                case 3:
                    if (value == null)
                        return null;
                    if (value instanceof String)
                        return value;
                case 1:
                    if (value == null)
                        return 0;
                    if (value instanceof Integer)
                        return value;
                case 0:
                    if (value == null)
                        return Boolean.FALSE;
                    if (value instanceof Boolean)
                        return value;
                case 2:
                    if (value == null)
                        return 0L;
                    if (value instanceof Long)
                        return value;
                    if (value instanceof Integer)
                        return ((Integer) value).longValue();
                    return paramObject;
                default:
                    return paramObject;
            }
        }

        void refresh()
        {
        }

        abstract void save();

        final void writeValue(PrefKey paramPrefKey, Object objValue)
        {
            View v = findView(paramPrefKey.viewId);
            if (v instanceof Spinner)
            {
                if (objValue == null)
                    objValue = 0;
                else if (objValue instanceof Boolean)
                    objValue = ((Boolean) objValue).booleanValue() ? 1 : 0;
                Spinner localSpinner = (Spinner) v;
                int count = localSpinner.getAdapter().getCount();
                Integer position = (Integer) objValue;
                if (count > position.intValue())
                    localSpinner.setSelection(position.intValue());
                else
                    localSpinner.setSelection(0);
                return;
            }
            if (v instanceof EditText)
            {
                Object localObject = objValue == null ? "" : objValue;
                ((EditText) v).setText(localObject.toString());
                return;
            }
            if (v instanceof CheckBox)
            {
                Object localObject = objValue == null ? Boolean.FALSE : objValue;
                ((CheckBox) v).setChecked((Boolean) localObject);
                return;
            }
            if (v instanceof Switch)
            {
                Object localObject = objValue == null ? Boolean.FALSE : objValue;
                ((Switch) v).setChecked((Boolean) localObject);
            }
        }

        abstract void applySelection();

        final void setSpinnerFromResource(int paramInt1, int paramInt2,
                                          AdapterView.OnItemSelectedListener paramOnItemSelectedListener)
        {
            setSpinnerArray(paramInt1, Application.BaseFragment.getAppResources().getStringArray(paramInt2),
                    paramOnItemSelectedListener);
        }

        final void setSpinnerListener(int paramInt, AdapterView.OnItemSelectedListener paramOnItemSelectedListener)
        {
            ((Spinner) findView(paramInt)).setOnItemSelectedListener(paramOnItemSelectedListener);
        }

        final void setSpinnerItems(int paramInt,
                                   ArrayList paramArrayList,
                                   AdapterView.OnItemSelectedListener paramOnItemSelectedListener)
        {
            ArrayAdapter localArrayAdapter = new ArrayAdapter<>(Application.BaseFragment.getMainActivity(),
                    android.R.layout.simple_spinner_item, paramArrayList);
            localArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner localSpinner = (Spinner) findView(paramInt);
            localSpinner.setAdapter(localArrayAdapter);
            if (paramOnItemSelectedListener != null)
                localSpinner.setOnItemSelectedListener(paramOnItemSelectedListener);
        }

        final void setSpinnerArray(int paramInt, String[] paramArrayOfString,
                                   AdapterView.OnItemSelectedListener paramOnItemSelectedListener)
        {
            setSpinnerItems(paramInt, new ArrayList<>(Arrays.asList(paramArrayOfString)), paramOnItemSelectedListener);
        }

        abstract void initViews();

        final void attachTo(ViewGroup paramViewGroup)
        {
            if (fragment != null)
                return;
            if (container == null)
            {
                container = (ViewGroup) Application.BaseFragment.getMainActivity().getLayoutInflater()
                        .inflate(layoutId, paramViewGroup, false);
                initViews();
                applySelection();
            }
            else
            {
                refresh();
            }
            container.setVisibility(View.VISIBLE);
            if (paramViewGroup.getVisibility() != View.VISIBLE)
            {
                // The target group is hidden, so the page is shown in its own fragment.
                fragment = new SectionFragment();
                MainController.postToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PageBase.this.fragment.register();
                    }
                });
            }
            else if (container.getParent() == null)
            {
                paramViewGroup.addView(container);
            }
        }

        final void writePref(PrefKey paramPrefKey, Object paramObject)
        {
            String str = keyFor(paramPrefKey);
            switch (paramPrefKey.type)
            {
                case 0:
                    if (paramObject == null)
                        paramObject = Boolean.FALSE;
                    else if (paramObject instanceof String)
                    {
                        try
                        {
                            paramObject = Boolean.valueOf((String) paramObject);
                        }
                        catch (Exception localException3)
                        {
                            paramObject = Boolean.FALSE;
                        }
                    }
                    else if (paramObject instanceof Integer)
                        paramObject = ((Integer) paramObject).intValue() != 0;
                    else if (!(paramObject instanceof Boolean))
                        paramObject = Boolean.FALSE;
                    prefsEditor.putBoolean(str, (Boolean) paramObject);
                    return;
                case 1:
                    if (paramObject == null)
                        paramObject = 0;
                    else if (paramObject instanceof String)
                    {
                        try
                        {
                            paramObject = Integer.valueOf((String) paramObject);
                        }
                        catch (Exception localException2)
                        {
                            paramObject = 0;
                        }
                    }
                    else if (!(paramObject instanceof Integer))
                        paramObject = 0;
                    prefsEditor.putInt(str, (Integer) paramObject);
                    return;
                case 2:
                    if (paramObject == null)
                        paramObject = 0L;
                    else if (paramObject instanceof String)
                    {
                        try
                        {
                            paramObject = Long.valueOf((String) paramObject);
                        }
                        catch (Exception localException1)
                        {
                            paramObject = 0L;
                        }
                    }
                    else if (!(paramObject instanceof Long))
                        paramObject = 0L;
                    prefsEditor.putLong(str, (Long) paramObject);
                    return;
                case 3:
                    if (paramObject != null && !(paramObject instanceof String))
                        prefsEditor.putString(str, paramObject.toString());
                    else
                        prefsEditor.putString(str, (String) paramObject);
                    return;
                default:
                    return;
            }
        }

        final void saveValue(PrefKey paramPrefKey)
        {
            writePref(paramPrefKey, paramPrefKey == SettingKeys.clMerch
                    ? ((String) readValue(paramPrefKey)).trim() : readValue(paramPrefKey));
        }

        class SectionFragment extends Application.BaseFragment
        {
            @Override
            final boolean onBackPressed()
            {
                return false;
            }

            @Override
            public final View createView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
            {
                View view = paramLayoutInflater.inflate(R.layout.settings__data, paramViewGroup, false);
                ViewGroup anchor = (ViewGroup) view.findViewById(R.id.anchorID);
                anchor.addView(PageBase.this.container);
                ((TextView) view.findViewById(R.id.header_txt)).setText(PageBase.this.header);
                view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View paramView)
                    {
                        SectionFragment.this.unregister();
                    }
                });
                view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View paramView)
                    {
                        new ProtocolDialog(ProtocolDialog.ProtocolType.MAIN, ((TextView) SectionFragment.this.getContentView()
                                .findViewById(R.id.header_txt)).getText());
                    }
                });
                view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View paramView)
                    {
                        try
                        {
                            if (PageBase.this.pageType != null)
                            {
                                SectionFragment section = SectionFragment.this;
                                new ProtocolDialog(section.outerPage().pageType,
                                        ((TextView) section.getContentView().findViewById(R.id.header_txt)).getText());
                            }
                        }
                        catch (Exception localException)
                        {
                            Dialogs.showException(localException);
                        }
                    }
                });
                anchor.onWindowSystemUiVisibilityChanged(0);
                return view;
            }

            @Override
            void onDestroyView()
            {
                PageBase page = PageBase.this;
                if (page.fragment != null)
                {
                    page.fragment = null;
                    page.detach();
                    unregister();
                }
                super.onDestroyView();
            }

            final PageBase outerPage()
            {
                return PageBase.this;
            }
        }
    }

    private static final class UsersSection extends PageBase
    {
        private int selectedIndex;

        private final void selectUser(int index)
        {
            if (selectedIndex != index)
                saveUser();
            selectedIndex = index;
            AccountRecord record = (AccountRecord) AppContext.profileList.get(index);
            writeValue(SettingKeys.usersPassword, record.password);
            writeValue(SettingKeys.usersAdministrator, record.active);
            writeValue(SettingKeys.usersActive, record.enabled);
            writeValue(SettingKeys.usersEcrId, record.retryCount);
            writeValue(SettingKeys.usersEcrPassword, record.expiresAt);
            ViewGroup v = (LinearLayout) findView(R.id.layrights);
            for (int j = 0; j < v.getChildCount(); j++)
                ((CheckBox) v.getChildAt(j)).setChecked((record.lastSync & 1L << j) != 0L);
            // The built-in administrator's flags cannot be changed.
            ((CheckBox) findView(SettingKeys.usersAdministrator.viewId)).setClickable(index != 0);
            ((CheckBox) findView(SettingKeys.usersActive.viewId)).setClickable(index != 0);
        }

        private final void addUser(String login)
        {
            for (AccountRecord record : (List<AccountRecord>) AppContext.profileList)
            {
                if (record.login.equals(login))
                {
                    Dialogs.showError(Application.BaseFragment.getAppResources().getString(R.string.e_userexist));
                    return;
                }
            }
            saveUser();
            AccountRecord localAccountRecord = new AccountRecord();
            localAccountRecord.login = login;
            localAccountRecord.password = "";
            ViewGroup v = (LinearLayout) findView(R.id.layrights);
            localAccountRecord.lastSync = 0L;
            for (int j = 0; j < v.getChildCount(); j++)
                localAccountRecord.lastSync = localAccountRecord.lastSync << 1 | 1L;
            localAccountRecord.enabled = true;
            localAccountRecord.active = false;
            localAccountRecord.retryCount = 0;
            localAccountRecord.expiresAt = 0L;
            AppContext.profileList.add(localAccountRecord);
            Spinner spinner = (Spinner) findView(R.id.userspinner1);
            List list = new ArrayList<>();
            for (AccountRecord record : (List<AccountRecord>) AppContext.profileList)
                list.add(record.login);
            ArrayAdapter adapter = new ArrayAdapter<>(Application.BaseFragment.getMainActivity(),
                    android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(adapter.getCount() - 1);
        }

        private final void saveUser()
        {
            int current = selectedIndex;
            if (current >= 0 && current < AppContext.profileList.size())
            {
                AccountRecord localAccountRecord = (AccountRecord) AppContext.profileList.get(selectedIndex);
                localAccountRecord.password = (String) readValue(SettingKeys.usersPassword);
                localAccountRecord.active = (Boolean) readValue(SettingKeys.usersAdministrator);
                localAccountRecord.enabled = (Boolean) readValue(SettingKeys.usersActive);
                localAccountRecord.retryCount = (Integer) readValue(SettingKeys.usersEcrId);
                localAccountRecord.expiresAt = (Long) readValue(SettingKeys.usersEcrPassword);
                ViewGroup v = (LinearLayout) findView(R.id.layrights);
                localAccountRecord.lastSync = 0L;
                for (int i = 0; i < v.getChildCount(); i++)
                    if (((CheckBox) v.getChildAt(i)).isChecked())
                        localAccountRecord.lastSync |= 1L << i;
            }
        }

        private final void setAllRights(boolean checked)
        {
            AccountRecord user = (AccountRecord) AppContext.profileList.get(selectedIndex);
            ViewGroup v = (LinearLayout) findView(R.id.layrights);
            int i = 0;
            if (checked)
            {
                for (; i < v.getChildCount(); i++)
                    ((CheckBox) v.getChildAt(i)).setChecked(true);
            }
            else
            {
                for (int j = 0; j < v.getChildCount(); j++)
                    ((CheckBox) v.getChildAt(j)).setChecked((user.lastSync & 1L << j) != 0L);
            }
        }

        @Override
        final void clearSelection()
        {
            AppContext.loginBarcodeMask = "";
        }

        @Override
        final void load()
        {
            try
            {
                index = -1;
                AppContext.loginBarcodeMask = (String) readPref(SettingKeys.usersLoginBarcodeMask, AppContext.loginBarcodeMask);
                AccountRecord localAccountRecord = new AccountRecord();
                AppContext.profileList.clear();
                localAccountRecord.login = AppContext.getResourceString(R.string.users_administrator);
                localAccountRecord.password = "";
                localAccountRecord.active = true;
                localAccountRecord.enabled = true;
                localAccountRecord.retryCount = 0;
                localAccountRecord.expiresAt = 0L;
                localAccountRecord.lastSync = -1L;
                AppContext.profileList.add(localAccountRecord);
                index = -1;
                // Rights among bits 0x3F80000 that are missing from the stored global mask are granted to every user.
                long l = (0xFFFFFFFFFFFFFFFFL ^ (Long) readPref(SettingKeys.usersNumberSpacer, 0)) & 0x3F80000L;
                index = 0;
                while (index < 256)
                {
                    PrefKey localPrefKey = SettingKeys.usersSpacer;
                    String str = keyFor(localPrefKey);
                    if (!cache.containsKey(str))
                        return;
                    if (index != 0)
                    {
                        localAccountRecord = new AccountRecord();
                        AppContext.profileList.add(localAccountRecord);
                        localAccountRecord.enabled = (Boolean) readPref(SettingKeys.usersActive, Boolean.TRUE);
                        localAccountRecord.active = (Boolean) readPref(SettingKeys.usersAdministrator, Boolean.FALSE);
                    }
                    localAccountRecord.login = (String) readPref(localPrefKey,
                            AppContext.getResourceString(R.string.users_user) + " " + index);
                    localAccountRecord.password = (String) readPref(SettingKeys.usersPassword, "");
                    localAccountRecord.lastSync = (Long) readPref(SettingKeys.usersNumberSpacer, 0) | l;
                    localAccountRecord.retryCount = (Integer) readPref(SettingKeys.usersEcrId, 1);
                    localAccountRecord.expiresAt = (Long) readPref(SettingKeys.usersEcrPassword, 0);
                    index++;
                }
                return;
            }
            catch (Exception localException)
            {
                AppContext.logError(localException);
            }
        }

        @Override
        final void save()
        {
            try
            {
                index = -1;
                saveValue(SettingKeys.usersLoginBarcodeMask);
                saveUser();
                index = -1;
                writePref(SettingKeys.usersNumberSpacer, 66584576L);
                index = 0;
                while (index < AppContext.profileList.size())
                {
                    AccountRecord user = (AccountRecord) AppContext.profileList.get(index);
                    writePref(SettingKeys.usersSpacer, user.login);
                    writePref(SettingKeys.usersActive, user.enabled);
                    writePref(SettingKeys.usersAdministrator, user.active);
                    writePref(SettingKeys.usersPassword, user.password);
                    writePref(SettingKeys.usersNumberSpacer, user.lastSync);
                    writePref(SettingKeys.usersEcrId, user.retryCount);
                    writePref(SettingKeys.usersEcrPassword, user.expiresAt);
                    index++;
                }
            }
            catch (Exception e)
            {
                AppContext.logError(e);
            }
        }

        @Override
        final void applySelection()
        {
            try
            {
                writeValue(SettingKeys.usersLoginBarcodeMask, AppContext.loginBarcodeMask);
            }
            catch (Exception e)
            {
                AppContext.logError(e);
            }
        }

        @Override
        final void initViews()
        {
            try
            {
                if (canEdit)
                {
                    findView(R.id.users_ecrid).setVisibility(View.GONE);
                    findView(R.id.users_ecridtext).setVisibility(View.GONE);
                    findView(R.id.users_ecrpassword).setVisibility(View.GONE);
                    findView(R.id.users_ecrpasswordtext).setVisibility(View.GONE);
                }
                selectedIndex = -1;
                ArrayList list = new ArrayList<>();
                for (AccountRecord record : (List<AccountRecord>) AppContext.profileList)
                    list.add(record.login);
                setSpinnerItems(R.id.userspinner1, list,
                        new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView paramAdapterView,
                                               View paramView,
                                               int pos,
                                               long id) {
                        UsersSection.this.selectUser(pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView paramAdapterView) {
                    }
                });
                ((CheckBox) findView(R.id.users_administrator)).
                        setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton btn, boolean bool) {
                        if (UsersSection.this.selectedIndex >= 0)
                            UsersSection.this.setAllRights(bool);
                    }
                });

                ViewGroup layRights = (LinearLayout) findView(R.id.layrights);
                String[] rights = Application.BaseFragment.getAppResources().getStringArray(R.array.userlimits);
                for (int i = 0; i < rights.length; ++i) {
                    TextView cb = new CheckBox(Application.BaseFragment.getMainActivity());
                    cb.setText(rights[i]);
                    layRights.addView(cb);
                }
                ((Button) findView(R.id.newuser)).
                        setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        Dialogs.showInputDialog(Application.BaseFragment.getAppResources().getString(R.string.newuserdialog),
                                new Dialogs.DialogCallback() {
                            @Override
                            void onResult() {
                                String login = (String) result;
                                UsersSection.this.addUser(login);
                            }
                        });
                    }
                });
            } catch (Exception ex) {
                AppContext.logError(ex);
            }
        }
    }
}
