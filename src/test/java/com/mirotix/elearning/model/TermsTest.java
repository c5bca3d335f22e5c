/*
 * Parses a terms document with Gson. It checks that all() lists terms quarter by quarter in order,
 * adding nothing for a quarter with no terms. It also checks that find looks up term ids, not
 * quarter ids.
 */
package com.mirotix.elearning.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class TermsTest {

    @Test
    public void allFlattensQuartersInOrderAndFindLooksUpById() {
        GradeModels.Terms t = new Gson().fromJson("{\"quarters\":[{\"id\":1,\"terms\":[{\"id\":11,\"entry_open\":true},"
                + "{\"id\":12}]},{\"id\":2},{\"id\":3,\"terms\":[{\"id\":31,\"weight\":60}]}]}", GradeModels.Terms.class);
        assertEquals(3, t.all().size());
        assertEquals(11, t.all().get(0).id);
        assertEquals(31, t.all().get(2).id);
        assertTrue(t.find(11).entryOpen);
        assertEquals(60, t.find(31).weight, 0);
        // 2 is only a quarter id, so find returns null.
        assertNull(t.find(2));
        assertNull(t.defaultTermId);
        // A Terms made without JSON gives an empty list and a null lookup rather than throwing.
        assertTrue(new GradeModels.Terms().all().isEmpty());
        assertNull(new GradeModels.Terms().find(0));
    }
}
