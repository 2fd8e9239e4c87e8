package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Small text and date helpers. Dates are kept as text in the device's time zone, in the
 * "yyyy-MM-dd HH:mm:ss" form that DS_Message compares in SQL.
 */
public class TOOL {

    public static final String FORMAT_TOTAL = "yyyy-MM-dd HH:mm:ss";

    /**
     * A null value and the "anyType{}" that an empty SOAP element prints both give "", never null.
     */
    public static String toValString(Object obj) {
        if (obj == null)
            return "";

        String val = obj.toString();
        if (val == null || val.equals("anyType{}"))
            return "";

        return val;
    }

    /**
     * For example "2024-01-01 10:02:00".
     */
    public static String getDateNowTOTALStr() {
        return new SimpleDateFormat(FORMAT_TOTAL).format(new Date());
    }

    /**
     * Date of a log line, with milliseconds, for example "2024-01-01 10:02:00.123".
     */
    public static String getDateNowStrLong() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * The day only, with no characters a file name can't hold, for example "20240101"; one log
     * file per day.
     */
    public static String getDateNowStrFile() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * Negative minutes go back in time.
     */
    public static Date addMinutesToDate(int minutes, Date beforeTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(beforeTime);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    public static boolean StrIsNullOrEmpty(String str) {
        return str == null || str.equals("");
    }

    /**
     * "2024-01-31 10:02:00" gives "31/01 10:02". Null gives ""; text in any other form is returned
     * as it is.
     */
    public static String stringToShortString(String strDate) {
        if (StrIsNullOrEmpty(strDate))
            return "";

        try {
            Date date = new SimpleDateFormat(FORMAT_TOTAL).parse(strDate);
            return new SimpleDateFormat("dd/MM HH:mm").format(date);
        } catch (ParseException ex) {
            return strDate;
        }
    }
}
