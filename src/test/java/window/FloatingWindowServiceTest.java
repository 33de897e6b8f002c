/*
 * Runs the floating bookkeeping window service against a launched MainActivity whose engine's Dart
 * side is a lambda: each call the app sends to Dart is recorded in toDart and answered from
 * answers, where ERROR gives an error and an absent entry gives notImplemented. start creates the
 * service once per test and then delivers each intent through startCommand, so later starts reuse
 * the same instance and its state. overlays finds the views added to the window manager as
 * application overlays, and lastBroadcast finds the latest window-closed broadcast with its
 * cooldown. Taps go through the service's floatingView and idle the main looper so posted work and
 * Dart replies finish; idleFor advances the looper clock past countdowns and cooldowns.
 */
package window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralia.leopold_flutter.MainActivity;
import com.lanralia.leopold_flutter.R;
import com.lanralia.leopold_flutter.service.FloatingWindowService;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The bookkeeping window as MainActivity and the capture services start it. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowServiceTest {
    /**
     * A sentinel compared by identity, so no real answer can be mistaken for it.
     */
    private static final Object ERROR = new Object();
    /**
     * c1 and c2 are top-level; c3's ftitle names c1's title, so it becomes c1's child and the grid
     * shows two items.
     */
    private static final String CATEGORIES = "[{\"id\":\"c1\",\"title\":\"餐饮\",\"icon\":58880,\"type\":\"1\",\"metaData\":{},\"notes\":[\"早餐\"]},"
            + "{\"id\":\"c2\",\"title\":\"交通\",\"icon\":58881,\"type\":\"1\",\"metaData\":{}},"
            + "{\"id\":\"c3\",\"title\":\"午餐\",\"icon\":58882,\"type\":\"1\",\"metaData\":{\"fontFamily\":\"f\"},\"ftitle\":\"餐饮\",\"notes\":[\"食堂\"]}]";
    /**
     * b1 is selected and b3 hidden, so the book dialog lists two books until expanded.
     */
    private static final String BOOKS = "[{\"id\":\"b1\",\"name\":\"日常账本\",\"selected\":true},{\"id\":\"b2\",\"name\":\"旅行账本\"},"
            + "{\"id\":\"b3\",\"name\":\"旧账本\",\"hide\":true}]";
    /**
     * Capture time in epoch milliseconds; it is shown in the local time zone, so tests format it
     * with the same pattern rather than comparing with a fixed string.
     */
    private static final long TIME = 1709613000000L;
    /**
     * Action of the broadcast sent when the window closes; it carries the amount and a cooldown.
     */
    private static final String CLOSED = "com.sampledev.ledger_flutter.FLOATING_WINDOW_CLOSED";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Object> answers = new HashMap<>();
    private final List<MethodCall> toDart = new ArrayList<>();
    private ActivityController<MainActivity> activity;
    private ServiceController<FloatingWindowService> controller;
    private FloatingWindowService service;

    @Before
    public void launchApp() {
        // The book cache is static and outlives service instances, so each test starts with it
        // empty.
        FloatingWindowService.globalBookCacheReady = false;
        FloatingWindowService.globalBookCache.clear();
        ShadowSettings.setCanDrawOverlays(true);
        launch(new Intent(app, MainActivity.class));
        // getNextStartedService removes what it returns, so this drains the starts made during
        // launch.
        while (shadowOf(app).getNextStartedService() != null) {
            // Only the window service's starts matter here.
        }
        answers.put("getCategoryData", CATEGORIES);
        answers.put("getAllBookList", BOOKS);
    }

    /** The system starts MainActivity with the intent; the Dart side answers from {@link #answers}. */
    private void launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Installed after setup, so only calls made from here on are recorded and answered.
        dart().dartSide = (channel, call, result) -> {
            toDart.add(call);
            Object answer = answers.get(call.method);
            if (answer == ERROR) {
                result.error("E", "断网", null);
            } else if (answer != null) {
                result.success(answer);
            } else {
                result.notImplemented();
            }
        };
    }

    @After
    public void closeApp() {
        // controller stays null when no service was started, and a test that destroys the service
        // itself sets it to null.
        if (controller != null) {
            controller.destroy();
        }
        activity.destroy();
    }

    @Test
    public void launchExtraOpensManualWindowOnlyWithOverlayPermission() {
        Intent open = new Intent(app, MainActivity.class).putExtra("open_chamberlain", true);
        // Without overlay permission the open_chamberlain extra starts nothing; with it, the
        // window service.
        ShadowSettings.setCanDrawOverlays(false);
        activity.newIntent(open);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        activity.newIntent(open);
        assertEquals(FloatingWindowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The system starts the app with the extra.
        activity.destroy();
        // A launch carrying the extra starts the service; running that intent opens the manual
        // window.
        launch(open);
        start(shadowOf(app).getNextStartedService());
        assertEquals(1, overlays().size());
        assertEquals("添加账单", text(R.id.titleText));
        assertEquals("0", text(R.id.amountText));
        assertEquals("默认账本", text(R.id.btn_confirm));
        assertEquals("1", service.categoryType);
    }

    @Test
    public void captureShowsBillWithDartCategoriesAndBook() {
        // A capture with a category opens the automatic window with the amount and note taken from
        // the intent.
        start(capture("25.50", "午餐"));
        assertEquals("自动记账", text(R.id.titleText));
        assertEquals("25.50", text(R.id.amountText));
        assertEquals("午饭", text(R.id.noteText));
        assertEquals("默认账本", text(R.id.btn_confirm));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(TIME)), text(R.id.dateText));
        // Categories are asked for with the type as the string "1".
        assertEquals(Collections.singletonMap("type", "1"), call("getCategoryData").arguments);
        assertEquals(2, grid().getAdapter().getItemCount());
        // The captured category name selects c3 as the sub-category.
        assertEquals("午餐", service.selectedSubCategory.name);
        assertEquals("wx", service.thirdPartyImportType);
    }

    @Test
    public void keypadKeepsOnePointTwoDecimalsAndClears() {
        start(manual());
        // The first dot gives "0.", the second is ignored, 5 and 7 fill the two decimals and 9 is
        // dropped: "0.57".
        tap(R.id.key_dot);
        tap(R.id.key_dot);
        for (int id : new int[] {R.id.key_5, R.id.key_7, R.id.key_9}) {
            tap(id);
        }
        assertEquals("0.57", text(R.id.amountText));
        // Three deletions go 0.57, 0.5, "0.", then "0".
        tap(R.id.key_del);
        tap(R.id.key_del);
        tap(R.id.key_del);
        assertEquals("0", service.amount);
        // The first digit replaces the leading zero, so 3 then 4 gives "34".
        tap(R.id.key_3);
        tap(R.id.key_4);
        assertEquals("34", text(R.id.amountText));
        // A long press on delete clears the amount to "0".
        service.floatingView.findViewById(R.id.key_del).performLongClick();
        assertEquals("0", text(R.id.amountText));
    }

    @Test
    public void categoryTabsPopupAndStore() {
        start(manual());
        RecyclerView grid = grid();
        // c1 has a child, so tapping it opens a popup whose second row is c3.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        View popup = service.categoryPopupView;
        LinearLayout rows = popup.findViewById(R.id.popup_items);
        assertEquals("午餐", ((TextView) rows.getChildAt(1)).getText().toString());
        rows.getChildAt(1).performClick();
        // Choosing a row removes the popup from its parent.
        assertNull(popup.getParent());
        assertEquals("午餐", service.selectedSubCategory.name);
        assertEquals("c3", service.selectedCategory.id);
        // c2 has no children: it is selected directly and any sub-category is cleared.
        grid().findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull(service.selectedSubCategory);
        assertEquals("交通", service.selectedCategory.name);

        // Another type drops this one's categories; an item without metaData spoils the whole answer.
        answers.put("getCategoryData", "[{\"id\":\"i1\",\"title\":\"工资\",\"icon\":1,\"type\":\"0\"}]");
        // btn_time switches to type "0" and asks Dart again; the answer has an item without
        // metaData, so the whole list is dropped.
        tap(R.id.btn_time);
        assertEquals("0", service.categoryType);
        assertEquals(Collections.singletonMap("type", "0"), call("getCategoryData").arguments);
        assertNull(service.selectedCategory);
        assertTrue(service.categories.isEmpty());

        // Without an engine the categories come from the store that setCategoryData fills.
        FloatingWindowService.categoryChannel = null;
        platform("category_channel", "setCategoryData", Map.of("type", "2", "categories", CATEGORIES));
        tap(R.id.btn_img);
        assertEquals("餐饮", service.selectedCategory.name);
    }

    @Test
    public void bookDialogHidesHiddenBooksAndFallsBackToDefault() {
        start(manual());
        // Hidden b3 is left out, so two rows.
        tap(R.id.btn_confirm);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout list = dialog.findViewById(R.id.book_list);
        assertEquals(2, list.getChildCount());
        assertEquals("日常账本", ((TextView) list.getChildAt(0)).getText().toString());
        // Expanding shows all three books and changes the toggle's label.
        dialog.findViewById(R.id.book_toggle_frame).performClick();
        assertEquals("收起", ((TextView) dialog.findViewById(R.id.book_toggle)).getText().toString());
        assertEquals(3, list.getChildCount());
        // Picking a row closes the dialog and makes that book current, even a hidden one.
        list.getChildAt(2).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("b3", service.bookId);
        assertEquals("旧账本", text(R.id.btn_confirm));
        // The current book is hidden: the list opens expanded, with it marked.
        tap(R.id.btn_confirm);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.book_list);
        assertEquals("✓ 旧账本", ((TextView) list.getChildAt(2)).getText().toString());

        // Dart fails the book list: the dialog offers the default book.
        service.clearUserData();
        answers.put("getAllBookList", ERROR);
        tap(R.id.btn_confirm);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.book_list);
        assertEquals("✓ 默认账本", ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void noteDatePickerDragHeightAndClose() {
        start(capture("8", null));
        tap(R.id.noteText);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout presets = dialog.findViewById(R.id.note_presets);
        // The first preset is "早餐", a note of c1.
        presets.getChildAt(0).performClick();
        assertEquals("早餐", text(R.id.noteText));
        tap(R.id.noteText);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.note_edit)).setText("  打车 ");
        dialog.findViewById(R.id.note_ok).performClick();
        assertEquals("打车", service.note);

        tap(R.id.btn_action);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A picked date is shown with 23:59 as its time.
        picker.updateDate(2024, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2024-01-02 23:59", text(R.id.dateText));

        View window = service.floatingView;
        // A drag from (100,100) to (130,160) moves the window by (30,60).
        shadowOf(window).getOnTouchListener().onTouch(window, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(window).getOnTouchListener().onTouch(window, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 160, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(60, params.y);

        // heightRatio 0.6 leaves 40% of the screen above the container; for a 1000-pixel screen
        // the top margin is 400.
        platform("payment_capture", "updateFloatingWindowHeight", Map.of("heightRatio", 0.6));
        int height = app.getResources().getDisplayMetrics().heightPixels;
        View container = window.findViewById(R.id.bottomContainer);
        assertEquals((int) (0.4 * height), ((RelativeLayout.LayoutParams) container.getLayoutParams()).topMargin);

        // Closing removes the overlay and broadcasts the amount with a 5000 ms cooldown, limited
        // to this package.
        tap(R.id.btn_close);
        assertTrue(overlays().isEmpty());
        Intent closed = lastBroadcast();
        assertEquals("8", closed.getStringExtra("amount"));
        assertEquals(5000L, closed.getLongExtra("cooldownDuration", 0));
        assertEquals(app.getPackageName(), closed.getPackage());
    }

    @Test
    public void overlayCallsStopAndStartTheService() {
        start(manual());
        // hideOverlay stops the service; the test then destroys it, which removes the window,
        // clears the instance and sends a 5-second cooldown.
        platform("payment_capture", "hideOverlay", null);
        assertEquals(FloatingWindowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        controller = null;
        assertTrue(overlays().isEmpty());
        assertNull(FloatingWindowService.instance);
        assertEquals(5000L, lastBroadcast().getLongExtra("cooldownDuration", 0));
        // showOverlay starts the service again; a start with that intent opens no window.
        platform("payment_capture", "showOverlay", null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        start(started);
        assertNotNull(FloatingWindowService.instance);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void saveSendsBillAndClosesOnSuccess() {
        answers.put("saveAutoPaymentData", true);
        start(capture("12.5", "午餐"));
        // The saved bill has 13 entries: the amount padded to two decimals ("12.5" gives "12.50"),
        // parent and sub-category names, book b1 and auto "1".
        tap(R.id.key_save);
        Map<?, ?> bill = (Map<?, ?>) call("saveAutoPaymentData").arguments;
        assertEquals(13, bill.size());
        assertEquals("12.50", bill.get("amount"));
        assertEquals("餐饮", bill.get("categoryName"));
        assertEquals("午餐", bill.get("subOrderName"));
        assertEquals("b1", bill.get("billId"));
        assertEquals("1", bill.get("auto"));
        assertEquals("自动入账成功", ShadowToast.getTextOfLatestToast());
        assertEquals("记账成功", call("onFloatingWindowEvent").arguments);
        assertTrue(overlays().isEmpty());
        // A successful save closes with a 60-second cooldown.
        assertEquals(60000L, lastBroadcast().getLongExtra("cooldownDuration", 0));
    }

    @Test
    public void saveRefusesAndReportsFailures() throws InterruptedException {
        answers.put("getCategoryData", "[]");
        start(manual());
        // A zero amount is refused before any category check.
        tap(R.id.key_save);
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        // Each tap of the save key blocks the next for a second.
        tap(R.id.key_7);
        tap(R.id.key_save);
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        tap(R.id.key_save);
        // With a valid amount but no category, saving is refused and nothing is sent to Dart.
        assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
        assertNull(call("saveAutoPaymentData"));
        // Once a category is chosen, the same window saves.
        answers.put("saveAutoPaymentData", false);
        answers.put("getCategoryData", CATEGORIES);
        // btn_img loads the new answer and selects a category, so the next save is sent.
        tap(R.id.btn_img);
        Thread.sleep(1000);
        tap(R.id.key_save);
        assertEquals(1, count("saveAutoPaymentData"));

        // The same service opens a new manual window.
        start(manual());
        tap(R.id.key_7);
        View save = service.floatingView.findViewById(R.id.key_save);
        // The second click falls inside the second, so the count goes from 1 to 2, not 3.
        save.performClick();
        save.performClick();
        idle();
        assertEquals(2, count("saveAutoPaymentData"));
        // A false answer shows the failure toast and closes with a 5-second cooldown.
        assertEquals("入账失败，请尝试重启APP，或稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(5000L, lastBroadcast().getLongExtra("cooldownDuration", 0));

        answers.put("saveAutoPaymentData", ERROR);
        start(manual());
        tap(R.id.key_7);
        tap(R.id.key_save);
        // An error answer shows its message in the toast and closes the window.
        assertEquals("自动记账失败：断网", ShadowToast.getTextOfLatestToast());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void recentlySavedAmountCountsDownToWindow() {
        saveBill("30.00");
        start(capture("30.00", null));
        View duplicate = overlays().get(0);
        // A capture matching a just-saved amount first shows a prompt counting down from 5.
        assertEquals("5 秒后打开记账窗口", ((TextView) duplicate.findViewById(R.id.dup_countdown)).getText().toString());
        idleFor(4000);
        assertEquals("1 秒后打开记账窗口", ((TextView) duplicate.findViewById(R.id.dup_countdown)).getText().toString());
        // While counting, no bill window exists.
        assertNull(service.floatingView);
        idleFor(1000);
        // At 5 seconds the prompt gives way to the bill window with the amount.
        assertEquals(1, overlays().size());
        assertEquals("30.00", text(R.id.amountText));
    }

    @Test
    public void duplicateRecordIgnoreAndExpiry() {
        saveBill("30.00");
        start(capture("30.00", null));
        // The record button opens the bill window after a short delay.
        overlays().get(0).findViewById(R.id.dup_record).performClick();
        idleFor(300);
        assertEquals("30.00", text(R.id.amountText));
        tap(R.id.btn_close);

        start(capture("30.00", null));
        // Ignoring closes the prompt with a 60-second cooldown; during it, the same amount opens
        // nothing, even at 59 seconds.
        overlays().get(0).findViewById(R.id.dup_ignore).performClick();
        assertTrue(overlays().isEmpty());
        assertEquals(60000L, lastBroadcast().getLongExtra("cooldownDuration", 0));
        start(capture("30.00", null));
        assertTrue(overlays().isEmpty());
        idleFor(59000);
        start(capture("30.00", null));
        assertTrue(overlays().isEmpty());
        // After the minute it is a recent bill again (the duplicate window); ignored once more.
        idleFor(2000);
        start(capture("30.00", null));
        overlays().get(0).findViewById(R.id.dup_ignore).performClick();

        // After five minutes the amount no longer counts as recent, and a capture opens the bill
        // window at once.
        idleFor(5 * 60 * 1000);
        start(capture("30.00", null));
        assertEquals("30.00", text(R.id.amountText));
    }

    @Test
    public void dartStartsAnAutomaticOrAManualWindow() {
        answers.put("saveAutoPaymentData", true);
        for (boolean isAuto : new boolean[] {true, false}) {
            // isAuto decides both the window title and the auto field saved with the bill.
            platform("payment_capture", "startFloatingWindowService", Map.of("type", "1", "isAuto", isAuto));
            start(shadowOf(app).getNextStartedService());
            assertEquals(isAuto ? "自动记账" : "添加账单", text(R.id.titleText));
            tap(R.id.key_7);
            tap(R.id.key_save);
            assertEquals(isAuto ? "1" : "0", ((Map<?, ?>) call("saveAutoPaymentData").arguments).get("auto"));
        }
    }

    private void saveBill(String amount) {
        answers.put("saveAutoPaymentData", true);
        start(capture(amount, null));
        tap(R.id.key_save);
        assertTrue(overlays().isEmpty());
    }

    private Intent manual() {
        // The type goes as an int extra, while Dart-side calls carry it as a string.
        return new Intent(app, FloatingWindowService.class).putExtra("type", 1).putExtra("isAuto", false);
    }

    /** A bill as PaymentCaptureService.showFloatingWindow sends it. */
    private Intent capture(String amount, String category) {
        return new Intent(app, FloatingWindowService.class).putExtra("amount", amount).putExtra("time", TIME)
                .putExtra("note", "午饭").putExtra("appName", "微信").putExtra("type", 1).putExtra("category", category)
                .putExtra("captureServiceListener", true);
    }

    private void start(Intent intent) {
        // The service is created once; later starts only deliver the new intent to the same
        // instance.
        if (controller == null) {
            controller = Robolectric.buildService(FloatingWindowService.class, intent).create();
            service = controller.get();
        }
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void platform(String channel, String method, Object arguments) {
        // Replies are ignored; only the app's side effects are checked.
        dart().callPlatform(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) { }
            public void error(String code, String message, Object details) { }
            public void notImplemented() { }
        });
        idle();
    }

    private DartExecutor dart() {
        return activity.get().getFlutterEngine().getDartExecutor();
    }

    private MethodCall call(String method) {
        MethodCall found = null;
        for (MethodCall c : toDart) {
            // Keeps the last match, so the latest call of that method wins.
            found = c.method.equals(method) ? c : found;
        }
        return found;
    }

    private int count(String method) {
        int n = 0;
        for (MethodCall c : toDart) {
            n += c.method.equals(method) ? 1 : 0;
        }
        return n;
    }

    private RecyclerView grid() {
        RecyclerView grid = service.floatingView.findViewById(R.id.categoryGrid);
        // A RecyclerView binds its view holders only after measure and layout, so it is given a
        // fixed 1080×1000 size before positions are looked up.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1000);
        return grid;
    }

    private String text(int id) {
        return ((TextView) service.floatingView.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        service.floatingView.findViewById(id).performClick();
        idle();
    }

    private List<View> overlays() {
        List<View> list = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View v : windows.getViews()) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Only application-overlay windows count, which leaves out other windows such as the
            // activity's.
            if (lp instanceof WindowManager.LayoutParams && ((WindowManager.LayoutParams) lp).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                list.add(v);
            }
        }
        return list;
    }

    private Intent lastBroadcast() {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Keeps the latest closed broadcast; earlier closes in the same test are skipped.
            found = CLOSED.equals(i.getAction()) ? i : found;
        }
        // Fails the test when the window never sent the closed broadcast.
        assertNotNull(found);
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
