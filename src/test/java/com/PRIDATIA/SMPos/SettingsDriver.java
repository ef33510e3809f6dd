package com.PRIDATIA.SMPos;

import android.app.DialogFragment;
import android.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user does around the settings screen, for the settings, help, licence and login tests:
 * answering the start-up messages, opening the settings from the service menu, picking a page,
 * pressing BACK and the buttons of the program's dialogs.
 */
final class SettingsDriver {

    private SettingsDriver() {
    }

    /** The dialog fragments of a type that are showing now, oldest first. */
    static <T extends DialogFragment> List<T> shown(Application activity, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded() && !f.isRemoving() && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                list.add(type.cast(f));
            }
        }
        return list;
    }

    /** All texts a dialog window shows, one per line. */
    static String text(DialogFragment dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The texts of the message boxes showing now; empty when no message or error is showing. */
    static String messages(Application activity) {
        StringBuilder out = new StringBuilder();
        for (Dialogs d : shown(activity, Dialogs.class)) {
            out.append(text(d));
        }
        return out.toString();
    }

    /** The texts of several dialogs, to show in a failed assertion. */
    static String texts(List<? extends DialogFragment> dialogs) {
        StringBuilder out = new StringBuilder();
        for (DialogFragment d : dialogs) {
            out.append(text(d));
        }
        return out.toString();
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Presses button 0..2 of a message box. */
    static void press(Dialogs dialog, int button) {
        int[] ids = {R.id.btn_msgbox_0, R.id.btn_msgbox_1, R.id.btn_msgbox_2};
        dialog.getDialog().findViewById(ids[button]).performClick();
        AppHost.settle();
    }

    /** Answers what the first start shows (messages with OK, the help with its close button). */
    static void answerStartMessages(Application activity) {
        for (Dialogs d : shown(activity, Dialogs.class)) {
            press(d, 0);
        }
        for (ProtocolDialog d : shown(activity, ProtocolDialog.class)) {
            d.getDialog().findViewById(R.id.header_txt_go).performClick();
        }
        AppHost.settle();
    }

    /** Service menu (page 1, the header's go button), then its settings button. */
    static SettingsFragment openSettings(Application activity) {
        View content = activity.findViewById(1);
        content.findViewById(R.id.header_btn_go).performClick();
        AppHost.settle();
        content.findViewById(R.id.settingsbut).performClick();
        AppHost.settle();
        return (SettingsFragment) Application.Screen.find(SettingsFragment.class.getName());
    }

    /** Taps a page in the settings list (positions as the list shows them). */
    static View openPage(SettingsFragment settings, int position) {
        ListView list = (ListView) settings.getScreenView().findViewById(R.id.setlist);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.settle();
        ViewGroup workspace = (ViewGroup) settings.getScreenView().findViewById(R.id.setup_workspace);
        return workspace.getChildAt(workspace.getChildCount() - 1);
    }

    /**
     * Adds an operator with a password on the settings' users page and saves the settings, then
     * leaves work with two BACKs on the sale screen, so the login is asked for again.
     */
    static void addOperatorAndLeaveWork(Application activity, String name, String password) {
        View page = openPage(openSettings(activity), 1);
        page.findViewById(R.id.newuser).performClick();
        AppHost.settle();
        Dialogs prompt = shown(activity, Dialogs.class).get(0);
        ((EditText) prompt.getDialog().findViewById(R.id.msgbox_input1)).setText(name);
        press(prompt, 1);
        ((EditText) page.findViewById(R.id.users_password)).setText(password);
        pressBack(activity);
        press(shown(activity, Dialogs.class).get(0), 1);
        for (int i = 0; i < 4 && shown(activity, PasswordDialog.class).isEmpty(); i++) {
            pressBack(activity);
        }
    }

    /** Picks an account in the password dialog, types a password and presses OK. */
    static void logIn(PasswordDialog login, int account, String password) {
        android.app.Dialog dialog = login.getDialog();
        ((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(account);
        ((EditText) dialog.findViewById(R.id.pass_dialog_et)).setText(password);
        dialog.findViewById(R.id.btn_msgbox_0).performClick();
        AppHost.settle();
    }

    /**
     * On the page of receipt printer 1 (settings, fourth page) picks the printer type by its name
     * and the port by its label ("Network": then the address 127.0.0.1 and the port), and saves
     * the settings with BACK.
     */
    static void setUpPrinter(Application activity, String type, String portLabel, int port) {
        View page = openPage(openSettings(activity), 3);
        select((Spinner) page.findViewById(R.id.printerspinner), type);
        select((Spinner) page.findViewById(R.id.portspinner), portLabel);
        if (port != 0) {
            ((EditText) page.findViewById(R.id.pr_netIp)).setText("127.0.0.1");
            ((EditText) page.findViewById(R.id.pr_netPort)).setText(String.valueOf(port));
        }
        Spinner ps = (Spinner) page.findViewById(R.id.portspinner);
        pressBack(activity);
        press(shown(activity, Dialogs.class).get(0), 1);
    }

    /** Selects the spinner item that shows the text, as a tap on it does; fails when it is not listed. */
    static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(text)) {
                spinner.setSelection(i);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError(text + " is not listed");
    }

    static void pressBack(Application activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.settle();
    }
}
