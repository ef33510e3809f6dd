/*
 * Builds the main register page and keeps it in step with MainController, which calls back into
 * the ScreenUpdater that this page attaches in onViewCreated. The page layout is inflated through
 * CustomViewFactory, which maps tag names from string resources to the button and grid classes
 * defined here. Key and goods buttons send clicks to AppContext.currentScreen, and the grid
 * containers place their children by fixed cell arithmetic and draw the dividers themselves. The
 * static currentCheck is shared by every instance of the page. When it is set, the goods list is
 * shown in place of the key grid. The tables grid lets tables be added, dragged and removed while
 * AppContext.editMode is on.
 */
package com.PRIDATIA.SMPos;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

// Класс графической оболочки для вкладки "основная"
final class MainPageFragment extends Application.Page {

    /**
     * Static, so it is shared by every instance of the page and outlives a recreated view. Only
     * setCurrentRecord assigns it. When it is non-null, refreshGoodsGrid shows the goods list
     * instead of the key grid and setStage adds new grids invisible. GoodsGridAdapter reads it
     * once, when the adapter is created.
     */
    private static Basket currentCheck = null;
    /**
     * Holds the basket that the goods list adapter was last built for. refreshGoodsGrid compares
     * it by identity, so it rebuilds the adapter only when a different Basket object becomes
     * current.
     */
    private Basket lastCheck = null;
    /**
     * Created in onViewCreated, handed to MainController.attachScreen, and passed back to
     * clearScreen in onPageDestroyed.
     */
    ScreenUpdater updater;
    /**
     * Set by showData and read by showResult, which recomputes the weighed sum from this record's
     * price on every scale reading.
     */
    private Basket.ItemRecord selectedItem = null;

    /**
     * Detaches the updater so the controller stops pushing data into views that belong to a
     * destroyed page.
     */
    @Override
    final void onPageDestroyed() {
        MainController.clearScreen(updater);
    }

    @Override
    final void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            // Clearing lastCheck makes refreshGoodsGrid attach a new adapter to the freshly
            // inflated list whenever a basket is already current. Without it, the identity check
            // would see the old basket and leave the new ListView with no adapter.
            lastCheck = null;
            refreshGoodsGrid();
            super.onViewCreated(view, savedInstanceState);
            // A new updater is made for each view. Attaching it replaces whatever screen the
            // controller held, so later controller calls reach this view tree.
            updater = new ScreenUpdater();
            MainController.attachScreen(updater); // назначаем ядру данный скрин
            // hideProgress rebinds the key buttons to their goods records, so labels and images
            // reflect the current goods table before the first draw.
            updater.hideProgress();
            // Polling runs only when weighing is enabled with a positive limit, which is the same
            // condition showLoading uses.
            if (AppContext.weighingEnabled && AppContext.weighingLimit > 0) {
                MainController.setPolling(true);
            }
            else MainController.setPolling(false);
        } catch(Exception e) {
            // A failure anywhere above is only logged. In that case the updater may not be
            // attached, and polling keeps its previous state.
            AppContext.logError(e);
        }
    }

    /**
     * Returns null if inflation throws, because the exception is only logged. Every view lookup
     * after the inflate relies on ids in app_page1.
     */
    @Override
    final View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        try {
            // The inflater is cloned so the custom factory applies only to this page. A
            // LayoutInflater accepts a factory only once, so setting one on the shared inflater
            // would affect, or fail for, other users of it.
            LayoutInflater localInflater = inflater.cloneInContext(inflater.getContext());
            localInflater.setFactory(new CustomViewFactory());
            result = localInflater.inflate(R.layout.app_page1, container, false);
            // The input field must be focusable in touch mode so that setStatus can move focus to
            // it with requestFocus.
            result.findViewById(R.id.input).setFocusableInTouchMode(true);
            TableLayout tableLayout = (TableLayout) result.findViewById(R.id.tabletext);
            // This is the initial check header. setStage later clears tabletext and adds the
            // header for each stage, so this one lasts only until the first stage change.
            View chrome = inflater.inflate(R.layout.app_header_curcheck, container, false);
            tableLayout.addView(chrome);
            result.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A password is asked for only in compact or locked mode. Even then, it is
                        // skipped when profile index 0 is selected and that profile's password is
                        // empty. For example, when any other profile is selected, or profile 0 has
                        // a password, the dialog is shown.
                        if ((AppContext.compactMode || AppContext.lockActive) && (AppContext.findSelectedIndex() != 0 || !StringUtils.isEmpty(AppContext.profileList.get(0).password))) {
                            PasswordDialog dlg = new PasswordDialog(-4);
                            // The pager moves only after the dialog reports success through this
                            // callback. Cancelling the dialog leaves the page where it is.
                            dlg.onSuccess = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The page view's direct parent is expected to be the
                                        // Pager. Setting item 1 switches to the pager's second
                                        // page.
                                        Pager parent = (Pager) MainPageFragment.this.getPageView().getParent(); // переводим пейджер на страницу 1
                                        if (parent != null) {
                                            parent.setCurrentItem(1);
                                        }
                                    } catch (Exception e) { Dialogs.showErrorFromException(e); }
                                }
                            };
                            Application.showDialog(dlg);
                        } else {
                            Pager parent = (Pager) MainPageFragment.this.getPageView().getParent(); // переводим пейджер на страницу 1
                            if (parent != null) {
                                parent.setCurrentItem(1);
                            }
                        }
                    } catch (Exception e) { Dialogs.showErrorFromException(e); }
                }
            });
            // The long press toggles the alternate mode. Returning false leaves the long press
            // unconsumed, so releasing the finger also fires the click listener below.
            result.findViewById(R.id.header_logo).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppContext.toggleAltMode();
                    return false;
                }
            });
            result.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // In compact or locked mode the logo does nothing.
                        if (AppContext.compactMode || AppContext.lockActive) return;
                        // The dialog is created only for its effect, with the current header text
                        // as its caption.
                        new ProtocolDialog(((TextView) MainPageFragment.this.getPageView().findViewById(R.id.header_txt)).getText());
                    } catch(Exception e) { Dialogs.showErrorFromException(e); }
                }
            });
            result.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (AppContext.compactMode || AppContext.lockActive) return;
                        // getScreenType may return null, and in that case no dialog opens.
                        ProtocolDialog.Screen st = AppContext.currentScreen.getScreenType();
                        if (st != null) new ProtocolDialog(st, ((TextView) MainPageFragment.this.getPageView().findViewById(R.id.header_txt)).getText());
                    } catch(Exception e) { Dialogs.showErrorFromException(e); }
                }
            });
            // Errors while finding or decoding the lock-screen image are swallowed, and the
            // ImageView keeps whatever image the layout gave it.
            try {
                File imgFile = StringUtils.findFile(AppContext.getProfileSubdir(AppContext.dataFolderName), AppContext.lockScreenName);
                if (imgFile != null) {
                    // BitmapFactory.decodeFile returns null for a file it cannot decode, and
                    // passing null to setImageBitmap leaves the view with no image.
                    Bitmap background = BitmapFactory.decodeFile(imgFile.getPath());
                    ((ImageView) result.findViewById(R.id.lockScreen)).setImageBitmap(background);
                }
            } catch(Exception e) {
            }
            result.findViewById(R.id.lockScreen).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // Only ACTION_DOWN is recorded, as percentages of the overlay size truncated
                    // to int. For example, a tap at x=300 on a 1200-pixel-wide overlay records 25.
                    if (e.getAction() == MotionEvent.ACTION_DOWN) JsonServer.recordClick((int)(e.getX() * 100 / v.getWidth()), (int)(e.getY() * 100 / v.getHeight()));
                    // Returning true for every event keeps touches from reaching the controls
                    // under the visible lock screen.
                    return true; // заглушка для блокировки кнопок
                }
            });
            // These visibilities follow the settings at inflation time. showLoading applies the
            // same rules again when settings change.
            if (!AppContext.showKeys) result.findViewById(R.id.buttongridholder).setVisibility(View.GONE);
            if (!AppContext.showHotKeys) result.findViewById(R.id.apphotbuttons).setVisibility(View.GONE);
            // Weighing rows are hidden here only when weighing is off or the limit is exactly 0.
            // Polling starts only for a limit above 0.
            if (!AppContext.weighingEnabled || AppContext.weighingLimit == 0) {
                result.findViewById(R.id.weight_ll).setVisibility(View.GONE);
                result.findViewById(R.id.sum_price_ll).setVisibility(View.GONE);
            }
            // The lock overlay is only made visible here. Hiding it again is done by showLoading.
            if (AppContext.lockActive) result.findViewById(R.id.lockScreen).setVisibility(View.VISIBLE);
            // Compact mode hides the third child of the goods button row. showLoading toggles
            // the same child.
            if (AppContext.compactMode) ((ViewGroup) result.findViewById(R.id.buttonsgoods)).getChildAt(2).setVisibility(View.GONE);
            result.findViewById(R.id.input).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A null prompt means the current screen accepts no typed input, so no
                        // dialog opens.
                        String dialogTitle = AppContext.currentScreen.getPromptText();
                        if (dialogTitle == null) return;
                        Dialogs.promptTextInput(dialogTitle, new Dialogs.DialogCallback() {
                            @Override
                            void onButton1() {
                                try {
                                    String input = null;
                                    // Empty or non-String input is ignored. Each character is then
                                    // fed in order, and '*' becomes the multiply key. For example,
                                    // "3*12" gives onChar('3'), onKey(key_mul), onChar('1'),
                                    // onChar('2').
                                    if (primaryValue == null || (!(primaryValue instanceof String)) || (input = (String) primaryValue).isEmpty()) return;
                                    for (int i1 = 0; i1 < input.length(); i1++) {
                                        char chr = input.charAt(i1);
                                        if (chr == '*') {
                                            AppContext.currentScreen.onKey(R.id.key_mul);
                                        } else {
                                            AppContext.currentScreen.onChar(chr);
                                        }
                                    }
                                } catch(Exception e) { Dialogs.showErrorFromException(e); }
                            }
                        });
                    } catch(Exception e) { Dialogs.showErrorFromException(e); }
                }
            });
        } catch(Exception e) { AppContext.logError(e); }
        return result;
    }

    /**
     * Switches the holder between the key grid and the goods list according to currentCheck.
     * INVISIBLE is used instead of GONE, so the hidden view keeps its place in the FrameLayout and
     * the holder's size does not change.
     */
    private final void refreshGoodsGrid() {
        try {
            FrameLayout layout = (FrameLayout) getPageView().findViewById(R.id.buttongridholder);
            // The grid can be absent because setStage removes and re-adds it. The goods list is
            // expected to be present in the holder.
            View gridView = layout.findViewById(R.id.buttongrid);
            View goodsView = layout.findViewById(R.id.goods_ll);
            if (currentCheck == null) {
                if (gridView != null) gridView.setVisibility(View.VISIBLE);
                goodsView.setVisibility(View.INVISIBLE);
            } else {
                if (gridView != null) gridView.setVisibility(View.INVISIBLE);
                goodsView.setVisibility(View.VISIBLE);
                // The adapter is replaced only when a different basket object becomes current.
                // Changes inside the same basket reach the buttons through refreshFromTable in
                // hideProgress.
                if (lastCheck != currentCheck) {
                    lastCheck = currentCheck;
                    ListView list = (ListView) getPageView().findViewById(R.id.goods_lv);
                    list.setAdapter(new GoodsGridAdapter());
                }
            }
        } catch(Exception e) { AppContext.logError(e); }
    }

    // адаптер сетки товаров: по четыре кнопки в строке
    private class GoodsGridAdapter extends BaseAdapter {
        /**
         * Field initializers run before the constructor body, so currentCheck is read at creation.
         * refreshGoodsGrid creates the adapter only when currentCheck is non-null. Each adapter
         * therefore stays tied to one basket.
         */
        Basket.ItemAdapter source = currentCheck.newAdapter();
        LayoutInflater inflater;

        /**
         * The inflater is cloned and given the factory, so the FourColumnLayout and KeyButton tags
         * in the row layout are resolved.
         */
        GoodsGridAdapter() {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            (inflater = layoutInflater.cloneInContext(layoutInflater.getContext())).setFactory(new CustomViewFactory());
        }

        @Override
        public int getCount() {
            // Each list row holds four items, so the count rounds up. For example, 9 items give
            // (9+3)/4 = 3 rows, 8 give 2, and 0 give 0.
            return (source.getCount() + 3) / 4;
        }

        @Override
        public Object getItem(int position) {
            // Takes an item index, not a row index. getView calls it with row*4+column, and the id
            // method below maps positions the same way.
            return source.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return source.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it is a FourColumnLayout. Anything else is
            // replaced by a new row.
            FourColumnLayout row = (FourColumnLayout) (!(convertView instanceof FourColumnLayout) ? null : convertView);
            if (row == null) {
                row = (FourColumnLayout) inflater.inflate(R.layout.app_buttons_goods_item, parent, false);
            }
            try {
                row.rowPosition = position;
                int count = getCount();
                // Only the last row has hasDivider set. FourColumnLayout.onDraw then omits the
                // bottom divider and shortens the vertical ones.
                row.hasDivider = position + 1 >= count;
                int first = position * 4;
                int total = source.getCount();
                // Columns 1 to 3 are hidden before filling, so a short last row shows only its
                // filled cells. Column 0 is never hidden, because every row below getCount has at
                // least one item.
                for (int i = 1; i < 4; i++) {
                    row.getChildAt(i).setVisibility(View.INVISIBLE);
                }
                for (int i = 0; i < 4; i++) {
                    int index = i + first;
                    // Filling stops at the first index past the basket. For example, with 6 items,
                    // row 1 fills indexes 4 and 5 and returns at column 2, leaving columns 2 and 3
                    // invisible.
                    if (index >= total) {
                        return row;
                    }
                    KeyButton button = (KeyButton) row.getChildAt(i);
                    button.setVisibility(View.VISIBLE);
                    Basket.ItemRecord item = (Basket.ItemRecord) getItem(index);
                    button.bindItem(item);
                    // Using the item id as keyCode makes a click call onMenu with that id and lets
                    // refreshFromTable look the item up again.
                    button.keyCode = item.id;
                }
            } catch (Exception ignored) {}
            return row;
        }
    }

    // служебный класс, содержащий наборы цветовых матриц
    abstract static class ColorMatrices
    {
        /**
         * Each array is a 4x5 matrix in the layout ColorMatrixColorFilter expects. There is one
         * row each for red, green, blue and alpha, and each row holds four multipliers and an
         * offset added on the 0-255 channel scale. KeyButton and TableButton choose among these by
         * state and displayMode, and setStage uses one for the document header.
         */
        static final float[] WARM = new float[]{0.95f, 0f, 0f, 0f, 0f, 0f, 0.77f, 0f, 0f, 0f, 0f, 0f, 0.62f, 0f, 0f, 0f, 0f, 0f, 1f, 0f};
        static final float[] PINK = new float[]{0.98f, 0f, 0f, 0f, 0f, 0f, 0.84f, 0f, 0f, 0f, 0f, 0f, 0.83f, 0f, 0f, 0f, 0f, 0f, 1f, 0f};
        static final float[] PALE_GREEN = new float[]{0.91f, 0f, 0f, 0f, 0f, 0f, 0.94f, 0f, 0f, 0f, 0f, 0f, 0.86f, 0f, 0f, 0f, 0f, 0f, 1f, 0f};
        static final float[] PALE_BLUE = new float[]{0.85f, 0f, 0f, 0f, 0f, 0f, 0.90f, 0f, 0f, 0f, 0f, 0f, 0.96f, 0f, 0f, 0f, 0f, 0f, 1f, 0f};
        static final float[] GRAY_WARM = new float[]{0.33f, 0.543f, 0.543f, 0f, 40f, 0.33f, 0.37f, 0.37f, 0f, 0f, 0.33f, 0.155f, 0.155f, 0f, 0f, 0f, 0f, 0f, 1f, 0f};
        static final float[] GRAY_RED = new float[]{0.6f, 0.6f, 0.6f, 0f, 0f, 0.2f, 0.2f, 0.2f, 0f, 0f, 0.2f, 0.2f, 0.2f, 0f, 0f, 0f, 0f, 0f, 1f, 0f};
        static final float[] GRAY_GREEN = new float[]{0.33f, 0.37f, 0.37f, 0f, 0f, 0.33f, 0.543f, 0.543f, 0f, 0f, 0.33f, 0.155f, 0.155f, 0f, 0f, 0f, 0f, 0f, 1f, 0f};
        static final float[] GRAY_PURPLE = new float[]{0.5f, 0.5f, 0.5f, 0f, 0f, 0.33f, 0.33f, 0.33f, 0f, 0f, 0.5f, 0.5f, 0.5f, 0f, 0f, 0f, 0f, 0f, 1f, 0f};
        static final float[] GRAY_PURPLE_FADED = new float[]{0.5f, 0.5f, 0.5f, 0f, 128f, 0.33f, 0.33f, 0.33f, 0f, 0f, 0.5f, 0.5f, 0.5f, 0f, 128f, 0f, 0f, 0f, 0.7f, 80f};
        static final float[] GRAY_WARM_FADED = new float[]{0.33f, 0.543f, 0.543f, 0f, 128f, 0.33f, 0.37f, 0.37f, 0f, 64f, 0.33f, 0.155f, 0.155f, 0f, 0f, 0f, 0f, 0f, 0.5f, 128f};
        static final float[] GRAY_RED_FADED = new float[]{0.6f, 0.6f, 0.6f, 0f, 128f, 0.2f, 0.2f, 0.2f, 0f, 0f, 0.2f, 0.2f, 0.2f, 0f, 0f, 0f, 0f, 0f, 0.7f, 80f};
        static final float[] GRAY_VIOLET_FADED = new float[]{0.6f, 0.6f, 0.6f, 0f, 0f, 0.2f, 0.2f, 0.2f, 0f, 0f, 0.2f, 0.2f, 0.2f, 0f, 128f, 0f, 0f, 0f, 0.7f, 80f};
        static final float[] GRAY_GREEN_FADED = new float[]{0.33f, 0.37f, 0.37f, 0f, 0f, 0.33f, 0.543f, 0.543f, 0f, 80f, 0.33f, 0.155f, 0.155f, 0f, 0f, 0f, 0f, 0f, 0.7f, 80f};
        /**
         * The identity matrix leaves every channel unchanged. It is the fallback for states that
         * have no tint.
         */
        static final float[] IDENTITY = new float[]{1f, 0, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f};
    }

    // Вспомогательный класс, обеспечивающий распознавание типов кастомных View, указанных в макете
    private final class CustomViewFactory implements LayoutInflater.Factory {
        /**
         * The tag names are read from string resources when the factory is constructed, so page
         * resources must be available then. onCreateView compares them with exact string equality.
         */
        private String
                gridButtonTag = getPageResources().getString(R.string.sGridButton),
                goodsItemsGridTag = getPageResources().getString(R.string.sAppGoodsItemsButtonsGrid),
                goodsGridTag = getPageResources().getString(R.string.sAppGoodsButtonsGrid),
                hotGridTag = getPageResources().getString(R.string.sAppHotButtonsGrid),
                buttonsGridTag = getPageResources().getString(R.string.sAppButtonsGrid),
                tablesGridTag = getPageResources().getString(R.string.sAppTablesGrid),
                tableButtonTag = getPageResources().getString(R.string.sTableButton),
                splitLayoutTag = getPageResources().getString(R.string.sMyLinearLayout);
        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            // Constructors run with the inflating context and the tag's attributes, so each custom
            // view reads its own styled attributes.
            if (name.equals(gridButtonTag)) return new KeyButton(context, attrs);
            if (name.equals(goodsItemsGridTag)) return new FourColumnLayout(context, attrs);
            if (name.equals(goodsGridTag)) return new ColumnLayout5(context, attrs);
            if (name.equals(hotGridTag)) return new AdaptiveGridLayout(context, attrs);
            if (name.equals(buttonsGridTag)) return new DividedGridLayout(context, attrs);
            if (name.equals(tablesGridTag)) return new TablesGridLayout(context, attrs);
            if (name.equals(tableButtonTag)) return new TableButton(context, attrs);
            if (name.equals(splitLayoutTag)) return new SplitLayout(context, attrs);
            // Returning null lets the inflater create the view the normal way for any other tag.
            return null;
        }
    }

    // кнопка клавиатуры или товара с собственной отрисовкой текста, иконки и картинки
    private static class KeyButton extends Button {
        /**
         * Drawn by drawIcon only when iconScaled, keyIcons and a non-null icon all hold.
         */
        Drawable icon = null;
        boolean tinted = false;
        /**
         * Default white, replaced by android:textColor when the layout sets it. The icon tint and
         * both text-drawing paths use it.
         */
        int textColor = 0xFFFFFFFF; // белый
        /**
         * A keyCode of 0 marks a plain key whose click is routed by view id. stateFlags selects
         * the highlight filter in updateBackground.
         */
        int keyCode = 0, stateFlags = 0;
        /**
         * Starts at -1 so that the first draw applies a filter for any non-negative flag value.
         */
        int lastState = -1;
        /**
         * Inset and corner radius for the goods image. It is taken from a dimension resource in
         * the constructor.
         */
        int padding = 1;
        /**
         * Null when the button is unbound. drawTwoLineText and drawImage read it.
         */
        Basket.ItemRecord item = null;
        /**
         * Cache of the bitmap already scaled to the current size. It is cleared by onLayout and
         * bindItem, so the image is decoded again after either.
         */
        BitmapShader imageShader = null;
        /**
         * imageLoaded means a goods image should be tried on the next draw. bindItem and onLayout
         * set it, and drawImage clears it before opening the stream, so a missing icon stops
         * further lookups until the next bind or layout.
         */
        boolean imageLoaded = false, iconScaled;
        /**
         * The flags and text from the layout, which bindItem restores when it gets an empty
         * record.
         */
        int defaultState;
        CharSequence defaultText;

        public KeyButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            // The case labels are positions within StyleableIds.attrsGroupA, not resource ids, as
            // getIndex returns for that array.
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.attrsGroupA);
            for (int i = 0; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);
                switch(attr) {
                    case 0: keyCode = a.getInt(attr, 0); break; // "Код нажатия"
                    // Flags are stored twice so bindItem can restore the layout value after a
                    // goods record has overridden it.
                    case 1: stateFlags = defaultState = a.getInt(attr, 0); break; // "Флаги"
                    case 2: icon = a.getDrawable(attr); break; // "Иконка"
                    case 3: tinted = a.getBoolean(attr, false); break; // "Тонировать"
                    case 4: iconScaled = a.getBoolean(attr, false); break; // "Масштабируемая"
                }
            }
            a.recycle();
            // android:textColor is read with a separate lookup. White stays the default when the
            // attribute is absent.
            a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
            if (a.getIndexCount() != 0) textColor = a.getColor(a.getIndex(0), 0xFFFFFFFF);
            a.recycle();
            padding = getResources().getDimensionPixelSize(R.dimen.key_image_padding);
            if (icon != null) {
                if (tinted) {
                    // mutate gives this button its own drawable state, so the tint does not spread
                    // to other buttons that use the same icon resource.
                    icon.mutate();
                    icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                }
            } else iconScaled = false;
            // Captured after the Button constructor has applied the layout's text, so it holds the
            // text declared in XML.
            defaultText = getText();
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Plain keys and digit keys go to onKey with the view id. Any other key
                        // with a code goes to onMenu. For example, a goods button bound to item 42
                        // calls onMenu(42).
                        if ((keyCode == 0 || isDigitKey()))
                            AppContext.currentScreen.onKey(v.getId());
                        else AppContext.currentScreen.onMenu(keyCode);
                    } catch(Exception e) { AppContext.logError(e); }
                }
            });
            setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        // On a long press, plain keys only query canHandleKey and ignore the
                        // result. Digit keys with a code call onMenu, and other coded keys call
                        // onSelect.
                        if (keyCode == 0) AppContext.currentScreen.canHandleKey(view.getId());
                        else if (isDigitKey()) AppContext.currentScreen.onMenu(keyCode);
                        else AppContext.currentScreen.onSelect(keyCode);
                    } catch(Exception e) { AppContext.logError(e); }
                    // Consuming the long press stops a click from also firing when the finger
                    // lifts.
                    return true;
                }
            });
        }
        /**
         * Only the nine ids key_1 to key_9 count as digit keys. The click routing, drawing and
         * binding rules all branch on this.
         */
        private final boolean isDigitKey() {
            switch (getId()) {
                case R.id.key_1: case R.id.key_2: case R.id.key_3: case R.id.key_4: case R.id.key_5: case R.id.key_6: case R.id.key_7: case R.id.key_8: case R.id.key_9:
                    return true;
            }
            return false;
        }
        /**
         * Runs on every draw, but builds a new filter only when the effective flags change. With
         * highlighting off the flags count as 0. Since only a change of flags triggers recoloring,
         * a change of displayMode alone keeps the filter already applied.
         */
        private final void updateBackground() {
            try { // при каждой отрисовке проверяем, не сменилось ли состояние
                int newFlags = AppContext.highlightEnabled ? stateFlags : 0;
                if (newFlags != lastState) { // состояние изменилось - перекрашиваем фон
                    lastState = newFlags;
                    Drawable dr = this.getBackground();
                    float[] filter = ColorMatrices.IDENTITY;
                    // displayMode 1 maps flags 1, 2 and 4 to faded filters, mode 0 maps flags 1 to
                    // 4 to gray tints, and other modes map them to pale ones. Unlisted values fall
                    // back to identity. For example, mode 0 with flags 2 gives GRAY_RED.
                    switch(AppContext.displayMode) {
                        case 1:
                            switch(newFlags) {
                                case 1: filter = ColorMatrices.GRAY_GREEN_FADED; break;
                                case 2: filter = ColorMatrices.GRAY_WARM_FADED; break;
                                case 4: filter = ColorMatrices.GRAY_PURPLE_FADED; break;
                            }
                            break;
                        case 0:
                            switch(newFlags) {
                                case 1: filter = ColorMatrices.GRAY_GREEN; break;
                                case 2: filter = ColorMatrices.GRAY_RED; break;
                                case 3: filter = ColorMatrices.GRAY_WARM; break;
                                case 4: filter = ColorMatrices.GRAY_PURPLE; break;
                            }
                            break;
                        default:
                            switch(newFlags) {
                                case 1: filter = ColorMatrices.PALE_GREEN; break;
                                case 2: filter = ColorMatrices.PINK; break;
                                case 3: filter = ColorMatrices.WARM; break;
                                case 4: filter = ColorMatrices.PALE_BLUE; break;
                            }
                    }
                    // mutate keeps the color filter on this button's background only, instead of
                    // on every drawable created from the same resource.
                    dr.mutate();
                    dr.setColorFilter(new ColorMatrixColorFilter(filter));
                }
            } catch(Exception ignored) {}
        }
        @Override
        public void draw(Canvas canvas) {
            // The filter must be set before super.draw paints the background, or the first frame
            // after a state change would show the old colors.
            updateBackground();
            super.draw(canvas);
        }
        /**
         * Draws the goods image stretched into the padded rectangle with rounded corners of radius
         * padding. Aspect ratio is not kept. The image is decoded only when no shader is cached.
         * Returns false when there is no icon stream, the button is too small, or anything throws,
         * so onDraw can fall back to normal drawing.
         */
        private final boolean drawImage(Canvas canvas) {
            try {
                InputStream is = null;
                if (imageShader == null) {
                    // Cleared before the lookup so that a null stream leaves the button with no
                    // further image attempts until rebinding or layout.
                    imageLoaded = false;
                    is = AppContext.sessionManager.openIcon(item.id);
                    if (is == null) return false;
                }
                int l = getLeft();
                int r = getRight();
                int t = getTop();
                int b = getBottom();
                // Only the differences of the bounds are used, so the size is correct whatever the
                // parent's coordinates.
                int imWidth = r - l;
                int imHeight = b - t;
                if (padding < 0) padding = 1;
                // Both sides need at least four paddings. For example, with padding 4 a button
                // under 16 pixels in either direction draws no image.
                if (imWidth < padding * 4 || imHeight < padding * 4) return false;
                // For a 120x80 button with padding 4, the target is (4,4)-(116,76).
                RectF targetRect = new RectF(padding, padding, imWidth - padding, imHeight - padding);
                if (imageShader == null) {
                    Bitmap bm;
                    try {
                        bm = BitmapFactory.decodeStream(is);
                    } finally {
                        if (is != null)
                            try {
                                is.close();
                            } catch (Exception e) {
                            }
                    }
                    // If decodeStream returns null, this line throws and the catch returns false.
                    RectF srcRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
                    Matrix mat = new Matrix();
                    // FILL scales x and y independently, so the whole padded rectangle is covered.
                    mat.setRectToRect(srcRect, targetRect, Matrix.ScaleToFit.FILL);
                    // CLAMP повторяет крайние пиксели за пределами картинки
                    imageShader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    imageShader.setLocalMatrix(mat);
                }
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setShader(imageShader);
                canvas.drawRoundRect(targetRect, padding, padding, paint);
                return true;
            } catch (Exception e) { return false; }
        }
        /**
         * Used only for digit keys in extended mode with a bound item. It draws the key's own text
         * in a full-size line, with the item name in a half-size line below it, both centered in
         * the area left after a 10% margin on every side. For example, a 100-pixel-tall key has a
         * 10-pixel margin and an 80-pixel text area.
         */
        private final boolean drawTwoLineText(Canvas canvas) {
            if (!AppContext.extendedMode || item == null) return false;
            try {
                int l = getLeft();
                int r = getRight();
                int t = getTop();
                int b = getBottom();
                int imWidth = r - l;
                int imHeight = b - t;
                final int margin_width = imWidth / 10;
                final int margin_height = imHeight / 10;
                imWidth -= 2 * margin_width;
                imHeight -= 2 * margin_height;

                TextPaint paint = new TextPaint();
                paint.set(getPaint());
                paint.setColor(textColor);

                TextPaint paint2 = new TextPaint();
                paint2.set(getPaint());
                paint2.setColor(textColor);
                paint2.setTextSize(paint.getTextSize() / 2);

                // The combined height of the two lines decides whether the default sizes fit.
                float totalHeight = paint.descent() - paint.ascent() + paint2.descent() - paint2.ascent();
                if (totalHeight > imHeight) {
                    // The order matters. paint2 takes a third of paint's size before paint
                    // shrinks, so the lines end up at 1/3 and 2/3 of the original size. Reversing
                    // the two lines would give paint2 2/9.
                    paint2.setTextSize(paint.getTextSize() / 3);
                    paint.setTextSize(paint.getTextSize() * 2 / 3);
                    totalHeight = paint.descent() - paint.ascent() + paint2.descent() - paint2.ascent();
                }
                float yy = margin_height + (imHeight - totalHeight) / 2;
                float xx = margin_width + imWidth / 2;
                float deltaY = paint.descent() - paint.ascent();
                String text1 = getText().toString();
                String shortName = item.name.trim();
                String text2;
                // breakText counts how many leading characters fit the inner width. At least one
                // is kept. An empty name makes substring throw, and the method returns false.
                int p = paint2.breakText(shortName, true, imWidth, null);
                if (p <= 0) p = 1;
                text2 = shortName.substring(0, p).trim();
                canvas.drawText(text1, xx - paint.measureText(text1) / 2, yy - paint.ascent(), paint);
                // The second baseline moves down by the first line's height minus two thirds of
                // the small line's descent, which brings the two lines closer together.
                yy += (deltaY - paint2.descent() * 2 / 3);
                canvas.drawText(text2, xx - paint2.measureText(text2) / 2, yy - paint2.ascent(), paint2);
                return true;
            } catch(Exception e) { return false; }
        }
        /**
         * Draws the icon centered at its intrinsic size. When the icon is larger than the button
         * in either direction, it is given half the button's width and height instead. The offset
         * is at least 2 on each side. For example, a 40x40 icon on a 100x60 button gets bounds
         * (30,10)-(70,50). An icon with no intrinsic size draws nothing but still returns true.
         */
        private final boolean drawIcon(Canvas canvas) {
            try {
                Drawable im = icon;
                int l = getLeft();
                int r = getRight();
                int t = getTop();
                int b = getBottom();
                int imWidth = r - l;
                int imHeight = b - t;
                int iw = im.getIntrinsicWidth();
                int ih = im.getIntrinsicHeight();
                if (iw > 0 && ih > 0) {
                    if (iw > imWidth || ih > imHeight) {
                        iw = imWidth / 2;
                        ih = imHeight / 2;
                    }
                    int x = (imWidth - iw) / 2;
                    int y = (imHeight - ih) / 2;
                    if (x < 2) x = 2;
                    if (y < 2) y = 2;
                    // The bounds are symmetric, so the drawn size is the button size minus twice
                    // the offset. After an offset is clamped to 2, this can differ from iw or ih.
                    im.setBounds(x, y, imWidth - x, imHeight - y);
                    im.draw(canvas);
                }
                return true;
            } catch(Exception e) {
                return false;
            }
        }
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // A size change invalidates the scaled shader. Setting imageLoaded makes the next draw
            // decode and scale the image again for the new size.
            if (imageShader != null) { // размеры изменились, картинку нужно масштабировать заново
                imageLoaded = true;
                imageShader = null;
            }
            // Non-digit keys allow three lines when three line heights fit in three quarters of
            // the height. For example, a line height of 20 and a height of 100 give 60 < 75.
            // Nothing here lowers the limit again.
            if (!isDigitKey() && getLineHeight() > 0 && getLineHeight() * 3 < ((b - t) * 3 / 4)) setMaxLines(3);
            super.onLayout(changed, l, t, r, b);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing order: digit keys try the two-line text, then the scaled icon if enabled,
            // then the goods image. The Button's own drawing is used only when none of these
            // draws.
            if (isDigitKey() && drawTwoLineText(canvas)) return;
            if (AppContext.keyIcons && iconScaled && icon != null && drawIcon(canvas)) return;
            // super.onDraw runs when no image is wanted or when drawImage fails.
            if ((!imageLoaded && imageShader == null) || !drawImage(canvas))
                super.onDraw(canvas);
        }
        // записывает в кнопку свойства товара
        final void bindItem(Basket.ItemRecord item) {
            try {
                this.item = item;
                if (item == null || item.name == null || item.name.isEmpty()) {
                    this.item = null;
                    imageShader = null;
                    imageLoaded = false;
                    stateFlags = defaultState;
                    setText(defaultText);
                    invalidate();
                    return;
                }
                if (!isDigitKey()) {
                    setText(this.item.name.trim());
                    imageShader = null;
                    imageLoaded = true;
                    if ((item.flags & 0x01) != 0) stateFlags = 4;
                    else stateFlags = 0;
                }
                invalidate();
            } catch(Exception ignored) {}
        }
        // обновляет кнопку по коду товара
        final void refreshFromTable() {
            if (keyCode != 0 && AppContext.sessionManager != null) bindItem(AppContext.sessionManager.findByCode(keyCode));
        }
    }

    // контейнер для ячеек сетки и разделителей между ними
    private static abstract class DividerGroupBase extends ViewGroup {
        /**
         * The attribute value is halved when it is above 1. For example, 10px becomes a 5px gap on
         * each side of a cell. Subclasses use it as the per-side gap between cells.
         */
        int spacing = 0;
        boolean showDividers = false, vertical = false;
        Drawable divider = null;

        DividerGroupBase(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.attrsGroupB);
            for (int i = 0; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);
                // The case labels are positions within StyleableIds.attrsGroupB.
                switch (attr) {
                    case 0: // "Разделитель"
                        this.divider = a.getDrawable(attr);
                        break;
                    case 1: // "Отступ разделителя"
                        this.spacing = a.getDimensionPixelOffset(attr, 0);
                        if (this.spacing > 1) this.spacing /= 2;
                        break;
                    case 2: // "Рисовать разделитель?"
                        this.showDividers = a.getBoolean(attr, false);
                        break;
                }
            }
            a.recycle();
            a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation});
            if (a.getIndexCount() != 0) {
                // android:orientation stores vertical as 1. AdaptiveGridLayout and setData both
                // read this flag.
                this.vertical = a.getInt(a.getIndex(0), 0) == 1;
            }
            a.recycle();
            // A theme divider is looked up only when dividers are requested and none was given.
            if (this.showDividers) {
                if (this.divider == null) {
                    // разделитель не задан - берём его из темы
                    TypedValue val = new TypedValue();
                    if (context.getTheme().resolveAttribute(R.attr.divider, val, true)) {
                        this.divider = getResources().getDrawable(val.resourceId);
                    }
                }
                if (this.divider != null) {
                    // чтобы вызывался onDraw
                    setWillNotDraw(false);
                }
            }
        }
        /**
         * The size is combined with EXACTLY by bitwise OR, which gives a valid MeasureSpec only
         * for non-negative sizes that fit the spec's size bits. Measuring and then laying out
         * fixes the child at exactly this rectangle.
         */
        final void placeChild(View view, int left, int top, int width, int height) {
            view.measure(width | MeasureSpec.EXACTLY, MeasureSpec.EXACTLY | height);
            view.layout(left, top, width + left, height + top);
        }
        /**
         * The container does not scroll, so children show their pressed state at once instead of
         * after the scroll-detection delay.
         */
        @Override
        public boolean shouldDelayChildPressedState() {
            return false;
        }
    }

    // сетка 5x5, нижняя ячейка последней колонки занимает две строки
    private static class DividedGridLayout extends DividerGroupBase {
        int width, height;
        boolean laidOut = false;
        /**
         * Track sizes including gaps, filled by onLayout and read by onDraw. Gaps are added only
         * on inner sides.
         */
        int[] columnWidths = new int[5];
        int[] rowHeights = new int[5];

        DividedGridLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        /**
         * Only delegates to super.
         */
        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            return super.drawChild(canvas, child, drawingTime);
        }
        /**
         * Draws four vertical and four horizontal lines on the track boundaries, and only after
         * the first layout. In admin or compact mode, the first vertical line stops above the last
         * row, because the cell in column 1, row 4 spans columns 0 and 1 there.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (divider == null || !showDividers || !laidOut) return;
            int right = columnWidths[0];
            int bottom = rowHeights[0];
            for (int i = 0; i < 4; i++) {
                // вертикальный разделитель; первый укорачивается над объединённой нижней ячейкой
                int lineBottom;
                if ((SettingsFragment.adminMode || AppContext.compactMode) && i == 0) lineBottom = height - rowHeights[4] - 1;
                else lineBottom = height;
                divider.setBounds(right - 1, 0, right, lineBottom);
                divider.draw(canvas);
                // горизонтальный разделитель
                if (!AppContext.compactMode) {
                    if (i == 3) divider.setBounds(0, bottom - 1, width - columnWidths[4] - 1, bottom);
                    else divider.setBounds(0, bottom - 1, width, bottom);
                } else if (i == 1 || i == 3) {
                    divider.setBounds(0, bottom - 1, width - columnWidths[4] - columnWidths[3] - 1, bottom);
                } else {
                    divider.setBounds(0, bottom - 1, width, bottom);
                }
                divider.draw(canvas);
                right += columnWidths[i + 1];
                bottom += rowHeights[i + 1];
            }
        }
        /**
         * Widths and heights follow the same rule. From the size, 8 gaps are taken away, the rest
         * is split into 5, the remainder goes to the first tracks, and then the inner gaps are
         * added. For example, a width of 500 with spacing 5 leaves 460, or 92 each. The tracks
         * become 97, 102, 102, 102, 97, which sum to 500.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int[] spaceLeft = new int[5];
            int[] spaceRight = new int[5];
            width = r - l;
            height = b - t;
            int availableWidth = width - 8 * spacing;
            int childWidth = availableWidth / 5;
            for (int i = 0; i < 5; i++) columnWidths[i] = childWidth;
            int rem = availableWidth - 5 * childWidth;
            // остаток распределяется по первым колонкам
            for (int i = 0; (i < 5) && rem > 0; i++, rem--) columnWidths[i]++;
            int availableHeight = height - 8 * spacing;
            int childHeight = availableHeight / 5;
            for (int i = 0; i < 5; i++) rowHeights[i] = childHeight;
            rem = availableHeight - 5 * childHeight;
            for (int i = 0; (i < 5) && rem > 0; i++, rem--) rowHeights[i]++;
            for (int i = 0; i < 5; i++) {
                if (i > 0) spaceLeft[i] = spacing;
                else spaceLeft[i] = 0;
                if (i < 4) spaceRight[i] = spacing;
                else spaceRight[i] = 0;
                columnWidths[i] += spaceLeft[i] + spaceRight[i];
                rowHeights[i] += spaceLeft[i] + spaceRight[i];
            }
            int x = 0;
            for (int col = 0; col < 5; col++) {
                int y = 0;
                for (int row = 0; row < 5; row++) {
                    // Children are in column-major order, so index = col*5+row. The last column
                    // stops after row 3 because that cell spans two rows, so 24 children are read.
                    TextView child = (TextView) getChildAt(col * 5 + row);
                    if ((col == 4) && (row == 3)) {
                        // нижняя ячейка последней колонки занимает две строки
                        placeChild(child, x + spacing, y + spacing, columnWidths[col] - spacing, rowHeights[row] + rowHeights[row + 1] - spacing);
                        break;
                    }
                    int div = showDividers ? 1 : 0;
                    // One pixel is subtracted for the divider, except in the last track, and then
                    // both gaps of the track.
                    int colShrink = (div != 0 && col < 4 ? 1 : 0) + (spaceLeft[col] + spaceRight[col]);
                    int rowShrink = (div != 0 && row < 4 ? 1 : 0) + (spaceLeft[row] + spaceRight[row]);
                    int left, top, w, h;
                    if (!AppContext.compactMode) {
                        // In admin mode the cell at column 1, row 4 extends left from x=0 over
                        // column 0. The child at column 0, row 4 is still placed at its own
                        // position.
                        if (SettingsFragment.adminMode && col == 1 && row == 4) {
                            // ячейка растягивается на первые две колонки
                            top = y + spaceLeft[row];
                            w = columnWidths[col - 1] + columnWidths[col] - (div + spaceRight[col]);
                            h = rowHeights[row] - rowShrink;
                            left = 0;
                        } else {
                            left = x + spaceLeft[col];
                            top = y + spaceLeft[row];
                            w = columnWidths[col] - colShrink;
                            h = rowHeights[row] - rowShrink;
                        }
                    } else if (col >= 3 && row == 1) {
                        // ячейка растягивается на две строки
                        int next = row + 1;
                        top = y + spaceLeft[row];
                        w = columnWidths[col] - colShrink;
                        h = rowHeights[row] + rowHeights[next] - (div + (spaceLeft[next] + spaceRight[next]));
                        left = spaceLeft[col] + x;
                    } else if (col == 3 && row == 4) {
                        // ячейка занимает и предыдущую строку
                        left = x + spaceLeft[col];
                        int previous = rowHeights[row - 1];
                        // top starts one row higher, so the cell covers rows 3 and 4.
                        top = y - previous + spaceLeft[row];
                        w = columnWidths[col] - colShrink;
                        h = rowHeights[row] + previous - rowShrink;
                    } else if (col == 1 && row == 4) {
                        top = y + spaceLeft[row];
                        w = columnWidths[col - 1] + columnWidths[col] - (div + spaceRight[col]);
                        h = rowHeights[row] - rowShrink;
                        left = 0;
                    } else {
                        left = x + spaceLeft[col];
                        top = y + spaceLeft[row];
                        w = columnWidths[col] - colShrink;
                        h = rowHeights[row] - rowShrink;
                    }
                    placeChild(child, left, top, w, h);
                    // y always advances by a single row height, even after a spanning cell, so
                    // later cells keep their grid positions.
                    y += rowHeights[row];
                }
                x += columnWidths[col];
            }
            // Until this is set, onDraw draws nothing, because the track arrays are still empty.
            laidOut = true;
        }
    }

    // одна колонка из пяти строк
    private static class ColumnLayout5 extends DividerGroupBase {
        int width, height;
        boolean laidOut = false;
        int[] columnWidths = new int[5];
        int[] rowHeights = new int[5];

        ColumnLayout5(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        /**
         * Draws one vertical line one gap in from the left edge and a line under each of the first
         * four rows. In compact mode the line under row 1 is skipped, because that cell also
         * covers row 2.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (divider == null || !showDividers || !laidOut) return;
            // вертикальный разделитель
            int right = spacing;
            divider.setBounds(right - 1, 0, right, height);
            divider.draw(canvas);
            // горизонтальные разделители
            int bottom = rowHeights[0];
            for (int i = 0; i < 4; i++) {
                if ((i != 1) || (!AppContext.compactMode)) {
                    divider.setBounds(spacing, bottom - 1, width, bottom);
                    divider.draw(canvas);
                }
                bottom += rowHeights[i + 1];
            }
        }
        /**
         * Uses the same five-row split as DividedGridLayout. For example, a height of 300 with
         * spacing 5 leaves 260, or 52 per row. The rows become 57, 62, 62, 62, 57. Children sit at
         * x = 2*spacing with width minus two gaps.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int[] spaceLeft = new int[5];
            int[] spaceRight = new int[5];
            width = r - l;
            height = b - t;
            columnWidths[0] = width - 2 * spacing;
            int availableHeight = height - 8 * spacing;
            int childHeight = availableHeight / 5;
            for (int i = 0; i < 5; i++) rowHeights[i] = childHeight;
            int rem = availableHeight - 5 * childHeight;
            for (int i = 0; (i < 5) && rem > 0; i++, rem--) rowHeights[i]++;
            for (int i = 0; i < 5; i++) {
                if (i > 0) spaceLeft[i] = spacing;
                else spaceLeft[i] = 0;
                if (i < 4) spaceRight[i] = spacing;
                else spaceRight[i] = 0;
                rowHeights[i] += spaceLeft[i] + spaceRight[i];
            }
            int y = 0;
            for (int i = 0; i < 5; i++) {
                TextView child = (TextView) getChildAt(i);
                int div = showDividers ? 1 : 0;
                int shrink = (div != 0 && i < 4 ? 1 : 0) + (spaceLeft[i] + spaceRight[i]);
                int h;
                if (AppContext.compactMode && i == 1) {
                    // в компактном режиме вторая ячейка занимает и следующую строку
                    int next = i + 1;
                    // In compact mode, row 1 takes its own track plus row 2's track, less the
                    // divider and row 2's gaps. The child in row 2 is still placed under it.
                    h = rowHeights[i] - (div + (spaceLeft[next] + spaceRight[next])) + rowHeights[next];
                } else {
                    h = rowHeights[i] - shrink;
                }
                placeChild(child, spacing * 2, spaceLeft[i] + y, columnWidths[0], h);
                y += rowHeights[i];
            }
            laidOut = true;
        }
    }

    // строка из пяти кнопок либо одна-две колонки по пять кнопок
    private static class AdaptiveGridLayout extends DividerGroupBase {
        int width, height;
        boolean laidOut = false;
        int[] columnWidths = new int[5];
        int[] rowHeights = new int[5];
        /**
         * Set by layoutColumns: 2 when a sixth child exists and is not GONE, otherwise 1.
         */
        int columnCount = 1;

        AdaptiveGridLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        /**
         * In horizontal form, a line runs across the top at y=spacing and four vertical lines
         * separate the five cells. In vertical form drawDividers is used instead.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (divider == null || !showDividers || !laidOut) return;
            if (vertical) {
                drawDividers(canvas);
                return;
            }
            int right = columnWidths[0];
            // горизонтальный разделитель сверху
            divider.setBounds(spacing, spacing - 1, width - spacing, spacing);
            divider.draw(canvas);
            // вертикальные разделители
            for (int i = 0; i < 4; i++) {
                divider.setBounds(right - 1, spacing, right, height);
                divider.draw(canvas);
                right += columnWidths[i + 1];
            }
        }
        /**
         * Draws a vertical line at the left of each column and a horizontal line under each of the
         * first four rows.
         */
        protected void drawDividers(Canvas canvas) {
            int right = spacing;
            for (int i = 0; i < columnCount; i++) { // вертикальные разделители
                divider.setBounds(right - 1, spacing, right, height - spacing);
                divider.draw(canvas);
                right += columnWidths[i];
            }
            int bottom = rowHeights[0];
            for (int i = 0; i < 4; i++) { // горизонтальные разделители
                divider.setBounds(spacing, bottom - 1, width, bottom);
                divider.draw(canvas);
                bottom += rowHeights[i + 1];
            }
        }
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int[] spaceLeft = new int[5];
            int[] spaceRight = new int[5];
            // Layout is skipped when the bounds are unchanged, so the children keep their
            // positions from the last layout that changed size.
            if (!changed) return;
            if (vertical) {
                layoutColumns(changed, l, t, r, b);
                return;
            }
            width = r - l;
            height = b - t;
            int availableWidth = width - 8 * spacing;
            int childWidth = availableWidth / 5;
            for (int i = 0; i < 5; i++) columnWidths[i] = childWidth;
            int rem = availableWidth - 5 * childWidth;
            // остаток распределяется по первым колонкам
            for (int i = 0; (i < 5) && rem > 0; i++, rem--) columnWidths[i]++;
            rowHeights[0] = height - 2 * spacing;
            for (int i = 0; i < 5; i++) {
                if (i > 0) spaceLeft[i] = spacing;
                else spaceLeft[i] = 0;
                if (i < 4) spaceRight[i] = spacing;
                else spaceRight[i] = 0;
                columnWidths[i] += spaceLeft[i] + spaceRight[i];
            }
            // In displayMode 1 the row is one gap shorter, the first cell gets a left gap, and the
            // last column loses two gaps. For example, with spacing 4, the last column is 8 pixels
            // narrower.
            if (AppContext.displayMode == 1) {
                rowHeights[0] -= spacing;
                spaceLeft[0] = spacing;
                columnWidths[4] -= spacing * 2;
            }
            int x = 0;
            for (int i = 0; i < 5; i++) {
                TextView child = (TextView) getChildAt(i);
                int shrink = (showDividers && i < 4 ? 1 : 0) + (spaceRight[i] + spaceLeft[i]);
                // Each cell is placed two gaps below the top, right below the top divider drawn at
                // y=spacing.
                placeChild(child, x + spaceLeft[i], spacing * 2, columnWidths[i] - shrink, rowHeights[0]);
                x += columnWidths[i];
            }
            laidOut = true;
        }
        /**
         * Splits the width into one or two columns, each with 2*spacing of padding, and five rows
         * as in the other grids. For example, a width of 400 with spacing 4 in two columns leaves
         * 384, or 192 each, and 200 after padding. Children are read column-major, five per
         * column.
         */
        protected void layoutColumns(boolean changed, int l, int t, int r, int b) {
            int[] spaceLeft = new int[5];
            int[] spaceRight = new int[5];
            if (!changed) return;
            // The sixth child decides the column count, so hiding it switches the grid to a single
            // column on the next changed layout.
            if (getChildCount() > 5 && getChildAt(5).getVisibility() != View.GONE) columnCount = 2;
            else columnCount = 1;
            width = r - l;
            height = b - t;
            int availableWidth = width - 2 * spacing * columnCount;
            int childWidth = availableWidth / columnCount;
            for (int i = 0; i < columnCount; i++) columnWidths[i] = childWidth;
            int rem = availableWidth - columnCount * childWidth;
            // остаток распределяется по первым колонкам
            for (int i = 0; (i < columnCount) && rem > 0; i++, rem--) columnWidths[i]++;

            int availableHeight = height - 8 * spacing;
            int childHeight = availableHeight / 5;
            for (int i = 0; i < 5; i++) rowHeights[i] = childHeight;
            rem = availableHeight - 5 * childHeight;
            for (int i = 0; (i < 5) && rem > 0; i++, rem--) rowHeights[i]++;
            for (int i = 0; i < 5; i++) {
                if (i > 0) spaceLeft[i] = spacing;
                else spaceLeft[i] = 0;
                if (i < 4) spaceRight[i] = spacing;
                else spaceRight[i] = 0;
                columnWidths[i] += spacing * 2;
                rowHeights[i] += spaceLeft[i] + spaceRight[i];
            }
            int x = 0;
            for (int i = 0; i < columnCount; i++) {
                int y = 0;
                for (int j = 0; j < 5; j++) {
                    TextView child = (TextView) getChildAt(i * 5 + j);
                    boolean div = showDividers;
                    // Column width less the gaps, and less one pixel for the divider in all but
                    // the last column.
                    int w = columnWidths[i] - ((div && i < columnCount - 1 ? 1 : 0) + spacing * 2);
                    int h = rowHeights[j] - ((div && j < 4 ? 1 : 0) + (spaceRight[j] + spaceLeft[j]));
                    placeChild(child, spacing * 2 + x, y + spaceLeft[j], w, h);
                    y += rowHeights[j];
                }
                x += columnWidths[i];
            }
            laidOut = true;
        }
    }

    // Кнопка стола на экране Столов
    private final class TableButton extends Button {
        /**
         * Set by addTableButton right after inflation. The click, draw and drag code all rely on
         * them.
         */
        TablesGridLayout parentGrid;
        AppContext.PageRect tableModel;
        /**
         * The difference between the view's position and the raw finger position, taken on
         * ACTION_DOWN, so moves keep the grab point under the finger.
         */
        float dragOffsetX, dragOffsetY;
        /**
         * colorState starts at -1, so the first draw always sets a filter.
         */
        int textColor = -1, colorState = -1;

        public TableButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
            if (a.getIndexCount() != 0) textColor = a.getColor(a.getIndex(0), -1);
            a.recycle();
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Sends the table number to the current screen.
                        AppContext.currentScreen.onCount(tableModel.page);
                    }
                    catch(Exception e) { AppContext.logError(e); }
                }
            });
        }
        /**
         * State 2 means this table is the current check. Tables are 1-based while check indexes
         * are 0-based, so table N is check N-1. One is added when that check has more than one
         * record and its last record is not type 0x21, which CheckItemsAdapter labels as check
         * closing. For example, with currentIndex 4, table 5 with two records and no closing gives
         * 3.
         */
        @Override
        public void draw (Canvas canvas) {
            try {
                CacheSyncer session = AppContext.checkSession;
                int newState = tableModel.page == session.currentIndex + 1 ? 2 : 0;
                if (session.checkMap.containsKey(tableModel.page - 1)) {
                    ArrayList check = (ArrayList) AppContext.checkSession.checkMap.get(tableModel.page - 1);
                    if (check.size() > 1 && ((CacheSyncer.Barcode) check.get(check.size() - 1)).type != 0x21) newState++;
                }
                if (newState != colorState) {
                    colorState = newState;
                    Drawable dr = this.getBackground();
                    float[] filter = ColorMatrices.IDENTITY;
                    // displayMode 1 tints every state, including 0. The other modes leave state 0
                    // untinted.
                    switch(AppContext.displayMode) {
                        case 1:
                            switch (newState) {
                                case 0: filter = ColorMatrices.GRAY_VIOLET_FADED; break;
                                case 1: filter = ColorMatrices.GRAY_RED_FADED; break;
                                case 2: filter = ColorMatrices.GRAY_GREEN_FADED; break;
                                case 3: filter = ColorMatrices.GRAY_WARM_FADED; break;
                            }
                            break;
                        case 0:
                            switch (newState) {
                                case 1: filter = ColorMatrices.GRAY_RED; break;
                                case 2: filter = ColorMatrices.GRAY_GREEN; break;
                                case 3: filter = ColorMatrices.GRAY_WARM; break;
                            }
                            break;
                        default:
                            switch (newState) {
                                case 1: filter = ColorMatrices.PINK; break;
                                case 2: filter = ColorMatrices.PALE_GREEN; break;
                                case 3: filter = ColorMatrices.WARM; break;
                            }
                    }
                    dr.mutate();
                    dr.setColorFilter(new ColorMatrixColorFilter(filter));
                }
            } catch(Exception ignored) {}
            // The background filter is set above before super.draw, so the current frame already
            // uses the new colors.
            super.draw(canvas);
        }
        /**
         * Draws only the table number and skips Button's own text drawing. The font shrinks to 2/3
         * of its size until one line fits 80% of the height. For example, in a 50-pixel button the
         * area is 40, so a 45-pixel line is reduced once to 30.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            try {
                int l = getLeft();
                int r = getRight();
                int t = getTop();
                int b = getBottom();
                int imWidth = r - l;
                int imHeight = b - t;
                final int margin_width = imWidth / 10;
                final int margin_height = imHeight / 10;
                imWidth -= 2 * margin_width;
                imHeight -= 2 * margin_height;
                TextPaint paint = new TextPaint();
                paint.set(getPaint());
                paint.setColor(textColor);
                float totalHeight;
                while ((totalHeight = paint.descent() - paint.ascent()) > imHeight) {
                    paint.setTextSize(paint.getTextSize() * 2 / 3);
                }
                float yy = margin_height + (imHeight - totalHeight) / 2;
                float xx = margin_width + imWidth / 2;
                String tableNumber = "" + tableModel.page;
                canvas.drawText(tableNumber, xx - paint.measureText(tableNumber) / 2, yy - paint.ascent(), paint);
            } catch(Exception ignored) {}
        }
        /**
         * Dragging works only in edit mode. Outside it, every event goes to Button, so clicks open
         * the table.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            try {
                if (AppContext.editMode) {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            dragOffsetX = this.getX() - e.getRawX();
                            dragOffsetY = this.getY() - e.getRawY();
                            // Stops the parent from taking the gesture over, for example as a
                            // scroll, while the table is being dragged.
                            parentGrid.requestDisallowInterceptTouchEvent(true);
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            parentGrid.requestDisallowInterceptTouchEvent(false);
                            return true;
                        case MotionEvent.ACTION_MOVE: {
                            int newX = (int)(e.getRawX() + dragOffsetX);
                            int newY = (int)(e.getRawY() + dragOffsetY);
                            AppContext.layoutDirty = true;
                            int size = parentGrid.tableSize;
                            // A move is accepted while at most half a table would leave the field
                            // on any side. For example, with size 60 and a canvas width of 800, x
                            // may range from -30 to 710.
                            if (newX >= -size / 2 && newY >= -size / 2 && size * 3 / 2 + newX <= parentGrid.canvasWidth && size * 3 / 2 + newY <= parentGrid.canvasHeight) {
                                tableModel.x = newX;
                                tableModel.y = newY;
                                // A zero-length animation moves the view through its x and y
                                // properties at once. layoutChild later clears the translation and
                                // places the view from the model, which already holds the same
                                // position.
                                animate().x(tableModel.x)
                                        .y(tableModel.y)
                                        .setDuration(0)
                                        .start();
                                return true;
                            }
                            // стол, вытащенный за пределы поля, удаляется, если у него нет текущего или открытого чека
                            CacheSyncer session = AppContext.checkSession;
                            if (tableModel.page == session.currentIndex + 1) return true;
                            if (session.checkMap.containsKey(tableModel.page - 1)) {
                                ArrayList check = (ArrayList) AppContext.checkSession.checkMap.get(tableModel.page - 1);
                                if (check.size() > 1 && ((CacheSyncer.Barcode) check.get(check.size() - 1)).type != 0x21) return true;
                            }
                            parentGrid.requestDisallowInterceptTouchEvent(false);
                            parentGrid.removeView(TableButton.this);
                            AppContext.pageRects.remove(tableModel);
                            return true;
                        }
                    }
                }
            } catch(Exception e1) { AppContext.logError(e1); }
            return super.onTouchEvent(e);
        }
    }

    // класс, обеспечивающий функционирование сетки со столами на экране Столов
    private final class TablesGridLayout extends FrameLayout {
        /**
         * maxWidth and maxHeight are set by SplitLayout just before this grid is measured, and
         * they size both the tables and the canvas.
         */
        int maxWidth, maxHeight;
        /**
         * touchX and touchY are the last DOWN or MOVE position from onTouchEvent. The long-press
         * handler shifts them in place to the top-left of a new table.
         */
        int canvasWidth, canvasHeight, tableSize, gap, touchX, touchY;
        Bitmap background = null;
        /**
         * The pageRects list that the current buttons were built from. refreshTables compares it
         * by identity.
         */
        ArrayList tables = null;
        LayoutInflater inflater = null;

        TablesGridLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            try {
                setWillNotDraw(false);
                setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            // A new table is centered on the touch point. If any part of it would
                            // fall outside the canvas, the screen is dismissed and nothing is
                            // added.
                            if (AppContext.editMode) {
                                touchX -= tableSize / 2;
                                touchY -= tableSize / 2;
                                if ((touchX < 0) || (touchY < 0) || touchX + tableSize > canvasWidth || touchY + tableSize > canvasHeight) {
                                    MainController.dismissScreen();
                                    return true;
                                }
                                // ищем первый свободный номер стола
                                AppContext.PageRect pr = null;
                                int page;
                                // Looks for the lowest number from 1 to 99 not used by any table.
                                // For example, with tables 1, 2 and 4 the new table gets 3. When
                                // all 99 are taken, pr still holds table 99 and the screen is
                                // dismissed.
                                for (page = 1; page <= 99; page++) {
                                    pr = null;
                                    Iterator iterator = AppContext.pageRects.iterator();
                                    while (iterator.hasNext()) {
                                        AppContext.PageRect candidate = (AppContext.PageRect) iterator.next();
                                        if (candidate.page == page) {
                                            pr = candidate;
                                            break;
                                        }
                                    }
                                    if (pr == null) break;
                                }
                                if (pr != null) {
                                    MainController.dismissScreen();
                                    return true;
                                }
                                pr = new AppContext.PageRect(page, touchX, touchY);
                                // The button is added before the model joins pageRects. The list
                                // keeps its identity, so refreshTables will not rebuild the
                                // buttons for this addition.
                                addTableButton(pr);

                                requestLayout();
                                AppContext.layoutDirty = true;
                                AppContext.pageRects.add(pr);
                                return true;
                            }
                            // Outside edit mode, a non-administrator profile leaves the long press
                            // unconsumed.
                            if (!AppContext.profileList.get(AppContext.selectedIndex).administrator) return false;
                            // Outside edit mode, an administrator gets a yes/no question that
                            // calls onEdit when confirmed.
                            Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.idq_edit_tables), new Dialogs.DialogCallback() {
                                @Override
                                void onButton1() {
                                    AppContext.currentScreen.onEdit();
                                }
                            });
                        } catch (Exception e) {
                            AppContext.logError(e);
                        }
                        // Every path here, including an exception, consumes the long press.
                        return true;
                    }
                });
            } catch (Exception e) { AppContext.logError(e); }
        }
        /**
         * The inflater is cloned and given the factory once per grid, so the TableButton tag
         * resolves. The model and parent are set before addView, so the button is ready when
         * layout and draw first use them.
         */
        private void addTableButton(AppContext.PageRect pr) {
            if (inflater == null) {
                inflater = MainPageFragment.this.getActivity().getLayoutInflater();
                inflater = inflater.cloneInContext(inflater.getContext());
                inflater.setFactory(new CustomViewFactory());
            }
            TableButton tb = (TableButton)inflater.inflate(R.layout.app_table_button, this, false);
            tb.tableModel = pr;
            tb.parentGrid = this;
            addView(tb);
        }
        /**
         * A new background bitmap triggers a relayout, because the canvas size depends on it. A
         * new pageRects list rebuilds every button. The same list only invalidates the buttons, so
         * each recomputes its color. If the list becomes null, the old buttons stay.
         */
        private void refreshTables() { // обновление отображения столов
            if (AppContext.pageBitmap != background) {
                background = AppContext.pageBitmap;
                requestLayout();
            }
            ArrayList rects = AppContext.pageRects;
            if (rects != tables) { // набор столов сменился - пересоздаём кнопки
                tables = rects;
                if (tables != null) {
                    while (getChildCount() > 0) removeViewAt(0);
                    for (AppContext.PageRect pr : (ArrayList<AppContext.PageRect>) AppContext.pageRects) {
                        addTableButton(pr);
                    }
                    requestLayout();
                }
            }
            else {
                // каждая кнопка сама определит свою подсветку
                for (int i = 0; i < getChildCount(); i++) getChildAt(i).invalidate();
            }
        }
        /**
         * The translation left by dragging is cleared first, because the model already holds the
         * dragged position and the view is placed there directly.
         */
        private final void layoutChild(View view, int left, int top, int right, int bottom) {
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.measure(right - left | MeasureSpec.EXACTLY, MeasureSpec.EXACTLY | bottom - top);
            view.layout(left, top, right, bottom);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int scrollX = this.getScrollX(), scrollY = this.getScrollY(); // поле прокручивается
            // Drawing at the scroll offset keeps the background fixed in the view while the field
            // scrolls. The table buttons are drawn after onDraw, so they appear on top.
            if (background != null) canvas.drawBitmap(background, scrollX, scrollY, null);
        }
        /**
         * Each button is a square of tableSize at its model position. Layout params are not used.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                TableButton button = (TableButton) getChildAt(i);
                AppContext.PageRect model = button.tableModel;
                layoutChild(button, model.x, model.y, model.x + tableSize, model.y + tableSize);
            }
        }
        /**
         * The table size is one eighth of the smaller limit, and at least 10. For example, with
         * limits of 900x600 it is 75 and the gap is 15. The canvas grows to cover the background
         * and the farthest table edge. getDefaultSize returns the parent's size for EXACTLY and
         * AT_MOST, and the canvas size only for UNSPECIFIED.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            tableSize = maxHeight;
            if (tableSize > maxWidth) tableSize = maxWidth;
            tableSize /= 8;
            if (tableSize < 10) tableSize = 10;
            gap = tableSize / 5;
            if (gap == 0) gap = 1;
            canvasWidth = maxWidth;
            canvasHeight = maxHeight;
            if (background != null) {
                if (canvasWidth < background.getWidth()) canvasWidth = background.getWidth();
                if (canvasHeight < background.getHeight()) canvasHeight = background.getHeight();
            }
            if (tables != null) {
                for (AppContext.PageRect pr : (ArrayList<AppContext.PageRect>) AppContext.pageRects) {
                    if (pr.x + tableSize > canvasWidth) canvasWidth = pr.x + tableSize;
                    if (pr.y + tableSize > canvasHeight) canvasHeight = pr.y + tableSize;
                }
            }
            int wWidth = getDefaultSize(canvasWidth, widthMeasureSpec);
            int wHeight = getDefaultSize(canvasHeight, heightMeasureSpec);
            setMeasuredDimension(wWidth, wHeight);
        }
        /**
         * Positions are stored before normal handling, so the long-click listener knows where the
         * press happened.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                touchX = (int)e.getX();
                touchY = (int)e.getY();
            }
            return super.onTouchEvent(e);
        }
        @Override
        public boolean shouldDelayChildPressedState() {
            return false;
        }
    }

    // строка из четырёх кнопок товаров
    private static final class FourColumnLayout extends DividerGroupBase {
        /**
         * hasDivider is set by GoodsGridAdapter only for the last row.
         */
        int rowPosition, width, height;
        boolean laidOut = false, hasDivider = false;
        int[] columnWidths = new int[5];
        /**
         * Only element 0 holds the row height.
         */
        int[] rowHeights = new int[5]; // используется только первый элемент

        FourColumnLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        /**
         * Takes the height of the list's own parent, the grandparent here, and divides it as the
         * five-row grids do, rounding up. For example, 500 with spacing 5 gives (500-40+4)/5 = 92,
         * plus 11, which is 103. Without such a parent it falls back to 100.
         */
        @Override
        protected int getSuggestedMinimumHeight() { // пятая часть высоты родительского контейнера
            try {
                ViewGroup parent = (ViewGroup) getParent().getParent();
                int parentHeight = parent.getBottom() - parent.getTop();
                parentHeight = (parentHeight - 8 * spacing + 4) / 5;
                return parentHeight + 2 * spacing + 1;
            } catch(Exception e) {
            }
            return 100;
        }

        /**
         * Rows other than the last get a bottom line. The three vertical lines stop one gap above
         * the bottom on the last row.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (divider == null || !showDividers || !laidOut) return;
            int right = columnWidths[0];
            int bottom = height - spacing;
            if (!hasDivider) {
                // горизонтальный разделитель снизу
                divider.setBounds(0, bottom - 1, width, bottom);
                divider.draw(canvas);
            }
            // вертикальные разделители
            for (int i = 0; i < 3; i++) {
                divider.setBounds(right - 1, 0, right, height - (hasDivider ? spacing : 0));
                divider.draw(canvas);
                right += columnWidths[i + 1];
            }
        }
        /**
         * Four columns are split like the grid tracks. For example, a width of 400 with spacing 5
         * leaves 370, giving 93, 93, 92, 92 and 98, 103, 102, 97 after gaps. Layout is skipped
         * when the bounds are unchanged.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int[] spaceLeft = new int[5];
            int[] spaceRight = new int[5];
            if (!changed) return;
            width = r - l;
            height = b - t;
            int availableWidth = width - 6 * spacing;
            int childWidth = availableWidth / 4;
            for (int i = 0; i < 4; i++) columnWidths[i] = childWidth;
            int rem = availableWidth - 4 * childWidth;
            // остаток распределяется по первым колонкам
            for (int i = 0; (i < 4) && rem > 0; i++, rem--) columnWidths[i]++;

            rowHeights[0] = height - 2 * spacing;
            for (int i = 0; i < 4; i++) {
                if (i > 0) spaceLeft[i] = spacing;
                else spaceLeft[i] = 0;
                if (i < 3) spaceRight[i] = spacing;
                else spaceRight[i] = 0;
                columnWidths[i] += spaceLeft[i] + spaceRight[i];
            }
            int x = 0;
            for (int i = 0; i < 4; i++) {
                TextView child = (TextView) getChildAt(i);
                int div = showDividers ? 1 : 0;
                int w = columnWidths[i] - ((div != 0 && i < 3 ? 1 : 0) + (spaceRight[i] + spaceLeft[i]));
                // Children start at the top, one pixel shorter than the row when dividers are
                // drawn.
                int h = rowHeights[0] - div;
                placeChild(child, spaceLeft[i] + x, 0, w, h);
                x += columnWidths[i];
            }
            laidOut = true;
        }
    }

    // разметка из четырёх областей: окно, колонка кнопок, сетка кнопок и область поверх них
    private static final class SplitLayout extends ViewGroup {
        /**
         * The size of child 2 along the main axis. It is 0 when that child is GONE.
         */
        int stockSize; // размер области сетки кнопок
        private int orientation = 0;
        /**
         * Set by setStage when entering or leaving the TABLES stage. It changes how space is
         * split.
         */
        boolean tablesShown = false;

        public SplitLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation});
            if (a.getIndexCount() != 0) this.orientation = a.getInt(a.getIndex(0), 0);
            a.recycle();
        }
        // вёрстка по горизонтали
        private final void layoutHorizontal(boolean changed, int l, int t, int r, int b) {
            final int paddedRight = r - (l + getPaddingRight());
            final int paddedBottom = b - (t + getPaddingBottom());
            int leftOffset = getPaddingLeft();
            int topOffset = getPaddingTop();
            View ll_display = getChildAt(0);
            View ll_buttons = getChildAt(1);
            int ll_pay_w = ll_buttons.getLayoutParams().width;
            View ll_stock = getChildAt(2);
            View ll_pay = getChildAt(3);
            int total;
            int w;
            if (tablesShown) { // при показе столов окну отдаётся 9/10 свободного места
                DividerGroupBase grid = (DividerGroupBase) ll_stock.findViewById(R.id.buttongrid);
                int p = grid != null ? grid.spacing * 2 : 0;
                total = paddedRight - leftOffset;
                w = (total - ll_pay_w) / 10 * 9 + p;
            }
            else {
                total = paddedRight - leftOffset;
                w = (total - ll_pay_w) / 2;
            }
            stockSize = total - w - ll_pay_w;
            // When the grid is GONE, its share goes to the window.
            if (ll_stock.getVisibility() == GONE) {
                w += stockSize;
                stockSize = 0;
            }
            // The tables grid receives its limits before layoutChild measures the window, so its
            // onMeasure uses the new size.
            TablesGridLayout tablesGrid = (TablesGridLayout)ll_display.findViewById(R.id.window_tables_grid);
            if (tablesGrid != null) {
                tablesGrid.maxWidth = w;
                tablesGrid.maxHeight = paddedBottom - topOffset;
            }
            int x = leftOffset + w;
            layoutChild(ll_display, leftOffset, topOffset, x, paddedBottom);
            int x2 = x + ll_pay_w;
            layoutChild(ll_buttons, x, topOffset, x2, paddedBottom);
            if (stockSize != 0)
                layoutChild(ll_stock, x2, topOffset, x2 + stockSize, paddedBottom);
            // The overlay's left edge works out to leftOffset and its right edge to the end of the
            // grid. It therefore spans the window, the column and the grid together.
            layoutChild(ll_pay, x2 - w - ll_pay_w, topOffset, x2 + stockSize, paddedBottom);
        }
        // вёрстка по вертикали
        private final void layoutVertical(boolean changed, int l, int t, int r, int b) {
            final int paddedRight = r - (l + getPaddingRight());
            final int paddedBottom = b - (t + getPaddingBottom());
            int leftOffset = getPaddingLeft();
            int topOffset = getPaddingTop();
            View ll_display = getChildAt(0);
            View ll_buttons = getChildAt(1);
            int ll_pay_h = ll_buttons.getLayoutParams().height;
            View ll_stock = getChildAt(2);
            View ll_pay = getChildAt(3);
            int total;
            int h;
            if (tablesShown) { // при показе столов окну отдаётся 9/10 свободного места
                DividerGroupBase grid = (DividerGroupBase) ll_stock.findViewById(R.id.buttongrid);
                int p = grid != null ? grid.spacing * 2 : 0;
                total = paddedBottom - topOffset;
                h = (total - ll_pay_h) / 10 * 9 + p;
            }
            else {
                total = paddedBottom - topOffset;
                h = (total - ll_pay_h) / 2;
            }
            stockSize = total - h - ll_pay_h;
            if (ll_stock.getVisibility() == GONE) {
                h += stockSize;
                stockSize = 0;
            }
            TablesGridLayout tablesGrid = (TablesGridLayout)ll_display.findViewById(R.id.window_tables_grid);
            if (tablesGrid != null) {
                tablesGrid.maxWidth = paddedRight - leftOffset;
                tablesGrid.maxHeight = h;
            }
            int y = topOffset + h;
            layoutChild(ll_display, leftOffset, topOffset, paddedRight, y);
            int y2 = y + ll_pay_h;
            layoutChild(ll_buttons, leftOffset, y, paddedRight, y2);
            if (stockSize != 0)
                layoutChild(ll_stock, leftOffset, y2, paddedRight, y2 + stockSize);
            // As in the horizontal case, the overlay runs from topOffset to the bottom of the
            // grid.
            layoutChild(ll_pay, leftOffset, y2 - h - ll_pay_h, paddedRight, y2 + stockSize);
        }
        /**
         * Children are measured exactly and placed at the computed rectangle. Their own layout
         * params do not affect their size.
         */
        private final void layoutChild(View view, int left, int top, int right, int bottom) {
            view.measure(right - left | MeasureSpec.EXACTLY, MeasureSpec.EXACTLY | bottom - top);
            view.layout(left, top, right, bottom);
        }
        /**
         * Children get LinearLayout params parsed from their attributes. Only child 1's width or
         * height is read from them.
         */
        @Override
        public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new LinearLayout.LayoutParams(getContext(), attrs);
        }
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (orientation == 0) layoutHorizontal(changed, l, t, r, b);
            else layoutVertical(changed, l, t, r, b);
        }
        @Override
        public boolean shouldDelayChildPressedState() {
            return false;
        }
    }

    // читаем данные с ядра и отображаем на экране
    private final class ScreenUpdater extends MainController.Screen {
        /**
         * Non-null while a flash sequence in pause is running. It blocks a second sequence and
         * holds the background to restore.
         */
        private Drawable savedBackground = null;
        /**
         * One grid per Stage ordinal, created the first time that stage is shown and reused
         * afterwards. Buttons therefore keep their bindings across stage switches.
         */
        private final DividerGroupBase[] gridCache = new DividerGroupBase[MainController.Stage.values().length];

        /**
         * Inflated with no parent, so the root's layout params from XML are not applied. The key
         * buttons are bound once, here.
         */
        private final DividerGroupBase inflateButtonGrid (int resId) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            inflater = inflater.cloneInContext(inflater.getContext());
            inflater.setFactory(new CustomViewFactory());
            DividerGroupBase stock = (DividerGroupBase) inflater.inflate(resId, null);
            for (int i = 0; i < stock.getChildCount(); i++) {
                View v = stock.getChildAt(i);
                if (v instanceof KeyButton) ((KeyButton)v).refreshFromTable();
            }
            return stock;
        }
        /**
         * Vertical grids are indexed from the last child backwards. For example, with 25 children,
         * states[0] = 0 hides child 24. Values other than 0 and 1 leave a child as it is. A null
         * array makes only INVISIBLE children visible again, and GONE ones stay hidden.
         */
        @Override
        final void setData(byte[] states) { // 0 - скрыть кнопку, 1 - показать; null - показать все скрытые
            try {
                DividerGroupBase grid = (DividerGroupBase) getPageView().findViewById(R.id.buttongrid);
                if (grid == null) return;
                if (states == null) {
                    for (int i = 0; i < grid.getChildCount(); i++) {
                        View child = grid.getChildAt(i);
                        if (child.getVisibility() == View.INVISIBLE) child.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                int childCount = grid.getChildCount();
                for (int i = 0; i < states.length && i < childCount; i++) {
                    byte state = states[i];
                    if (state == 0) {
                        grid.getChildAt(grid.vertical ? childCount - i - 1 : i).setVisibility(View.INVISIBLE);
                    } else if (state == 1) {
                        grid.getChildAt(grid.vertical ? childCount - i - 1 : i).setVisibility(View.VISIBLE);
                    }
                }
            } catch(Exception e) { AppContext.logError(e); }
        }
        /**
         * Plays the notification sound through dismiss, then flashes the input red three times. It
         * goes red at 0, 200 and 400 ms, is restored at 100 and 300 ms, and is restored for good
         * at 500 ms. While a flash runs, another call still plays the sound but does not flash.
         */
        @Override
        final void pause() { // звуковой сигнал и мигание поля ввода красным
            try {
                dismiss();
                final View input = getPageView().findViewById(R.id.input);
                if (savedBackground != null) return;
                savedBackground = input.getBackground();
                final Runnable goRedAction = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            input.setBackgroundColor(getPageResources().getColor(R.color.red));
                        } catch (Exception e) {
                        }
                    }
                };
                final Runnable unPressAction = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            input.setBackground(savedBackground);
                        } catch (Exception e) {
                        }
                    }
                };
                input.post(goRedAction);
                input.postDelayed(unPressAction, 100);
                input.postDelayed(goRedAction, 200);
                input.postDelayed(unPressAction, 300);
                input.postDelayed(goRedAction, 400);
                input.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        input.setBackground(savedBackground);
                        // Clearing the saved background ends the guard, so the next pause can
                        // flash again.
                        savedBackground = null;
                    }
                }, 500);
            } catch(Exception e) { AppContext.logError(e); }
        }
        /**
         * Plays the default notification sound on a new thread. Nothing plays when the alarm
         * stream volume is 0. Before API 26 the player uses the alarm stream, and from 26 on it
         * uses notification audio attributes. A failed prepare releases the player, and a finished
         * sound releases it too. All errors are swallowed.
         */
        @Override
        final void dismiss() {
            // звуковой сигнал уведомления
            Thread background = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AudioManager am = (AudioManager) MainPageFragment.this.getActivity().getSystemService(Context.AUDIO_SERVICE);
                        if (am.getStreamVolume(AudioManager.STREAM_ALARM) == 0) return;
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        final MediaPlayer player = new MediaPlayer();
                        try {
                        player.setDataSource(MainPageFragment.this.getActivity(), notification);
                        if (Build.VERSION.SDK_INT < 26) player.setAudioStreamType(AudioManager.STREAM_ALARM);
                        else {
                            player.setAudioAttributes(
                            new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build());
                        }
                        player.setLooping(false);
                        player.prepare();
                        } catch (Exception e) {
                            player.release();
                            return;
                        }
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion (MediaPlayer mp){
                                try {
                                    player.stop();
                                    player.reset();
                                    player.release();
                                } catch (Exception e){}
                            }
                        });
                        player.start();
                    } catch (Exception e) {
                    }
                }
            });
            background.start();
        }
        @Override
        void lock() {
            // lock, unlock and setHeader delegate to the activity's wait overlay. setHeader sets
            // its text.
            Application.showWaitOverlay(MainPageFragment.this.getActivity());
        }
        @Override
        void unlock() {
            Application.hideWaitOverlay(MainPageFragment.this.getActivity());
        }
        @Override
        void setHeader(String caption) {
            Application.setWaitText(caption, MainPageFragment.this.getActivity());
        }
        /**
         * Puts the status label back to zero width with weight 1, so it fills the row, and hides
         * the progress bar. This undoes setTitleWithStyle.
         */
        @Override
        final void setTitle(String caption) {
            try {
                final View view = getPageView();
                if (view == null) return;
                TextView titleLabel = (TextView) view.findViewById(R.id.status);
                titleLabel.getLayoutParams().width = 0;
                ((LinearLayout.LayoutParams) titleLabel.getLayoutParams()).weight = 1;
                titleLabel.setText(caption);
                final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar1);
                bar.setVisibility(View.GONE);
            } catch (Exception e) { AppContext.logError(e); }
        }

        // адаптеры для списков: строки чека, список чеков, строки документа

        class GroupedChecksAdapter extends BaseAdapter {
            ArrayList<ArrayList<CacheSyncer.Barcode>> groups;
            ArrayList<Integer> groupIds;
            GroupedChecksAdapter(ArrayList<ArrayList<CacheSyncer.Barcode>> items, ArrayList<Integer> ids) {
                groups = items;
                groupIds = ids;
            }

            @Override
            public ArrayList<CacheSyncer.Barcode> getItem(int position) {
                return (groups.get(position));
            }

            @Override
            public int getCount() {
                return groups.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final int checkNumber;
                if (convertView == null)
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.app_check_item_2fields, parent, false);
                // The row of the current check gets the themed background, with black as the
                // fallback. Other rows have their background cleared, since recycled views may
                // still carry the highlight.
                if ((checkNumber = groupIds.get(position) + 1) == AppContext.checkSession.currentIndex + 1) { // текущий чек
                    TypedArray a = getActivity().obtainStyledAttributes(new int[]{R.attr.color_back_checks_other});
                    int col = a.getColor(0, getPageResources().getColor(R.color.black));
                    a.recycle();
                    convertView.setBackgroundColor(col);
                } else {
                    convertView.setBackground(null);
                }
                ArrayList<CacheSyncer.Barcode> items = getItem(position);
                ((TextView) convertView.findViewById(R.id.check_0)).setText("" + (groupIds.get(position) + 1));
                TextView date = (TextView) convertView.findViewById(R.id.check_1);
                // The open or closed label comes from the last record and the time from the first.
                // refreshChecks adds only non-empty groups, so both exist.
                if (items.get(items.size() - 1).type != 0x21) date.setText(StringUtils.formatDateTime(items.get(0).time) + ", " + getPageResources().getString(R.string.opened));
                else date.setText(StringUtils.formatDateTime(items.get(0).time) + ", " + getPageResources().getString(R.string.closed));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The 1-based check number is sent to onCount. refreshChecks routes
                            // list-item clicks here through performClick.
                            AppContext.currentScreen.onCount(checkNumber);
                        } catch (Exception e) { Dialogs.showErrorFromException(e); }
                    }
                });
                return convertView;
            }
        }
        /**
         * Shows check records newest first. getItem reverses positions, so with 5 records position
         * 0 returns index 4.
         */
        class CheckItemsAdapter extends BaseAdapter {
            ArrayList<CacheSyncer.Barcode> items;
            CheckItemsAdapter(ArrayList<CacheSyncer.Barcode> items) {
                this.items = items;
            }

            @Override
            public CacheSyncer.Barcode getItem(int position) {
                return ( items.get(getCount() - position - 1));
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final CacheSyncer.Barcode row = getItem(position);
                View result;
                if (convertView == null)
                    result = getActivity().getLayoutInflater().inflate(R.layout.app_check_item, parent, false);
                else result = convertView;
                TypedArray a = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text});
                int color0 = a.getColor(0, getPageResources().getColor(R.color.black));
                a.recycle();
                a = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text_shifted});
                int color1 = a.getColor(0, getPageResources().getColor(R.color.black));
                a.recycle();
                TextView t1 = (TextView) result.findViewById(R.id.check_0);
                TextView t2 = (TextView) result.findViewById(R.id.check_1);
                TextView t3 = (TextView) result.findViewById(R.id.check_2);
                // Every column is reset before binding, because recycled rows keep the colors,
                // gravity and visibility of the record they showed before.
                t1.setGravity(Gravity.LEFT);
                t1.setTextColor(color0);
                t1.setBackground(t2.getBackground());
                t2.setVisibility(View.VISIBLE);
                t2.setTextColor(color0);
                t2.setText(null);
                t3.setVisibility(View.VISIBLE);
                t3.setTextColor(color0);
                String value;
                switch (row.type) {
                    case 0x01: // позиция
                        t1.setText(row.text != null ? row.text.trim() : row.text);
                        // count - position equals the record's list index plus 1. Shading
                        // therefore follows the record, not the screen row. For example, with 5
                        // records, position 0 is shaded and position 1 is not, and adding a record
                        // at the top does not change either record's shading.
                        if ((getCount() - position) % 2 == 1) t1.setTextColor(color1);
                        if (AppContext.highlightFirst && position == 0) t1.setSelected(true);
                        t2.setText(StringUtils.formatQuantity(row.quantity));
                        if ((getCount() - position) % 2 == 1) t2.setTextColor(color1);
                        t3.setText(StringUtils.formatMoney(row.amount));
                        if ((getCount() - position) % 2 == 1) t3.setTextColor(color1);
                        break;
                    case 0x10: // скидка или бонус при оплате
                        if ((getCount() - position) % 2 == 1) t1.setTextColor(color1);
                        t2.setVisibility(View.GONE);
                        // An index below 16 gives a numbered payment-discount line, shown 1-based,
                        // whose amount appears negated and only when discount sums are visible.
                        // Other indexes give a bonus line, shown only when the amount is positive.
                        if (row.index < 16) {
                            value = getPageResources().getString(R.string.i_paydisc) + " <" + (row.index + 1) + ">";
                            if (!AppContext.discountSumsVisible) t3.setVisibility(View.GONE);
                            else t3.setText(StringUtils.formatMoney(-row.discountAmount));
                        } else {
                            value = getPageResources().getString(R.string.i_paybonus);
                            if (row.amount <= 0) t3.setVisibility(View.GONE);
                            else t3.setText(StringUtils.formatMoney(row.amount));
                        }
                        t1.setText(value);
                        break;
                    case 0x7f: // служебная информация о выбранном принтере
                        // For type 0x7f, only kind 4 is shown. Mode 0, 1 or 2 chooses the printer
                        // label.
                        if (row.kind != 4) break;
                        t1.setGravity(Gravity.CENTER);
                        switch (row.mode) {
                            case 0:
                                t1.setText(getPageResources().getString(R.string.ids_printer_selected) + ": " + getPageResources().getString(R.string.ids_auto));
                                break;
                            case 1:
                                t1.setText(getPageResources().getString(R.string.ids_printer_selected) + ": " + getPageResources().getString(R.string.ids_first));
                                break;
                            case 2:
                                t1.setText(getPageResources().getString(R.string.ids_printer_selected) + ": " + getPageResources().getString(R.string.ids_second));
                                break;
                        }
                        t2.setVisibility(View.GONE);
                        t3.setVisibility(View.GONE);
                        if ((getCount() - position) % 2 == 1) t1.setTextColor(color1);
                        break;
                    case 0x03: // скидка
                    case 0x04:
                    case 0x05: // наценка
                    case 0x06:
                        // Types 0x03 and 0x05 show a percentage. For 0x04 and 0x06, kind 1 selects
                        // the rounding label. The amount is shown as an absolute value.
                        if (row.type == 0x03) value = getPageResources().getString(R.string.discount) + " " + StringUtils.formatPercent(row.percent) + "%";
                        else if (row.type == 0x04) value = getPageResources().getString(row.kind == 1 ? R.string.pd_discountrounding : R.string.pd_discount);
                        else if (row.type == 0x05) value = getPageResources().getString(R.string.markup) + " " + StringUtils.formatPercent(row.percent) + "%";
                        else value = getPageResources().getString(row.kind == 1 ? R.string.pd_markuprounding : R.string.pd_markup);
                        t1.setText(value);
                        if ((getCount() - position) % 2 == 1) t1.setTextColor(color1);
                        t3.setText(StringUtils.formatMoney(Math.abs(row.discountAmount)));
                        if ((getCount() - position) % 2 == 1) t3.setTextColor(color1);
                        break;
                    case 0x07: // итог
                        t1.setText(getPageResources().getString(R.string.ps));
                        if ((getCount() - position) % 2 == 1) t1.setTextColor(color1);
                        t3.setText(StringUtils.formatMoney(row.amount));
                        if ((getCount() - position) % 2 == 1) t3.setTextColor(color1);
                        break;
                    case 0x20: // открытие чека
                        t1.setGravity(Gravity.CENTER);
                        // Operation 3 uses the buy label. Operation 2 uses the buy-refund label in
                        // reject colors. Operation 0 uses the opened label. Any other value uses
                        // the refund label in reject colors.
                        if (row.operation == 3) {
                            t1.setText(getPageResources().getString(R.string.buy_check) + " " + StringUtils.formatDateTime(row.time));
                        } else if (row.operation == 2) {
                            TypedArray reject = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text_reject});
                            t1.setTextColor(reject.getColor(0, getPageResources().getColor(R.color.red)));
                            reject.recycle();
                            reject = getActivity().obtainStyledAttributes(new int[]{R.attr.color_back_reject});
                            t1.setBackgroundColor(reject.getColor(0, getPageResources().getColor(R.color.yellow)));
                            reject.recycle();
                            t1.setText(getPageResources().getString(R.string.buy_refund_check) + " " + StringUtils.formatDateTime(row.time));
                        } else if (row.operation == 0) {
                            t1.setText(getPageResources().getString(R.string.check_opened) + " " + StringUtils.formatDateTime(row.time));
                            t1.setTextColor(color1);
                        } else {
                            t1.setText(getPageResources().getString(R.string.refund_check) + " " + StringUtils.formatDateTime(row.time));
                            TypedArray reject = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text_reject});
                            t1.setTextColor(reject.getColor(0, getPageResources().getColor(R.color.red)));
                            reject.recycle();
                            reject = getActivity().obtainStyledAttributes(new int[]{R.attr.color_back_reject});
                            t1.setBackgroundColor(reject.getColor(0, getPageResources().getColor(R.color.yellow)));
                            reject.recycle();
                        }
                        t2.setVisibility(View.GONE);
                        t3.setVisibility(View.GONE);
                        break;
                    case 0x21: // закрытие чека
                        t1.setGravity(Gravity.CENTER);
                        t1.setText(getPageResources().getString(R.string.check_closed) + " " + StringUtils.formatDateTime(row.time));
                        if ((getCount() - position) % 2 == 1) t1.setTextColor(color1);
                        t2.setVisibility(View.GONE);
                        t3.setVisibility(View.GONE);
                        break;
                    case 0x25: // сведения о статусе чека
                        t1.setGravity(Gravity.CENTER);
                        t1.setTextColor(color1);
                        // Kinds 3 and 16 prefix the text with a prompt. Kind 4 takes its label
                        // from ScreenLoader, kinds 5 and 6 show the first field of the text, and
                        // kind 17 shows a coupon label in the normal color. Any other kind shows
                        // the raw text.
                        switch (row.kind) {
                            case 3:
                                t1.setText(AppContext.getResourceString(R.string.idq_enter_checknumber) + " " + row.text);
                                break;
                            case 16:
                                t1.setText(AppContext.getResourceString(R.string.idq_enter_excise) + " " + row.text);
                                if (AppContext.highlightFirst && position == 0) t1.setSelected(true);
                                break;
                            case 4:
                                t1.setText(ScreenLoader.getLabel(row));
                                break;
                            case 5:
                            case 6:
                                t1.setText(FiscalReportBase.firstField(row.text));
                                break;
                            case 17:
                                t1.setTextColor(color0);
                                t1.setText(AppContext.getResourceString(R.string.spp_coupon) + " " + row.text);
                                break;
                            default:
                                t1.setText(row.text);
                        }
                        t2.setVisibility(View.GONE);
                        t3.setVisibility(View.GONE);
                        break;
                    case 0x26: // служебный текст
                        t1.setGravity(Gravity.CENTER);
                        // Kinds 0 and 11 get the reject colors. The customer tag that showItem
                        // adds has kind 0x0C, so it uses the alternate color.
                        if (row.kind != 11 && row.kind != 0) {
                            t1.setTextColor(color1);
                        } else {
                            TypedArray reject = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text_reject});
                            t1.setTextColor(reject.getColor(0, getPageResources().getColor(R.color.red)));
                            reject.recycle();
                            reject = getActivity().obtainStyledAttributes(new int[]{R.attr.color_back_reject});
                            t1.setBackgroundColor(reject.getColor(0, getPageResources().getColor(R.color.yellow)));
                            reject.recycle();
                        }
                        t1.setText(row.text);
                        t2.setVisibility(View.GONE);
                        t3.setVisibility(View.GONE);
                        break;
                    case 0x0a: // оплаты
                    case 0x0b:
                    case 0x0c:
                    case 0x0d:
                    case 0x0e:
                        // 0x0a falls to the cash label. The others add their text in angle
                        // brackets when it is non-empty, and card text is first passed through
                        // DeviceCommands.firstField.
                        switch(row.type) {
                            case 0x0b:
                                value = FiscalReportBase.labelFor(R.string.check);
                                if (!(row.text == null || row.text.isEmpty())) value = value + " <" + row.text + ">";
                                break;
                            case 0x0c:
                                value = FiscalReportBase.labelFor(R.string.card);
                                if (!(row.text == null || row.text.isEmpty())) value = value + " <" + DeviceCommands.firstField((byte)0x0c, row.kind, row.text) + ">";
                                break;
                            case 0x0d:
                                value = FiscalReportBase.labelFor(R.string.credit);
                                if (!(row.text == null || row.text.isEmpty())) value = value + " <" + row.text + ">";
                                break;
                            case 0x0e:
                                value = FiscalReportBase.labelFor(R.string.other);
                                if (!(row.text == null || row.text.isEmpty())) value = value + " <" + row.text + ">";
                                break;
                            default:
                                value = FiscalReportBase.labelFor(R.string.cash);
                                break;
                        }
                        // When printing is allowed, the 1-based payment number is appended. For
                        // example, kind 0 gives "#1".
                        t1.setText(ReceiptPrinter.isPrintAllowed() ? value + " #" + (row.kind + 1) : value);
                        if ((getCount() - position) % 2 == 1) t1.setTextColor(color1);
                        t3.setText(StringUtils.formatMoney(row.amount));
                        if ((getCount() - position) % 2 == 1) t3.setTextColor(color1);
                        t2.setVisibility(View.GONE);
                        break;
                }
                return result;
            }
        }
        /**
         * Shows document lines newest first, like CheckItemsAdapter. Only item lines and discount
         * or markup lines are filled in.
         */
        class CheckListAdapter extends BaseAdapter {
            ArrayList<CacheSyncer.Barcode> items;
            CheckListAdapter(ArrayList<CacheSyncer.Barcode> items) {
                this.items = items;
            }
            @Override
            public CacheSyncer.Barcode getItem(int position) {
                return ( items.get(getCount() - position - 1));
            }
            @Override
            public int getCount() {
                return items.size();
            }
            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.app_check_item, parent, false);
                final CacheSyncer.Barcode row = getItem(position);
                TypedArray a = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text});
                int color0 = a.getColor(0, getPageResources().getColor(R.color.black));
                a.recycle();
                a = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text_shifted});
                int color1 = a.getColor(0, getPageResources().getColor(R.color.black));
                a.recycle();
                final TextView t1 = (TextView) convertView.findViewById(R.id.check_0);
                TextView t2 = (TextView) convertView.findViewById(R.id.check_1);
                TextView t3 = (TextView) convertView.findViewById(R.id.check_2);
                t1.setGravity(Gravity.LEFT);
                t1.setTextColor(color0);
                t1.setBackground(t2.getBackground());
                t2.setVisibility(View.VISIBLE);
                t2.setTextColor(color0);
                t2.setText(null);
                t3.setVisibility(View.VISIBLE);
                t3.setTextColor(color0);
                String value;
                switch (row.type) {
                    case 0x01: // позиция
                    case 0x46:
                        t1.setText(row.text != null ? row.text.trim() : row.text);
                        if ((getCount() - position) % 2 == 1) t1.setTextColor(color1);
                        t2.setText(StringUtils.formatQuantity(row.quantity));
                        if ((getCount() - position) % 2 == 1) t2.setTextColor(color1);
                        // The line sum is computed from the quantity and the record's price in
                        // printContext, not taken from a stored amount.
                        t3.setText(StringUtils.formatMoney(StringUtils.multiplyPrice(row.quantity, row.printContext.stock)));
                        if ((getCount() - position) % 2 == 1) t3.setTextColor(color1);
                        break;
                    case 0x03: // скидка
                    case 0x04:
                    case 0x05: // наценка
                    case 0x06:
                        if (row.type == 0x03) value = getPageResources().getString(R.string.discount) + " " + StringUtils.formatPercent(row.percent) + "%";
                        else if (row.type == 0x04) value = getPageResources().getString(row.kind == 1 ? R.string.pd_discountrounding : R.string.pd_discount);
                        else if (row.type == 0x05) value = getPageResources().getString(R.string.markup) + " " + StringUtils.formatPercent(row.percent) + "%";
                        else value = getPageResources().getString(row.kind == 1 ? R.string.pd_markuprounding : R.string.pd_markup);
                        t1.setText(value);
                        if ((getCount() - position) % 2 == 1) t1.setTextColor(color1);
                        // Unlike the check adapter, this shows row.amount as stored, without abs.
                        t3.setText(StringUtils.formatMoney(row.amount));
                        if ((getCount() - position) % 2 == 1) t3.setTextColor(color1);
                        break;
                    case 0x07: // итог
                        t1.setText(getPageResources().getString(R.string.ps));
                        if ((getCount() - position) % 2 == 1) t1.setTextColor(color1);
                        t3.setText(StringUtils.formatMoney(row.amount));
                        if ((getCount() - position) % 2 == 1) t3.setTextColor(color1);
                        break;
                }
                return convertView;
            }
        }

        /**
         * The label switches to wrap_content with no weight, so the progress bar takes the rest of
         * the row. The layout params and text change only when they differ, to avoid needless
         * relayouts. Progress restarts at 0 with the new maximum, and setTitleSize then moves it.
         */
        @Override
        final void setTitleWithStyle(String caption, int maxProgress) { // вывод состояния с прогресс-баром
            if (caption == null) return;
            try {
                final View view = getPageView();
                if (view == null) return;
                TextView titleLabel = (TextView) view.findViewById(R.id.status);
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) titleLabel.getLayoutParams();
                if ((layout.width != ViewGroup.LayoutParams.WRAP_CONTENT) || (!caption.contentEquals(titleLabel.getText()))) {
                    layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layout.weight = 0;
                    titleLabel.setText(caption);
                }
                final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar1);
                bar.setMax(maxProgress);
                bar.setProgress(0);
                if (bar.getVisibility() != View.VISIBLE) bar.setVisibility(View.VISIBLE);
            } catch (Exception e) { AppContext.logError(e); }
        }
        /**
         * Invalidating every child makes each KeyButton run updateBackground again, so a change of
         * highlight flags or settings shows up.
         */
        @Override
        final void showProgress() { // перерисовка сетки кнопок
            try {
                final DividerGroupBase grid = (DividerGroupBase) getPageView().findViewById(R.id.buttongrid);
                if (grid == null) return;
                grid.invalidate();
                for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).invalidate();
            }
            catch(Exception e) { AppContext.logError(e); }
        }
        /**
         * Rebinds the key buttons in the main grid only in extended mode, and the hot buttons only
         * when they are shown. The goods rows are rebound only while a basket is current. The
         * goods list's children are rows of buttons, and only rows currently attached to the list
         * are reached. All errors are swallowed.
         */
        @Override
        final void hideProgress() { // обновление кнопок по данным товаров
            try {
                if (AppContext.extendedMode) {
                    ViewGroup h = (ViewGroup) MainPageFragment.this.getPageView().findViewById(R.id.buttongrid);
                    if (h != null) {
                        for (int i = 0; i < h.getChildCount(); i++) {
                            View v = h.getChildAt(i);
                            if (v instanceof KeyButton) ((KeyButton)v).refreshFromTable();
                        }
                    }
                }
                if (AppContext.showHotKeys) {
                    ViewGroup h = (ViewGroup) MainPageFragment.this.getPageView().findViewById(R.id.apphotbuttons);
                    if (h != null) {
                        for (int i = 0; i < h.getChildCount(); i++) {
                            View v = h.getChildAt(i);
                            if (v instanceof KeyButton) ((KeyButton)v).refreshFromTable();
                        }
                    }
                }
                if (currentCheck != null) {
                    ViewGroup h = (ViewGroup) MainPageFragment.this.getPageView().findViewById(R.id.goods_lv);
                    if (h != null) {
                        for (int i = 0; i < h.getChildCount(); i++) {
                            ViewGroup k = (ViewGroup) h.getChildAt(i);
                            for (int j = 0; j < k.getChildCount(); j++) {
                                View v = k.getChildAt(j);
                                if (v instanceof KeyButton) ((KeyButton) v).refreshFromTable();
                            }
                        }
                    }
                }
            } catch(Exception e) {}
        }
        /**
         * Applies changed display settings, using the same visibility rules as createView. The
         * price and sum row is always hidden here, and showData shows it again. Unlike the other
         * updater methods, this one has no catch.
         */
        @Override
        void showLoading() { // применение изменённых настроек отображения
            MainPageFragment.this.adapter.refreshPages();
            MainPageFragment.this.getPageView().findViewById(R.id.buttongrid).requestLayout();
            View goodsButton = ((ViewGroup) MainPageFragment.this.getPageView().findViewById(R.id.buttonsgoods)).getChildAt(2);
            goodsButton.setVisibility(AppContext.compactMode ? View.GONE : View.VISIBLE);
            MainPageFragment.this.getPageView().findViewById(R.id.buttongridholder).setVisibility(AppContext.showKeys ? View.VISIBLE : View.GONE);
            MainPageFragment.this.getPageView().findViewById(R.id.apphotbuttons).setVisibility(AppContext.showHotKeys ? View.VISIBLE : View.GONE);
            MainPageFragment.this.getPageView().findViewById(R.id.weight_ll).setVisibility(AppContext.weighingEnabled && AppContext.weighingLimit > 0 ? View.VISIBLE : View.GONE);
            MainPageFragment.this.getPageView().findViewById(R.id.sum_price_ll).setVisibility(View.GONE);
            if (AppContext.weighingEnabled && AppContext.weighingLimit > 0) {
                MainController.setPolling(true);
            } else {
                MainController.setPolling(false);
            }
            MainPageFragment.this.getPageView().findViewById(R.id.lockScreen).setVisibility(AppContext.lockActive ? View.VISIBLE : View.GONE);
            hideProgress();
        }
        /**
         * Moves the progress bar set up by setTitleWithStyle.
         */
        @Override
        final void setTitleSize(int value) {
            try {
                View view = getPageView();
                if (view == null) return;
                final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar1);
                bar.setProgress(value);
            } catch (Exception e) { AppContext.logError(e); }
        }
        /**
         * Puts the stage's cached grid into the holder and toggles the tables view. It then
         * rebuilds the table header for the checks, main and document stages.
         */
        @Override
        final void setStage(MainController.Stage stage) { // настройка экрана под заданный этап
            try {
                View view = getPageView();
                TextView titleLabel = (TextView) view.findViewById(R.id.header_txt);
                int target = stage.ordinal();
                if (gridCache[target] == null) {
                    // сетка кнопок этапа создаётся один раз и кешируется
                    switch (stage) {
                        case CHECKS:
                            gridCache[target] = inflateButtonGrid(R.layout.app_buttons_check);
                            break;
                        case MAIN:
                            gridCache[target] = inflateButtonGrid(R.layout.app_buttons_main);
                            break;
                        case DOC:
                            gridCache[target] = inflateButtonGrid(R.layout.app_buttons_doc);
                            break;
                        case TABLES:
                            gridCache[target] = inflateButtonGrid(R.layout.app_buttons_tables);
                            break;
                        default:
                            break;
                    }
                }
                FrameLayout superStock = (FrameLayout)MainPageFragment.this.getPageView().findViewById(R.id.buttongridholder);
                View currentStock = superStock.findViewById(R.id.buttongrid);
                // The grid is swapped only when the displayed one is a different object. It is
                // added at index 1 so that it takes the same place among the holder's children
                // every time. While a basket is current, it is added invisible to match
                // refreshGoodsGrid.
                if (currentStock == null || currentStock != gridCache[target]) {
                    if (currentStock != null) superStock.removeView(currentStock);
                    superStock.addView(gridCache[target], 1);
                    if (currentCheck != null) gridCache[target].setVisibility(View.INVISIBLE);
                }
                SplitLayout anchorLayout = (SplitLayout) view.findViewById(R.id.anchorID);
                // For TABLES, the check window is replaced by the tables view, and tablesShown
                // makes SplitLayout give the window nine tenths of the space. The views are
                // toggled only when the flag actually changes.
                switch (stage) {
                    case TABLES: // вместо окна чека показываем столы
                        if (!anchorLayout.tablesShown) {
                            anchorLayout.findViewById(R.id.window_ll).setVisibility(View.GONE);
                            anchorLayout.findViewById(R.id.window_tables).setVisibility(View.VISIBLE);
                            anchorLayout.tablesShown = true;
                        }
                        break;
                    default:
                        if (anchorLayout.tablesShown) {
                            anchorLayout.findViewById(R.id.window_ll).setVisibility(View.VISIBLE);
                            anchorLayout.findViewById(R.id.window_tables).setVisibility(View.GONE);
                            anchorLayout.tablesShown = false;
                        }
                        break;
                }
                TableLayout layout;
                View header;
                // CHECKS and MAIN clear the table and add their header after the switch. DOC
                // builds a tinted header and returns. Any other stage returns without changing the
                // title or the header.
                switch (stage) {
                    case CHECKS:
                        titleLabel.setText(AppContext.getResourceString(R.string.to_checks_input));
                        (view.findViewById(R.id.curchecksum_tv)).setVisibility(View.GONE);
                        (view.findViewById(R.id.curchecksumname_tv)).setVisibility(View.GONE);
                        (view.findViewById(R.id.curcheckid_tv)).setVisibility(View.GONE);
                        layout = (TableLayout) view.findViewById(R.id.tabletext);
                        layout.removeAllViews();
                        header = getActivity().getLayoutInflater().inflate(R.layout.app_header_checks, layout, false);
                        break;
                    case MAIN:
                        titleLabel.setText(AppContext.getResourceString(R.string.to_checks_input));
                        (view.findViewById(R.id.curchecksum_tv)).setVisibility(View.VISIBLE);
                        (view.findViewById(R.id.curchecksumname_tv)).setVisibility(View.VISIBLE);
                        (view.findViewById(R.id.curcheckid_tv)).setVisibility(View.VISIBLE);
                        layout = (TableLayout) view.findViewById(R.id.tabletext);
                        layout.removeAllViews();
                        header = getActivity().getLayoutInflater().inflate(R.layout.app_header_curcheck, layout, false);
                        break;
                    case DOC: {
                        // заголовок документа перекрашивается цветовой матрицей
                        float[] filter = ColorMatrices.GRAY_PURPLE;
                        titleLabel.setText(AppContext.getResourceString(R.string.to_doc_input));
                        titleLabel.getBackground();
                        (view.findViewById(R.id.curchecksum_tv)).setVisibility(View.GONE);
                        (view.findViewById(R.id.curchecksumname_tv)).setVisibility(View.GONE);
                        (view.findViewById(R.id.curcheckid_tv)).setVisibility(View.GONE);
                        TableLayout docLayout = (TableLayout) view.findViewById(R.id.tabletext);
                        docLayout.removeAllViews();
                        // Each child background is mutated before tinting, so the filter does not
                        // affect other views that use the same drawable resource.
                        ViewGroup r = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.app_header_curcheck, docLayout, false);
                        for (int i = 0; i < r.getChildCount(); i++) {
                            Drawable dr = r.getChildAt(i).getBackground();
                            dr.mutate();
                            dr.setColorFilter(new ColorMatrixColorFilter(filter));
                        }
                        docLayout.addView(r);
                        return;
                    }
                    default:
                        return;
                }
                layout.addView(header);
            } catch(Exception e) { AppContext.logError(e); }
        }
        /**
         * The icon shows the marked alarm when status icons are enabled and there is a printer
         * error or alarm, the plain alarm for an error or alarm otherwise, and OK when there is
         * neither. The check number is green when greenStatus is set, otherwise white in
         * displayMode 1 and black in other modes.
         */
        @Override
        final void refresh() {
            View view = getPageView();
            if (view==null) return;
            int icon;
            if ((AppContext.statusIconEnabled)&&((AppContext.printerState.error)||(AppContext.alarm))) icon = R.drawable.status_alarm_marked;
            else if ((AppContext.printerState.error)||(AppContext.alarm)) icon = R.drawable.status_alarm;
            else icon = R.drawable.status_ok;
            ((ImageView) view.findViewById(R.id.statusbar_icon)).setImageDrawable(getPageResources().getDrawable(icon));
            int color = getPageResources().getColor(AppContext.greenStatus ? R.color.green : (AppContext.displayMode == 1 ? R.color.white : R.color.black));
            ((TextView) view.findViewById(R.id.curcheckid_tv)).setTextColor(color);
        }
        /**
         * Text wider than the input keeps its end, with a "<< " prefix. For example, 25 characters
         * of 10px in a 200px field with a 20px prefix leave 180px. Seven characters are cut, and
         * "<< " plus the last 18 is shown. If nothing would remain, the full text is set.
         */
        @Override
        final void setStatus(String status) {
            try {
                ViewGroup baseLayout = (ViewGroup) getPageView();
                if (baseLayout == null) return;
                TextView input = (TextView) baseLayout.findViewById(R.id.input);

                if ((status != null) && (!status.isEmpty())) {
                    int symbolCount = status.length();
                    Paint p = input.getPaint();
                    if (p != null) {
                        float[] displayLength = new float[symbolCount];
                        int l = p.getTextWidths(status, displayLength);
                        int startIndex = 0;
                        float length = 0;
                        for (int i = 0; i < l; i++) length += displayLength[i];
                        float available = input.getWidth();
                        // Truncation is skipped when the text fits or the view has not been
                        // measured and has no width yet.
                        if (!(length <= available) && !(available <= 0f)) {
                            // не помещается - оставляем конец строки с префиксом "<< "
                            float[] prefixLength = new float[3];
                            int cut = p.getTextWidths("<< ", prefixLength);
                            for (int i = 0; i < cut; i++) available -= prefixLength[i];
                            if (!(available <= 0f)) {
                                for (; startIndex < l; startIndex++) {
                                    length -= displayLength[startIndex];
                                    if (length <= available) break;
                                }
                                // The loop stops at the last removed character, so the increment
                                // moves startIndex to the first kept one.
                                if (++startIndex < l) {
                                    status = "<< " + status.substring(startIndex);
                                }
                            }
                        }
                    }
                }
                input.setText(status);
                // Focus moves to the input unless it is already the focused direct child of
                // window_rl.
                View preview = ((ViewGroup) baseLayout.findViewById(R.id.window_rl)).getFocusedChild();
                if (preview == null || preview != input) input.requestFocus();
            } catch(Exception e) { AppContext.logError(e); }
        }

        /**
         * Forwards the camera request to the hosting Application activity. Returns false when the
         * page is not hosted by one.
         */
        @Override
        boolean performAction (String name, MainController.Callback method) {
            Activity current = MainPageFragment.this.getActivity();
            if (current instanceof Application) {
                return ((Application)current).requestCamera(name, method);
            }
            return false;
        }
        /**
         * Shows an action button on the wait overlay that calls the given listener.
         */
        @Override
        void setActionButton (View.OnClickListener method, String iconName) {
            Application.showWaitButton (method, iconName, MainPageFragment.this.getActivity());
        }
        /**
         * Updates the shared basket, then switches between the grid and the goods list. A new
         * basket object also gets a new list adapter.
         */
        @Override
        final void setCurrentRecord(Basket b) {
            try {
                currentCheck = b;
                MainPageFragment.this.refreshGoodsGrid();
            } catch(Exception e) { AppContext.logError(e); }
        }
        /**
         * A null record hides the price and sum row but keeps its space, and clears selectedItem.
         * A negative amount is shown as 0.
         */
        @Override
        void showData (Basket.ItemRecord metadata, long change) { // цена выбранного товара и сумма по весу
            try {
                View view = getPageView();
                LinearLayout l = (LinearLayout)(view.findViewById(R.id.sum_price_ll));
                selectedItem = metadata;
                if (metadata == null) {
                    l.setVisibility(View.INVISIBLE);
                    return;
                }
                l.setVisibility(View.VISIBLE);
                ((TextView)(view.findViewById(R.id.price_tv))).setText(StringUtils.formatMoney(metadata.stock));
                ((TextView)(view.findViewById(R.id.sum_tv))).setText(change >= 0 ? StringUtils.formatMoney(change) : StringUtils.formatMoney(0));
            }
            catch(Exception e) { AppContext.logError(e); }
        }
        /**
         * The reading is shown as given. If it parses as a number, its color follows the state:
         * red when negative, orange when not OK, black otherwise. The weight times 1000,
         * truncated, is multiplied by the price of the selected item. For example, "1.5" passes
         * 1500. Unparsable text is shown in black with no sum.
         */
        @Override
        void showResult (String value, boolean okState, boolean onStand) { // показания весов
            View view = getPageView();
            if (view == null) return;
            TextView weightTextLabel = (TextView) view.findViewById(R.id.weight_tv);
            TextView weightTextStand = (TextView) view.findViewById(R.id.weight_tare_tv);
            TextView weightTextCircle = (TextView) view.findViewById(R.id.weight_tare_circle_tv);
            weightTextLabel.setText(value);
            weightTextCircle.setVisibility(onStand ? View.VISIBLE : View.INVISIBLE);
            weightTextStand.setVisibility(onStand ? View.VISIBLE : View.INVISIBLE);
            try {
                double d = Double.parseDouble(value);
                if (d < 0) weightTextLabel.setTextColor(Color.RED);
                else if (!okState) weightTextLabel.setTextColor(Color.rgb(0xff,0x7f,0x27));
                else weightTextLabel.setTextColor(Color.BLACK);
                if (selectedItem != null) {
                    long amount = StringUtils.multiplyPrice(selectedItem.stock, (long) (d * 1000d));
                    showData(selectedItem, amount);
                }
            }
            catch (Exception e) {
                weightTextLabel.setTextColor(Color.BLACK);
            }
        }
        /**
         * Builds the list shown in the check window. An optional customer tag goes first, and the
         * check's records follow only when totals are shown or a check exists. The adapter
         * reverses the list, so the tag appears last.
         */
        @Override
        final void showItem(final CacheSyncer.CheckTotals status) { // отображаем в списке текущий чек
            try {
                final View view = getPageView();
                if (view == null) return;
                ListView myList = (ListView) view.findViewById(R.id.scrollView2);
                final ArrayList<CacheSyncer.Barcode> baseList = new ArrayList<CacheSyncer.Barcode>();
                if (AppContext.pendingName != null) {
                    CacheSyncer.Barcode customerTag = new CacheSyncer.Barcode();
                    customerTag.text = AppContext.getResourceString(R.string.login_code) + " " + AppContext.pendingName;
                    customerTag.kind = (byte) 0x0C;
                    customerTag.type = (byte) 0x26;
                    baseList.add(customerTag);
                }
                if (AppContext.showTotals || AppContext.checkSession.hasCheck) {
                    for (CacheSyncer.Barcode b : status.items) {
                        // Status records whose kind, read as an unsigned byte, is above 127 are
                        // left out. The & 0xff stops negative byte values from passing the test.
                        if (b.type == 0x25 && ((b.kind & 0xff) > 127)) continue;
                        baseList.add(b);
                    }
                }
                myList.setAdapter(new CheckItemsAdapter(baseList));
                myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        try {
                            ArrayList list = baseList;
                            // The clicked position is reversed the same way the adapter reverses
                            // it. Item rows open the quantity dialog when the screen allows going
                            // back. Status kinds 5 and 6 show a QR code of their text.
                            final CacheSyncer.Barcode b = (CacheSyncer.Barcode) list.get(list.size() - position - 1);
                            if (b.type == 0x01) {
                                if (AppContext.currentScreen.allowsBack()) Application.showDialog(new CountInputDialog(b));
                            } else if (b.type == 0x25) {
                                if (b.kind == 0x05 || b.kind == 0x06)
                                    FiscalReportBase.showCheckQr(b.text, false, b.kind == 0x05, null);
                            }
                        } catch(Exception e) { AppContext.logError(e); }
                    }
                });
                ((TextView) view.findViewById(R.id.curcheckid_tv)).setText("#" + (AppContext.checkSession.currentIndex + 1));
                // The amount due is the total plus the correction minus what has been paid. A
                // positive result is rounded by roundToStep and shown as the amount to pay. A
                // negative result is shown as change. For example, 1000 + 0 - 1500 = -500 shows
                // 500 under the change label. A result of 0 hides both labels.
                long displayedCheckSum = AppContext.showTotals || AppContext.checkSession.hasCheck ? (status.total + status.correction - status.paid) : 0;
                if (displayedCheckSum == 0) {
                    view.findViewById(R.id.curchecksum_tv).setVisibility(View.GONE);
                    view.findViewById(R.id.curchecksumname_tv).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.curchecksum_tv).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.curchecksumname_tv).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.curchecksum_tv)).setText(StringUtils.formatMoney(Math.abs(displayedCheckSum)));
                    if (displayedCheckSum > 0) {
                        ((TextView) view.findViewById(R.id.curchecksum_tv)).setText(StringUtils.formatMoney(TerminalScreen.roundToStep(displayedCheckSum)));
                        ((TextView) view.findViewById(R.id.curchecksumname_tv)).setText(getPageResources().getString(R.string.to_pay) + ": ");
                    } else {
                        ((TextView) view.findViewById(R.id.curchecksum_tv)).setText(StringUtils.formatMoney(-displayedCheckSum));
                        ((TextView) view.findViewById(R.id.curchecksumname_tv)).setText(getPageResources().getString(R.string.change) + ": ");
                    }
                }
            }
            catch (Exception e) { AppContext.logError(e); }
        }
        /**
         * Lists checks with keys 0 to 99 that hold at least one record, in key order, so keys
         * outside that range are not listed. A tap calls the row's own click listener, which sends
         * the check number to onCount.
         */
        @Override
        final void refreshChecks() {
            try {
                View view = getPageView();
                ArrayList<ArrayList<CacheSyncer.Barcode>> baseList = new ArrayList<ArrayList<CacheSyncer.Barcode>>();
                ArrayList<Integer> ids = new ArrayList<Integer>();
                for (int i = 0; i < 100; i++) {
                    if (AppContext.checkSession.checkMap.containsKey(i) && (((ArrayList) AppContext.checkSession.checkMap.get(i)).size() >= 1)) {
                        baseList.add((ArrayList) AppContext.checkSession.checkMap.get(i));
                        ids.add(i);
                    }
                }
                ListView myList = (ListView) view.findViewById(R.id.scrollView2);
                myList.setAdapter(new GroupedChecksAdapter(baseList, ids));
                myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        try {
                            itemView.performClick();
                        } catch(Exception e) {}
                    }
                });
            } catch(Exception e) { AppContext.logError(e); }
        }
        /**
         * Shows the applied document lines newest first, so a tap removes the reversed index. For
         * example, with 4 entries, position 0 removes index 3. The document-type message is
         * optional, and its failure is ignored. A non-zero balance is shown as an absolute value.
         */
        @Override
        final void refreshDoc() {
            try {
                View view = getPageView();
                ListView myList = (ListView) view.findViewById(R.id.scrollView2);
                myList.setAdapter(new CheckListAdapter(AppContext.printQueue.applied));
                myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        try {
                            int saved = AppContext.printQueue.applied.size() - position - 1;
                            // удаляем строку документа
                            AppContext.printQueue.removeEntryAt(saved);
                        }
                        catch (Exception e) { AppContext.logError(e); }
                    }
                });
                try {
                    MainController.showMessage(AppContext.getResourceString(R.string.doc_typeshow) + " " + ActionGate.typeName(AppContext.printQueue.header.docType));
                } catch(Exception e) {}
                long displayedCheckSum = AppContext.printQueue.balance;
                if (displayedCheckSum == 0) {
                    view.findViewById(R.id.curchecksum_tv).setVisibility(View.GONE);
                    view.findViewById(R.id.curchecksumname_tv).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.curchecksum_tv).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.curchecksumname_tv).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.curchecksum_tv)).setText(StringUtils.formatMoney(Math.abs(displayedCheckSum)));
                    ((TextView) view.findViewById(R.id.curchecksumname_tv)).setText(getPageResources().getString(R.string.summ) + " ");
                }
            } catch(Exception e) { AppContext.logError(e); }
        }
        /**
         * Delegates to the tables grid. If that grid is absent, the exception is logged.
         */
        @Override
        final void refreshTables() {
            try {
                TablesGridLayout myGrid = (TablesGridLayout) MainPageFragment.this.getPageView().findViewById(R.id.window_tables_grid);
                myGrid.refreshTables();
            } catch(Exception e) { AppContext.logError(e); }
        }
    }
}
