/*
 * Fills the floating window's views from service state. It sets the amount label, the note through
 * updateNoteText and the book name through updateBookName. It then attaches MenuClickListener to
 * the confirm button (type 1, book selection) and to the note view (type 2, note dialog). Any
 * exception is logged, and the remaining steps of that run are skipped.
 */
package account.model;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lanralia.leopold_flutter.service.FloatingWindowService;


import kotlin.jvm.internal.Intrinsics;

import util.LogUtils;
/**
 * A Runnable that updates the floating window UI elements: amount text,
 * note display, book name, and button listeners.
 */
public final class WindowUiUpdater implements Runnable {

    public final FloatingWindowService service;
    public final TextView amountText;
    public final TextView accountingView;
    public final TextView confirmButton;

    /**
     * Used only in the final log line, next to the service's current windowAdded value.
     */
    public final boolean wasWindowAdded;

    public WindowUiUpdater(FloatingWindowService service, TextView amountText, TextView accountingView, TextView confirmButton, boolean wasWindowAdded) {
        this.service = service;
        this.amountText = amountText;
        this.accountingView = accountingView;
        this.confirmButton = confirmButton;
        this.wasWindowAdded = wasWindowAdded;
    }

    @Override
    public void run() {
        FloatingWindowService service = this.service;
        TextView amountText = this.amountText;
        TextView accountingView = this.accountingView;
        View confirmButton = this.confirmButton;
        boolean wasWindowAdded = this.wasWindowAdded;
        try {
            Log.d("FloatingWindowService", "开始更新悬浮窗UI, 显示状态=" + service.windowAdded);

            // Empty, "0", "0.0" and "0.00" all display as "0", while a value such as "12.50" is
            // shown as it is. The text colour is white in both branches.
            if (service.amount.length() == 0 || Intrinsics.areEqual(service.amount, "0") || Intrinsics.areEqual(service.amount, "0.0") || Intrinsics.areEqual(service.amount, "0.00")) {
                amountText.setText("0");
                amountText.setTextColor(service.getResources().getColor(android.R.color.white));
            } else {
                amountText.setText(service.amount);
                amountText.setTextColor(service.getResources().getColor(android.R.color.white));
            }

            Log.d("FloatingWindowService", "已设置金额: " + service.amount);

            service.updateNoteText(accountingView);

            Log.d("FloatingWindowService", "已设置备注: " + service.note);

            // An empty book name is replaced by the default book label before updateBookName, and
            // service.bookName itself is left unchanged.
            String bookNameText = service.bookName.length() > 0 ? service.bookName : "默认账本";
            service.updateBookName(bookNameText);
            Log.d("FloatingWindowService", "已设置账本: " + (service.bookName.length() > 0 ? service.bookName : "默认账本"));

            // setOnClickListener replaces any earlier listener, so running this again leaves one
            // listener per view rather than stacking them.
            confirmButton.setOnClickListener(new MenuClickListener(service, 1));
            accountingView.setOnClickListener(new MenuClickListener(service, 2));
            Log.d("FloatingWindowService", "悬浮窗UI更新完成，isWindowAdded=" + service.windowAdded + "，wasWindowAdded=" + wasWindowAdded);
        } catch (Exception e) {
            LogUtils.logError("更新悬浮窗UI失败: ", e.getMessage(), "FloatingWindowService", e);
        }
    }
}
