/* Stand-in for the maker's portal-common library, which is not served: only what the log platform calls. */
package com.quanovio.portalcommon.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Times as the logs write them: yyyy-MM-dd HH:mm:ss.SSS. */
public class DateUtil {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String getCurrentDateTime() {
        return new SimpleDateFormat(FORMAT).format(new Date());
    }

    public static Date getStringToLocalDate(String time) throws ParseException {
        return new SimpleDateFormat(FORMAT).parse(time);
    }
}
