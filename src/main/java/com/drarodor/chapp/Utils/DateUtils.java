package com.drarodor.chapp.Utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * The time for a message of today, otherwise the date, both in the device's format.
     */
    public static String getMessageDate(Date date, Context context) {
        Calendar message = Calendar.getInstance();
        message.setTime(date);
        Calendar today = Calendar.getInstance();
        if (message.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && message.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return DateFormat.getTimeFormat(context).format(date);
        }
        return DateFormat.getDateFormat(context).format(date);
    }
}
