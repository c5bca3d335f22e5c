package com.mirotix.elearning.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import com.mirotix.elearning.R;
import com.mirotix.elearning.model.GradeModels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GradeStudentAdapterTest {

    static GradeModels.Student student(int id, String name, Double grade) {
        GradeModels.Student s = new GradeModels.Student();
        s.id = id;
        s.nameEn = name;
        s.username = "u" + id;
        s.grades = new HashMap<>();
        s.grades.put("11", grade);
        return s;
    }

    @Test
    public void stagesEditsAndErrorsPerStudentAndCourse() {
        GradeModels.Course math = new GradeModels.Course();
        math.id = 11;
        math.max = 20;
        math.pass = 10;
        List<GradeModels.Student> roster = new ArrayList<>();
        roster.add(student(1, "Omar", 15.5));
        roster.add(student(2, "Huda", 25.0));
        roster.add(student(3, "Adam", null));
        Map<String, String> edits = new HashMap<>(), errors = new HashMap<>();
        int[] changed = {0};
        GradeStudentAdapter a = new GradeStudentAdapter(new GradeStudentAdapter.Listener() {
            @Override public void onNext(int position) { }
            @Override public void onChanged() { changed[0]++; }
        });
        a.setData(roster, math, edits, errors, true);
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_App));
        GradeStudentAdapter.VH[] vh = new GradeStudentAdapter.VH[3];
        for (int i = 0; i < 3; i++) {
            vh[i] = a.onCreateViewHolder(parent, 0);
            a.onBindViewHolder(vh[i], i);
        }
        assertEquals("15.5", vh[0].b.grade.getText().toString());
        assertEquals(0, changed[0]);
        assertTrue(edits.isEmpty());
        assertEquals("grade_above_max", errors.get("2:11"));
        assertEquals("Above the maximum (20)", vh[1].b.error.getText().toString());

        vh[0].b.grade.setText("١٦");
        vh[1].b.grade.setText("19.5");
        vh[2].b.grade.setText("abc");
        assertEquals("١٦", edits.get("1:11"));
        assertFalse(errors.containsKey("2:11"));
        assertEquals("grade_invalid", errors.get("3:11"));
        assertEquals(View.VISIBLE, vh[2].b.error.getVisibility());
        assertEquals(3, a.filledCount());
        vh[0].b.grade.setText(" 15.5 ");
        vh[2].b.grade.setText("");
        assertFalse(edits.containsKey("1:11") || edits.containsKey("3:11") || errors.containsKey("3:11"));
        assertEquals(View.GONE, vh[2].b.error.getVisibility());
        vh[0].b.grade.setText("");
        assertEquals("", edits.get("1:11"));
        assertEquals(1, a.filledCount());
        assertEquals(3, a.totalCount());
        assertEquals(6, changed[0]);

        GradeModels.Course science = new GradeModels.Course();
        science.id = 12;
        science.max = 100;
        a.setData(roster, science, edits, errors, true);
        assertEquals("", a.current(roster.get(0)));
        a.onBindViewHolder(vh[0], 0);
        vh[0].b.grade.setText("80");
        assertEquals("80", edits.get("1:12"));
        assertEquals("", edits.get("1:11"));
        a.filter("HUD");
        assertEquals(1, a.shownCount());
        a.filter(null);
        assertEquals(3, a.shownCount());
    }
}
