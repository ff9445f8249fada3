/*
 * Runs the Criteria that createCriteria builds as real queries against an in-memory MongoDB and
 * compares the sorted names of the matches. Three documents are seeded once per class: ages 10, 20
 * and 30, titles in mixed case, and item arrays of {n, v} elements. The fixed data lets each
 * condition map, and their combination, be checked by which names come back. The factory is
 * destroyed before the server shuts down.
 */
package com.tortadex.mongo.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class CriteriaUtilTest {

	private static MongoServer server;
	private static SimpleMongoClientDatabaseFactory factory;
	private static MongoTemplate mongoTemplate;

	@BeforeClass
	public static void start() {
		server = new MongoServer(new MemoryBackend());
		factory = new SimpleMongoClientDatabaseFactory(
				"mongodb://localhost:" + server.bind().getPort() + "/criteria");
		mongoTemplate = new MongoTemplate(factory);
		mongoTemplate.insert(Arrays.asList(
				Document.parse("{name: 'a', age: 10, title: 'Alpha', items: [{n: 'x', v: 5}]}"),
				Document.parse("{name: 'b', age: 20, title: 'beta', items: [{n: 'x', v: 1}, {n: 'z', v: 9}]}"),
				Document.parse("{name: 'c', age: 30, title: 'Gamma', items: [{n: 'z', v: 1}]}")), "c");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The factory goes first so its client is closed before the server stops.
		factory.destroy();
		server.shutdown();
	}

	private static List<String> names(Criteria criteria) {
		List<String> names = new ArrayList<String>();
		for (Document document : mongoTemplate.find(new Query(criteria), Document.class, "c")) {
			names.add(document.getString("name"));
		}
		// Sorting makes the comparison independent of the order in which the server returns
		// documents.
		Collections.sort(names);
		return names;
	}

	private static Criteria create(Map<String, Object> eqMap, Map<String, Object> gteMap, Map<String, Object> lteMap,
			Map<String, Pattern> regexMap, Map<String, List<Map<String, Object>>> nestArrayMap,
			Map<String, List<Map<String, Object>>> nestArrayMapOr) {
		// Passes null for each reserved slot, so the tests name only the six condition maps.
		return CriteriaUtil.createCriteria(null, null, eqMap, gteMap, lteMap, regexMap, null, null, nestArrayMap, null,
				nestArrayMapOr);
	}

	@Test
	public void eachMapSelectsItsDocumentsAndAllMustHold() {
		assertEquals(Arrays.asList("a", "b", "c"), names(create(null, null, null, null, null, null)));
		// Empty maps act like null ones: no condition, so all three documents match.
		assertEquals(Arrays.asList("a", "b", "c"), names(create(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of())));
		assertEquals(Arrays.asList("b"), names(create(Map.of("name", "b"), null, null, null, null, null)));
		// gte 20 keeps ages 20 and 30; the lte case below keeps 10 and 20.
		assertEquals(Arrays.asList("b", "c"), names(create(null, Map.of("age", 20), null, null, null, null)));
		assertEquals(Arrays.asList("a", "b"), names(create(null, null, Map.of("age", 20), null, null, null)));
		// a key in both maps is one range
		assertEquals(Arrays.asList("b"), names(create(null, Map.of("age", 15), Map.of("age", 25), null, null, null)));
		// The case-insensitive ^.*ET.*$ matches only beta; Alpha and Gamma contain no et.
		assertEquals(Arrays.asList("b"), names(create(null, null, null,
				Map.of("title", Pattern.compile("^.*ET.*$", Pattern.CASE_INSENSITIVE)), null, null)));
		// Conditions are combined with AND: name a has the title Alpha, so the beta pattern leaves
		// nothing.
		assertEquals(Arrays.asList(), names(create(Map.of("name", "a"), null, null,
				Map.of("title", Pattern.compile("beta")), null, null)));
	}

	@Test
	public void nestedConditionsNeedOneElementForAllOrAnyForOne() {
		List<Map<String, Object>> conditions = Arrays.asList(
				Map.of("operator", "regex", "childNodeName", "n", "value", Pattern.compile("^x$")),
				Map.of("operator", "gte", "childNodeName", "v", "value", 3));
		// All conditions on one element: a's {x, 5} passes. b has x only with v 1 and v 9 only
		// with z, so no single element of b passes.
		assertEquals(Arrays.asList("a"), names(create(null, null, null, null, Map.of("items", conditions), null)));
		// Any condition on an element: b's {x, 1} meets the regex, while c's {z, 1} meets neither,
		// since n is not x and 1 < 3.
		assertEquals(Arrays.asList("a", "b"), names(create(null, null, null, null, null, Map.of("items", conditions))));
		List<Map<String, Object>> range = Arrays.asList(
				Map.of("operator", "gte", "childNodeName", "v", "value", 2),
				Map.of("operator", "lte", "childNodeName", "v", "value", 6));
		// gte 2 and lte 6 on one element: only a's v 5 lies in [2, 6], while b's 1 and 9 and c's 1
		// fall outside.
		assertEquals(Arrays.asList("a"), names(create(null, null, null, null, Map.of("items", range), null)));
	}
}
