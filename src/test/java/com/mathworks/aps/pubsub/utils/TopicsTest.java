/*
 * Checks TopicsUtils and TopicsTree against small fixed topic sets. isValidTopic must accept
 * slash-separated names with a trailing * or ** and reject everything else. matches must be
 * symmetric and throw IllegalArgumentException on invalid input. TopicsTree must return the stored
 * values whose topics match a query in either direction, and remove single value-topic pairs.
 */
package com.mathworks.aps.pubsub.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class TopicsTest
{
    @Test
    public void validTopicsAreThoseTheJavadocLists()
    {
        for (String topic : new String[] { "/Cat", "/Cat/Bow", "/Cat/*", "/Cat/**", "/*", "/**" })
        {
            assertTrue(topic, TopicsUtils.isValidTopic(topic));
        }
        // The cases show that a topic must start with '/', have no empty segment, and use a
        // wildcard only as the whole last segment.
        for (String topic : new String[] { "Cat", "/Cat/", "/Cat/***", "/Cat/*/Bow", "", "/", null })
        {
            assertFalse(topic, TopicsUtils.isValidTopic(topic));
        }
    }

    @Test
    public void matchesGivesTheSameAnswerInEitherOrder()
    {
        String[][] matching = { { "/Cat/Dog", "/Cat/Dog" }, { "/Cat/*", "/Cat/Dog" }, { "/Cat/**", "/Cat/Dog/Cow" },
                { "/*", "/Cat" }, { "/**", "/Cat/Dog" } };
        String[][] notMatching = { { "/Cat/Dog", "/Cat/Cow" }, { "/Cat/*", "/Cat/Dog/Cow" }, { "/Cat/**", "/Cow/Dog" },
                { "/Cat/*", "/Cats" } };
        for (String[] pair : matching)
        {
            assertTrue(Arrays.toString(pair), TopicsUtils.matches(pair[0], pair[1]) && TopicsUtils.matches(pair[1], pair[0]));
        }
        for (String[] pair : notMatching)
        {
            assertFalse(Arrays.toString(pair), TopicsUtils.matches(pair[0], pair[1]) || TopicsUtils.matches(pair[1], pair[0]));
        }
        // An invalid topic in either position, null included, throws instead of yielding false.
        for (String[] pair : new String[][] { { "Cat", "/Cat" }, { "/Cat", null } })
        {
            try
            {
                TopicsUtils.matches(pair[0], pair[1]);
                fail(Arrays.toString(pair));
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }

    @Test
    public void treeGetsStoredValuesWhoseTopicsMatchTheQuery()
    {
        TopicsTree<String> tree = new TopicsTree<>();
        tree.put("/Cat/Dog", "dog");
        tree.put("/Cat/*", "one");
        tree.put("/Cat/**", "all");
        tree.put("/Cat/Dog/Ear", "ear");
        tree.put("/Cow", "cow");

        assertEquals(set("dog", "one", "all"), tree.get("/Cat/Dog"));
        assertEquals(set("all", "ear"), tree.get("/Cat/Dog/Ear"));
        assertEquals(set("dog", "one", "all"), tree.get("/Cat/*"));
        assertEquals(set("dog", "one", "all", "ear"), tree.get("/Cat/**"));
        assertEquals(set("dog", "one", "all", "ear", "cow"), tree.get("/**"));
        assertEquals(set("cow"), tree.get("/Cow"));

        // remove reports true only for a present pair. Repeating it, or naming a topic never
        // stored, gives false.
        assertTrue(tree.remove("/Cat/Dog", "dog"));
        assertFalse(tree.remove("/Cat/Dog", "dog"));
        assertFalse(tree.remove("/Nope/Dog", "dog"));
        assertEquals(set("one", "all"), tree.get("/Cat/Dog"));
    }

    @Test
    public void treeRefusesInvalidTopics()
    {
        TopicsTree<String> tree = new TopicsTree<>();
        Runnable[] calls = { () -> tree.put("/Cat/", "x"), () -> tree.get("Cat"), () -> tree.remove(null, "x") };
        for (Runnable call : calls)
        {
            try
            {
                call.run();
                fail();
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }

    /**
     * set() returns a HashSet, so each assertEquals is order-free. It passes only if get returns a
     * Set, because Set.equals rejects other collections.
     */
    private static HashSet<String> set(String... values)
    {
        return new HashSet<>(Arrays.asList(values));
    }
}
