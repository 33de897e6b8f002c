/*
 * Runs the overlay bookkeeping flow. onStartCommand takes a bill from the intent extras and does
 * one of four things: it feeds the bill to the open window, drops it as ignored, shows a duplicate
 * prompt with a countdown, or opens the window through showFloatingWindow. The window's state
 * lives in public fields, which the account.model listeners and the update methods here read and
 * change; all keypad listeners share one buffer, keypadInput. Books come from Dart over
 * bookChannel and are kept in static lists guarded by globalBookCacheLock. Saved and ignored bills
 * are timed on the elapsed-realtime clock.
 */
package com.lanralia.leopold_flutter.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralia.leopold_flutter.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import account.model.AccountListCallback;
import account.model.AccountSelectListener;
import account.model.BookInfo;
import account.model.BookListCallback;
import account.model.BookLoadCallback;
import account.model.ButtonClickListener;
import account.model.CallbackHandler;
import account.model.CategoryItem;
import account.model.ClearLongClickListener;
import account.model.DefaultAccountFallback;
import account.model.DialogDismissListener;
import account.model.DigitClickListener;
import account.model.DuplicateContent;
import account.model.FloatingWindowTask;
import account.model.FrameClickListener;
import account.model.KeypadEditListener;
import account.model.LedgerListUpdater;
import account.model.MenuClickListener;
import account.model.NoOpClickListener;
import account.model.SelectionClickListener;
import account.model.WindowButtonListener;
import account.model.WindowDelayedTask;
import account.model.WindowUiUpdater;
import category.CategoryGridAdapter;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Ref;

/**
 * The bookkeeping window: a full-screen overlay with amount, keypad, category grid, note, date and
 * book, and the small window for a bill that was saved a moment ago. The account.model listeners
 * read and write its public fields.
 */
public class FloatingWindowService extends Service {
    /** How long a saved amount counts as recent: a capture of it opens the duplicate window. */
    private static final long DUPLICATE_MILLIS = 5 * 60 * 1000L;
    /** "忽略" drops a bill for one minute, as its toast says. */
    private static final long IGNORE_MILLIS = 60000L;
    /** Seconds the duplicate window waits before it opens the bookkeeping window itself. */
    private static final int COUNTDOWN_SECONDS = 5;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the service being
     * destroyed, so an older service's destroy does not wipe a newer one's reference.
     */
    public static FloatingWindowService instance;
    /**
     * All three are static and set outside this class. A null bookChannel or categoryChannel sends
     * the loads down their offline paths.
     */
    public static MethodChannel mainChannel;
    public static MethodChannel categoryChannel;
    public static MethodChannel bookChannel;
    // The books outlive one service: a service started again in this process finds them.
    public static final ArrayList<BookInfo> globalBookCache = new ArrayList<>();
    public static final Object globalBookCacheLock = new Object();
    /**
     * clearUserData resets it to false in the same locked block that empties the cache. While it
     * is false, opening the window first asks Dart for the books.
     */
    public static boolean globalBookCacheReady;
    // The share of the screen height the window's bottomContainer takes.
    public static double defaultHeightRatio = 0.8;

    /**
     * The amount as text. It follows the keypad, and it is the amount recorded by
     * clearExpiredDuplicates and matched against ignoredBills.
     */
    public String amount = "";
    public String note = "";
    public String appName = "";
    public String thirdPartyImportType = "";
    /**
     * Epoch milliseconds of the bill, shown by updateDateText. A capture may pass its own time.
     */
    public long timestamp = System.currentTimeMillis();
    /**
     * One of "1", "0" or "2", matching the three tabs that loadCategories highlights.
     * onStartCommand compares it with the intent's type.
     */
    public String categoryType = "1";
    public boolean autoRecord;
    public boolean saving;
    public long lastSaveTime;
    public String bookId = "";
    public String bookName = "";
    /**
     * This instance's copy of the books: filled from globalBookCache in onCreate when the cache is
     * ready, and cleared under the same lock.
     */
    public final ArrayList<BookInfo> localBookCache = new ArrayList<>();
    /**
     * allCategories also holds the subcategories, each naming its parent in ftitle, while
     * categories feeds the grid.
     */
    public List<CategoryItem> categories = new ArrayList<>();
    public List<CategoryItem> allCategories = new ArrayList<>();
    public CategoryItem selectedCategory;
    public CategoryItem selectedSubCategory;
    public FrameLayout categoryPopupView;
    public View floatingView;
    public WindowManager windowManager;
    /**
     * True while floatingView is attached to windowManager. onStartCommand uses it to route a new
     * bill into the open window.
     */
    public boolean windowAdded;
    public boolean isMainWindowShowing;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One task object serves every tick, so removeCallbacks in stopCountdown cancels whichever
     * tick is pending.
     */
    private final WindowDelayedTask countdownTask = new WindowDelayedTask(this, 1);
    // The keypad's amount, shared by its listeners; a new bill for the open window replaces it.
    private StringBuilder keypadInput;
    // The capture's category name, picked once the categories arrive.
    private String captureCategory;
    // Saved amounts and ignored bills, on the elapsed-time clock.
    private final HashMap<DuplicateContent, Long> savedBills = new HashMap<>();
    private final HashMap<String, Long> ignoredBills = new HashMap<>();
    private View duplicateView;
    private int countdown;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        boolean ready;
        // The flag and the copy are read in one locked block, so the copy always matches the flag
        // that clearUserData resets in its own locked block.
        synchronized (globalBookCacheLock) {
            ready = globalBookCacheReady;
            if (ready) {
                localBookCache.addAll(globalBookCache);
            }
        }
        if (ready) {
            new FloatingWindowTask(this, 0).invoke(true);
        } else {
            new WindowDelayedTask(this, 2).run();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // showOverlay and clearUserData start the service with no extras: it only starts.
        if (intent == null || intent.getExtras() == null) {
            return START_NOT_STICKY;
        }
        boolean capture = intent.getBooleanExtra("captureServiceListener", false);
        // A capture is let through even while the window shows. A manual start only logs in that
        // case.
        if (windowAdded && !capture) {
            Log.d("FloatingWindowService", "记账悬浮窗已显示");
            return START_NOT_STICKY;
        }
        autoRecord = capture || intent.getBooleanExtra("isAuto", false);
        String billAmount = intent.getStringExtra("amount");
        // Only a capture's amount and note are used. A manual start begins at "0" with an empty
        // note, whatever the extras hold.
        amount = capture && billAmount != null ? billAmount : "0";
        String billNote = intent.getStringExtra("note");
        note = capture && billNote != null ? billNote : "";
        String billApp = intent.getStringExtra("appName");
        appName = billApp != null ? billApp : "";
        String third = intent.getStringExtra("thirdImportType");
        // When no import type is given, three known app names map to short type codes, and any
        // other name maps to "".
        thirdPartyImportType = third != null ? third : "微信".equals(appName) ? "wx" : "支付宝".equals(appName) ? "alipay" : "京东".equals(appName) ? "jd" : "";
        long time = intent.getLongExtra("time", 0L);
        // A missing time, or one that is zero or negative, falls back to now.
        timestamp = time > 0 ? time : System.currentTimeMillis();
        captureCategory = intent.getStringExtra("category");
        // The type is read as an int with default 1 and compared as a string, so 2 becomes "2".
        String type = String.valueOf(intent.getIntExtra("type", 1));
        Log.d("FloatingWindowService", "收到账单: 金额=" + amount + ", 备注=" + note + ", 应用=" + appName + ", 类型=" + type + ", 自动=" + capture);
        // The open window keeps its listeners, so the bill is written into the existing
        // keypadInput buffer, which setLength(0) then append replaces in place.
        if (windowAdded) {
            // A new bill while the window shows: the open window takes it.
            keypadInput.setLength(0);
            keypadInput.append(amount);
            updateDateText();
            refreshFloatingWindow();
            // A different type clears the selection and reloads the categories. The same type only
            // reselects from the categories already loaded.
            if (!type.equals(categoryType)) {
                switchCategoryType(type);
            } else {
                autoSelectCategory();
            }
            return START_NOT_STICKY;
        }
        // Only this path sets categoryType directly. An open window changes it through
        // switchCategoryType.
        categoryType = type;
        // Any countdown or duplicate prompt left from an earlier bill is removed before the new
        // bill is judged.
        stopCountdown();
        hideDuplicateWindow();
        long now = SystemClock.elapsedRealtime();
        Long ignoredUntil = ignoredBills.get(amount);
        Long savedAt = savedBills.get(new DuplicateContent(amount));
        // Ignoring is checked before duplicates. For example, a bill ignored 20 s ago has
        // ignoredUntil at now + 40000, so detection pauses for 40000 ms and nothing is shown. A
        // manual start always opens the window.
        if (capture && ignoredUntil != null && ignoredUntil > now) {
            Log.d("FloatingWindowService", "账单已被忽略: " + amount);
            pauseDetection(ignoredUntil - now);
        } else if (capture && savedAt != null && now - savedAt < DUPLICATE_MILLIS) {
            showDuplicateWindow();
        } else {
            showFloatingWindow();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Read before the teardown, because hideDuplicateWindow and hideFloatingWindow clear the
        // state it checks.
        boolean showing = windowAdded || duplicateView != null;
        stopCountdown();
        hideDuplicateWindow();
        // A window still open tells the capture services to go on.
        hideFloatingWindow(!showing);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void showFloatingWindow() {
        FloatingWindowTask task = new FloatingWindowTask(this, 1);
        // With the books already loaded, the window opens at once. Otherwise it waits for Dart's
        // getAllBookList answer, and DefaultAccountFallback takes over on failure or when there is
        // no channel.
        if (globalBookCacheReady) {
            task.invoke(true);
            return;
        }
        DefaultAccountFallback fallback = new DefaultAccountFallback(this, task);
        MethodChannel channel = bookChannel;
        if (channel == null) {
            fallback.invoke();
            return;
        }
        channel.invokeMethod("getAllBookList", null, new AccountListCallback(this, books -> task.invoke(true), fallback, 1));
    }

    public void hideFloatingWindow(boolean alreadyBroadcast) {
        if (floatingView != null && windowAdded) {
            // A failed removal is logged and the state below is reset anyway, so the service never
            // stays marked as showing.
            try {
                windowManager.removeView(floatingView);
            } catch (Exception e) {
                Log.e("FloatingWindowService", "移除悬浮窗失败", e);
            }
        }
        floatingView = null;
        categoryPopupView = null;
        // Dropping the buffer detaches it from the old listeners. setupKeypad creates a new one
        // for the next window.
        keypadInput = null;
        windowAdded = false;
        isMainWindowShowing = false;
        selectedCategory = null;
        selectedSubCategory = null;
        // When the caller has not already told the capture services, closing tells them, with a
        // 5000 ms cooldown for the current amount.
        if (!alreadyBroadcast) {
            broadcastWindowClosed(5000L);
        }
    }

    /** Tells the capture services the window is gone; the same amount stays quiet for cooldownMs. */
    public void broadcastWindowClosed(long cooldownMs) {
        Intent intent = new Intent("com.sampledev.ledger_flutter.FLOATING_WINDOW_CLOSED");
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("amount", amount);
        intent.putExtra("note", note);
        intent.putExtra("appName", appName);
        intent.putExtra("cooldownDuration", cooldownMs);
        sendBroadcast(intent);
        Log.d("FloatingWindowService", "已发送悬浮窗关闭广播, 冷却时间=" + cooldownMs + "ms");
    }

    public void refreshFloatingWindow() {
        View view = floatingView;
        if (view != null) {
            // The update is posted to the main looper and may run after this returns. windowAdded
            // is taken now, not when the task runs.
            handler.post(new WindowUiUpdater(this, view.findViewById(R.id.amountText), view.findViewById(R.id.noteText), view.findViewById(R.id.btn_confirm), windowAdded));
        }
    }

    public void setupKeypad(View view) {
        TextView amountView = view.findViewById(R.id.amountText);
        // A blank amount starts the buffer at "0". Every keypad listener shares this buffer, and
        // keypadInput keeps it for onStartCommand.
        StringBuilder input = new StringBuilder(isBlankAmount(amount) ? "0" : amount);
        keypadInput = input;
        // The array index is the digit each key types, so these ids must stay in order from 0 to
        // 9.
        int[] digits = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
        for (int i = 0; i < digits.length; i++) {
            view.findViewById(digits[i]).setOnClickListener(new DigitClickListener(i, amountView, this, input));
        }
        view.findViewById(R.id.key_dot).setOnClickListener(new KeypadEditListener(0, amountView, this, input));
        View backspace = view.findViewById(R.id.key_del);
        backspace.setOnClickListener(new KeypadEditListener(1, amountView, this, input));
        backspace.setOnLongClickListener(new ClearLongClickListener(this, input, amountView));
        view.findViewById(R.id.key_save).setOnClickListener(new WindowButtonListener(this, input, 2));
    }

    public void updateAmountText(TextView textView, String text) {
        amount = text;
        textView.setText(text);
        updateConfirmButton(text, true);
    }

    public void updateAmount(String text, boolean refresh) {
        amount = text;
        // With refresh false the amount is only stored. With true, the text and the save key are
        // also updated, when the window exists.
        TextView amountView = refresh && floatingView != null ? floatingView.findViewById(R.id.amountText) : null;
        if (amountView != null) {
            updateAmountText(amountView, text);
        }
    }

    /** The save key is dimmed while the amount is empty or zero; animate fades it. */
    public void updateConfirmButton(String text, boolean animate) {
        View saveKey = floatingView != null ? floatingView.findViewById(R.id.key_save) : null;
        if (saveKey == null) {
            return;
        }
        // For example, "0.00" gives alpha 0.5 while "00" gives 1, because isBlankAmount checks
        // only four exact strings.
        float alpha = isBlankAmount(text) ? 0.5f : 1f;
        if (animate) {
            // The 150 ms fade is started and not waited for.
            saveKey.animate().alpha(alpha).setDuration(150L);
        } else {
            saveKey.setAlpha(alpha);
        }
    }

    public void updateNoteText(TextView textView) {
        // An empty note shows a grey placeholder instead of the note.
        if (note.isEmpty()) {
            textView.setText("添加备注");
            textView.setTextColor(Color.LTGRAY);
        } else {
            textView.setText(note);
            textView.setTextColor(Color.WHITE);
        }
    }

    public void updateDateText() {
        TextView dateView = floatingView != null ? floatingView.findViewById(R.id.dateText) : null;
        if (dateView != null) {
            // A new formatter is made on each call, using the default locale and time zone. For
            // example, a timestamp at noon shows as yyyy-MM-dd 12:00.
            dateView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(timestamp)));
        }
    }

    public void updateBookName(String name) {
        // The book name goes on btn_confirm, the same view that refreshFloatingWindow hands to
        // WindowUiUpdater.
        TextView bookView = floatingView != null ? floatingView.findViewById(R.id.btn_confirm) : null;
        if (bookView != null) {
            bookView.setText(name);
        }
    }

    /** Asks Dart for the type's categories; with no engine, reads the store setCategoryData fills. */
    public void loadCategories(String type) {
        if (floatingView != null) {
            // tabs[i] is highlighted when types[i] equals the type, so type "0" highlights
            // btn_time. The two arrays must stay aligned.
            int[] tabs = {R.id.btn_date, R.id.btn_time, R.id.btn_img};
            String[] types = {"1", "0", "2"};
            for (int i = 0; i < tabs.length; i++) {
                floatingView.findViewById(tabs[i]).setBackgroundColor(types[i].equals(type) ? getColor(R.color.window_chip) : Color.TRANSPARENT);
            }
        }
        CallbackHandler answer = new CallbackHandler(this, 0);
        MethodChannel channel = categoryChannel;
        if (channel != null) {
            // Dart gets a one-entry map holding the type and answers through the same
            // CallbackHandler as the offline path.
            channel.invokeMethod("getCategoryData", Collections.singletonMap("type", type), answer);
        } else {
            // Offline, the JSON stored under categories_<type> is passed as the result, or "[]"
            // when nothing is stored.
            answer.success(getSharedPreferences("category_data", MODE_PRIVATE).getString("categories_" + type, "[]"));
        }
    }

    /** Another type's categories and selection do not carry over. */
    public void switchCategoryType(String type) {
        categoryType = type;
        selectedCategory = null;
        selectedSubCategory = null;
        categories = new ArrayList<>();
        allCategories = new ArrayList<>();
        // The grid is emptied at once, before the new categories arrive.
        refreshCategoryUi();
        loadCategories(type);
    }

    /** The grid marks the chosen top-level category, or the parent of a chosen subcategory. */
    public void selectCategory(CategoryItem item) {
        selectedCategory = item;
        for (CategoryItem category : categories) {
            // Every flag is rewritten, which clears the previous selection. Items match by
            // identity or by name against ftitle, so a null ftitle matches by identity only, and
            // two items with the same name are both marked.
            category.selected = category == item || category.name.equals(item.ftitle);
        }
        // A new adapter is built so the grid shows the new flags.
        refreshCategoryUi();
    }

    /** A capture's category, when one of the loaded ones has its name; else the first stays selected. */
    public void autoSelectCategory() {
        if (captureCategory == null || captureCategory.isEmpty()) {
            return;
        }
        for (CategoryItem category : allCategories) {
            if (captureCategory.equals(category.name)) {
                // An item with an ftitle is a subcategory and is kept in selectedSubCategory. A
                // top-level match clears it. The first match by name wins.
                selectedSubCategory = category.ftitle != null ? category : null;
                selectCategory(category);
                return;
            }
        }
    }

    public void refreshCategoryUi() {
        RecyclerView grid = floatingView != null ? floatingView.findViewById(R.id.categoryGrid) : null;
        if (grid == null) {
            return;
        }
        // The five-column layout manager is set only once, while the adapter is replaced on every
        // refresh.
        if (grid.getLayoutManager() == null) {
            grid.setLayoutManager(new GridLayoutManager(this, 5));
        }
        // The adapter gets a copy of the list, so replacing categories later leaves the bound grid
        // alone. The CategoryItem objects are shared, though, so their flags show on the next
        // bind.
        grid.setAdapter(new CategoryGridAdapter(new ArrayList<>(categories), new FloatingWindowTask(this, 2), this));
    }

    /** A category with subcategories opens a popup to pick it or one of them; any other is selected. */
    public void handleCategoryClick(CategoryItem item) {
        // The children are the entries in allCategories whose ftitle equals the clicked item's
        // name.
        ArrayList<CategoryItem> children = new ArrayList<>();
        for (CategoryItem category : allCategories) {
            if (item.name.equals(category.ftitle)) {
                children.add(category);
            }
        }
        // With no children, or no window to hold the popup, the item is selected directly and any
        // subcategory is cleared.
        if (children.isEmpty() || floatingView == null) {
            selectedSubCategory = null;
            selectCategory(item);
            return;
        }
        // Only one popup is shown at a time, so an open one is removed first.
        if (categoryPopupView != null) {
            hideCategoryPopup(categoryPopupView);
        }
        // The window's root view must be a ViewGroup to host the popup.
        ViewGroup root = (ViewGroup) floatingView;
        FrameLayout popup = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.category_popup, root, false);
        ((TextView) popup.findViewById(R.id.popup_title)).setText(item.name);
        // A tap on the dimmed frame closes the popup like the close button does. The content's own
        // empty listener takes taps inside it, so they do not reach the frame.
        popup.setOnClickListener(new FrameClickListener(this, popup, 1));
        popup.findViewById(R.id.popup_close).setOnClickListener(new FrameClickListener(this, popup, 0));
        popup.findViewById(R.id.popup_content).setOnClickListener(new NoOpClickListener());
        LinearLayout rows = popup.findViewById(R.id.popup_items);
        // The parent itself is the first row, in mode 0, and its children follow in mode 1.
        rows.addView(listRow(item.name, new SelectionClickListener(this, item, 0)));
        for (CategoryItem child : children) {
            rows.addView(listRow(child.name, new SelectionClickListener(this, child, 1)));
        }
        root.addView(popup);
        categoryPopupView = popup;
    }

    public void hideCategoryPopup(FrameLayout popup) {
        if (popup.getParent() instanceof ViewGroup) {
            ((ViewGroup) popup.getParent()).removeView(popup);
        }
        // The reference is cleared only when it points to this popup, so closing an old popup
        // keeps the current one.
        if (categoryPopupView == popup) {
            categoryPopupView = null;
        }
    }

    public void showBookSelectionDialog() {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_book, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(content).create();
        content.findViewById(R.id.book_close).setOnClickListener(new DialogDismissListener(this, dialog, 1));
        LinearLayout list = content.findViewById(R.id.book_list);
        TextView toggle = content.findViewById(R.id.book_toggle);
        FrameLayout toggleFrame = content.findViewById(R.id.book_toggle_frame);
        // A mutable box starting at false, handed to both the cached path and the Dart path, so
        // they share one expanded state.
        Ref.BooleanRef expanded = new Ref.BooleanRef();
        // The dialog is shown before the books are known, so it is empty until one of the paths
        // fills the list.
        showOverlayDialog(dialog);
        ArrayList<BookInfo> books = null;
        synchronized (globalBookCacheLock) {
            // Only a ready, non-empty global cache is used. Otherwise the books are asked from
            // Dart, and BookLoadCallback handles a failure or a missing channel.
            if (globalBookCacheReady && !globalBookCache.isEmpty()) {
                books = new ArrayList<>(globalBookCache);
            }
        }
        if (books != null) {
            new LedgerListUpdater(books, expanded, toggle, this, list, dialog, toggleFrame).run();
            return;
        }
        BookLoadCallback failure = new BookLoadCallback(this, list, dialog);
        MethodChannel channel = bookChannel;
        if (channel == null) {
            failure.invoke();
            return;
        }
        channel.invokeMethod("getAllBookList", null, new AccountListCallback(this, new BookListCallback(expanded, toggle, this, list, dialog, toggleFrame), failure, 0));
    }

    /** One row per book, hidden books only when expanded; the current book is marked. */
    public void populateBookList(List<BookInfo> items, LinearLayout container, boolean expanded, AlertDialog dialog) {
        // Rows are rebuilt from scratch, so calling this again, for example with expanded true,
        // replaces the whole list.
        container.removeAllViews();
        for (BookInfo book : items) {
            if (book.hidden && !expanded) {
                continue;
            }
            // The current book is the one whose id equals bookId, so with bookId empty, a book
            // with an empty id is marked.
            boolean current = book.bookId.equals(bookId);
            TextView row = listRow(current ? "✓ " + book.bookName : book.bookName, new ButtonClickListener(this, book, dialog, 1));
            if (current) {
                row.setBackgroundColor(0xFFE3F2FD);
            }
            container.addView(row);
        }
    }

    public void showNoteDialog() {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_note, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(content).create();
        EditText edit = content.findViewById(R.id.note_edit);
        edit.setText(note);
        LinearLayout presets = content.findViewById(R.id.note_presets);
        if (selectedCategory != null) {
            // Each element of notes is cast to String, so every preset of the selected category
            // must be a String.
            for (Object preset : selectedCategory.notes) {
                presets.addView(listRow((String) preset, new AccountSelectListener(edit, (String) preset, this, dialog)));
            }
        }
        content.findViewById(R.id.note_clear).setOnClickListener(new WindowButtonListener(this, edit, 1));
        content.findViewById(R.id.note_cancel).setOnClickListener(new DialogDismissListener(this, dialog, 0));
        content.findViewById(R.id.note_ok).setOnClickListener(new ButtonClickListener(this, edit, dialog, 0));
        showOverlayDialog(dialog);
    }

    public void vibrateShort() {
        vibrate(30L);
    }

    public void vibrate(long millis) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // When there is no vibrator service, or the hardware has none, this does nothing.
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // API 26 and later take a VibrationEffect. Older versions use the plain duration call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(millis);
        }
    }

    public void clearUserData() {
        bookId = "";
        bookName = "";
        // Both book caches are emptied and the ready flag is reset in one locked block, so
        // onCreate sees either all of this or none of it.
        synchronized (globalBookCacheLock) {
            globalBookCache.clear();
            globalBookCacheReady = false;
            localBookCache.clear();
        }
        categories = new ArrayList<>();
        allCategories = new ArrayList<>();
        selectedCategory = null;
        selectedSubCategory = null;
        // With saved and ignored bills forgotten, the next capture of any amount is judged as new.
        savedBills.clear();
        ignoredBills.clear();
        note = "";
        Log.d("FloatingWindowService", "已清理用户数据");
    }

    /**
     * Called only after a successful save: drops expired duplicate and ignore records, then records
     * the saved amount, so that a capture of it soon after opens the duplicate window.
     */
    public static void clearExpiredDuplicates(FloatingWindowService service) {
        long now = SystemClock.elapsedRealtime();
        // For example, with now at 400000 ms, a save at 90000 ms (310000 ms ago, at least 300000)
        // is dropped, and so is an ignore that lasted until 390000.
        service.savedBills.values().removeIf(savedAt -> now - savedAt >= DUPLICATE_MILLIS);
        service.ignoredBills.values().removeIf(until -> until <= now);
        // The record is added after the pruning, so that pass never removes it.
        service.savedBills.put(new DuplicateContent(service.amount), now);
    }

    private void showDuplicateWindow() {
        View view = LayoutInflater.from(this).inflate(R.layout.duplicate_window, null);
        ((TextView) view.findViewById(R.id.dup_message)).setText("金额 " + amount + " 的账单刚刚已记录过");
        view.findViewById(R.id.dup_record).setOnClickListener(new MenuClickListener(this, 0));
        view.findViewById(R.id.dup_ignore).setOnClickListener(new WindowButtonListener(this, amount, 0));
        // FLAG_NOT_FOCUSABLE leaves focus and key input with the app underneath while the prompt
        // shows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        windowManager.addView(view, params);
        duplicateView = view;
        // showCountdown writes 5 at once and each tick lowers it. The tick that reaches 0, five
        // seconds after showing, opens the window.
        countdown = COUNTDOWN_SECONDS;
        handler.postDelayed(countdownTask, 1000L);
        showCountdown();
        Log.d("FloatingWindowService", "显示重复账单提示: " + amount);
    }

    /** One second of the duplicate window's countdown; at zero the bookkeeping window opens. */
    public void runScheduledTask() {
        countdown--;
        if (countdown > 0) {
            handler.postDelayed(countdownTask, 1000L);
            showCountdown();
            return;
        }
        hideDuplicateWindow();
        // Task 3 is posted rather than run here, so it runs after this tick returns.
        handler.post(new WindowDelayedTask(this, 3));
    }

    public void stopCountdown() {
        handler.removeCallbacks(countdownTask);
    }

    public void hideDuplicateWindow() {
        if (duplicateView != null) {
            try {
                // As with the main window, a failed removal is logged and the reference is cleared
                // anyway.
                windowManager.removeView(duplicateView);
            } catch (Exception e) {
                Log.e("FloatingWindowService", "移除重复账单提示失败", e);
            }
            duplicateView = null;
        }
    }

    public void ignoreBill(String billKey) {
        // Keyed by the amount string, as onStartCommand looks it up. For example, an amount
        // ignored at 100000 ms stays quiet until 160000 ms.
        ignoredBills.put(billKey, SystemClock.elapsedRealtime() + IGNORE_MILLIS);
    }

    /** The capture services resume, leaving the current amount alone for the given time. */
    public void pauseDetection(long millis) {
        Log.d("FloatingWindowService", "暂停识别当前金额 " + millis + "ms");
        // Reuses the close broadcast, with the remaining ignore time as the cooldown.
        broadcastWindowClosed(millis);
    }

    /**
     * Requires duplicateView to be attached.
     */
    private void showCountdown() {
        ((TextView) duplicateView.findViewById(R.id.dup_countdown)).setText(countdown + " 秒后打开记账窗口");
    }

    private void showOverlayDialog(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // A service has no activity window, so the dialog is given the overlay window type
            // before it is shown. That type needs API 26 and the overlay permission.
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        dialog.show();
    }

    private TextView listRow(String text, View.OnClickListener listener) {
        TextView row = new TextView(this);
        // 12 dp in pixels, so 36 px at density 3.0. The cast truncates any fraction.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setText(text);
        row.setTextColor(Color.BLACK);
        row.setTextSize(16f);
        row.setOnClickListener(listener);
        return row;
    }

    private static boolean isBlankAmount(String text) {
        return text.isEmpty() || text.equals("0") || text.equals("0.0") || text.equals("0.00");
    }
}
