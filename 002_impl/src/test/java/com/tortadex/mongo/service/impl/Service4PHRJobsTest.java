package com.tortadex.mongo.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.Test;

import com.mongodb.DBObject;
import com.tortadex.mongo.service.Service4PHR;

import net.sf.json.JSONObject;

public class Service4PHRJobsTest {

	private final Service4PHR service = PhrProvider.SERVICE;

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Map<String, String> headers(String... keysAndValues) {
		return (Map) map((Object[]) keysAndValues);
	}

	static JSONObject json(String text) {
		return JSONObject.fromObject(text);
	}

	/** the values at a dotted path of each document */
	static List<Object> values(List<? extends Map<String, Object>> documents, String path) {
		List<Object> values = new ArrayList<Object>();
		for (Map<String, Object> document : documents) {
			Object value = document;
			for (String key : path.split("\\.")) {
				value = ((Map<?, ?>) value).get(key);
			}
			values.add(value);
		}
		return values;
	}

	@Test
	public void inpatientNavigationTree() {
		assertEquals("ok", service.insertProxyXml(headers("mpiid", "T1", "zyId", "Z1", "orgCode", "H1"), "<tree>1</tree>", "tree"));
		assertEquals("ok", service.insertProxyXml(headers("mpiid", "T2", "zyId", "Z2", "orgCode", "H1"), "<tree>2</tree>", "tree"));
		assertEquals("<tree>2</tree>", service.findProxyXml("H1", "Z2", "tree").get("all_reocrdIndexXml"));
		assertEquals("<tree>1</tree>", service.findProxyXmlTree("T1", "tree").get("all_reocrdIndexXml"));
	}

	@Test
	public void outpatientNavigationTree() {
		assertEquals("ok", service.insertProxyXmlOut(headers("mpiid", "T1", "mzId", "M1", "orgCode", "H1"), "<out>1</out>", "treeOut"));
		assertEquals("ok", service.insertProxyXmlOut(headers("mpiid", "T1", "mzId", "M2", "orgCode", "H1"), "<out>2</out>", "treeOut"));
		assertEquals("<out>2</out>", service.findProxyXmlOut("H1", "M2", "treeOut").get("all_reocrdIndexXml"));
	}

	@Test
	public void healthJsonBySourceId() {
		assertEquals("ok", service.insertProxyXmlAddJason(headers("mpiid", "T1", "sourceId", "S1"), json("{\"v\":1}"), "health"));
		assertEquals("ok", service.insertProxyXmlAddJason(headers("mpiid", "T1", "sourceId", "S2"), json("{\"v\":2}"), "health"));
		List<JSONObject> found = service.findProxyXmlHealth("S2", "health");
		assertEquals(1, found.size());
		assertEquals(2, found.get(0).getJSONObject("all_reocrdIndexXml").getInt("v"));
		assertEquals(Arrays.asList(1), values(service.findProxyXmlHealthBson("S1", "health"), "all_reocrdIndexXml.v"));
	}

	@Test
	public void genericDocumentsReading() {
		for (int i = 1; i <= 4; i++) {
			assertTrue(service.insertDocumentByCollectionNameParam("generic",
					map("mpiid", "G" + i, "kind", i % 2 == 0 ? "even" : "odd", "all_reocrd", map("score", 10 * i))));
		}
		List<Document> page = service.queryDocumentsByCollectionNameParam("generic", map("kind", "even",
				"@sort", map("sortKey", "all_reocrd.score", "sortDirection", "DESC"), "@skip", 0, "@limit", 1));
		assertEquals(Arrays.asList("G4"), values(page, "mpiid"));
		assertEquals(Arrays.asList("G4", "G2"), values(service.queryDocumentsByCollectionNameParam("generic",
				map("kind", "even", "@sort", Arrays.asList(map("sortKey", "all_reocrd.score", "sortDirection",
						org.springframework.data.domain.Sort.Direction.DESC)))), "mpiid"));
		assertEquals(30, service.queryDocumentByCollectionNameParam("generic", map("kind", "odd", "mpiid", "G3"))
				.get("all_reocrd", Document.class).get("score"));
		assertEquals(Arrays.asList("G3"), values(service.queryListDocumentByCollectionNameParam("generic",
				map("kind", "odd", "@skip", 1, "@limit", 5)), "mpiid"));
	}

	@Test
	public void genericDocumentsWriting() {
		assertTrue(service.insertDocumentByCollectionNameParam("writes", map("mpiid", "W1", "all_reocrd", map("v", 1))));
		assertTrue(service.insertDocumentByCollectionNameParam("writes", map("mpiid", "W1", "all_reocrd", map("v", 2))));
		assertTrue(service.updatePushDocumentByCollectionNameParam("writes",
				map("mpiid", "W1", "all_reocrd.InhostExam", map("name", "CT", "result", "old"))));
		assertTrue(service.updatePushDocumentByCollectionNameParam("writes",
				map("mpiid", "W1", "all_reocrd.InhostExam", map("name", "MR", "result", "old"))));
		assertTrue(service.updateSetDocumentByCollectionNameParam("writes", map("mpiid", "W1",
				"all_reocrd.InhostExam.name", "CT", "all_reocrd.InhostExam.$", map("name", "CT", "result", "new"))));
		List<Document> documents = service.queryListDocumentByCollectionNameParam("writes", map("mpiid", "W1"));
		assertEquals(1, documents.size());
		Document record = documents.get(0).get("all_reocrd", Document.class);
		assertEquals(2, record.get("v"));
		assertEquals(Arrays.asList("new", "old"), values(record.getList("InhostExam", Document.class), "result"));

		assertTrue(service.insertDocumentByCollectionNameParamNew("writesNew",
				map("mpiid", "W1", "orgCode", "H1", "all_reocrdIndexXml", "<x/>")));
		assertTrue(service.insertDocumentByCollectionNameParamNew("writesNew",
				map("mpiid", "W1", "orgCode", "H1", "all_reocrdIndexXml", "<y/>")));
		assertEquals(Arrays.asList("<y/>"), values(service.queryListDocumentByCollectionNameParam("writesNew",
				map("mpiid", "W1")), "all_reocrdIndexXml"));
	}

	@Test
	public void personDocumentByCollectionMpiidAndHzglkid() {
		service.insertDocumentByCollectionNameParam("family", map("mpiid", "F1", "HZGLKID", "K1", "all_reocrd", map("v", 1)));
		service.insertDocumentByCollectionNameParam("family", map("mpiid", "F1", "HZGLKID", "K2", "all_reocrd", map("v", 2)));
		Document document = service.queryPersonDocumentByCollectionNameMpiid("family", "F1", "K2");
		assertEquals(2, document.get("all_reocrd", Document.class).get("v"));
		assertFalse(document.containsKey("_id"));
	}

	@Test
	public void examReportsFilterPageAndCount() {
		for (Map<String, Object> exam : Arrays.asList(
				map("@orgCode", "H1", "studyDate", "2024-01-10", "studyMethod", "CT", "conclusion", "normal", "name", "chest"),
				map("@orgCode", "H1", "studyDate", "2024-03-05", "studyMethod", "MRI", "conclusion", "lesion", "name", "head"),
				map("@orgCode", "H2", "studyDate", "2024-02-01", "studyMethod", "CT", "conclusion", "normal", "name", "knee"))) {
			service.updatePushDocumentByCollectionNameParam("elastic_host_exam", map("mpiid", "E1", "all_reocrd.InhostExam", exam));
		}
		service.updatePushDocumentByCollectionNameParam("elastic_host_exam", map("mpiid", "E2", "all_reocrd.InhostExam",
				map("@orgCode", "H1", "studyDate", "2024-01-10", "studyMethod", "CT", "conclusion", "normal", "name", "chest")));
		// paging comes before the sort: page 1 holds the first two stored exams, newest first
		Map<String, Object> page = service.queryExamRecords("E1", "", "", "", "", "", "", 2, 1);
		assertEquals(3, page.get("totalCount"));
		assertEquals(Arrays.asList("2024-03-05", "2024-01-10"),
				values(records(page), "InhostExam.studyDate"));
		assertEquals(Arrays.asList("knee"), values(records(service.queryExamRecords("E1", null, null, null, null, null,
				null, 2, 2)), "InhostExam.name"));
		Map<String, Object> filtered = service.queryExamRecords("E1", "H1", "2024-01-01", "2024-02-28", "ct", "NORM", "che", 10, 1);
		assertEquals(1, filtered.get("totalCount"));
		assertEquals(Arrays.asList("chest"), values(records(filtered), "InhostExam.name"));
	}

	@SuppressWarnings("unchecked")
	static List<Document> records(Map<String, Object> result) {
		return (List<Document>) result.get("records");
	}

	@Test
	public void inspectionReportsFilterByItemInside() {
		service.updatePushDocumentByCollectionNameParam("elastic_host_inspect", map("mpiid", "I1", "all_reocrd.InHostInspect",
				map("@orgCode", "H1", "inspectTime", "2024-01-02", "inspectCategoryName", "血液", "name", "血常规",
						"clinicalDiagnosis", "发热", "InHostInspectItemList", map("InspectItem",
								Arrays.asList(map("inspectItemName", "白细胞"), map("inspectItemName", "红细胞"))))));
		service.updatePushDocumentByCollectionNameParam("elastic_host_inspect", map("mpiid", "I1", "all_reocrd.InHostInspect",
				map("@orgCode", "H1", "inspectTime", "2024-02-02", "inspectCategoryName", "血液", "name", "生化",
						"clinicalDiagnosis", "发热", "InHostInspectItemList", map("InspectItem",
								Arrays.asList(map("inspectItemName", "血糖"))))));
		Map<String, Object> all = service.queryInspectRecords("I1", "H1", "2024-01-01", "2024-12-31", "血", "", "发热", "", 10, 1);
		assertEquals(2, all.get("totalCount"));
		assertEquals(Arrays.asList("生化", "血常规"), values(records(all), "InHostInspect.name"));
		Map<String, Object> byItem = service.queryInspectRecords("I1", "", "", "", "", "", "", "红细胞", 10, 1);
		assertEquals(1, byItem.get("totalCount"));
		assertEquals(Arrays.asList("血常规"), values(records(byItem), "InHostInspect.name"));
	}
}
