/*
 * Picks the English or Arabic form of names according to the default locale's language, read at
 * each call. Every helper goes through pick, which prefers the active language's text, falls back
 * to the other when it is null or empty, and returns "" instead of null. A null model object also
 * gives "".
 */
package com.mirotix.elearning.util;

import android.text.TextUtils;

import com.mirotix.elearning.model.ClassItem;
import com.mirotix.elearning.model.Course;
import com.mirotix.elearning.model.Material;
import com.mirotix.elearning.model.User;

import java.util.Locale;

/** Language-aware display names. Arabic when the device locale is Arabic. */
public final class Lang {

    private Lang() {}

    public static boolean isArabic() {
        // Any language other than "ar", including a regional Arabic locale whose language is still
        // "ar", is handled by the second branch of pick.
        return "ar".equals(Locale.getDefault().getLanguage());
    }

    /** Language code matching the active locale: "ar" or "en". */
    public static String code() {
        return isArabic() ? "ar" : "en";
    }

    /**
     * Arabic locale with ar "" and en "Math" gives "Math", and both null gives "". The fallback
     * value is only null-checked, so an empty fallback is returned as "".
     */
    public static String pick(String en, String ar) {
        return isArabic()
                ? (!TextUtils.isEmpty(ar) ? ar : (en != null ? en : ""))
                : (!TextUtils.isEmpty(en) ? en : (ar != null ? ar : ""));
    }

    /** Class name followed by its section, e.g. "10 A". */
    public static String className(ClassItem c) {
        if (c == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(pick(c.nameEn, c.nameAr));
        String sec = c.section != null ? pick(c.section.nameEn, c.section.nameAr) : "";
        sb.append(' ').append(sec);
        // trim drops the joining space when the class name or section is empty: "10" with no
        // section gives "10", not "10 ".
        return sb.toString().trim();
    }

    /** The student's class name followed by its section. */
    public static String className(User.StudentClass c) {
        if (c == null) return "";
        // Same joining and trimming as the ClassItem variant, but the section names sit directly
        // on the student class.
        return (pick(c.nameEn, c.nameAr) + " " + pick(c.sectionEn, c.sectionAr)).trim();
    }

    public static String courseName(Course c) {
        return c == null ? "" : pick(c.nameEn, c.nameAr);
    }

    public static String teacherName(Material m) {
        return m == null || m.teacher == null ? "" : pick(m.teacher.nameEn, m.teacher.nameAr);
    }

    public static String userName(User u) {
        return u == null ? "" : pick(u.nameEn, u.nameAr);
    }

    public static String schoolName(User u) {
        return u == null ? "" : pick(u.schoolEn, u.schoolAr);
    }
}
