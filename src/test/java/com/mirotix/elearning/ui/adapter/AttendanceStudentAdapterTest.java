package com.mirotix.elearning.ui.adapter;

import static org.junit.Assert.assertEquals;

import com.mirotix.elearning.model.AttendanceRoll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttendanceStudentAdapterTest {

    static AttendanceRoll.Student st(String user, String en, String ar, boolean absent) {
        AttendanceRoll.Student s = new AttendanceRoll.Student();
        s.username = user;
        s.nameEn = en;
        s.nameAr = ar;
        s.absent = absent;
        return s;
    }

    @Test
    public void filterAndCounts() {
        int[] changes = {0};
        AttendanceStudentAdapter ad = new AttendanceStudentAdapter(RuntimeEnvironment.getApplication(), () -> changes[0]++);
        List<AttendanceRoll.Student> roll = new ArrayList<>(List.of(st("20230001", "Omar Haddad", "عمر حداد", false),
                st("20230002", "Lina Haddad", "لينا حداد", true), st("20230003", "Yousef Nasser", "يوسف ناصر", true)));
        ad.setItems(roll, true);
        assertEquals(2, ad.absentCount());
        ad.filter(" HADDAD ");
        assertEquals(2, ad.shownCount());
        ad.filter("يوسف");
        assertEquals(1, ad.shownCount());
        ad.filter("20230002");
        assertEquals(1, ad.shownCount());
        ad.filter("حداد 2023");
        assertEquals(2, ad.shownCount());
        ad.filter("nasser");
        assertEquals(2, ad.absentCount()); // absentees hidden by the filter still count
        ad.setItems(roll, true);
        assertEquals(1, ad.shownCount()); // the search survives a reload
        ad.allPresent();
        assertEquals(0, ad.absentCount());
        assertEquals(1, changes[0]);
        ad.filter(null);
        assertEquals(3, ad.shownCount());
        ad.filter("x");
        assertEquals(0, ad.shownCount());
    }
}
