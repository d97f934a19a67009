package cn.solrivel.android.weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

	@Test
	public void parsesFormatsAndCutsDates() {
		assertEquals("2026-12-12", DateUtil.string2string("2026-12-12 08:30:00", "yyyy-MM-dd"));
		assertEquals("08:30", DateUtil.date2String(DateUtil.string2Date("26-12-12 08:30:00", "yy-MM-dd HH:mm:ss"), "HH:mm"));
		assertNull(DateUtil.string2Date("tomorrow", "yyyy-MM-dd"));
	}

	@Test
	public void readsAndWritesOnAGivenZonesClock() {
		Date newYear = DateUtil.string2DateByTimeZone("2026-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("Asia/Shanghai"));
		assertEquals("2025-12-31 16:00", DateUtil.date2StringByTimeZone(newYear, "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("UTC")));
	}

	@Test
	public void countsCalendarDaysFromToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 23);
		assertEquals(0, DateUtil.diffDaysByToDay(c.getTime()));
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		assertEquals(1, DateUtil.diffDaysByToDay(c.getTime()));
		c.add(Calendar.DAY_OF_MONTH, -2);
		assertEquals(-1, DateUtil.diffDaysByToDay(c.getTime()));
		c.add(Calendar.DAY_OF_MONTH, 200);
		assertEquals(199, DateUtil.diffDaysByToDay(c.getTime()));
	}
}
