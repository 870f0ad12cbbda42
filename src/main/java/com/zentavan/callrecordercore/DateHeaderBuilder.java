package com.zentavan.callrecordercore;

import android.content.Context;

import com.zxx.tonghualuying.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Maps record ids to day header text. Only the first record of each day gets an entry, and
 * today's group gets none.
 */
public class DateHeaderBuilder
{
    private HashMap<Integer, String> headers;
    private List<Recording> recordings;
    private Context context;
    private String lastDateText;

    public DateHeaderBuilder(Context ctx) {
        context = ctx;
        headers = new HashMap<Integer, String>();
        recordings = null;
        lastDateText = "";
    }

    public void setRecordings(List<Recording> items) {
        headers.clear();
        recordings = items;
        lastDateText = "";
        buildHeaders();
    }

    /**
     * Returns null for records without a header.
     */
    public String getHeader(int id) {
        return headers.get(id);
    }

    /**
     * Returns 0 for today, -1 for yesterday and -100 for any other day. Dates are compared as
     * yyyy/MM/dd strings in the default time zone.
     */
    public static long dayOffsetFromToday(long time, int dayInWeek) {
        DateFormat df1 = new SimpleDateFormat("yyyy/MM/dd");
        Date d = Calendar.getInstance().getTime();
        String today = df1.format(d);

        DateFormat df2 = new SimpleDateFormat("yyyy/MM/dd");
        Calendar yesterday_c = Calendar.getInstance();
        yesterday_c.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = df2.format(yesterday_c.getTime());

        DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        Calendar t_cal = Calendar.getInstance();
        t_cal.setTimeInMillis(time);
        String t_date_str = df.format(t_cal.getTime());

        if (today.compareToIgnoreCase(t_date_str) == 0) {
            return 0;
        } else if (yesterday.compareToIgnoreCase(t_date_str) == 0) {
            return -1;
        } else {
            return -100;
        }
    }

    private void buildHeaders() {
        if (recordings == null) {
            headers.clear();
            return;
        }

        String dateText = "";
        for (int i = 0; i < recordings.size(); i++) {
            Recording record = recordings.get(i);

            // Start over when the first item is unknown or not from today
            if ( i == 0 ) {
                // Otherwise the headers and lastDateText from the previous build carry over.
                if (!headers.containsKey(record.getId()) || dayOffsetFromToday(
                        record.getDate().getTime(),
                        6) != 0 ) {
                    headers.clear();
                    lastDateText = "";
                }
            }
            dateText = (DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(record.getDate()));
            // lastDateText holds the last short date seen, so a header appears only where the day
            // changes. The list must be grouped by day.
            if (lastDateText.compareToIgnoreCase(dateText) != 0) {
                String dayOfWeek = "EEEE";
                lastDateText = dateText;
                long dayOffset = dayOffsetFromToday(record.getDate().getTime(), 6);
                if ( -1 == dayOffset) {
                    dateText = context.getResources().getString(R.string.yesterday);
                } else {
                    // The weekday name, the six spaces from the char array and two single spaces
                    // (eight in all), then the short date.
                    dateText = String.format("%s %s %s",
                            new SimpleDateFormat(dayOfWeek, Locale.getDefault()).format(record.getDate()),
                            new String(new char[6]).replace('\0', ' '),
                            dateText);
                }

                // Today's records get no entry. Yesterday's get the yesterday string instead of a
                // date.
                if (0 != dayOffset) {
                    headers.put(record.getId(), dateText);
                }
            }
        }
    }
}
