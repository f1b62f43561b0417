/*
 * Each constant pairs a Russian label with a java.util.TimeZone looked up by region ID, and caches
 * that zone's raw offset in milliseconds when the enum is initialised. toGPSTimestamp uses the
 * zone's raw offset to shift an instant back onto GMT. main is a console helper: it lists every
 * available zone ID, sorts them by raw offset and prints each as "ID ±HH:MM".
 */
package ru.obbevan.geoplaner.net.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public enum TimeZone {

	KALININGRAD("UTC+2 - Восточноевропейское время (Калининград)", java.util.TimeZone.getTimeZone("Europe/Kaliningrad")),
	MOSCOW("UTC+3 - Московское время", java.util.TimeZone.getTimeZone("Europe/Moscow")),
	SAMARA("UTC+4 - Самарское время", java.util.TimeZone.getTimeZone("Europe/Samara")),
	YEKATERINBURG("UTC+5 - Екатеринбургское время", java.util.TimeZone.getTimeZone("Asia/Yekaterinburg")),
	NOVOSIBIRSK("UTC+6 – Новосибирское время", java.util.TimeZone.getTimeZone("Asia/Novosibirsk")),
	KRASNOYARSK("UTC+7 - Красноярское время", java.util.TimeZone.getTimeZone("Asia/Krasnoyarsk")),
	IRKUTSK("UTC+8 - Иркутское время", java.util.TimeZone.getTimeZone("Asia/Irkutsk")),
	YAKUTSK("UTC+9 - Якутское время", java.util.TimeZone.getTimeZone("Asia/Yakutsk")),
	VLADIVOSTOK("UTC+10 - Владивостокское время", java.util.TimeZone.getTimeZone("Asia/Vladivostok")),
	MAGADAN("UTC+11 - Магаданское время", java.util.TimeZone.getTimeZone("Asia/Srednekolymsk")),
	ANADYR("UTC+12 - Камчатское время", java.util.TimeZone.getTimeZone("Asia/Anadyr"));
	
	/**
	 * Etc/GMT has zero offset; the field is package-visible and mutable.
	 */
	static java.util.TimeZone GPS = java.util.TimeZone.getTimeZone("Etc/GMT");

	private String displayName;
	private java.util.TimeZone tz;
	private long offset;
	
	private TimeZone(String displayName, java.util.TimeZone tz) {
		this.displayName = displayName;
		this.tz = tz;
		// Raw offset ignores daylight saving and is read once per constant, e.g. a UTC+3 zone
		// gives 3 * 3600000 = 10800000.
		this.offset = tz.getRawOffset();
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public java.util.TimeZone getTimeZone() {
		return tz;
	}

	public long getOffset() {
		return offset;
	}

	public static void main(String[] args) {
		String[] ids = java.util.TimeZone.getAvailableIDs();
		List<TZBean> list = new ArrayList<>();
		for (String id : ids) {
			TZBean bean = new TZBean();
			bean.id = id;
			bean.offset = java.util.TimeZone.getTimeZone(id).getRawOffset();
			list.add(bean);
		}
		
		// Sorts ascending by raw offset; Collections.sort is stable, so IDs with equal offsets
		// keep the order getAvailableIDs returned.
		Collections.sort(list, new Comparator<TZBean>() {
		    @Override
			public int compare(TZBean lhs, TZBean rhs) {
		        return lhs.offset < rhs.offset ? -1 : (lhs.offset > rhs.offset ? 1 : 0);
		    }
		});

		for (TZBean bean : list) {
			// Hours truncate toward zero and minutes keep the sign, so for -16200000 ms hours is
			// -4 and minutes -270; -270 - (-240) = -30, and abs gives 30.
			long hours = TimeUnit.MILLISECONDS.toHours(java.util.TimeZone.getTimeZone(bean.id).getRawOffset());
			long minutes = TimeUnit.MILLISECONDS.toMinutes(java.util.TimeZone.getTimeZone(bean.id).getRawOffset());
			minutes = Math.abs(minutes - TimeUnit.HOURS.toMinutes(hours));
			// avoid -4:-30 issue
			String hoursString = Long.toString(hours);
			String minutesString = Long.toString(minutes);
			if (hoursString.length() == 1)
				hoursString = '0' + hoursString;
			if (minutesString.length() == 1) {
				minutesString = '0' + minutesString;
			}
			
			// Must run before the '+' check: "-3" has length 2, becomes "-03" here and so never
			// gets '+'; "5" becomes "05" then "+05", while "-10" (length 3) is left as is.
			if (hoursString.length() == 2 && hoursString.charAt(0) == '-')
				hoursString = "-0" + hoursString.charAt(1);

			if (hoursString.length() == 2)
				hoursString = '+' + hoursString;
			
			System.out.println(bean.id + " " + hoursString + ":"
					+ minutesString);
		}
		
		System.out.println(TimeZone.MOSCOW.toGPSTimestamp(new Date()));
	}

    /**
     * Subtracts the raw offset from the instant, e.g. for MOSCOW 12:00 becomes 09:00; daylight
     * saving is not considered, and adding milliseconds does not depend on the calendar's default
     * zone.
     */
    public Date toGPSTimestamp(Date date) {
	    Calendar calc = new GregorianCalendar();
	    calc.setTimeInMillis(date.getTime());
	    calc.add(Calendar.MILLISECOND, -getTimeZone().getRawOffset());
	    
        return calc.getTime();
    }
	
}
