/*
 * Routes Flutter method channel replies back to the native caller that asked for them. The kind
 * value picks one of four callers: 0 parses a JSON category list into the floating window service,
 * 1 parses a JSON book list into its local cache and the shared static cache, 2 reports an
 * auto-record save result through toasts, EventBus events and window closing, and any other kind
 * finishes a background worker. success, error and notImplemented all switch on the same kind. On
 * the book path every outcome leaves both caches non-empty and sets the ready flag.
 */
package account.model;

import android.util.Log;
import android.widget.Toast;

import androidx.work.ListenableWorker;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import dev.fluttercommunity.workmanager.BackgroundWorker;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

// Result callback shared by several method channel calls; kind selects which call it answers.
public final class CallbackHandler implements MethodChannel.Result {
    /**
     * 0 means category fetch, 1 book list fetch, 2 auto-record save, and any other value a
     * background worker.
     */
    public final int kind;
    /**
     * Cast per kind: a FloatingWindowService for kinds 0 to 2, a BackgroundWorker otherwise. A
     * mismatched pair throws ClassCastException only when a reply arrives.
     */
    public final Object target;

    public CallbackHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Error replies: category errors are only logged, book errors fall back to the default book,
     * save errors report failure and close the window, and worker errors fail the work.
     */
    @Override
    public final void error(String errorCode, String errorMessage, Object errorDetails) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                // Nothing is changed for categories, so whatever the service already held stays in
                // use.
                Intrinsics.checkNotNullParameter(errorCode, "code");
                Log.e("FloatingWindowService", "获取分类数据错误: " + errorCode + ", " + errorMessage);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(errorCode, "errorCode");
                Log.e("FloatingWindowService", "获取账本数据失败: " + errorCode + ", " + errorMessage);
                FloatingWindowService floatingWindowService = (FloatingWindowService) target;
                // Both caches are cleared and refilled in one lock hold and the ready flag is set.
                // Code waiting on the flag therefore still gets a usable one-book list after a
                // failure.
                synchronized (FloatingWindowService.globalBookCacheLock) {
                    floatingWindowService.localBookCache.clear();
                    FloatingWindowService.globalBookCache.clear();
                    // Arguments are id, name, hide, init, selected, share, mine. The default book
                    // therefore has an empty id, is selected, and has every other flag false.
                    BookInfo bookInfo = new BookInfo("", "默认账本", false, false, true, false, false);
                    floatingWindowService.localBookCache.add(bookInfo);
                    FloatingWindowService.globalBookCache.add(bookInfo);
                    FloatingWindowService.globalBookCacheReady = true;
                }
                return;
            case 2:
                Intrinsics.checkNotNullParameter(errorCode, "errorCode");
                FloatingWindowService floatingWindowService2 = (FloatingWindowService) target;
                // The saving flag is reset before any reporting, so it is cleared even though the
                // save failed.
                floatingWindowService2.saving = false;
                Log.e("FloatingWindowService", "收到Flutter错误回调: 自动记账错误: " + errorCode + ", " + errorMessage + ", 详情: " + errorDetails);
                Toast.makeText(floatingWindowService2, "自动记账失败：" + errorMessage, 0).show();
                EventBus.getDefault().post(new AutoPaymentFailedEvent("记账失败：" + errorMessage));
                // This passes false, while the success callback always passes true, whatever the
                // save result.
                floatingWindowService2.hideFloatingWindow(false);
                return;
            default:
                Intrinsics.checkNotNullParameter(errorCode, "errorCode");
                Log.e("BackgroundWorker", "errorCode: " + errorCode + ", errorMessage: " + errorMessage);
                // Error and not-implemented both complete the worker with Result.failure().
                ((BackgroundWorker) target).stopEngine(ListenableWorker.Result.failure());
                return;
        }
    }

    @Override
    public final void success(Object result) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                FloatingWindowService floatingWindowService = (FloatingWindowService) target;
                Log.d("FloatingWindowService", "从Flutter获取分类数据成功");
                // Only a non-empty String is parsed. Null, another type or "" falls through to the
                // log line, and the service's categories are left untouched.
                if (result != null && (result instanceof String) && ((CharSequence) result).length() > 0) {
                    try {
                        // Any JSON exception, such as a missing id, title, icon, type or metaData,
                        // aborts the whole batch at the catch. The service fields are assigned
                        // only after the loop, so a bad entry changes nothing.
                        JSONArray jsonArray = new JSONArray((String) result);
                        Log.d("FloatingWindowService", "获取的JSON数据: " + result);
                        ArrayList arrayList = new ArrayList();
                        int length = jsonArray.length();
                        for (int index = 0; index < length; index++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(index);
                            String id = jsonObject.getString("id");
                            String title = jsonObject.getString("title");
                            int icon = jsonObject.getInt("icon");
                            String type = jsonObject.getString("type");
                            // metaData is required because getJSONObject throws when it is absent.
                            // fontFamily inside it is optional and defaults to "".
                            String fontFamily = jsonObject.getJSONObject("metaData").optString("fontFamily", "");
                            // notes is optional; an absent array gives an empty list.
                            JSONArray notesArray = jsonObject.optJSONArray("notes");
                            ArrayList notes = new ArrayList();
                            if (notesArray != null) {
                                int notesLength = notesArray.length();
                                for (int noteIndex = 0; noteIndex < notesLength; noteIndex++) {
                                    String note = notesArray.getString(noteIndex);
                                    Intrinsics.checkNotNullExpressionValue(note, "getString(...)");
                                    notes.add(note);
                                }
                            }
                            // An empty ftitle is turned into null when the item is built, so the
                            // top-level check below treats null and "" alike.
                            String parentTitle = jsonObject.optString("ftitle", null);
                            if (parentTitle != null) {
                                parentTitle.length();
                            }
                            Intrinsics.checkNotNull(id);
                            Intrinsics.checkNotNull(title);
                            Intrinsics.checkNotNull(type);
                            Intrinsics.checkNotNull(fontFamily);
                            arrayList.add(new CategoryItem(id, title, android.R.drawable.ic_menu_add, type, fontFamily, icon, notes, (parentTitle == null || parentTitle.length() == 0) ? null : parentTitle, 1056));
                        }
                        // An empty array "[]" returns here, before either list on the service is
                        // replaced.
                        if (arrayList.isEmpty()) {
                            return;
                        }
                        // allCategories keeps every item, children included, while categories gets
                        // only top-level ones. Example: Food with no ftitle and Lunch with ftitle
                        // Food gives allCategories 2 and categories 1.
                        floatingWindowService.allCategories = CollectionsKt.toMutableList(arrayList);
                        // Top-level categories are those without a parent title
                        ArrayList topLevelItems = new ArrayList();
                        Iterator allIterator = arrayList.iterator();
                        while (allIterator.hasNext()) {
                            Object next = allIterator.next();
                            String str = ((CategoryItem) next).ftitle;
                            if (str == null || str.length() == 0) {
                                topLevelItems.add(next);
                            }
                        }
                        Log.d("FloatingWindowService", "过滤前分类数量: " + arrayList.size() + ", 过滤后一级分类数量: " + topLevelItems.size());
                        Iterator logIterator = arrayList.iterator();
                        while (logIterator.hasNext()) {
                            CategoryItem categoryItem = (CategoryItem) logIterator.next();
                            Log.d("FloatingWindowService", "分类: " + categoryItem.name + ", 父分类: " + (categoryItem.ftitle != null ? categoryItem.ftitle : "无"));
                        }
                        floatingWindowService.categories = CollectionsKt.toMutableList(topLevelItems);
                        Iterator topLevelIterator = floatingWindowService.categories.iterator();
                        while (topLevelIterator.hasNext()) {
                            Log.d("FloatingWindowService", "一级分类: " + ((CategoryItem) topLevelIterator.next()).name);
                        }
                        // The first top-level item is marked selected by default.
                        // autoSelectCategory runs next with this default already in place.
                        if (!floatingWindowService.categories.isEmpty()) {
                            ((CategoryItem) floatingWindowService.categories.get(0)).selected = true;
                            floatingWindowService.selectedCategory = (CategoryItem) floatingWindowService.categories.get(0);
                            Log.d("FloatingWindowService", "默认选中第一个分类: " + ((CategoryItem) floatingWindowService.categories.get(0)).name);
                        }
                        floatingWindowService.autoSelectCategory();
                        // The UI is refreshed only after both lists and the selection have been
                        // updated.
                        floatingWindowService.refreshCategoryUi();
                        Log.d("FloatingWindowService", "成功更新一级分类数据，过滤前数量: " + arrayList.size() + ", 过滤后数量: " + floatingWindowService.categories.size());
                        return;
                    } catch (Exception e) {
                        Log.e("FloatingWindowService", "解析分类数据失败: " + e.getMessage(), e);
                        return;
                    }
                }
                Log.d("FloatingWindowService", "从Flutter获取到的分类数据为空，使用默认分类");
                return;
            case 1:
                // Same input check as for categories. A null, non-String or empty result goes to
                // the else branch and gets the default book.
                if (result != null && (result instanceof String) && ((CharSequence) result).length() > 0) {
                    try {
                        FloatingWindowService floatingWindowService2 = (FloatingWindowService) target;
                        JSONArray jsonArray2 = new JSONArray((String) result);
                        // Clearing and refilling happen in one lock hold, so other code taking
                        // globalBookCacheLock sees either the old list or the full new one. Each
                        // BookInfo instance is shared by both caches.
                        synchronized (FloatingWindowService.globalBookCacheLock) {
                            floatingWindowService2.localBookCache.clear();
                            FloatingWindowService.globalBookCache.clear();
                            int bookCount = jsonArray2.length();
                            for (int bookIndex = 0; bookIndex < bookCount; bookIndex++) {
                                JSONObject bookObject = jsonArray2.getJSONObject(bookIndex);
                                // id and name are required and throw if missing. The five flags
                                // default to false when absent.
                                String bookId = bookObject.getString("id");
                                String bookName = bookObject.getString("name");
                                boolean hide = bookObject.optBoolean("hide", false);
                                boolean init = bookObject.optBoolean("init", false);
                                boolean share = bookObject.optBoolean("share", false);
                                boolean mine = bookObject.optBoolean("mine", false);
                                boolean selected = bookObject.optBoolean("selected", false);
                                Intrinsics.checkNotNull(bookId);
                                Intrinsics.checkNotNull(bookName);
                                BookInfo bookInfo2 = new BookInfo(bookId, bookName, hide, init, selected, share, mine);
                                floatingWindowService2.localBookCache.add(bookInfo2);
                                FloatingWindowService.globalBookCache.add(bookInfo2);
                            }
                            // A valid but empty array "[]" also ends with the single default book.
                            if (floatingWindowService2.localBookCache.isEmpty()) {
                                BookInfo bookInfo3 = new BookInfo("", "默认账本", false, false, true, false, false);
                                floatingWindowService2.localBookCache.add(bookInfo3);
                                FloatingWindowService.globalBookCache.add(bookInfo3);
                            }
                            FloatingWindowService.globalBookCacheReady = true;
                        }
                        Log.d("FloatingWindowService", "账本列表加载成功，缓存了 " + floatingWindowService2.localBookCache.size() + " 个账本");
                        return;
                    } catch (Exception e) {
                        // A parse error can come after some books were added. The fallback below
                        // clears both caches again, so no partial list is kept.
                        Log.e("FloatingWindowService", "解析账本数据失败", e);
                        FloatingWindowService floatingWindowService3 = (FloatingWindowService) target;
                        synchronized (FloatingWindowService.globalBookCacheLock) {
                            floatingWindowService3.localBookCache.clear();
                            FloatingWindowService.globalBookCache.clear();
                            BookInfo bookInfo4 = new BookInfo("", "默认账本", false, false, true, false, false);
                            floatingWindowService3.localBookCache.add(bookInfo4);
                            FloatingWindowService.globalBookCache.add(bookInfo4);
                            FloatingWindowService.globalBookCacheReady = true;
                            // The break leaves the switch, so the method ends here after the
                            // fallback.
                            break;
                        }
                    }
                } else {
                    FloatingWindowService floatingWindowService4 = (FloatingWindowService) target;
                    synchronized (FloatingWindowService.globalBookCacheLock) {
                        floatingWindowService4.localBookCache.clear();
                        FloatingWindowService.globalBookCache.clear();
                        BookInfo bookInfo5 = new BookInfo("", "默认账本", false, false, true, false, false);
                        floatingWindowService4.localBookCache.add(bookInfo5);
                        FloatingWindowService.globalBookCache.add(bookInfo5);
                        FloatingWindowService.globalBookCacheReady = true;
                    }
                    Log.d("FloatingWindowService", "账本列表为空，添加默认账本");
                    return;
                }
            case 2:
                // Anything other than a Boolean counts as false. For example, the string "true"
                // gives false and takes the failure branch.
                Boolean bool = result instanceof Boolean ? (Boolean) result : null;
                boolean booleanValue = bool != null ? bool.booleanValue() : false;
                Log.d("FloatingWindowService", "收到Flutter回调结果: 自动记账结果: " + result + ", 转换后的Boolean值: " + booleanValue);
                FloatingWindowService floatingWindowService5 = (FloatingWindowService) target;
                floatingWindowService5.saving = false;
                if (booleanValue) {
                    // Toast duration 0 is short, used for success; 1 is long, used for failure.
                    // The wording depends on the service's autoRecord flag.
                    Toast.makeText(floatingWindowService5, floatingWindowService5.autoRecord ? "自动入账成功" : "入账成功", 0).show();
                    Log.d("FloatingWindowService", "自动记账成功，准备关闭悬浮窗");
                    EventBus.getDefault().post(new AutoPaymentSuccessEvent());
                    // Expired duplicates are cleared only after a successful save.
                    FloatingWindowService.clearExpiredDuplicates(floatingWindowService5);
                    // The cooldown passed is 60000 ms after success and 5000 ms after failure.
                    floatingWindowService5.broadcastWindowClosed(60000L);
                } else {
                    Toast.makeText(floatingWindowService5, floatingWindowService5.autoRecord ? "自动入账失败，请尝试重启APP，或稍后再试" : "入账失败，请尝试重启APP，或稍后再试", 1).show();
                    Log.d("FloatingWindowService", "自动记账失败，准备关闭悬浮窗");
                    EventBus.getDefault().post(new AutoPaymentFailedEvent("记账失败，请手动记录"));
                    floatingWindowService5.broadcastWindowClosed(5000L);
                }
                // Both outcomes close the window with true, after the broadcast has been sent.
                floatingWindowService5.hideFloatingWindow(true);
                return;
            default:
                // Only Boolean.TRUE completes the work with Result.success(). False, null or a
                // non-Boolean gives Result.retry().
                ListenableWorker.Result workResult = Boolean.TRUE.equals(result) ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
                ((BackgroundWorker) target).stopEngine(workResult);
                return;
        }
    }

    /**
     * Mirrors error for each kind: categories only log, books fall back to the default book, saves
     * report failure, and workers fail.
     */
    @Override
    public final void notImplemented() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                Log.e("FloatingWindowService", "获取分类数据方法未实现");
                return;
            case 1:
                Log.e("FloatingWindowService", "获取账本列表方法未实现");
                FloatingWindowService floatingWindowService = (FloatingWindowService) target;
                synchronized (FloatingWindowService.globalBookCacheLock) {
                    floatingWindowService.localBookCache.clear();
                    FloatingWindowService.globalBookCache.clear();
                    BookInfo bookInfo = new BookInfo("", "默认账本", false, false, true, false, false);
                    floatingWindowService.localBookCache.add(bookInfo);
                    FloatingWindowService.globalBookCache.add(bookInfo);
                    FloatingWindowService.globalBookCacheReady = true;
                }
                return;
            case 2:
                FloatingWindowService floatingWindowService2 = (FloatingWindowService) target;
                floatingWindowService2.saving = false;
                Log.e("FloatingWindowService", "收到Flutter未实现回调: 自动记账功能未实现");
                Toast.makeText(floatingWindowService2, "自动记账功能未实现", 0).show();
                EventBus.getDefault().post(new AutoPaymentFailedEvent("记账功能未实现"));
                floatingWindowService2.hideFloatingWindow(false);
                return;
            default:
                ((BackgroundWorker) target).stopEngine(ListenableWorker.Result.failure());
                return;
        }
    }
}
