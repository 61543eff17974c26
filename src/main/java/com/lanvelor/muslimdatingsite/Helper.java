/*
 * Turns a yyyy-MM-dd birth date into a whole-year age string, or into an empty string when the
 * date cannot be parsed.
 */
package com.lanvelor.muslimdatingsite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Helper {

    // birth_date as the app sends it and the server gives it back: yyyy-MM-dd
    public static String BirthDateToAge(String birth_date) {
        Calendar birth = Calendar.getInstance();
        try {
            birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birth_date));
        } catch (ParseException e) {
            // Unparseable input returns an empty string instead of throwing.
            return "";
        }
        Calendar now = Calendar.getInstance();
        // Takes the difference in years, then subtracts one if this year's birthday is still
        // ahead. For a birth on month 6 day 15 with a year difference of 30, checking on month 6
        // day 14 gives 29, and checking on day 15 keeps 30.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return String.valueOf(age);
    }
}
