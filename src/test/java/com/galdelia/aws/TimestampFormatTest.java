package com.galdelia.aws;

import static org.junit.Assert.assertEquals;

import com.galdelia.service.Event;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Locale;

import org.junit.Test;

/**
 * The timestamps of the log records keep a decimal point on a device whose locale writes a comma.
 * A plain JUnit test: it loads the two classes itself, after setting such a locale, as a device
 * that starts in it would.
 */
public class TimestampFormatTest {

    @Test
    public void timestampsUseADecimalPointInEveryLocale() throws Exception {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            for (Class<?> type : new Class<?>[] {EventLog.class, Event.class}) {
                Field format = type.getDeclaredField("timeStampFormat");
                format.setAccessible(true);
                assertEquals(type.getName(), "1500000000.123000", ((DecimalFormat) format.get(null)).format(1500000000.123));
            }
        } finally {
            Locale.setDefault(saved);
        }
    }
}
