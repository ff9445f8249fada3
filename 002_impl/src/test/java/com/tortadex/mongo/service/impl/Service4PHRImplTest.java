/*
 * Exercises Service4PHR operations through the Dubbo reference from PhrProvider, so each call
 * crosses the Java-serialized remote boundary into the provider backed by the in-memory MongoDB.
 * The tests share that one server and its data for the whole JVM, with no cleanup, so each test
 * keeps to its own collection or its own mpiid. Helpers build ordered maps, JSON objects and lists
 * of values at a dotted path. The seed and assertTags pair fills several source collections with a
 * January and a February item, then checks which tag each query returns for each source.
 */
package com.tortadex.mongo.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

public class Service4PHRImplTest {

	/**
	 * Reading the static holder starts the provider and server once, on first use, and every test
	 * instance shares them.
	 */
	private final Service4PHR service = PhrProvider.SERVICE;

	/**
	 * Builds a LinkedHashMap from alternating keys and values, so entries keep the order given. An
	 * odd number of arguments throws ArrayIndexOutOfBoundsException on the last key, and a key
	 * that is not a String throws ClassCastException.
	 */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Map<String, String> headers(String... keysAndValues) {
		// The unchecked raw cast holds only because every value passed in is a String.
		return (Map) map((Object[]) keysAndValues);
	}

	static JSONObject json(String text) {
		return JSONObject.fromObject(text);
	}

	/** the values at a dotted path of each document */
	static List<Object> values(List<? extends Map<String, Object>> documents, String path) {
		List<Object> values = new ArrayList<Object>();
		for (Map<String, Object> document : documents) {
			// Walks one map level per segment, so "all_reocrdIndexXml.v" reads
			// document.get("all_reocrdIndexXml").get("v"). A missing last segment yields null, a
			// missing earlier one throws NullPointerException on the next get, and a level that is
			// not a map throws ClassCastException.
			Object value = document;
			// The dot is escaped because split takes a regular expression.
			for (String key : path.split("\\.")) {
				value = ((Map<?, ?>) value).get(key);
			}
			values.add(value);
		}
		return values;
	}

	@Test
	public void inpatientNavigationTree() {
		// The two trees share orgCode H1 and differ in mpiid and zyId, so findProxyXml must select
		// by orgCode plus zyId and findProxyXmlTree by mpiid.
		assertEquals("ok", service.insertProxyXml(headers("mpiid", "T1", "zyId", "Z1", "orgCode", "H1"), "<tree>1</tree>", "tree"));
		assertEquals("ok", service.insertProxyXml(headers("mpiid", "T2", "zyId", "Z2", "orgCode", "H1"), "<tree>2</tree>", "tree"));
		assertEquals("<tree>2</tree>", service.findProxyXml("H1", "Z2", "tree").get("all_reocrdIndexXml"));
		assertEquals("<tree>1</tree>", service.findProxyXmlTree("T1", "tree").get("all_reocrdIndexXml"));
	}

	@Test
	public void outpatientNavigationTree() {
		// Both inserts use the same mpiid and orgCode, so only mzId tells them apart, and the
		// lookup of M2 must go by it.
		assertEquals("ok", service.insertProxyXmlOut(headers("mpiid", "T1", "mzId", "M1", "orgCode", "H1"), "<out>1</out>", "treeOut"));
		assertEquals("ok", service.insertProxyXmlOut(headers("mpiid", "T1", "mzId", "M2", "orgCode", "H1"), "<out>2</out>", "treeOut"));
		assertEquals("<out>2</out>", service.findProxyXmlOut("H1", "M2", "treeOut").get("all_reocrdIndexXml"));
	}

	@Test
	public void healthJsonBySourceId() {
		// Both documents belong to mpiid T1 and differ in sourceId. The JSON body is read back
		// under all_reocrdIndexXml, as a JSONObject from findProxyXmlHealth and as a map from the
		// Bson variant.
		assertEquals("ok", service.insertProxyXmlAddJason(headers("mpiid", "T1", "sourceId", "S1"), json("{\"v\":1}"), "health"));
		assertEquals("ok", service.insertProxyXmlAddJason(headers("mpiid", "T1", "sourceId", "S2"), json("{\"v\":2}"), "health"));
		List<JSONObject> found = service.findProxyXmlHealth("S2", "health");
		// Exactly one match shows that S1's document is left out.
		assertEquals(1, found.size());
		assertEquals(2, found.get(0).getJSONObject("all_reocrdIndexXml").getInt("v"));
		assertEquals(Arrays.asList(1), values(service.findProxyXmlHealthBson("S1", "health"), "all_reocrdIndexXml.v"));
	}

	@Test
	public void genericDocumentsReading() {
		// Gives G1..G4 a score of 10*i and sets kind by parity: the even documents are G2 (20) and
		// G4 (40), the odd ones G1 (10) and G3 (30).
		for (int i = 1; i <= 4; i++) {
			assertTrue(service.insertDocumentByCollectionNameParam("generic",
					map("mpiid", "G" + i, "kind", i % 2 == 0 ? "even" : "odd", "all_reocrd", map("score", 10 * i))));
		}
		// Plain keys filter by equality, and the @-prefixed keys carry sort, skip and limit.
		// Sorting the even documents by all_reocrd.score DESC and taking skip 0, limit 1 leaves G4
		// alone.
		List<Document> page = service.queryDocumentsByCollectionNameParam("generic", map("kind", "even",
				"@sort", map("sortKey", "all_reocrd.score", "sortDirection", "DESC"), "@skip", 0, "@limit", 1));
		assertEquals(Arrays.asList("G4"), values(page, "mpiid"));
		// @sort also takes a list of sort maps, with the direction as the Sort.Direction enum.
		// With no paging both even documents return, 40 before 20.
		assertEquals(Arrays.asList("G4", "G2"), values(service.queryDocumentsByCollectionNameParam("generic",
				map("kind", "even", "@sort", Arrays.asList(map("sortKey", "all_reocrd.score", "sortDirection",
						org.springframework.data.domain.Sort.Direction.DESC)))), "mpiid"));
		// The single-document query returns a Document whose all_reocrd is itself a Document; G3's
		// score is 10*3 = 30.
		assertEquals(30, service.queryDocumentByCollectionNameParam("generic", map("kind", "odd", "mpiid", "G3"))
				.get("all_reocrd", Document.class).get("score"));
		// The odd documents are G1 and G3; skip 1 with limit 5 is expected to leave only G3, so G1
		// comes first in this unsorted result.
		assertEquals(Arrays.asList("G3"), values(service.queryListDocumentByCollectionNameParam("generic",
				map("kind", "odd", "@skip", 1, "@limit", 5)), "mpiid"));
	}

	@Test
	public void genericDocumentsWriting() {
		// The two inserts share mpiid, orgCode and kind. The later assertions find one document
		// with v 2, so the second insert takes the place of the first.
		assertTrue(service.insertDocumentByCollectionNameParam("writes", map("mpiid", "W1", "orgCode", "H1", "kind", "k", "all_reocrd", map("v", 1))));
		assertTrue(service.insertDocumentByCollectionNameParam("writes", map("mpiid", "W1", "orgCode", "H1", "kind", "k", "all_reocrd", map("v", 2))));
		// Pushes CT onto all_reocrd.InhostExam of the document matched by the remaining keys.
		assertTrue(service.updatePushDocumentByCollectionNameParam("writes",
				map("mpiid", "W1", "orgCode", "H1", "kind", "k", "all_reocrd.InhostExam", map("name", "CT", "result", "old"))));
		// Matched by mpiid alone, MR is appended to the same array after CT.
		assertTrue(service.updatePushDocumentByCollectionNameParam("writes",
				map("mpiid", "W1", "all_reocrd.InhostExam", map("name", "MR", "result", "old"))));
		// The filter on all_reocrd.InhostExam.name = CT lets the positional $ key replace only
		// that element. The expected results new, old show CT changed at index 0 and MR left as it
		// was.
		assertTrue(service.updateSetDocumentByCollectionNameParam("writes", map("mpiid", "W1", "orgCode", "H1",
				"all_reocrd.InhostExam.name", "CT", "all_reocrd.InhostExam.$", map("name", "CT", "result", "new"))));
		List<Document> documents = service.queryListDocumentByCollectionNameParam("writes", map("mpiid", "W1", "orgCode", "H1", "kind", "k"));
		assertEquals(1, documents.size());
		Document record = documents.get(0).get("all_reocrd", Document.class);
		assertEquals(2, record.get("v"));
		assertEquals(Arrays.asList("new", "old"), values(record.getList("InhostExam", Document.class), "result"));

		// Two inserts with the same mpiid and orgCode; the query by W1 expects only <y/>, so this
		// variant also replaces on those keys.
		assertTrue(service.insertDocumentByCollectionNameParamNew("writesNew",
				map("mpiid", "W1", "orgCode", "H1", "all_reocrdIndexXml", "<x/>")));
		assertTrue(service.insertDocumentByCollectionNameParamNew("writesNew",
				map("mpiid", "W1", "orgCode", "H1", "all_reocrdIndexXml", "<y/>")));
		assertEquals(Arrays.asList("<y/>"), values(service.queryListDocumentByCollectionNameParam("writesNew",
				map("mpiid", "W1")), "all_reocrdIndexXml"));
		// the all_reocrdIndexXml entry first, and a fifth filter key that tells two documents apart
		assertTrue(service.insertDocumentByCollectionNameParamNew("writesNew", map("all_reocrdIndexXml", "<z/>", "mpiid", "W2")));
		// The two W3 items differ only in e and in the XML value.
		for (String e : Arrays.asList("x", "y")) {
			assertTrue(service.insertDocumentByCollectionNameParamNew("writesNew",
					map("mpiid", "W3", "a", 1, "b", 1, "c", 1, "e", e, "all_reocrdIndexXml", e)));
		}
		// The W2 document, written with all_reocrdIndexXml first, is still found by mpiid and
		// holds <z/>.
		assertEquals(Arrays.asList("<z/>"), values(service.queryListDocumentByCollectionNameParam("writesNew",
				map("mpiid", "W2")), "all_reocrdIndexXml"));
		// Both W3 documents remain, and the assertion also fixes their order as x then y.
		assertEquals(Arrays.asList("x", "y"), values(service.queryListDocumentByCollectionNameParam("writesNew",
				map("mpiid", "W3")), "all_reocrdIndexXml"));
	}

	@Test
	public void personDocumentByCollectionMpiidAndHzglkid() {
		// The two documents share mpiid F1 under different HZGLKID values; the lookup by both must
		// pick K2's (v 2) and leave _id out of the result.
		service.insertDocumentByCollectionNameParam("family", map("mpiid", "F1", "HZGLKID", "K1", "all_reocrd", map("v", 1)));
		service.insertDocumentByCollectionNameParam("family", map("mpiid", "F1", "HZGLKID", "K2", "all_reocrd", map("v", 2)));
		Document document = service.queryPersonDocumentByCollectionNameMpiid("family", "F1", "K2");
		assertEquals(2, document.get("all_reocrd", Document.class).get("v"));
		assertFalse(document.containsKey("_id"));
	}

	@Test
	public void examReportsFilterPageAndCount() {
		// Pushes three exams onto E1's all_reocrd.InhostExam out of date order (January, March,
		// February), two at H1 and one at H2.
		for (Map<String, Object> exam : Arrays.asList(
				map("@orgCode", "H1", "studyDate", "2024-01-10", "studyMethod", "CT", "conclusion", "normal", "name", "chest"),
				map("@orgCode", "H1", "studyDate", "2024-03-05", "studyMethod", "MRI", "conclusion", "lesion", "name", "head"),
				map("@orgCode", "H2", "studyDate", "2024-02-01", "studyMethod", "CT", "conclusion", "normal", "name", "knee"))) {
			service.updatePushDocumentByCollectionNameParam("elastic_host_exam", map("mpiid", "E1", "all_reocrd.InhostExam", exam));
		}
		// E2 gets a copy of E1's first exam, so a query for E1 that also counted E2 would report 4
		// instead of 3.
		service.updatePushDocumentByCollectionNameParam("elastic_host_exam", map("mpiid", "E2", "all_reocrd.InhostExam",
				map("@orgCode", "H1", "studyDate", "2024-01-10", "studyMethod", "CT", "conclusion", "normal", "name", "chest")));
		// the sort comes before paging: page 1 holds the two newest exams
		Map<String, Object> page = service.queryExamRecords("E1", "", "", "", "", "", "", 2, 1);
		// Empty strings act as absent filters: totalCount counts all three of E1's exams even
		// though the page size is 2.
		assertEquals(3, page.get("totalCount"));
		// Each record carries one exam under InhostExam, so values reads one studyDate per record.
		// Newest first gives March, then February.
		assertEquals(Arrays.asList("2024-03-05", "2024-02-01"),
				values(records(page), "InhostExam.studyDate"));
		// null filters behave like empty ones; page 2 of size 2 holds the third and oldest exam,
		// chest.
		assertEquals(Arrays.asList("chest"), values(records(service.queryExamRecords("E1", null, null, null, null, null,
				null, 2, 2)), "InhostExam.name"));
		// H1 drops knee and the January 1 to February 28 range drops head (March). The lowercase
		// ct and uppercase NORM still match CT and normal, and che matches part of chest, so one
		// exam remains.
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
		// Two reports for I1 at one orgCode, each with a nested InHostInspectItemList.InspectItem
		// array of item names.
		service.updatePushDocumentByCollectionNameParam("elastic_host_inspect", map("mpiid", "I1", "all_reocrd.InHostInspect",
				map("@orgCode", "H1", "inspectTime", "2024-01-02", "inspectCategoryName", "血液", "name", "血常规",
						"clinicalDiagnosis", "发热", "InHostInspectItemList", map("InspectItem",
								Arrays.asList(map("inspectItemName", "白细胞"), map("inspectItemName", "红细胞"))))));
		service.updatePushDocumentByCollectionNameParam("elastic_host_inspect", map("mpiid", "I1", "all_reocrd.InHostInspect",
				map("@orgCode", "H1", "inspectTime", "2024-02-02", "inspectCategoryName", "血液", "name", "生化",
						"clinicalDiagnosis", "发热", "InHostInspectItemList", map("InspectItem",
								Arrays.asList(map("inspectItemName", "血糖"))))));
		// The filters cover both reports, which come back newest first: February's report before
		// January's.
		Map<String, Object> all = service.queryInspectRecords("I1", "H1", "2024-01-01", "2024-12-31", "血", "", "发热", "", 10, 1);
		assertEquals(2, all.get("totalCount"));
		assertEquals(Arrays.asList("生化", "血常规"), values(records(all), "InHostInspect.name"));
		// Page size 1, page 1 keeps only the newest report.
		assertEquals(Arrays.asList("生化"), values(records(service.queryInspectRecords("I1", "", "", "", "", "", "", "", 1, 1)),
				"InHostInspect.name"));
		// The last argument is matched inside the nested item array. Only the January report lists
		// that item, so totalCount is 1.
		Map<String, Object> byItem = service.queryInspectRecords("I1", "", "", "", "", "", "", "红细胞", 10, 1);
		assertEquals(1, byItem.get("totalCount"));
		assertEquals(Arrays.asList("血常规"), values(records(byItem), "InHostInspect.name"));
	}

	@Test
	public void inpatientJson() {
		// One mpiid and orgCode with different zyId and mainId; the lookup by orgCode and zyId
		// returns only B, with mainId read at the top level of each document.
		assertEquals("ok", service.insertProxyXmlInHos(headers("mpiid", "T1", "zyId", "Z1", "orgCode", "H1", "mainId", "A"), json("{\"v\":1}"), "inHos"));
		assertEquals("ok", service.insertProxyXmlInHos(headers("mpiid", "T1", "zyId", "Z2", "orgCode", "H1", "mainId", "B"), json("{\"v\":2}"), "inHos"));
		assertEquals(Arrays.asList("B"), values(service.findProxyXmlInHosJson("H1", "Z2", "inHos"), "mainId"));
	}

	@Test
	public void outpatientJson() {
		// The same mzId under two orgCodes, so orgCode alone separates them; H1 gives the body
		// with v 1.
		assertEquals("ok", service.insertProxyXmlOutHos(headers("mpiid", "T1", "mzId", "M1", "orgCode", "H1", "mainId", "A"), json("{\"v\":1}"), "outHos"));
		assertEquals("ok", service.insertProxyXmlOutHos(headers("mpiid", "T1", "mzId", "M1", "orgCode", "H2", "mainId", "B"), json("{\"v\":2}"), "outHos"));
		assertEquals(Arrays.asList(1), values(service.findProxyXmlOutHosJson("H1", "M1", "outHos"), "all_reocrdIndexXml.v"));
	}

	// source key, collection, array that an item is pushed to (null: the item is inserted by insertPerson),
	// and the item with its tag, date and name
	private static final String[][] DRUG_SOURCES = {
			{ "HealthExamination", "mongoDb_TH_HealthExaminationPersonelInfoList", null,
					"{tag:'%s', checkDate:'%s', HealthExamDrugList:{HealthExamDrug:[{drugName:'%s'}]}}" },
			{ "heavypsychiatricvisit", "elastic_healthrecords_heavypsychiatricvisit", "all_reocrd.MadmenManagingCard",
					"{tag:'%s', SFRQ:'%s', HeavyPsychiatricVisitDrugList:{HeavyPsychiatricDiag:[{YWMC:'-', ZYLBMC:'%s'}]}}" },
			{ "Recipe", "elastic_outpatient_department_Recipe", "all_reocrd.OpRecipe",
					"{tag:'%s', prescriptionDate:'%s', OpRecipeItemList:{OpRecipeItem:[{itemName:'%s'}]}}" },
			{ "order", "elastic_host_order", "all_reocrd.InHostOrders",
					"{tag:'%s', InHostOrdersDrugList:{OrdersDrug:[{orderTime:'%s', orderItemName:'%s'}]}}" },
			{ "inHosCost", "mongoDb_ZY_CostDetailExamList", null,
					"{tag:'%s', InHostCost:{'@recordTime':'%s', CostDetailList:{CostDetail:[{itemName:'%s'}]}}}" },
			{ "outHosCost", "mongoDb_MZ_CostDetailExamList", null,
					"{tag:'%s', InHostCost:{'@recordTime':'%s', CostDetailList:{CostDetail:[{itemName:'%s'}]}}}" },
			{ "opEmr", "elastic_host_opEmroEme", "all_reocrd.OpEmroEme",
					"{tag:'%s', visitingDate:'%s', OpEmroEmeOrdersList:{OpEmroEmeOrders:[{orderItem:'%s'}]}}" } };

	/**
	 * Same layout as DRUG_SOURCES; the Recipe collection is shared with the drug sources and kept
	 * apart by a different mpiid. Each template holds a tag, a date and a name in the shape of its
	 * source, with '-' in the other fields.
	 */
	private static final String[][] DISEASE_SOURCES = {
			{ "outpatients", "mongoDb_MZ_OutPatientRecordList", null,
					"{tag:'%s', OutPatientRecord:{TREATMENT_DATE:'%s', ADMIN_ILLNESS_NAME:'%s'}}" },
			{ "Recipe", "elastic_outpatient_department_Recipe", "all_reocrd.OpRecipe",
					"{tag:'%s', prescriptionDate:'%s', diagnosticName:'%s'}" },
			{ "inHosDiagnose", "mongoDb_ZY_InHosDiagnoseListJson", null, "{tag:'%s', InHosDiagnose:{ZDRQSJ:'%s', ZDMC:'%s'}}" },
			{ "AdmissionRecord", "mongoDb_ZY_AdmissionRecordExamList", null, "{tag:'%s', ADMISSION_DATE:'%s', "
					+ "AdmissionRecordDiagList:{AdmissionRecordDiag:[{DISEASE:'-'}]}, AdmissionRecordExamList:{AdmissionRecordExam:[{EXAM_RESULT:'%s'}]}}" } };

	/** puts in, for each source, item A of January named aName and item B of February named bName */
	private void seed(String mpiid, String[][] sources, String aName, String bName) {
		for (String[] source : sources) {
			// Each template is formatted twice: tag A with 2024-01-15 and aName, tag B with
			// 2024-02-15 and bName.
			for (String item : Arrays.asList(String.format(source[3], "A", "2024-01-15", aName),
					String.format(source[3], "B", "2024-02-15", bName))) {
				// Sources without an array path are stored as whole person records through
				// insertPerson; the others push the parsed Document onto that array of the mpiid's
				// document.
				if (source[2] == null) {
					assertEquals("ok", service.insertPerson(mpiid, json(item), source[1]));
				} else {
					assertTrue(service.updatePushDocumentByCollectionNameParam(source[1],
							map("mpiid", mpiid, source[2], Document.parse(item))));
				}
			}
		}
	}

	/**
	 * Requires exactly one result entry per source, keyed by its source key. Each entry must hold
	 * only documents tagged with the given tag. For array sources the path goes through the array
	 * field, so each returned document must carry a single item there rather than the whole array.
	 */
	private static void assertTags(Map<String, List<Document>> result, String[][] sources, String tag) {
		assertEquals(sources.length, result.size());
		for (String[] source : sources) {
			// The source key serves as the assertion message, naming the source that failed.
			assertEquals(source[0], Arrays.asList(tag),
					values(result.get(source[0]), (source[2] == null ? "all_reocrdIndexXml" : source[2]) + ".tag"));
		}
	}

	@Test
	public void drugUseAcrossSevenSources() {
		// The first query pairs January dates with part of aName, the second pairs no dates with
		// bName, and the third pairs February dates with an empty name. Each narrows every source
		// to one tag, so empty dates and an empty name act as no filter.
		seed("D1", DRUG_SOURCES, "阿司匹林肠溶片", "胰岛素");
		assertTags(service.queryDrugRecords("D1", "2024-01-01", "2024-01-31", "阿司匹林"), DRUG_SOURCES, "A");
		assertTags(service.queryDrugRecords("D1", "", "", "胰岛素"), DRUG_SOURCES, "B");
		assertTags(service.queryDrugRecords("D1", "2024-02-01", "2024-02-28", ""), DRUG_SOURCES, "B");
	}

	@Test
	public void diseaseAndDiagnosisAcrossFourSources() {
		seed("S1", DISEASE_SOURCES, "高血压", "糖尿病");
		assertTags(service.queryDiseaseAndDiagnosisRecords("S1", "2024-01-01", "2024-01-31", "血压"), DISEASE_SOURCES, "A");
		assertTags(service.queryDiseaseAndDiagnosisRecords("S1", "", "", "糖尿"), DISEASE_SOURCES, "B");
		// A null name behaves like an empty one.
		assertTags(service.queryDiseaseAndDiagnosisRecords("S1", "2024-02-01", "2024-02-28", null), DISEASE_SOURCES, "B");
	}

	@Test
	public void costDetailsOutpatientAndInpatient() {
		// The two cost sources in reverse order; assertTags looks only at keys and tags, so the
		// order does not matter.
		String[][] costSources = { DRUG_SOURCES[5], DRUG_SOURCES[4] };
		seed("C1", costSources, "挂号费", "床位费");
		assertTags(service.queryCostDetailRecords("C1", "2024-01-01", "2024-01-31", "挂号"), costSources, "A");
		assertTags(service.queryCostDetailRecords("C1", "", "", "床位"), costSources, "B");
		// Only a start date is given: a February start with an empty end still drops January's
		// item.
		assertTags(service.queryCostDetailRecords("C1", "2024-02-01", "", ""), costSources, "B");
	}

	@Test
	public void personInsert() {
		// Two people in one collection; the lookup by N2 returns only Han Mei's body under
		// all_reocrdIndexXml.
		assertEquals("ok", service.insertPerson("N1", json("{\"name\":\"Li Lei\"}"), "person"));
		assertEquals("ok", service.insertPerson("N2", json("{\"name\":\"Han Mei\"}"), "person"));
		assertEquals(Arrays.asList("Han Mei"), values(service.queryListDocumentByCollectionNameParam("person",
				map("mpiid", "N2")), "all_reocrdIndexXml.name"));
	}

	@Test
	public void drugCatalogue() {
		// Three catalogue entries, two sharing a common-name prefix, with retail prices 5, 8 and 3
		// in the JSON body.
		for (String[] drug : new String[][] { { "阿莫西林胶囊", "5" }, { "阿莫西林片", "8" }, { "布洛芬", "3" } }) {
			assertEquals("ok", service.insertTbDrug(map("commonName", drug[0]), json("{\"retailPrice\":" + drug[1] + "}"), "tb_drug"));
		}
		// Page size 10 returns both entries with the prefix, in the order the assertion fixes: the
		// 8-priced tablet before the 5-priced capsule.
		Map<String, Object> all = service.findTbDrug(10, 1, "阿莫西林", "tb_drug");
		assertEquals(2, all.get("totalCount"));
		assertEquals(Arrays.asList("阿莫西林片", "阿莫西林胶囊"), values(records(all), "commonName"));
		// Page size 1, page 2 gives the second of the two, while totalCount still counts both.
		Map<String, Object> secondPage = service.findTbDrug(1, 2, "阿莫西林", "tb_drug");
		assertEquals(2, secondPage.get("totalCount"));
		assertEquals(Arrays.asList("阿莫西林胶囊"), values(records(secondPage), "commonName"));
	}

	@Test
	public void priceCatalogue() {
		service.insertTbItemPrice(map("classifyName", "检查", "priceCode", "P1", "itemName", "CT平扫"), json("{\"price\":300}"), "tb_price");
		service.insertTbItemPrice(map("classifyName", "检查", "priceCode", "P2", "itemName", "CT增强"), json("{\"price\":500}"), "tb_price");
		service.insertTbItemPrice(map("classifyName", "化验", "priceCode", "P3", "itemName", "血常规"), json("{\"price\":20}"), "tb_price");
		// The name filter ct matches CT despite case, giving two items under one classifyName;
		// page size 1, page 2 gives P2.
		Map<String, Object> ct = service.findTbItemPrice(1, 2, "检查", "", "ct", "tb_price");
		assertEquals(2, ct.get("totalCount"));
		assertEquals(Arrays.asList("P2"), values(records(ct), "priceCode"));
		// Selects by priceCode alone, with a null name, and reads P3's price 20 from the body.
		assertEquals(Arrays.asList(20), values(records(service.findTbItemPrice(10, 1, "", "P3", null, "tb_price")),
				"all_reocrdIndexXml.price"));
	}

	@Test
	public void diagnosisAndDepartmentOfAVisit() {
		// One record per visit for V1: an inpatient one with Z1 and an outpatient one with M1,
		// both under H1.
		service.insertDocumentByCollectionNameParamNew("recentRecords", map("mpiid", "V1", "record.inpatientNum", "Z1",
				"record.orgCode", "H1", "all_reocrdIndexXml", "住院诊断"));
		service.insertDocumentByCollectionNameParamNew("recentRecords", map("mpiid", "V1", "record.outpatientNum", "M1",
				"record.orgCode", "H1", "all_reocrdIndexXml", "门诊诊断"));
		// With both numbers given, only the inpatient record is expected.
		assertEquals(Arrays.asList("住院诊断"), values(cast(service.queryDiagnosisAndDept("V1", "M1", "Z1", "H1")), "all_reocrdIndexXml"));
		// An empty inpatient number falls back to the outpatient match.
		assertEquals(Arrays.asList("门诊诊断"), values(cast(service.queryDiagnosisAndDept("V1", "M1", "", "H1")), "all_reocrdIndexXml"));
		// A different orgCode matches neither record.
		assertEquals(0, service.queryDiagnosisAndDept("V1", "M1", null, "H2").size());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static List<Map<String, Object>> cast(List<DBObject> objects) {
		// A raw cast so values can read the DBObject results as maps; the list is neither copied
		// nor checked.
		return (List) objects;
	}

	@Test
	public void healthTreeIndexJson() {
		service.insertPerson("H1", json("{\"tree\":\"t1\"}"), "healthTree");
		service.insertPerson("H2", json("{\"tree\":\"t2\"}"), "healthTree");
		// Looks up by mpiid and expects H2's body under all_reocrdIndexXml, with _id removed.
		DBObject tree = service.queryHealthTreeIndexJson("H2", "healthTree");
		assertEquals("t2", ((Map<?, ?>) tree.get("all_reocrdIndexXml")).get("tree"));
		assertFalse(tree.containsField("_id"));
	}

	@Test
	public void insertResultsAndLookupsWithoutMatch() {
		// an orgCode without zyId stores nothing, yet answers "ok"; neither stores mpiid alone
		assertEquals("ok", service.insertProxyXml(headers("mpiid", "R1", "orgCode", "H1"), "<a/>", "results"));
		assertNull(service.findProxyXmlTree("R1", "results"));
		// mpiid alone, without orgCode, is stored and can be found by mpiid.
		assertEquals("ok", service.insertProxyXml(headers("mpiid", "R2"), "<b/>", "results"));
		assertEquals("<b/>", service.findProxyXmlTree("R2", "results").get("all_reocrdIndexXml"));
		assertNull(service.findProxyXml("H1", "Z9", "results"));
		assertNull(service.findProxyXmlOut("H1", "M9", "results"));
		// An empty collection name makes the outpatient insert answer with the failure text
		// instead of ok, and makes the generic insert return false.
		assertEquals("插入失败", service.insertProxyXmlOut(headers("mpiid", "R3"), "<c/>", ""));
		assertFalse(service.insertDocumentByCollectionNameParam("", map("mpiid", "R3", "all_reocrd", "x")));
		// With a collection name the same insert succeeds, leaving R4 with a string all_reocrd for
		// the push below.
		assertTrue(service.insertDocumentByCollectionNameParam("results", map("mpiid", "R4", "all_reocrd", "x")));
		// $push onto a value that is not an array is refused by the server
		assertFalse(service.updatePushDocumentByCollectionNameParam("results", map("mpiid", "R4", "all_reocrd.x", 1)));
	}

	@Test
	public void sortMapWithoutDescIsAscending() {
		for (int i = 1; i <= 3; i++) {
			// Here all_reocrd is the bare number i, and the query sorts on it directly.
			service.insertDocumentByCollectionNameParam("sorted", map("mpiid", "O" + i, "kind", "k", "all_reocrd", i));
		}
		// Lowercase desc is not read as descending: the expected order is ascending, O1, O2, O3.
		assertEquals(Arrays.asList("O1", "O2", "O3"), values(service.queryDocumentsByCollectionNameParam("sorted",
				map("kind", "k", "@sort", map("sortKey", "all_reocrd", "sortDirection", "desc"))), "mpiid"));
	}
}
