/*
 * Checks through the Dubbo reference from PhrProvider that queryPersonDocumentByMpiid returns the
 * document inserted for one mpiid, with its JSON under all_record and without _id, and returns
 * null for an mpiid that was never inserted.
 */
package com.tortadex.mongo.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import com.mongodb.DBObject;
import com.tortadex.mongo.service.Service4PHR;

import net.sf.json.JSONObject;

public class ProviderTest {

	private final Service4PHR service = PhrProvider.SERVICE;

	@Test
	public void personRecordProjectionThroughTheProvider() {
		service.insertPersonDocumentWithMpiid("P1", JSONObject.fromObject("{\"name\":\"Li Lei\",\"age\":40}"), "elastic_test");
		// A second person in the same collection means the lookup has to select by mpiid.
		service.insertPersonDocumentWithMpiid("P2", JSONObject.fromObject("{\"name\":\"Han Mei\"}"), "elastic_test");
		DBObject document = service.queryPersonDocumentByMpiid("P1");
		assertEquals("P1", document.get("mpiid"));
		assertEquals("Li Lei", ((Map<?, ?>) document.get("all_record")).get("name"));
		assertNull(document.get("_id"));
		assertNull(service.queryPersonDocumentByMpiid("P3"));
	}
}
