/*
 * Turns a date chosen in a DatePickerDialog into the service's timestamp and then refreshes the
 * date label. Choosing today keeps the exact current time. Any other date gets 23:59:59 of that
 * day, with the milliseconds carried over from the moment of the call.
 */
package account.model;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import java.util.Calendar;

public final class DatePickListener implements DatePickerDialog.OnDateSetListener {
    public final FloatingWindowService service;

    public DatePickListener(FloatingWindowService floatingWindowService) {
        this.service = floatingWindowService;
    }

    @Override // android.app.DatePickerDialog.OnDateSetListener
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, with month zero-based as the picker
        // supplies it.
        calendar.set(1, year);
        calendar.set(2, month);
        calendar.set(5, dayOfMonth);
        Calendar calendar2 = Calendar.getInstance();
        // Today keeps the current time, any other day uses its last second
        if (calendar.get(1) == calendar2.get(1) && calendar.get(6) == calendar2.get(6)) {
            FloatingWindowService floatingWindowService = this.service;
            floatingWindowService.timestamp = System.currentTimeMillis();
        } else {
            calendar.set(11, 23);
            calendar.set(12, 59);
            calendar.set(13, 59);
            FloatingWindowService floatingWindowService2 = this.service;
            long timeInMillis = calendar.getTimeInMillis();
            floatingWindowService2.timestamp = timeInMillis;
        }
        this.service.updateDateText();
    }
}
