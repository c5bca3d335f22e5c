/*
 * Grading API models as nested classes of one holder: term choice (Terms, Quarter, Term,
 * Published), the teacher's class list, the grade Sheet with its Course and Student rows and the
 * SaveResult reply, and the report Card. Replies share shapes: Card reuses Sheet.SheetClass,
 * CardCourse extends Course, Published extends Term, and GradeClass lists Course entries.
 */
package com.mirotix.elearning.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Grading API models. */
public final class GradeModels {
    /**
     * The private constructor means the holder only groups the nested models and is never
     * instantiated.
     */
    private GradeModels() {}

    /** The full report card for a term. */
    public static class Card {
        public Term term;
        /**
         * Reuses the sheet's class shape and reads the keyword-named JSON key class.
         */
        @SerializedName("class") public Sheet.SheetClass clazz;
        public String year;
        public int scale;
        @SerializedName("final_passing_grade") public double finalPassingGrade;
        public List<Column> columns;
        public List<Group> groups;
        public List<CardCourse> courses;
        /**
         * String-keyed maps taken as sent. Map.get returns null for an absent key, so Integer and
         * Boolean values must be null-checked before unboxing.
         */
        public Map<String, Total> totals;
        public Map<String, Integer> ranks;
        public Map<String, Boolean> passed;

        public static class Group {
            public int id;
            public int span;
            @SerializedName("name_en") public String nameEn;
            @SerializedName("name_ar") public String nameAr;
        }
        public static class Column {
            public String key;
            @SerializedName("name_en") public String nameEn;
            @SerializedName("name_ar") public String nameAr;
            public String type;
        }
        /**
         * Adds a string-keyed values map to the base course fields, including the max and passing
         * grades.
         */
        public static class CardCourse extends GradeModels.Course {
            public Map<String, Double> values;
        }
        public static class Total {
            public double max;
            /**
             * Boxed so a missing total or average stays null rather than reading as 0; max is
             * primitive and defaults to 0.
             */
            public Double total, average;
        }
        @SerializedName("student_no") public int studentNo;
        @SerializedName("class_size") public int classSize;
        public Map<String, Integer> ranked;
        @SerializedName("card_pdf") public boolean cardPdf;
        @SerializedName("year_end") public boolean yearEnd;
    }

    /** A published card grouped under its year. */
    public static class Published extends Term {
        /**
         * Adds the year, publish time and PDF flag to the Term fields, so one JSON object fills
         * both.
         */
        public String year;
        @SerializedName("published_at") public String publishedAt;
        @SerializedName("card_pdf") public boolean cardPdf;
    }

    public static class Terms {
        public Year year;
        public int scale;
        /**
         * Boxed so an absent default stays null instead of 0; check it before unboxing it for
         * find.
         */
        @SerializedName("default_term_id") public Integer defaultTermId;
        public List<Quarter> quarters;

        public static class Year {
            public int id;
            public String name;
        }

        /** All terms, flattened. */
        public List<Term> all() {
            // Builds a new list on every call, in quarter order, and skips a null quarters list or
            // a null terms list, so the result is never null. For example, quarters with 2 and 3
            // terms give 5 terms in that order.
            List<Term> out = new ArrayList<>();
            if (quarters == null) return out;
            for (Quarter q : quarters) {
                if (q.terms != null) out.addAll(q.terms);
            }
            return out;
        }

        /**
         * Linear scan over a freshly flattened list that returns the first term with a matching
         * id. It returns null when nothing matches, including when quarters is null.
         */
        public Term find(int id) {
            for (Term t : all()) if (t.id == id) return t;
            return null;
        }
    }

    public static class Quarter {
        public int id;
        @SerializedName("name_en") public String nameEn;
        @SerializedName("name_ar") public String nameAr;
        public List<Term> terms;
    }

    public static class Term {
        public int id;
        @SerializedName("quarter_id") public int quarterId;
        @SerializedName("quarter_en") public String quarterEn;
        @SerializedName("quarter_ar") public String quarterAr;
        @SerializedName("name_en") public String nameEn;
        @SerializedName("name_ar") public String nameAr;
        public double weight;
        @SerializedName("entry_open") public boolean entryOpen;
    }

    /** One row of the teacher's classes for grading. */
    public static class GradeClass {
        public int id;
        @SerializedName("name_en") public String nameEn;
        @SerializedName("name_ar") public String nameAr;
        @SerializedName("section_name_en") public String sectionEn;
        @SerializedName("section_name_ar") public String sectionAr;
        public int courses;
        public int students;
        public int expected;
        public int filled;
        @SerializedName("course_names") public List<Course> courseNames;
    }

    /** The teacher's classes for a term. */
    public static class ClassList {
        public Term term;
        public boolean editable;
        public List<GradeClass> classes;
    }

    /**
     * Shared course shape; max_grade and passing_grade are stored under the shorter names max and
     * pass.
     */
    public static class Course {
        public int id;
        @SerializedName("name_en") public String nameEn;
        @SerializedName("name_ar") public String nameAr;
        @SerializedName("max_grade") public double max;
        @SerializedName("passing_grade") public double pass;
    }

    public static class Student {
        public int id;
        public String username;
        @SerializedName("name_en") public String nameEn;
        @SerializedName("name_ar") public String nameAr;
        /**
         * Grades keyed by string with boxed values, so an entry can hold null; average and rank
         * are boxed for the same reason.
         */
        public Map<String, Double> grades;
        public Double average;
        public Integer rank;
    }

    public static class SaveResult {
        public int saved;
        public int unchanged;
        public int cleared;
        /** Per-student average + class rank. */
        public List<Result> results;

        /**
         * studentId links each result to a Student row by id; average and rank may be null.
         */
        public static class Result {
            @SerializedName("student_id") public int studentId;
            public Double average;
            public Integer rank;
        }
    }

    public static class Sheet {
        public boolean editable;
        public Term term;
        @SerializedName("class") public SheetClass clazz;
        public List<Course> courses;
        public List<Student> students;
        public int scale;
        public int expected;
        public int filled;

        public static class SheetClass {
            public int id;
            @SerializedName("name_en") public String nameEn;
            @SerializedName("name_ar") public String nameAr;
            @SerializedName("section_name_en") public String sectionEn;
            @SerializedName("section_name_ar") public String sectionAr;
            @SerializedName("final_passing_grade") public double finalPassingGrade;
        }
    }
}
