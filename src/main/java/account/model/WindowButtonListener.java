/*
 * Handles three kinds of floating-window button by type. Type 0 ignores the current bill and
 * pauses detection, type 1 clears an edit field, and any other type saves the typed amount. The
 * save path normalizes the amount and checks it and the chosen category. It then fills in a book
 * if none is set, builds a 13-entry map and sends it to Flutter through the static mainChannel's
 * saveAutoPaymentData method, with the reply going to CallbackHandler type 2. The saving flag and
 * lastSaveTime on the service guard against repeated saves.
 */
package account.model;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.greenrobot.eventbus.EventBus;

import util.LogUtils;

public final class WindowButtonListener implements View.OnClickListener {
    public final int type;
    public final FloatingWindowService service;
    /**
     * The runtime type of this value depends on type: a String bill key for 0, an EditText for 1,
     * and a StringBuilder holding the typed amount otherwise. A mismatch throws ClassCastException
     * in onClick.
     */
    public final Object target;

    public WindowButtonListener(FloatingWindowService floatingWindowService, Object obj, int i) {
        this.type = i;
        this.service = floatingWindowService;
        this.target = obj;
    }

    /**
     * Builds a type 0 listener whose target is the bill key.
     */
    public WindowButtonListener(FloatingWindowService floatingWindowService, String billKey, String extra) {
        this.type = 0;
        this.service = floatingWindowService;
        this.target = billKey;
    }

    @Override
    public final void onClick(View view) {
        FloatingWindowService service = this.service;
        Object target = this.target;
        switch (this.type) {
            case 0:
                Log.d("FloatingWindowService", "忽略按钮被点击");
                service.vibrateShort();
                service.stopCountdown();
                service.ignoreBill((String) target);
                Toast.makeText(service, "已忽略，1分钟内不再识别此账单", 0).show();
                Log.d("FloatingWindowService", "调用hideDuplicateDetectionWindow()");
                service.hideDuplicateWindow();
                // The bill is ignored first, and detection is paused for 60000 ms (one minute)
                // only after the duplicate window has been hidden.
                service.pauseDetection(60000L);
                break;
            case 1:
                service.vibrateShort();
                ((EditText) target).setText("");
                break;
            default: {
                long currentTimeMillis = System.currentTimeMillis();
                // Ignore repeated clicks while saving or within one second of the last save
                if (!service.saving && currentTimeMillis - service.lastSaveTime >= 1000L) {
                    service.vibrateShort();
                    String amount = ((StringBuilder) target).toString();
                    // Normalize the amount to two decimal places
                    try {
                        // Worked examples: "12" becomes "12.00" and "12.5" becomes "12.50".
                        // "12.345" is cut, not rounded, to "12.34", and "1.2.3" keeps only the
                        // first two parts, giving "1.20".
                        if (!StringsKt.contains(amount, ".", false)) {
                            amount = amount.concat(".00");
                        } else {
                            List parts = StringsKt.split(amount, new String[]{"."}, false, 0);
                            String integerPart = (String) parts.get(0);
                            String decimalPart = (String) parts.get(1);
                            if (decimalPart.length() == 0) {
                                amount = integerPart + ".00";
                            } else if (decimalPart.length() == 1) {
                                amount = integerPart + "." + decimalPart + "0";
                            } else {
                                String twoDecimals = decimalPart.substring(0, Math.min(decimalPart.length(), 2));
                                amount = integerPart + "." + twoDecimals;
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.logError("格式化金额失败: ", e.getMessage(), "FloatingWindowService", e);
                    }
                    Log.d("FloatingWindowService", "确认按钮点击，金额: " + amount);
                    // These are set before validation. A rejected amount or a missing category
                    // still starts the one-second block; saving is cleared again on a refusal.
                    service.saving = true;
                    service.lastSaveTime = currentTimeMillis;
                    // The formatted amount is passed to updateAmount before validation, so it is
                    // applied even when the checks below reject it.
                    service.updateAmount(amount, true);
                    // Only the exact strings empty, "0", "0.0" and "0.00" are rejected. After
                    // formatting, a typed "0" reaches this check as "0.00".
                    if (amount.length() == 0 || amount.equals("0") || amount.equals("0.0") || amount.equals("0.00")) {
                        Log.d("FloatingWindowService", "金额无效");
                        Toast.makeText(service, "请输入有效金额", 0).show();
                        service.saving = false;
                    } else if (service.selectedCategory == null) {
                        Log.d("FloatingWindowService", "未选择分类");
                        Toast.makeText(service, "请选择分类", 0).show();
                        service.saving = false;
                    } else {
                        Log.d("FloatingWindowService", "===== 开始保存账单数据 =====");
                        try {
                            // When no book id is set, the code uses the first cached book with
                            // selected true. Failing that, it uses the first cached book, and
                            // failing that, an empty id with the default name.
                            if (service.bookId.length() == 0) {
                                ArrayList books = service.localBookCache;
                                if (!books.isEmpty()) {
                                    Iterator it = books.iterator();
                                    Object next;
                                    // Linear search that leaves next as null when no cached book
                                    // is marked selected.
                                    while (true) {
                                        if (it.hasNext()) {
                                            next = it.next();
                                            if (((BookInfo) next).selected) {
                                                break;
                                            }
                                        } else {
                                            next = null;
                                            break;
                                        }
                                    }
                                    BookInfo defaultBook = (BookInfo) next;
                                    if (defaultBook != null) {
                                        service.bookId = defaultBook.bookId;
                                        service.bookName = defaultBook.bookName;
                                        Log.d("FloatingWindowService", "自动选择默认账本(selected=true): " + service.bookName);
                                    } else {
                                        service.bookId = ((BookInfo) books.get(0)).bookId;
                                        service.bookName = ((BookInfo) books.get(0)).bookName;
                                        Log.d("FloatingWindowService", "未找到默认账本，直接选择第一个账本: " + service.bookName);
                                    }
                                } else {
                                    service.bookId = "";
                                    service.bookName = "默认账本";
                                    Log.d("FloatingWindowService", "使用默认账本");
                                }
                            }
                            CategoryItem category = service.selectedSubCategory;
                            // The icon code point, font family and category name come from the
                            // sub-category when present. Otherwise they come from the main
                            // category, or fall back to 0, an empty string or null.
                            int codePoint = category != null ? category.codePoint : service.selectedCategory != null ? service.selectedCategory.codePoint : 0;
                            CategoryItem category2 = service.selectedSubCategory;
                            String fontFamily = category2 != null ? category2.fontFamily : service.selectedCategory != null ? service.selectedCategory.fontFamily : "";
                            CategoryItem category3 = service.selectedSubCategory;
                            // categoryName takes the sub-category's ftitle field, while
                            // subOrderName below takes the sub-category's name field.
                            String categoryName = category3 != null ? category3.ftitle : service.selectedCategory != null ? service.selectedCategory.name : null;
                            CategoryItem category4 = service.selectedSubCategory;
                            String subOrderName = category4 != null ? category4.name : "";
                            Pair[] pairs = new Pair[13];
                            pairs[0] = new Pair("amount", amount);
                            pairs[1] = new Pair("time", service.timestamp);
                            pairs[2] = new Pair("note", service.note);
                            pairs[3] = new Pair("app", service.appName);
                            CategoryItem category5 = service.selectedCategory;
                            pairs[4] = new Pair("categoryId", category5 != null ? category5.id : "");
                            pairs[5] = new Pair("categoryName", categoryName);
                            pairs[6] = new Pair("subOrderName", subOrderName);
                            pairs[7] = new Pair("categoryType", service.categoryType);
                            // The map key is billId, but its value is the book id settled above.
                            // It is empty when no book was cached.
                            pairs[8] = new Pair("billId", service.bookId);
                            // The icon code point is sent as a decimal string, so 58 becomes "58".
                            // The auto flag is sent as "1" or "0".
                            pairs[9] = new Pair("icon", String.valueOf(codePoint));
                            pairs[10] = new Pair("fontFamily", fontFamily);
                            pairs[11] = new Pair("auto", service.autoRecord ? "1" : "0");
                            pairs[12] = new Pair("thirdImportType", service.thirdPartyImportType);
                            // MapsKt.mapOf keeps the order of the pairs. A duplicate key would
                            // keep the later value, but all 13 keys here differ.
                            Map paymentData = MapsKt.mapOf(pairs);
                            Log.d("FloatingWindowService", "准备保存自动记账数据: " + paymentData);
                            Log.d("FloatingWindowService", "账本ID: " + service.bookId + ", 账本名称: " + service.bookName);
                            // Without the static channel the data cannot reach Flutter. The user
                            // is shown a message and the window is hidden.
                            if (FloatingWindowService.mainChannel == null) {
                                Log.e("FloatingWindowService", "methodChannel为null，无法保存数据");
                                Toast.makeText(service, "无法连接到应用，请重启应用后再试", 0).show();
                                service.hideFloatingWindow(false);
                            } else {
                                Log.d("FloatingWindowService", "正在调用Flutter方法保存数据，等待回调...");
                                MethodChannel channel = FloatingWindowService.mainChannel;
                                if (channel != null) {
                                    // The saving flag is not cleared on this path. The Flutter
                                    // reply goes to CallbackHandler type 2.
                                    channel.invokeMethod("saveAutoPaymentData", paymentData, new CallbackHandler(service, 2));
                                }
                            }
                        } catch (Exception e2) {
                            service.saving = false;
                            Log.e("FloatingWindowService", "保存数据过程中发生异常", e2);
                            Toast.makeText(service, "保存数据出错：" + e2.getMessage(), 0).show();
                            EventBus.getDefault().post(new AutoPaymentFailedEvent("保存数据出错：" + e2.getMessage()));
                            service.hideFloatingWindow(false);
                        }
                    }
                } else {
                    Log.d("FloatingWindowService", "防重复点击：正在保存中或距离上次保存不足1秒，忽略点击");
                }
                break;
            }
        }
    }

}
