package com.zensario.app;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Date, number and text formatting for display.
final class Fmt {
    static final String[] MONTHS = {
            "كانون الثاني", "شباط", "آذار", "نيسان", "أيار", "حزيران",
            "تموز", "آب", "أيلول", "تشرين الأول", "تشرين الثاني", "كانون الأول"};
    static final String[] DAYS = {
            "الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};

    private Fmt() {}

    /**
     * Input is in seconds since the epoch; the result uses the default time zone.
     */
    private static Calendar cal(long unix) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(unix * 1000L);
        return c;
    }

    // 17:40 → "5:40 م".
    static String time(long unix) {
        Calendar c = cal(unix);
        int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        // Hours 0 and 12 both show as 12: 0:05 → "12:05 ص", 12:30 → "12:30 م".
        int h12 = h % 12;
        if (h12 == 0) h12 = 12;
        return h12 + ":" + (m < 10 ? "0" : "") + m + (h < 12 ? " ص" : " م");
    }

    // 5 تموز 2026.
    static String date(long unix) {
        Calendar c = cal(unix);
        return c.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
    }

    // "today, 17:40" style: اليوم / أمس / 5 تموز.
    static String when(long unix) {
        // Zero or negative times give an empty string.
        if (unix <= 0) return "";
        Calendar now = Calendar.getInstance();
        Calendar c = cal(unix);
        if (same(now, c)) return "اليوم، " + time(unix);
        // Calendar.add rolls across the year, so on 1 January yesterday is 31 December of the
        // previous year.
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DAY_OF_YEAR, -1);
        if (same(y, c)) return "أمس، " + time(unix);
        String base = c.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[c.get(Calendar.MONTH)];
        // Year is appended only when it differs from the current one.
        return c.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? base : base + " " + c.get(Calendar.YEAR);
    }

    private static boolean same(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    // An ISO day ("2026-07-13") with its weekday: "الاثنين 13 تموز 2026".
    static String isoDay(String iso) {
        int[] p = parse(iso);
        // Non-ISO input is returned unchanged; null becomes "".
        if (p == null) return iso == null ? "" : iso;
        Calendar c = Calendar.getInstance();
        c.set(p[0], p[1] - 1, p[2], 12, 0, 0);
        // DAY_OF_WEEK is 1 for Sunday, so −1 indexes DAYS from الأحد.
        return DAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + p[2] + " " + MONTHS[p[1] - 1] + " " + p[0];
    }

    // "13 تموز 2026" — the short form without the weekday.
    static String isoShort(String iso) {
        int[] p = parse(iso);
        if (p == null) return iso == null ? "" : iso;
        return p[2] + " " + MONTHS[p[1] - 1] + " " + p[0];
    }

    // {year, month, day} or null when the string isn't an ISO date at all.
    static int[] parse(String iso) {
        // Whole-string match with ASCII digits only; Arabic-Indic digits make this return null.
        if (iso == null || !iso.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        int y = Integer.parseInt(iso.substring(0, 4));
        int mo = Integer.parseInt(iso.substring(5, 7));
        int da = Integer.parseInt(iso.substring(8, 10));
        // Month and day get only coarse range checks, not per-month lengths.
        if (mo < 1 || mo > 12 || da < 1 || da > 31) return null;
        return new int[]{y, mo, da};
    }

    static String iso(int year, int month, int day) {
        // Month and day are zero-padded, the year is not: iso(2026, 7, 5) → "2026-07-05".
        return year + "-" + (month < 10 ? "0" : "") + month
                + "-" + (day < 10 ? "0" : "") + day;
    }

    // Keeps only the digits of the string, writing Arabic-Indic and
    // Extended Arabic-Indic digits as 0-9.
    static String digits(String s) {
        StringBuilder out = new StringBuilder();
        for (char ch : (s == null ? "" : s).toCharArray()) {
            // Every other character, including signs and separators, is dropped; "٠١٢" → "012".
            if (ch >= '0' && ch <= '9') out.append(ch);
            else if (ch >= '\u0660' && ch <= '\u0669') out.append((char) ('0' + (ch - '\u0660')));
            else if (ch >= '\u06F0' && ch <= '\u06F9') out.append((char) ('0' + (ch - '\u06F0')));
        }
        return out.toString();
    }

    // 212992 → "208 ك.ب"; 1462093 → "1.4 م.ب".
    static String size(long bytes) {
        if (bytes < 1024) return bytes + " بايت";
        // Integer division truncates: 212992 / 1024 = 208.
        if (bytes < 1024 * 1024) return bytes / 1024 + " ك.ب";
        // Locale.ROOT keeps "." as the decimal mark; 1462093 / 1048576 ≈ 1.39 → "1.4".
        return String.format(Locale.ROOT, "%.1f م.ب", bytes / (1024.0 * 1024.0));
    }

    // Arabic counted noun: singular, dual, 3–10 form, or the form for 11 and up.
    static String count(int n, String one, String two, String few, String many) {
        // For 1 and 2 only the noun is returned, without the number; 0 and 11+ take the many form.
        if (n == 1) return one;
        if (n == 2) return two;
        return n + " " + ((n >= 3 && n <= 10) ? few : many);
    }

    // "#id · place · travel date", falling back to the booking time.
    static String subline(JSONObject b) {
        StringBuilder s = new StringBuilder("#").append(b.optInt("id"));
        String place = b.optString("place");
        if (!place.isEmpty()) s.append(" · ").append(place);
        String trip = field(b, "تاريخ السفر");
        // Without a travel date the booking time is used; if "at" is missing or 0 that part ends
        // up empty after the separator.
        s.append(" · ").append(trip.isEmpty() ? when(b.optLong("at")) : isoShort(trip));
        return s.toString();
    }

    // A named field out of a booking's "fields" list of [label, value] pairs.
    static String field(JSONObject b, String label) {
        JSONArray fields = b.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONArray f = fields.optJSONArray(i);
            // First pair whose label matches wins; entries that are not arrays are skipped.
            if (f != null && label.equals(f.optString(0))) return f.optString(1);
        }
        return "";
    }

    // The first word of a full name.
    static String first(String name) {
        if (name == null) return "";
        String s = name.trim();
        int cut = s.indexOf(' ');
        // Splits only on an ASCII space after trimming; a single word is returned whole.
        return cut > 0 ? s.substring(0, cut) : s;
    }
}
