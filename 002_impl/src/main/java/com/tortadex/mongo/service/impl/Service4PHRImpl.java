/*
 * Reads and writes per-person health-record documents in MongoDB through an injected Spring
 * MongoTemplate, mostly keyed by the "mpiid" field. The insert methods wrap a JSON payload
 * together with a few key fields from a parameter map into a new document, print any exception and
 * return "ok" or "插入失败". The map-driven methods turn each map entry into an equality condition;
 * reserved keys ("@skip", "@limit", "@sort", or a record field name) are taken out for paging,
 * sorting or the update itself. The report queries build condition maps, pass them to
 * CriteriaUtil.createCriteria, run aggregation pipelines over fixed collections, and return either
 * one page with a total count or a map of result lists keyed by source. The only state besides the
 * template is a static insert counter.
 */
package com.tortadex.mongo.service.impl;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.mongodb.DBObject;
import com.tortadex.mongo.service.Service4PHR;
import com.tortadex.mongo.util.CriteriaUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import net.sf.json.JSON;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.bson.Document;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * 个人健康档案数据 Service 接口实现类
 */
public class Service4PHRImpl implements Service4PHR {

	// spring集成mongodb的工具
	@Resource
	private MongoTemplate mongoTemplate;

	private Logger log = Logger.getLogger(Service4PHRImpl.class);

	/**
	 * Static, so one counter is shared by every instance of this class in the JVM; insertPerson is
	 * its only writer and raises it once per successful insert, purely for the log line.
	 */
	private static int numb = 0;


	/**
	 * 根据 mpiid 查询 个人健康档案Mongo
	 * 
	 * @param mpiid
	 *            个人唯一索引（主键）
	 * @return 返回 个人健康档案Mongo
	 */
	@Override
	public DBObject queryPersonDocumentByMpiid(String mpiid) {
		// 查询条件 where mpiid= ****
		Criteria cri = Criteria.where("mpiid").is(mpiid);
		// 查询参数
		Query query = new Query(cri);
		// 指定排除哪些字段
		query.fields().exclude("_id");
		// 查询 并返回结果 ，结果存储在 DBOject 中，并对 DBOject 中进行Key Value 转化
		List<DBObject> list = mongoTemplate.find(query, DBObject.class, "elastic_test");
		// find returns every match, but only the first is kept. With no match the logged and
		// returned value is null. This method always reads the fixed collection "elastic_test",
		// while the other lookups take the collection name as an argument.
		DBObject document = null;
		// 判断是否有返回结果
		if (list != null && list.size() > 0) {
			document = list.get(0);
		}
		// 日志记录
		log.info("根据mpiid查询MongoDB中的elastic_test表，返回document：\n" + document);
		return document;
	}

	/**
	 * 保存 个人健康档案数据
	 * 
	 * @param mpiid
	 *            个人唯一索引（主键）
	 * @param jsonDoc
	 *            个人健康档案 JSON 对象
	 * @param collectionName
	 *            集合名称
	 */
	@Override
	public void insertPersonDocumentWithMpiid(String mpiid, JSON jsonDoc, String collectionName) {
		// 如果 mpiid 为空串（null）
		if (StringUtils.isEmpty(mpiid)) {
			// An empty or null mpiid is only reported: the exception is thrown and caught locally
			// to print a stack trace, then execution falls through and the document is still
			// inserted with that mpiid.
			log.warn("mpiid为空");
			try {
				throw new Exception("mpiid为空");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The stored document has two fields: "mpiid" and "all_record", which holds the whole JSON
		// payload. Other methods in this class read and write "all_reocrd" or "all_reocrdIndexXml"
		// instead, so documents written here carry a different field name.
		mongoTemplate.insert(new Document("mpiid", mpiid).append("all_record", jsonDoc), collectionName);
		log.info("将mpiid: " + mpiid + "的文档存入MongoDB的" + collectionName + ", 文档为document：\n" + jsonDoc);
	}

	/**
	 * 写入 xml 数据到 Mongo （导航树）
	 * 
	 */
	@Override
	public String insertProxyXml(Map<String, String> paraMap, String jsonDoc, String collectionName) {
		// Any exception from the insert is printed and turned into the "插入失败" return value, so
		// callers only see success or failure through the returned string.
		try {
			// 如果 zyId 非空
			if (paraMap.get("zyId") != null && !"".equals(paraMap.get("zyId"))) {
				// With a non-empty zyId the document carries mpiid, zyId, orgCode and the payload
				// under "all_reocrdIndexXml"; findProxyXml and findProxyXmlInHosJson later match
				// on the orgCode and zyId pair. Without zyId, a document with only mpiid and the
				// payload is inserted, and only when orgCode is also null or empty.
				mongoTemplate.insert(new Document("mpiid", paraMap.get("mpiid")).append("zyId", paraMap.get("zyId"))
						.append("orgCode", paraMap.get("orgCode")).append("all_reocrdIndexXml", jsonDoc),
						collectionName);
			} else if (paraMap.get("orgCode") == null || "".equals(paraMap.get("orgCode"))) {
				// 如果 orgCode 为空
				mongoTemplate.insert(
						new Document("mpiid", paraMap.get("mpiid")).append("all_reocrdIndexXml", jsonDoc),
						collectionName);
			}
			// This return is reached whenever no exception occurs, including the case where zyId
			// is empty but orgCode is set and neither branch inserts anything; the result is still
			// "ok".
			return "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "插入失败";

	}

	/**
	 * 写入 xml 数据到 Mongo （导航树）
	 * 
	 */
	@Override
	public String insertProxyXmlOut(Map<String, String> paraMap, String jsonDoc, String collectionName) {
		try {
			// Outpatient counterpart of insertProxyXml: mzId takes zyId's place, and it is
			// inserted with no emptiness checks, so missing map keys become null fields.
			// findProxyXmlOut and findProxyXmlOutHosJson read these documents back by orgCode and
			// mzId.
			mongoTemplate.insert(new Document("mpiid", paraMap.get("mpiid")).append("mzId", paraMap.get("mzId"))
					.append("orgCode", paraMap.get("orgCode")).append("all_reocrdIndexXml", jsonDoc),
					collectionName);
			return "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "插入失败";

	}

	/**
	 * 根据 orgCode 和 mzId 查询第一条记录
	 * 
	 * @param orgCode
	 * @param mzId
	 * @param collectionName
	 * @return result
	 */
	@Override
	public DBObject findProxyXmlOut(String orgCode, String mzId, String collectionName) {
		// 查询条件 where orgCode= ****
		Criteria cri = Criteria.where("orgCode").is(orgCode).andOperator(Criteria.where("mzId").is(mzId));
		// 查询参数
		Query query = new Query(cri);
		// 查询 并返回结果 ，结果存储在 DBOject 中，并对 DBOject 中进行Key Value 转化
		List<DBObject> list = mongoTemplate.find(query, DBObject.class, collectionName);
		// No match returns null. With several matches, only the first is returned. The $and
		// around mzId gives the same match as testing both fields directly.
		DBObject dbObject = list.isEmpty() ? null : list.get(0);
		return dbObject;
	}
	
	@Override
	public DBObject findProxyXml(String orgCode, String zyId, String collectionName) {
		// 查询条件 where orgCode= ****
		Criteria cri = Criteria.where("orgCode").is(orgCode).andOperator(Criteria.where("zyId").is(zyId));
		// 查询参数
		Query query = new Query(cri);
		// 查询 并返回结果 ，结果存储在 DBOject 中，并对 DBOject 中进行Key Value 转化
		List<DBObject> list = mongoTemplate.find(query, DBObject.class, collectionName);
		// Same rule as the outpatient lookup: an empty result returns null, and only the first
		// of several matches is returned.
		DBObject dbObject = list.isEmpty() ? null : list.get(0);
		return dbObject;
	}

	/**
	 * 查询 xml 数据 by Mongo
	 * 
	 */
	@Override
	public DBObject findProxyXmlTree(String mpiId, String collectionName) {
		// 查询条件 where mpiid= ****
		Criteria cri = Criteria.where("mpiid").is(mpiId);
		// 查询参数
		Query query = new Query(cri);
		// 查询 并返回结果 ，结果存储在 DBOject 中，并对 DBOject 中进行Key Value 转化
		List<DBObject> list = mongoTemplate.find(query, DBObject.class, collectionName);
		// An unknown mpiId returns null.
		DBObject dbObject = list.isEmpty() ? null : list.get(0);
		return dbObject;
	}

	/**
	 * 写入 xml 数据到 Mongo
	 */
	@Override
	public String insertProxyXmlAddJason(Map<String, String> paraMap, JSONObject jsonDoc,
			String collectionName) {
		try {
			// Documents carry mpiid, sourceId and the JSONObject payload; findProxyXmlHealth and
			// findProxyXmlHealthBson query them back by sourceId alone.
			mongoTemplate.insert(new Document("mpiid", paraMap.get("mpiid"))
				  	 .append("sourceId", paraMap.get("sourceId"))
					 .append("all_reocrdIndexXml", jsonDoc), collectionName);
			return "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "插入失败";

	}

	/**
	 * 查询 xml 数据 by Mongo
	 * 
	 */
	@Override
	public List<JSONObject> findProxyXmlHealth(String sourceId, String collectionName) {
		// 查询条件 where sourceId= ****
		Criteria cri = Criteria.where("sourceId").is(sourceId);
		// 查询参数
		Query query = new Query(cri);
		// 查询 并返回结果 ，结果存储在 JSONObject 中
		List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, collectionName);
		// Every document with this sourceId is returned, mapped onto JSONObject by the template,
		// and "_id" is not excluded here. No match gives an empty list, not null.
		return list;
	}

	/**
	 * <p>
	 * 名称：queryPersonDocumentByCollectionNameMpiid
	 * </p>
	 * <p>
	 * 描述：根据 mpiid 查询 个人健康档案 Mongo DBObject
	 * </p>
	 * <p>
	 * 类型：Document 前端使用 JSON 处理用 DBObject 后端使用Key，Value。
	 * </p>
	 * 
	 * @param collectionName
	 *            集合类型的名称
	 * @param jsjbglkId
	 *            健康家庭的ID
	 * @param mpiid
	 *            个人唯一索引
	 * @return Document
	 */
	@Override
	public Document queryPersonDocumentByCollectionNameMpiid(String collectionName, String mpiid, String jsjbglkId) {
		// 查询条件 where mpiid= ****
		Criteria cri = Criteria.where("mpiid").is(mpiid).andOperator(Criteria.where("HZGLKID").is(jsjbglkId));
		// 查询参数
		Query query = new Query(cri);
		// 指定排除哪些字段
		query.fields().exclude("_id");
		// 查询 并返回结果 ，结果存储在 DBOject 中，并对 DBOject 中进行Key Value 转化
		List<DBObject> list = mongoTemplate.find(query, DBObject.class, collectionName);
		// 存储 到 document
		Document document = null;
		// 判断是否有返回结果
		if (list != null && list.size() > 0) {
			// The DBObject is rendered to JSON text and parsed back into an org.bson.Document, so
			// the caller gets the Document type. Both mpiid and HZGLKID must match (the jsjbglkId
			// argument is compared with the HZGLKID field); only the first match is returned, and
			// null when there is none.
			document = Document.parse(list.get(0).toString());
		}
		// 日志记录
		log.info("根据mpiid查询MongoDB中的" + collectionName + "表，返回document：\n" + document);
		// 返回结果
		return document;
	}

	/**
	 * <p>
	 * 名称：queryDocumentByCollectionNameParam
	 * </p>
	 * <p>
	 * 描述：根据参数查询 个人健康档案 Mongo DBObject
	 * </p>
	 * <p>
	 * 类型：Document 前端使用 JSON 处理用 DBObject 后端使用Key，Value。
	 * </p>
	 * 
	 * @param collectionName
	 *            集合类型的名称
	 * @param param
	 *            对应后台Query的Criteria
	 * @return Document
	 */
	@Override
	public Document queryDocumentByCollectionNameParam(String collectionName, Map<String, Object> param) {
		// 指定查询方法
		Query query = null;
		// A null map gives an unfiltered query, so the method returns whichever document the
		// collection yields first.
		if (param == null) {
			query = new Query();
		} else {
			// 查询条件
			Criteria cri = null;
			List<Criteria> criterias = new ArrayList<Criteria>();
			// i marks whether the base criteria has been set. The first entry the map yields
			// becomes the base condition; every later entry is added to a list that is then joined
			// under one $and. The HashMap iteration order decides which key ends up as the base,
			// but the matching documents are the same either way.
			int i = 0;
			// Map 集合存储查询参数
			for (Entry<String, Object> entry : param.entrySet()) {
				// first param
				if (i == 0) {
					cri = Criteria.where(entry.getKey()).is(entry.getValue());
					i++;
					continue;
				}
				// else param search
				Criteria paramone = Criteria.where(entry.getKey()).is(entry.getValue());
				criterias.add(paramone);
			}
			if (criterias.size() > 0) {
				// The returned criteria is not kept: the $and clause is registered on cri itself.
				// For the map {a:1, b:2, c:3} the filter becomes a=1 plus $and:[{b:2},{c:3}], with
				// a meaning whichever key came first.
				cri.andOperator(criterias);
			}
			// 查询参数
			query = new Query(cri);
		}
		// 指定排除哪些字段
		query.fields().exclude("_id");
		// 查询 并返回结果 ，结果存储在 DBOject 中
		List<DBObject> list = mongoTemplate.find(query, DBObject.class, collectionName);
		// 存储 到 document
		Document document = null;
		// 判断是否有返回结果
		if (list != null && list.size() > 0) {
			// The loop stops after the first element, so only one document is returned; the "_id"
			// field is already excluded by the projection.
			for (DBObject dbObject : list) {
				// 得到返回结果
				document = Document.parse(dbObject.toString());
				break;
			}
		}
		// 日志记录
		log.info("根据" + param + "查询MongoDB中的" + collectionName + "表，返回document：\n" + document);
		// 返回结果
		return document;
	}

	/**
	 * <p>
	 * 名称：queryListDocumentByCollectionNameParam
	 * </p>
	 *
	 * <p>
	 * 描述：根据参数查询 个人健康档案 Mongo DBObject : 具有分页功能
	 * </p>
	 * 
	 * <p>
	 * 类型：Document 前端使用 JSON 处理用 DBObject 后端使用Key，Value。
	 * </p>
	 * 
	 * @param collectionName
	 * @param param
	 * @return List<Document>
	 */
	@Override
	public List<Document> queryListDocumentByCollectionNameParam(String collectionName, Map<String, Object> param) {
		// 指定查询方法
		Query query = null;
		// Same map convention as the single-document query, plus the reserved keys "@skip" and
		// "@limit", which are left out of the filter and used for paging.
		if (param == null) {
			query = new Query();
		} else {
			// 查询条件
			Criteria cri = null;
			// Each entry after the first wraps everything built so far in a new two-element $and.
			// Keys a, b, c yield $and:[$and:[{a},{b}],{c}], which matches the same documents as a
			// flat list of the three.
			int i = 0;
			// Map 集合存储查询参数
			for (Entry<String, Object> entry : param.entrySet()) {
				// 为分页查询　设置的默认key值
				if ("@limit".equals(entry.getKey()) || "@skip".equals(entry.getKey())) {
					continue;
				} // end
					// first param
				if (i == 0) {
					cri = Criteria.where(entry.getKey()).is(entry.getValue());
					i++;
					continue;
				}
				// else param search
				Criteria paramone = Criteria.where(entry.getKey()).is(entry.getValue());
				cri = new Criteria().andOperator(cri, paramone);
			}
			// 查询参数
			query = new Query(cri);
			// 具有分页功能。
			if (param.get("@skip") != null) {
				// The values are unboxed through an (int) cast, so "@skip" and "@limit" must hold
				// Integer objects; a Long or a String here throws ClassCastException. For example,
				// @skip=20 and @limit=10 return the 21st to 30th matching documents in the
				// collection's natural order, because no sort is applied.
				query.skip((int)param.get("@skip"));
			}
			if (param.get("@limit") != null) {
				query.limit((int)param.get("@limit"));
			}

		}
		
		// 指定排除哪些字段
		query.fields().exclude("_id");
		// 查询 并返回结果 ，结果存储在 DBOject 中
		List<DBObject> list = mongoTemplate.find(query, DBObject.class, collectionName);
		// 存储 到 document
		Document document = null;
		// Every match is converted and collected in find order. The log line shows only the last
		// converted document, and null when nothing matched; the returned list is empty rather
		// than null.
		List<Document> documents = new ArrayList<Document>();
		// 判断是否有返回结果
		if (list != null && list.size() > 0) {
			for (DBObject dbObject : list) {
				// 得到返回结果
				document = Document.parse(dbObject.toString());
				documents.add(document);
			}
		}
		// 日志记录
		log.info("根据" + param + "查询MongoDB中的" + collectionName + "表，返回document：\n" + document);
		// 返回结果
		return documents;
	}

	/**
	 * <p>
	 * 名称：insertDocumentByCollectionNameParam
	 * </p>
	 * <p>
	 * 描述：根据参数插入或更新 个人健康档案 Mongo DBObject
	 * </p>
	 * <p>
	 * 类型：Document 前端使用 JSON 处理用 DBObject 后端使用Key，Value。
	 * </p>
	 * 
	 * @param collectionName
	 * @param param
	 *            Map<String,Object> 其中的主键不是 UUID 必须使用 all_reocrd 更新where 写法多个纬度
	 * @return boolean
	 */
	@Override
	public boolean insertDocumentByCollectionNameParam(String collectionName, Map<String, Object> param) {
		// 指定查询方法
		Query query = null;
		// Builds the filter from every key except "all_reocrd", whose value is the content that is
		// written. The first qualifying key starts the criteria and each later one wraps it in a
		// new $and. If "all_reocrd" comes first in the iteration, i stays 0 and the next key
		// becomes the base.
		if (param == null) {
			query = new Query();
		} else {
			// and cri
			Criteria cri = null;
			int i = 0;
			// Map 集合存储查询参数
			for (Entry<String, Object> entry : param.entrySet()) {
				// first param
				if (i == 0 && !"all_reocrd".equals(entry.getKey())) {
					cri = Criteria.where(entry.getKey()).is(entry.getValue());
					i++;
					continue;
				}
				// else param search
				if (i >= 0 && !"all_reocrd".equals(entry.getKey())) {
					Criteria paramone = Criteria.where(entry.getKey()).is(entry.getValue());
					cri = new Criteria().andOperator(cri, paramone);
				}
			}
			// 查询参数
			query = new Query(cri);
		}
		// update 的内容
		Update update = Update.update("all_reocrd", param == null ? null : param.get("all_reocrd"));
		// 更新 : mongotemplate 的插入更新操作规定：第一个参数是筛选条件，第二个参数是需要更新或插入的 新内容Update
		try {
			// upsert applies $set of "all_reocrd" to the first document matching the filter. When
			// none matches, MongoDB inserts a new document built from the filter's equality fields
			// plus "all_reocrd". Example: {mpiid: "m1", all_reocrd: {...}} with no match creates
			// {mpiid: "m1", all_reocrd: {...}}. Only a thrown exception yields false.
			mongoTemplate.upsert(query, update, collectionName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// 日志记录
		log.info("根据" + param + "插入或更新MongoDB中的" + collectionName + "表，返回成功(true) 或 失败(false)");
		// 只要代码不异常就返回成功的 true flag
		return true;
	}

	/**
	 * <p>
	 * 名称：updatePushDocumentByCollectionNameParam
	 * </p>
	 * <p>
	 * 描述：根据参数插入或更新 个人健康档案 Mongo DBObject
	 * </p>
	 * <p>
	 * 类型：Document 前端使用 JSON 处理用 DBObject 后端使用Key，Value。
	 * </p>
	 * 
	 * @param collectionName  表名称
	 * @param param
	 *            Map<String,Object> 其中的主键不是 UUID 必须使用 all_reocrd 更新where 写法多个纬度
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean updatePushDocumentByCollectionNameParam(String collectionName, Map<String, Object> param) {

		// 指定更新方法
		Update update = new Update();
		// 指定查询方法
		Query query = null;
		// Splits the map by key prefix: keys beginning with "all_reocrd." are dotted paths into
		// the record and become $push operations that append their values to those arrays; every
		// other key is an equality condition in the filter, chained with nested $and as in the
		// other builders.
		if (param == null) {
			query = new Query();
		} else {
			// and cri
			Criteria cri = null;
			// 判断
			int i = 0;
			// Map 集合存储查询参数
			for (Entry<String, Object> entry : param.entrySet()) {
				// first param
				if (i == 0 && !entry.getKey().startsWith("all_reocrd.")) {
					cri = Criteria.where(entry.getKey()).is(entry.getValue());
					i++;
				} else if (i >= 0 && !entry.getKey().startsWith("all_reocrd.")) {
					// else param search
					Criteria paramone = Criteria.where(entry.getKey()).is(entry.getValue());
					cri = new Criteria().andOperator(cri, paramone);
				}
				// 将参数放入 更新列表中
				if (entry.getKey().startsWith("all_reocrd.")) {
					// A key such as "all_reocrd.X" with value v appends v to the array at that
					// path in the matched document. On an upsert with no match, MongoDB creates
					// the document from the filter equalities and starts each pushed path as a
					// one-element array.
					update.push(entry.getKey(), entry.getValue());
				}
			}
			// 查询参数
			query = new Query(cri);
		}
		try {
			// Exceptions from MongoDB, for example pushing onto a field that exists but is not an
			// array, are printed and reported as false.
			mongoTemplate.upsert(query, update, collectionName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// 日志记录
		log.info("根据" + param.toString() + "插入或更新MongoDB中的" + collectionName + "表，返回成功(true) 或 失败(false)");
		// 只要代码不异常就返回成功的 true flag
		return true;
	}

	/**
	 * <p>
	 * 名称：updateSetDocumentByCollectionNameParam
	 * </p>
	 * <p>
	 * 描述：根据参数插入或更新 个人健康档案 Mongo DBObject
	 * </p>
	 * <p>
	 * 类型：Document 前端使用 JSON 处理用 DBObject 后端使用Key，Value。
	 * </p>
	 * 
	 * <p>
	 * 注意：当前Set只是实现了替换功能，只支持数组赢对象的替换。
	 * </p>
	 * 
	 * @param collectionName  表名称
	 * @param param
	 *            Map<String,Object> 其中的主键不是 UUID 必须使用 all_reocrd 更新where 写法多个纬度
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean updateSetDocumentByCollectionNameParam(String collectionName, Map<String, Object> param) {
		// 指定更新方法
		Update update = new Update();
		// 指定查询方法
		Query query = null;
		// and cri
		List<Criteria> criterias = new ArrayList<Criteria>();
		// Keys ending in ".$" are positional update paths and go into $set; the rest become
		// equality conditions, the first as the base and the others collected for a single $and.
		// MongoDB's positional "$" updates the first array element matched by the query, so the
		// filter must include a condition on that same array for the set to take effect.
		if (param == null) {
			query = new Query();
		} else {
			// and cri
			Criteria cri = null;
			// 判断
			int i = 0;
			// Map 集合存储查询参数
			for (Entry<String, Object> entry : param.entrySet()) {
				// first param
				if (i == 0 && !entry.getKey().endsWith(".$")) {
					cri = Criteria.where(entry.getKey()).is(entry.getValue());
					i++;
				} else if (i >= 0 && !entry.getKey().endsWith(".$")) {
					// else param search
					Criteria paramone = Criteria.where(entry.getKey()).is(entry.getValue());
					criterias.add(paramone);
				}
				// 将参数放入 更新列表中
				if (entry.getKey().endsWith(".$")) {
					update.set(entry.getKey(), entry.getValue());
				}
			}
			if (criterias.size() > 0) {
				// As in queryDocumentByCollectionNameParam, the $and clause is registered on cri
				// itself, so the discarded return value loses nothing.
				cri.andOperator(criterias);
			}
			// 查询参数
			query = new Query(cri);
		}
		try {
			// Upsert with a positional "$" path and no matching document makes MongoDB reject the
			// operation, because it cannot resolve the position; that failure is caught here and
			// reported as false.
			mongoTemplate.upsert(query, update, collectionName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// 日志记录
		log.info("根据" + param.toString() + "插入或更新MongoDB中的" + collectionName + "表，返回成功(true) 或 失败(false)");
		// 只要代码不异常就返回成功的 true flag
		return true;
	}

	@Override
	public List<Document> findProxyXmlHealthBson(String sourceId, String collectionName) {
		// 查询条件 where sourceId= ****
		Criteria cri = Criteria.where("sourceId").is(sourceId);
		// 查询参数
		Query query = new Query(cri);
		// 查询 并返回结果 ，结果存储在 DBOject 中，并对 DBOject 中进行Key Value 转化
		List<DBObject> list = mongoTemplate.find(query, DBObject.class, collectionName);
		// Unlike findProxyXmlHealth, results are converted to org.bson.Document through their JSON
		// text, and "_id" is kept. No match gives an empty list; the log text mentions mpiid
		// although the filter is on sourceId.
		List<Document> document = new ArrayList<Document>();
		for (DBObject s : list) {
			document.add(Document.parse(s.toString()));
		}
		// 日志记录
		log.info("根据mpiid查询MongoDB中的" + collectionName + "表，返回document：\n" + document);
		return document;
	}

	/**
	 * <ul>
	 * <li>描述：检查报告单查询列表</li>
	 * </ul>
	 *
	 * @param mpiid
	 * @param orgCode
	 * @param startTime
	 *            开始时间
	 * @param endTime
	 *            截止时间
	 * @param studyMethod
	 *            检查项目
	 * @param conclusion
	 *            检查结果摘要
	 * @param name
	 *            检查的所见所查
	 * @param limit
	 *            分页显示条数
	 * @param pageNum
	 *            当前页码（从一开始）
	 * @return Map<String,Object>
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Map<String, Object> queryExamRecords(String mpiid, String orgCode, String startTime, String endTime,
			String studyMethod, String conclusion, String name, int limit, int pageNum) {
		// 返回数据处理
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// Returns one page of exam entries plus a total count. Each non-empty argument adds a
		// condition: equality for mpiid and orgCode, lower and upper bounds on studyDate, and
		// case-insensitive substring matches for conclusion, name and studyMethod.
		List<Document> documentList = new ArrayList<Document>();
		int totalCount = 0;
		// 获取简单查询条件
		Map<String, Object> eqMap = new HashMap<String, Object>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap.put("mpiid", mpiid);
		}
		if (StringUtils.isNotEmpty(orgCode)) {
			eqMap.put("all_reocrd.InhostExam.@orgCode", orgCode);
		}
		// 获取复杂查询条件
		Map<String, Object> gteMap = new HashMap<String, Object>();
		// The bounds are passed as strings, so in MongoDB they compare against string dates
		// lexicographically. Stored values and bounds must share one fixed-width format for the
		// range to behave like a date range.
		if (StringUtils.isNotEmpty(startTime)) {
			gteMap.put("all_reocrd.InhostExam.studyDate", startTime);
		}
		Map<String, Object> lteMap = new HashMap<String, Object>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap.put("all_reocrd.InhostExam.studyDate", endTime);
		}
		// 获取模糊查询条件
		Map<String, Pattern> regexMap = new HashMap<String, Pattern>();
		if (StringUtils.isNotEmpty(conclusion)) {
			// Pattern.quote makes the user text literal inside "^.*….*$", so the pattern is a
			// case-insensitive contains test. "ct" matches "Chest CT scan", and characters such as
			// "." or "(" in the input match only themselves.
			regexMap.put("all_reocrd.InhostExam.conclusion",
					Pattern.compile("^.*" + Pattern.quote(conclusion) + ".*$", Pattern.CASE_INSENSITIVE));
		}
		if (StringUtils.isNotEmpty(name)) {
			regexMap.put("all_reocrd.InhostExam.name", Pattern.compile("^.*" + Pattern.quote(name) + ".*$", Pattern.CASE_INSENSITIVE));
		}
		// 判断查询条件
		if (StringUtils.isNotEmpty(studyMethod)) {
			regexMap.put("all_reocrd.InhostExam.studyMethod",
					Pattern.compile("^.*" + Pattern.quote(studyMethod) + ".*$", Pattern.CASE_INSENSITIVE));
		}
		// 获取 Criteria 对象
		Criteria criteria = CriteriaUtil.createCriteria(null, null, eqMap, gteMap, lteMap, regexMap, null, null, null,
				null, null);
		// 获取 aggregation 对象
		Aggregation aggregation = Aggregation.newAggregation(Aggregation.unwind("all_reocrd.InhostExam"),
				Aggregation.match(criteria),
				Aggregation.sort(Direction.DESC, "all_reocrd.InhostExam.studyDate"), // 降序
				Aggregation.skip((pageNum - 1) * limit), // 跳过
				Aggregation.limit(limit), // 限制记录数
				Aggregation.project("all_reocrd.InhostExam").andExclude("_id"));
		// The pipeline unwinds InhostExam first, so each array entry becomes its own result and
		// the match tests each entry separately. It then sorts by studyDate descending before
		// skipping and limiting, so pages come from the sorted sequence. With pageNum 3 and limit
		// 10, (3-1)*10 = 20 entries are skipped and entries 21 to 30 are returned.
		AggregationResults<DBObject> result = mongoTemplate.aggregate(aggregation, "elastic_host_exam",
				DBObject.class);
		Iterator<DBObject> cursor = result.iterator();
		while (cursor.hasNext()) {
			DBObject obj = cursor.next();
			documentList.add(Document.parse(obj.toString()));
		}
		// 统计总数
		Aggregation aggregation_count = Aggregation.newAggregation(Aggregation.unwind("all_reocrd.InhostExam"),
				Aggregation.match(criteria), Aggregation.project("all_reocrd.InhostExam").andExclude("_id"));
		// The count pipeline repeats the unwind and match without sort, skip or limit. totalCount
		// is therefore the number of matching exam entries, not parent documents, and it is found
		// by loading every matching entry and taking the list size.
		AggregationResults<DBObject> result_count = mongoTemplate.aggregate(aggregation_count, "elastic_host_exam",
				DBObject.class);
		totalCount = result_count.getMappedResults() != null ? result_count.getMappedResults().size() : 0;
		resultMap.put("totalCount", totalCount);
		resultMap.put("records", documentList);
		// 返回数据
		return resultMap;
	}

	/**
	 * <ul>
	 * <li>描述：实验室检查报告单查询列表</li>
	 * </ul>
	 *
	 * @param mpiid
	 * @param orgCode
	 * @param startTime
	 *            开始时间
	 * @param endTime
	 *            截止时间
	 * @param inspectCategoryName
	 *            检查类别名称
	 * @param name
	 *            检查标准名称
	 * @param clinicalDiagnosis
	 *            检查报告医嘱
	 * @param inspectItemName
	 *            检验项目名称
	 * @param limit
	 *            分页显示条数
	 * @param pageNum
	 *            当前页码（从一开始）
	 * @return Map<String,Object>
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public Map<String, Object> queryInspectRecords(String mpiid, String orgCode, String startTime, String endTime,
			String inspectCategoryName, String name, String clinicalDiagnosis, String inspectItemName, int limit,
			int pageNum) {
		// 返回数据处理
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// Same paging shape as queryExamRecords, over the InHostInspect array of
		// "elastic_host_inspect", with inspectTime as both the range and the sort field.
		List<Document> documentList = new ArrayList<Document>();
		int totalCount = 0;
		// 获取简单查询条件
		Map<String, Object> eqMap = new HashMap<String, Object>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap.put("mpiid", mpiid);
		}
		if (StringUtils.isNotEmpty(orgCode)) {
			eqMap.put("all_reocrd.InHostInspect.@orgCode", orgCode);
		}
		// 获取复杂查询条件
		Map<String, Object> gteMap = new HashMap<String, Object>();
		if (StringUtils.isNotEmpty(startTime)) {
			gteMap.put("all_reocrd.InHostInspect.inspectTime", startTime);
		}
		Map<String, Object> lteMap = new HashMap<String, Object>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap.put("all_reocrd.InHostInspect.inspectTime", endTime);
		}
		// 获取模糊查询条件
		Map<String, Pattern> regexMap = new HashMap<String, Pattern>();
		if (StringUtils.isNotEmpty(inspectCategoryName)) {
			regexMap.put("all_reocrd.InHostInspect.inspectCategoryName",
					Pattern.compile("^.*" + Pattern.quote(inspectCategoryName) + ".*$", Pattern.CASE_INSENSITIVE));
		}
		if (StringUtils.isNotEmpty(name)) {
			regexMap.put("all_reocrd.InHostInspect.name", Pattern.compile("^.*" + Pattern.quote(name) + ".*$", Pattern.CASE_INSENSITIVE));
		}
		// 判断查询条件
		if (StringUtils.isNotEmpty(clinicalDiagnosis)) {
			regexMap.put("all_reocrd.InHostInspect.clinicalDiagnosis",
					Pattern.compile("^.*" + Pattern.quote(clinicalDiagnosis) + ".*$", Pattern.CASE_INSENSITIVE));
		}
		// 获取嵌套查询条件
		Map<String, List<Map<String, Object>>> nestArrayMap = new HashMap<String, List<Map<String, Object>>>();
		// A nested condition is described as a map with "operator", "childNodeName" and "value",
		// listed under the path of the array it applies to. Here the only one is a regex on
		// inspectItemName inside InspectItem.
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		if (StringUtils.isNotEmpty(inspectItemName)) {
			// 封装参数
			Map<String, Object> inspectItemMap = new HashMap<String, Object>();
			inspectItemMap.put("operator", "regex");
			inspectItemMap.put("childNodeName", "inspectItemName");
			Pattern pattern = Pattern.compile("^.*" + Pattern.quote(inspectItemName) + ".*$", Pattern.CASE_INSENSITIVE);
			inspectItemMap.put("value", pattern);
			mapList.add(inspectItemMap);
		}
		// mapList is never null at this point; the size check keeps the nested map empty when no
		// item name was given, so no nested-array condition is passed on.
		if (mapList != null && mapList.size() > 0) {
			nestArrayMap.put("all_reocrd.InHostInspect.InHostInspectItemList.InspectItem", mapList);
		}
		// 获取 Criteria 对象
		Criteria criteria = CriteriaUtil.createCriteria(null, null, eqMap, gteMap, lteMap, regexMap, null, null,
				nestArrayMap, null, null);
		// 获取 aggregation 对象
		Aggregation aggregation = Aggregation.newAggregation(Aggregation.unwind("all_reocrd.InHostInspect"),
				Aggregation.match(criteria),
				Aggregation.sort(Direction.DESC, "all_reocrd.InHostInspect.inspectTime"), // 降序
				Aggregation.skip((pageNum - 1) * limit), // 跳过
				Aggregation.limit(limit), // 限制记录数
				Aggregation.project("all_reocrd.InHostInspect").andExclude("_id"));
		// The criteria mixes conditions on the unwound InHostInspect entry with the nested item
		// condition, and all of it is applied after the unwind, per entry. Skip is
		// (pageNum-1)*limit, so pageNum counts from 1.
		AggregationResults<DBObject> result = mongoTemplate.aggregate(aggregation, "elastic_host_inspect",
				DBObject.class);
		Iterator<DBObject> cursor = result.iterator();
		while (cursor.hasNext()) {
			DBObject obj = cursor.next();
			documentList.add(Document.parse(obj.toString()));
		}
		// 统计总数
		Aggregation aggregation_count = Aggregation.newAggregation(Aggregation.unwind("all_reocrd.InHostInspect"),
				Aggregation.match(criteria), Aggregation.project("all_reocrd.InHostInspect").andExclude("_id"));
		AggregationResults<DBObject> result_count = mongoTemplate.aggregate(aggregation_count, "elastic_host_inspect",
				DBObject.class);
		// totalCount counts matching unwound inspect entries, without paging, so callers can
		// compute the page count, for example 45 entries at limit 10 gives 5 pages.
		totalCount = result_count.getMappedResults() != null ? result_count.getMappedResults().size() : 0;
		resultMap.put("totalCount", totalCount);
		resultMap.put("records", documentList);
		// 返回数据
		return resultMap;

	}

	/**
	 * <ul>
	 * <li>描述：用药情况列表查询</li>
	 * </ul>
	 *
	 * @param mpiid
	 * @param startTime
	 *            开始时间
	 * @param endTime
	 *            截止时间
	 * @param drugName
	 *            药品名称
	 * @return Map<String,List<Document>>
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public Map<String, List<Document>> queryDrugRecords(String mpiid, String startTime, String endTime,
			String drugName) {
		// 返回结果集合
		Map<String, List<Document>> resultMap = new HashMap<String, List<Document>>();
		// Queries seven sources one after another and puts each result list into resultMap under
		// its own key: HealthExamination, heavypsychiatricvisit, Recipe, order, inHosCost,
		// outHosCost and opEmr. documentList, obj and document are reused by every section;
		// documentList is replaced with a new list before each fill, so earlier results stay
		// intact in the map.
		List<Document> documentList = null;
		DBObject obj = null;
		Document document = null;
		// 获取健康体检 PersonelInfoList 查询条件
		Map<String, Object> eqMap_HealthExamination = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_HealthExamination.put("mpiid", mpiid);
		}
		Map<String, Object> gteMap_HealthExamination = new HashMap<>();
		if (StringUtils.isNotEmpty(startTime)) {
			// Health exam documents keep their date under "all_reocrdIndexXml.checkDate", so
			// startTime and endTime bound that field, as strings.
			gteMap_HealthExamination.put("all_reocrdIndexXml.checkDate", startTime);
		}
		Map<String, Object> lteMap_HealthExamination = new HashMap<>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap_HealthExamination.put("all_reocrdIndexXml.checkDate", endTime);
		}
		// nest doc
		Map<String, List<Map<String, Object>>> nestArrayMap_HealthExamination = new HashMap<>();
		List<Map<String, Object>> mapList_HealthExamination = new ArrayList<Map<String, Object>>();
		if (StringUtils.isNotEmpty(drugName)) {
			Map<String, Object> drugMap = new HashMap<>();
			// The drug name is tested against the drugName field of HealthExamDrug entries using
			// the same quoted, case-insensitive contains pattern used elsewhere.
			drugMap.put("operator", "regex");
			drugMap.put("childNodeName", "drugName");
			drugMap.put("value", Pattern.compile("^.*" + Pattern.quote(drugName) + ".*$", Pattern.CASE_INSENSITIVE));
			mapList_HealthExamination.add(drugMap);
		}
		// 判断是否存在 nest doc fields
		if (mapList_HealthExamination.size() > 0) {
			nestArrayMap_HealthExamination.put("all_reocrdIndexXml.HealthExamDrugList.HealthExamDrug",
					mapList_HealthExamination);
		}
		// 构建查询条件
		Criteria criteria_HealthExamination = CriteriaUtil.createCriteria(null, null, eqMap_HealthExamination,
				gteMap_HealthExamination, lteMap_HealthExamination, null, null, null, nestArrayMap_HealthExamination,
				null, null);
		// 获取 PersonelInfoList aggregation 对象
		Aggregation aggregation_HealthExamination = Aggregation.newAggregation(Aggregation.match(criteria_HealthExamination),
				Aggregation.sort(Direction.DESC, "all_reocrdIndexXml.checkDate") // 降序
		);
		// This section has no unwind, so whole health-exam documents are returned, sorted by
		// checkDate descending and not paged.
		AggregationResults<DBObject> result_HealthExamination = mongoTemplate.aggregate(aggregation_HealthExamination,
				"mongoDb_TH_HealthExaminationPersonelInfoList", DBObject.class);
		Iterator<DBObject> iterator_HealthExamination = result_HealthExamination.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_HealthExamination.hasNext()) {
			obj = iterator_HealthExamination.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("HealthExamination", documentList);
		// 获取严重精神疾病管理记录 HeavyPsychiatricVisitList 查询条件
		Map<String, Object> eqMap_heavypsychiatricvisit = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_heavypsychiatricvisit.put("mpiid", mpiid);
		}
		Map<String, Object> gteMap_heavypsychiatricvisit = new HashMap<>();
		if (StringUtils.isNotEmpty(startTime)) {
			gteMap_heavypsychiatricvisit.put("all_reocrd.MadmenManagingCard.SFRQ", startTime);
		}
		Map<String, Object> lteMap_heavypsychiatricvisit = new HashMap<>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap_heavypsychiatricvisit.put("all_reocrd.MadmenManagingCard.SFRQ", endTime);
		}
		// nest doc
		Map<String, List<Map<String, Object>>> nestArrayMapOr_heavypsychiatricvisit = new HashMap<>();
		List<Map<String, Object>> mapList_heavypsychiatricvisit = new ArrayList<Map<String, Object>>();
		// For psychiatric visits two nested conditions are built from the same drug name, one on
		// YWMC and one on ZYLBMC, both as case-insensitive contains tests.
		if (StringUtils.isNotEmpty(drugName)) {
			Map<String, Object> drugMap = new HashMap<>();
			drugMap.put("operator", "regex");
			drugMap.put("childNodeName", "YWMC");
			drugMap.put("value", Pattern.compile("^.*" + Pattern.quote(drugName) + ".*$", Pattern.CASE_INSENSITIVE));
			mapList_heavypsychiatricvisit.add(drugMap);
			drugMap = new HashMap<>();
			drugMap.put("operator", "regex");
			drugMap.put("childNodeName", "ZYLBMC");
			drugMap.put("value", Pattern.compile("^.*" + Pattern.quote(drugName) + ".*$", Pattern.CASE_INSENSITIVE));
			mapList_heavypsychiatricvisit.add(drugMap);
		}
		// 判断是否存在 nest doc fields
		if (mapList_heavypsychiatricvisit.size() > 0) {
			// This nested map is passed to createCriteria in the last argument slot, not the ninth
			// slot the other sections use, so it goes through a different branch of CriteriaUtil
			// than the other nested maps.
			nestArrayMapOr_heavypsychiatricvisit
					.put("all_reocrd.MadmenManagingCard.HeavyPsychiatricVisitDrugList.HeavyPsychiatricDiag", mapList_heavypsychiatricvisit);
		}
		// 构建查询条件
		Criteria criteria_heavypsychiatricvisit = CriteriaUtil.createCriteria(null, null,
				eqMap_heavypsychiatricvisit, gteMap_heavypsychiatricvisit, lteMap_heavypsychiatricvisit, null, null, null,
				null, null, nestArrayMapOr_heavypsychiatricvisit);
		// 获取 HeavyPsychiatricVisitList aggregation 对象
		Aggregation aggregation_heavypsychiatricvisit = Aggregation.newAggregation(Aggregation.unwind("all_reocrd.MadmenManagingCard"),
				Aggregation.match(criteria_heavypsychiatricvisit),
				Aggregation.sort(Direction.DESC, "all_reocrd.MadmenManagingCard.SFRQ") // 降序
		);
		// MadmenManagingCard is unwound before matching, so each card entry is matched on its own
		// SFRQ bounds and drug lists, and returned as a separate result sorted by SFRQ descending.
		AggregationResults<DBObject> result_heavypsychiatricvisit = mongoTemplate.aggregate(
				aggregation_heavypsychiatricvisit, "elastic_healthrecords_heavypsychiatricvisit", DBObject.class);
		Iterator<DBObject> iterator_heavypsychiatricvisit = result_heavypsychiatricvisit.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_heavypsychiatricvisit.hasNext()) {
			obj = iterator_heavypsychiatricvisit.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("heavypsychiatricvisit", documentList);
		// 获取门诊记录 OpRecipe 查询条件
		Map<String, Object> eqMap_Recipe = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_Recipe.put("mpiid", mpiid);
		}
		Map<String, Object> gteMap_Recipe = new HashMap<>();
		if (StringUtils.isNotEmpty(startTime)) {
			// Outpatient prescriptions are bounded on prescriptionDate inside the OpRecipe entry,
			// which the pipeline below unwinds before matching.
			gteMap_Recipe.put("all_reocrd.OpRecipe.prescriptionDate", startTime);
		}
		Map<String, Object> lteMap_Recipe = new HashMap<>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap_Recipe.put("all_reocrd.OpRecipe.prescriptionDate", endTime);
		}
		// nest doc
		Map<String, List<Map<String, Object>>> nestArrayMap_Recipe = new HashMap<>();
		List<Map<String, Object>> mapList_Recipe = new ArrayList<Map<String, Object>>();
		if (StringUtils.isNotEmpty(drugName)) {
			Map<String, Object> drugMap = new HashMap<>();
			drugMap.put("operator", "regex");
			drugMap.put("childNodeName", "itemName");
			drugMap.put("value", Pattern.compile("^.*" + Pattern.quote(drugName) + ".*$", Pattern.CASE_INSENSITIVE));
			mapList_Recipe.add(drugMap);
		}
		// 判断是否存在 nest doc fields
		if (mapList_Recipe.size() > 0) {
			nestArrayMap_Recipe.put("all_reocrd.OpRecipe.OpRecipeItemList.OpRecipeItem", mapList_Recipe);
		}
		// 构建查询条件
		Criteria criteria_Recipe = CriteriaUtil.createCriteria(null, null, eqMap_Recipe,
				gteMap_Recipe, lteMap_Recipe, null, null, null, nestArrayMap_Recipe, null, null);
		// 获取 Recipe aggregation 对象
		Aggregation aggregation_Recipe = Aggregation.newAggregation(Aggregation.unwind("all_reocrd.OpRecipe"),
				Aggregation.match(criteria_Recipe),
				Aggregation.sort(Direction.DESC, "all_reocrd.OpRecipe.prescriptionDate") // 降序
		);
		// Results are OpRecipe entries matching mpiid, the date range and, if a drug name is
		// given, an itemName match inside OpRecipeItem, sorted newest first.
		AggregationResults<DBObject> result_Recipe = mongoTemplate.aggregate(
				aggregation_Recipe, "elastic_outpatient_department_Recipe", DBObject.class);
		Iterator<DBObject> iterator_Recipe = result_Recipe.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_Recipe.hasNext()) {
			obj = iterator_Recipe.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("Recipe", documentList);
		// 获取医嘱 InHOspitalorder 查询条件
		Map<String, Object> eqMap_order = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_order.put("mpiid", mpiid);
		}
		// nest doc 
		Map<String, List<Map<String, Object>>> nestArrayMap_order = new HashMap<>();
		List<Map<String, Object>> mapList_order = new ArrayList<Map<String, Object>>();
		if (StringUtils.isNotEmpty(drugName)) {
			Map<String, Object> drugMap = new HashMap<>();
			drugMap.put("operator", "regex");
			drugMap.put("childNodeName", "orderItemName");
			drugMap.put("value", Pattern.compile("^.*" + Pattern.quote(drugName) + ".*$", Pattern.CASE_INSENSITIVE));
			mapList_order.add(drugMap);
		}
		// Inpatient orders have no top-level date field here: the time bounds become gte and lte
		// conditions on orderTime inside the same nested OrdersDrug list as the drug-name regex,
		// so they go through CriteriaUtil's nested-array handling together.
		if (StringUtils.isNotEmpty(startTime)) {
			Map<String, Object> startMap = new HashMap<String, Object>();
			startMap.put("operator", "gte");
			startMap.put("childNodeName", "orderTime");
			startMap.put("value", startTime);
			mapList_order.add(startMap);
		}
		if (StringUtils.isNotEmpty(endTime)) {
			Map<String, Object> endMap = new HashMap<String, Object>();
			endMap.put("operator", "lte");
			endMap.put("childNodeName", "orderTime");
			endMap.put("value", endTime);
			mapList_order.add(endMap);
		}
		// 判断是否存在 nest doc fields
		if (mapList_order.size() > 0) {
			nestArrayMap_order.put("all_reocrd.InHostOrders.InHostOrdersDrugList.OrdersDrug", mapList_order);
		}
		// 构建查询条件
		Criteria criteria_order = CriteriaUtil.createCriteria(null, null, eqMap_order,
				null, null, null, null, null, nestArrayMap_order, null, null);
		// 获取 order aggregation 对象
		Aggregation aggregation_order = Aggregation.newAggregation(Aggregation.unwind("all_reocrd.InHostOrders"),
				Aggregation.match(criteria_order));
		// The orders pipeline has no sort stage, so the "order" list comes back in the order the
		// aggregation yields.
		AggregationResults<DBObject> result_order = mongoTemplate.aggregate(
				aggregation_order, "elastic_host_order", DBObject.class);
		Iterator<DBObject> iterator_order = result_order.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_order.hasNext()) {
			obj = iterator_order.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("order", documentList);
		// 获取住院费用信息 InHospitalCost 查询条件
		Map<String, Object> eqMap_inHosCost = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_inHosCost.put("mpiid", mpiid);
		}
		Map<String, Object> gteMap_inHosCost = new HashMap<>();
		if (StringUtils.isNotEmpty(startTime)) {
			// Inpatient costs are bounded on the "@recordTime" field of InHostCost, and drug names
			// are matched against itemName inside CostDetail entries.
			gteMap_inHosCost.put("all_reocrdIndexXml.InHostCost.@recordTime", startTime);
		}
		Map<String, Object> lteMap_inHosCost = new HashMap<>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap_inHosCost.put("all_reocrdIndexXml.InHostCost.@recordTime", endTime);
		}
		// 总的 nest doc 集合
		Map<String, List<Map<String, Object>>> nestArrayMap_hosCost = new HashMap<>();
		List<Map<String, Object>> mapList_inHosCost = new ArrayList<Map<String, Object>>();
		if (StringUtils.isNotEmpty(drugName)) {
			Map<String, Object> drugMap = new HashMap<>();
			drugMap.put("operator", "regex");
			drugMap.put("childNodeName", "itemName");
			drugMap.put("value", Pattern.compile("^.*" + Pattern.quote(drugName) + ".*$", Pattern.CASE_INSENSITIVE));
			mapList_inHosCost.add(drugMap);
		}
		// 判断是否存在 nest doc fields
		if (mapList_inHosCost.size() > 0) {
			nestArrayMap_hosCost.put("all_reocrdIndexXml.InHostCost.CostDetailList.CostDetail", mapList_inHosCost);
		}
		// 构建查询条件
		Criteria criteria_inHosCost = CriteriaUtil.createCriteria(null, null, eqMap_inHosCost,
				gteMap_inHosCost, lteMap_inHosCost, null, null, null, nestArrayMap_hosCost, null, null);
		// 获取 inHosCost aggregation 对象
		Aggregation aggregation_inHosCost = Aggregation.newAggregation(Aggregation.match(criteria_inHosCost),
				Aggregation.sort(Direction.DESC, "all_reocrdIndexXml.InHostCost.@recordTime") // 降序
		);
		// No unwind here: whole inpatient cost documents are matched and sorted by recordTime
		// descending.
		AggregationResults<DBObject> result_inHosCost = mongoTemplate.aggregate(
				aggregation_inHosCost, "mongoDb_ZY_CostDetailExamList", DBObject.class);
		Iterator<DBObject> iterator_inHosCost = result_inHosCost.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_inHosCost.hasNext()) {
			obj = iterator_inHosCost.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("inHosCost", documentList);
		// 获取门诊费用信息 OutHospitalCost 查询条件
		Map<String, Object> eqMap_outHosCost = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_outHosCost.put("mpiid", mpiid);
		}
		Map<String, Object> gteMap_outHosCost = new HashMap<>();
		if (StringUtils.isNotEmpty(startTime)) {
			// The outpatient cost section uses the same InHostCost field paths as the inpatient
			// section and differs only in the collection read below.
			gteMap_outHosCost.put("all_reocrdIndexXml.InHostCost.@recordTime", startTime);
		}
		Map<String, Object> lteMap_outHosCost = new HashMap<>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap_outHosCost.put("all_reocrdIndexXml.InHostCost.@recordTime", endTime);
		}
		// 总的 nest doc 集合
		List<Map<String, Object>> mapList_outHosCost = new ArrayList<Map<String, Object>>();
		if (StringUtils.isNotEmpty(drugName)) {
			Map<String, Object> drugMap = new HashMap<>();
			drugMap.put("operator", "regex");
			drugMap.put("childNodeName", "itemName");
			drugMap.put("value", Pattern.compile("^.*" + Pattern.quote(drugName) + ".*$", Pattern.CASE_INSENSITIVE));
			mapList_outHosCost.add(drugMap);
		}
		// 判断是否存在 nest doc fields
		if (mapList_outHosCost.size() > 0) {
			// nestArrayMap_hosCost is the map built for the inpatient section; putting the same
			// key replaces its list with an equal one, and when drugName is empty the map stays
			// empty. A change to the inpatient nested conditions therefore also reaches this
			// section.
			nestArrayMap_hosCost.put("all_reocrdIndexXml.InHostCost.CostDetailList.CostDetail", mapList_outHosCost);
		}
		// 构建查询条件
		Criteria criteria_outHosCost = CriteriaUtil.createCriteria(null, null, eqMap_outHosCost,
				gteMap_outHosCost, lteMap_outHosCost, null, null, null, nestArrayMap_hosCost, null, null);
		// 获取 outHosCost aggregation 对象
		Aggregation aggregation_outHosCost = Aggregation.newAggregation(Aggregation.match(criteria_outHosCost),
				Aggregation.sort(Direction.DESC, "all_reocrdIndexXml.InHostCost.@recordTime") // 降序
		);
		// Reads "mongoDb_MZ_CostDetailExamList" with the same criteria shape as the inpatient
		// query, sorted by recordTime descending.
		AggregationResults<DBObject> result_outHosCost = mongoTemplate.aggregate(
				aggregation_outHosCost, "mongoDb_MZ_CostDetailExamList", DBObject.class);
		Iterator<DBObject> iterator_outHosCost = result_outHosCost.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_outHosCost.hasNext()) {
			obj = iterator_outHosCost.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("outHosCost", documentList);
		// 获取急诊输液记录 EmergencyRoom 查询条件
		Map<String, Object> eqMap_opEmr = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_opEmr.put("mpiid", mpiid);
		}
		Map<String, Object> gteMap_opEmr = new HashMap<>();
		if (StringUtils.isNotEmpty(startTime)) {
			// Emergency infusion entries are bounded on visitingDate, and the drug name is matched
			// against orderItem in OpEmroEmeOrders.
			gteMap_opEmr.put("all_reocrd.OpEmroEme.visitingDate", startTime);
		}
		Map<String, Object> lteMap_opEmr = new HashMap<>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap_opEmr.put("all_reocrd.OpEmroEme.visitingDate", endTime);
		}
		// nest doc
		Map<String, List<Map<String, Object>>> nestArrayMap_opEmr = new HashMap<>();
		List<Map<String, Object>> mapList_opEmr = new ArrayList<Map<String, Object>>();
		if (StringUtils.isNotEmpty(drugName)) {
			Map<String, Object> drugMap = new HashMap<>();
			drugMap.put("operator", "regex");
			drugMap.put("childNodeName", "orderItem");
			drugMap.put("value", Pattern.compile("^.*" + Pattern.quote(drugName) + ".*$", Pattern.CASE_INSENSITIVE));
			mapList_opEmr.add(drugMap);
		}
		// 判断是否存在 nest doc fields
		if (mapList_opEmr.size() > 0) {
			nestArrayMap_opEmr.put("all_reocrd.OpEmroEme.OpEmroEmeOrdersList.OpEmroEmeOrders", mapList_opEmr);
		}
		// 构建查询条件
		Criteria criteria_opEmr = CriteriaUtil.createCriteria(null, null, eqMap_opEmr, gteMap_opEmr,
				lteMap_opEmr, null, null, null, nestArrayMap_opEmr, null, null);
		// 获取 aggregation 对象
		Aggregation aggregation_opEmr = Aggregation.newAggregation(Aggregation.unwind("all_reocrd.OpEmroEme"),
				Aggregation.match(criteria_opEmr),
				Aggregation.sort(Direction.DESC, "all_reocrd.OpEmroEme.visitingDate") // 降序
		);
		// OpEmroEme is unwound, so each emergency entry is returned on its own, sorted by
		// visitingDate descending.
		AggregationResults<DBObject> result_opEmr = mongoTemplate.aggregate(
				aggregation_opEmr, "elastic_host_opEmroEme", DBObject.class);
		Iterator<DBObject> iterator_opEmr = result_opEmr.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_opEmr.hasNext()) {
			obj = iterator_opEmr.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("opEmr", documentList);
		return resultMap;
	}

	@Override
	public String insertProxyXmlInHos(Map<String, String> paraMap, JSONObject jsonDoc, String collectionName) {
		try {
			// Inpatient variant of insertProxyXml with an extra mainId field and a JSONObject
			// payload, inserted without checking for empty values. findProxyXmlInHosJson reads
			// these back by orgCode and zyId.
			mongoTemplate.insert(new Document("mpiid", paraMap.get("mpiid")).append("zyId", paraMap.get("zyId"))
					.append("orgCode", paraMap.get("orgCode")).append("mainId", paraMap.get("mainId"))
					.append("all_reocrdIndexXml", jsonDoc), collectionName);
			return "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "插入失败";
	}

	@Override
	public String insertProxyXmlOutHos(Map<String, String> paraMap, JSONObject jsonDoc, String collectionName) {
		try {
			// Outpatient counterpart keyed by mzId, with mainId as well; findProxyXmlOutHosJson
			// reads these back by orgCode and mzId.
			mongoTemplate.insert(new Document("mpiid", paraMap.get("mpiid")).append("mzId", paraMap.get("mzId"))
					.append("orgCode", paraMap.get("orgCode")).append("mainId", paraMap.get("mainId"))
					.append("all_reocrdIndexXml", jsonDoc), collectionName);
			return "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "插入失败";
	}

	@Override
	public List<Document> findProxyXmlInHosJson(String orgCode, String zyId, String collectionName) {
		// 查询条件 where orgCode= ****
		Criteria cri = Criteria.where("orgCode").is(orgCode).andOperator(Criteria.where("zyId").is(zyId));
		// 查询参数
		Query query = new Query(cri);
		// Unlike findProxyXml, every match is returned, each converted through its JSON text to a
		// Document, and no match gives an empty list. The isEmpty guard only skips a loop that
		// would do nothing anyway.
		List<Document> doc = new ArrayList<Document>();
		// 查询 并返回结果 ，结果存储在 DBOject 中，并对 DBOject 中进行Key Value 转化
		List<DBObject> list = mongoTemplate.find(query, DBObject.class, collectionName);
		if (!list.isEmpty()) {
			for (DBObject s : list) {
				doc.add(Document.parse(s.toString()));
			}
		}
		return doc;
	}

	@Override
	public List<Document> findProxyXmlOutHosJson(String orgCode, String mzId, String collectionName) {
		// 查询条件 where orgCode= ****
		Criteria cri = Criteria.where("orgCode").is(orgCode).andOperator(Criteria.where("mzId").is(mzId));
		// 查询参数
		Query query = new Query(cri);
		// Outpatient twin of findProxyXmlInHosJson: all documents with this orgCode and mzId, in
		// find order.
		List<Document> doc = new ArrayList<Document>();
		// 查询 并返回结果 ，结果存储在 DBOject 中，并对 DBOject 中进行Key Value 转化
		List<DBObject> list = mongoTemplate.find(query, DBObject.class, collectionName);
		if (!list.isEmpty()) {
			for (DBObject s : list) {
				doc.add(Document.parse(s.toString()));
			}
		}
		return doc;
	}

	/**
	 * <ul>
	 * <li>描述：疾病和诊断数据查询列表</li>
	 * </ul>
	 *
	 * @param mpiid
	 * @param startTime
	 *            开始时间
	 * @param endTime
	 *            截止时间
	 * @param disease
	 *            疾病名称
	 * @return Map<String,List<Document>>
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public Map<String, List<Document>> queryDiseaseAndDiagnosisRecords(String mpiid, String startTime, String endTime,
			String disease) {
		// 返回结果集合
		Map<String, List<Document>> resultMap = new HashMap<String, List<Document>>();
		// Same per-source layout as queryDrugRecords, for diagnoses: outpatients, Recipe,
		// inHosDiagnose and AdmissionRecord. Each source gets its own condition maps and its own
		// list under a fixed key, and no source is paged.
		List<Document> documentList = null;
		DBObject obj = null;
		Document document = null;
		// 获取门诊基本处方数据OutPatientRecord 查询条件
		Map<String, Object> eqMap_outpatients = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_outpatients.put("mpiid", mpiid);
		}
		Map<String, Object> gteMap_outpatients = new HashMap<>();
		if (StringUtils.isNotEmpty(startTime)) {
			gteMap_outpatients.put("all_reocrdIndexXml.OutPatientRecord.TREATMENT_DATE", startTime);
		}
		Map<String, Object> lteMap_outpatients = new HashMap<>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap_outpatients.put("all_reocrdIndexXml.OutPatientRecord.TREATMENT_DATE", endTime);
		}
		Map<String, Pattern> regexMap_outpatients = new HashMap<>();
		// The disease text is tested as a case-insensitive contains against ADMIN_ILLNESS_NAME on
		// whole outpatient record documents, not through a nested-array condition.
		if (StringUtils.isNotEmpty(disease)) {
			regexMap_outpatients.put("all_reocrdIndexXml.OutPatientRecord.ADMIN_ILLNESS_NAME",
					Pattern.compile("^.*" + Pattern.quote(disease) + ".*$", Pattern.CASE_INSENSITIVE));
		}
		// 构建查询条件
		Criteria criteria_outpatients = CriteriaUtil.createCriteria(null, null, eqMap_outpatients,
				gteMap_outpatients, lteMap_outpatients, regexMap_outpatients, null, null, null, null, null);
		// 获取 outpatients aggregation 对象
		Aggregation aggregation_outpatients = Aggregation.newAggregation(Aggregation.match(criteria_outpatients),
				Aggregation.sort(Direction.DESC, "all_reocrdIndexXml.OutPatientRecord.TREATMENT_DATE") // 降序
		);
		// No unwind: whole outpatient documents are matched and returned sorted by TREATMENT_DATE
		// descending.
		AggregationResults<DBObject> result_outpatients = mongoTemplate.aggregate(aggregation_outpatients,
				"mongoDb_MZ_OutPatientRecordList", DBObject.class);
		Iterator<DBObject> iterator_outpatients = result_outpatients.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_outpatients.hasNext()) {
			obj = iterator_outpatients.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("outpatients", documentList);
		// 获取门诊记录 OpRecipe 查询条件
		Map<String, Object> eqMap_Recipe = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_Recipe.put("mpiid", mpiid);
		}
		Map<String, Object> gteMap_Recipe = new HashMap<>();
		if (StringUtils.isNotEmpty(startTime)) {
			gteMap_Recipe.put("all_reocrd.OpRecipe.prescriptionDate", startTime);
		}
		Map<String, Object> lteMap_Recipe = new HashMap<>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap_Recipe.put("all_reocrd.OpRecipe.prescriptionDate", endTime);
		}
		Map<String, Pattern> regexMap_Recipe = new HashMap<>();
		if (StringUtils.isNotEmpty(disease)) {
			// For prescriptions the disease text is matched against diagnosticName on each unwound
			// OpRecipe entry, so one document can yield several entries.
			regexMap_Recipe.put("all_reocrd.OpRecipe.diagnosticName",
					Pattern.compile("^.*" + Pattern.quote(disease) + ".*$", Pattern.CASE_INSENSITIVE));
		}
		// 构建查询条件
		Criteria criteria_Recipe = CriteriaUtil.createCriteria(null, null, eqMap_Recipe,
				gteMap_Recipe, lteMap_Recipe, regexMap_Recipe, null, null, null, null, null);
		// 获取 Recipe aggregation 对象
		Aggregation aggregation_Recipe = Aggregation.newAggregation(Aggregation.unwind("all_reocrd.OpRecipe"),
				Aggregation.match(criteria_Recipe),
				Aggregation.sort(Direction.DESC, "all_reocrd.OpRecipe.prescriptionDate") // 降序
		);
		AggregationResults<DBObject> result_Recipe = mongoTemplate.aggregate(
				aggregation_Recipe, "elastic_outpatient_department_Recipe", DBObject.class);
		Iterator<DBObject> iterator_Recipe = result_Recipe.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_Recipe.hasNext()) {
			obj = iterator_Recipe.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("Recipe", documentList);
		// 获取住院诊断数据InHosDiagnose 查询条件
		Map<String, Object> eqMap_inHosDiagnose = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_inHosDiagnose.put("mpiid", mpiid);
		}
		Map<String, Object> gteMap_inHosDiagnose = new HashMap<>();
		if (StringUtils.isNotEmpty(startTime)) {
			// Inpatient diagnoses are bounded on ZDRQSJ and matched on ZDMC, both inside
			// InHosDiagnose under "all_reocrdIndexXml".
			gteMap_inHosDiagnose.put("all_reocrdIndexXml.InHosDiagnose.ZDRQSJ", startTime);
		}
		Map<String, Object> lteMap_inHosDiagnose = new HashMap<>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap_inHosDiagnose.put("all_reocrdIndexXml.InHosDiagnose.ZDRQSJ", endTime);
		}
		Map<String, Pattern> regexMap_inHosDiagnose = new HashMap<>();
		if (StringUtils.isNotEmpty(disease)) {
			regexMap_inHosDiagnose.put("all_reocrdIndexXml.InHosDiagnose.ZDMC",
					Pattern.compile("^.*" + Pattern.quote(disease) + ".*$", Pattern.CASE_INSENSITIVE));
		}
		// 构建查询条件
		Criteria criteria_inHosDiagnose = CriteriaUtil.createCriteria(null, null, eqMap_inHosDiagnose,
				gteMap_inHosDiagnose, lteMap_inHosDiagnose, regexMap_inHosDiagnose, null, null, null, null, null);
		// 获取 inHosDiagnose aggregation 对象
		Aggregation aggregation_inHosDiagnose = Aggregation.newAggregation(Aggregation.match(criteria_inHosDiagnose),
				Aggregation.sort(Direction.DESC, "all_reocrdIndexXml.InHosDiagnose.ZDRQSJ") // 降序
		);
		// Whole InHosDiagnose documents from "mongoDb_ZY_InHosDiagnoseListJson", sorted by ZDRQSJ
		// descending.
		AggregationResults<DBObject> result_inHosDiagnose = mongoTemplate.aggregate(
				aggregation_inHosDiagnose, "mongoDb_ZY_InHosDiagnoseListJson", DBObject.class);
		Iterator<DBObject> iterator_inHosDiagnose = result_inHosDiagnose.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_inHosDiagnose.hasNext()) {
			obj = iterator_inHosDiagnose.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("inHosDiagnose", documentList);
		// 获取入院记录AdmissionRecord 查询条件
		Map<String, Object> eqMap_AdmissionRecord = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_AdmissionRecord.put("mpiid", mpiid);
		}
		Map<String, Object> gteMap_AdmissionRecord = new HashMap<>();
		if (StringUtils.isNotEmpty(startTime)) {
			// Admission records keep their date directly under
			// "all_reocrdIndexXml.ADMISSION_DATE".
			gteMap_AdmissionRecord.put("all_reocrdIndexXml.ADMISSION_DATE", startTime);
		}
		Map<String, Object> lteMap_AdmissionRecord = new HashMap<>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap_AdmissionRecord.put("all_reocrdIndexXml.ADMISSION_DATE", endTime);
		}
		// 构建查询条件
		Criteria criteria_AdmissionRecord = CriteriaUtil.createCriteria(null, null, eqMap_AdmissionRecord,
				gteMap_AdmissionRecord, lteMap_AdmissionRecord, null, null, null, null, null, null);
		// The disease filter is added here instead of through CriteriaUtil, because it needs an OR
		// across two arrays. A document matches if any AdmissionRecordDiag entry has a DISEASE
		// matching the pattern, or any AdmissionRecordExam entry has a matching EXAM_RESULT.
		if (StringUtils.isNotEmpty(disease)) {
			// 正则
			Pattern pattern = Pattern.compile("^.*" + Pattern.quote(disease) + ".*$", Pattern.CASE_INSENSITIVE);
			Criteria criteria_AdmissionRecordDiag = Criteria.where("all_reocrdIndexXml.AdmissionRecordDiagList.AdmissionRecordDiag")
					.elemMatch(Criteria.where("DISEASE").regex(pattern));
			Criteria criteria_AdmissionRecordExam = Criteria.where("all_reocrdIndexXml.AdmissionRecordExamList.AdmissionRecordExam")
					.elemMatch(Criteria.where("EXAM_RESULT").regex(pattern));
			Criteria criteria_disease = new Criteria().orOperator(criteria_AdmissionRecordDiag,
					criteria_AdmissionRecordExam);
			// Wrapping in a fresh Criteria with $and keeps the mpiid and date conditions required
			// alongside the OR; without a disease the base criteria is used as it is.
			criteria_AdmissionRecord = new Criteria().andOperator(criteria_AdmissionRecord, criteria_disease);
		}
		// 获取 AdmissionRecord aggregation 对象
		Aggregation aggregation_AdmissionRecord = Aggregation.newAggregation(Aggregation.match(criteria_AdmissionRecord),
				Aggregation.sort(Direction.DESC, "all_reocrdIndexXml.ADMISSION_DATE") // 降序
		);
		// Whole admission documents sorted by ADMISSION_DATE descending, stored under
		// "AdmissionRecord".
		AggregationResults<DBObject> result_AdmissionRecord = mongoTemplate.aggregate(
				aggregation_AdmissionRecord, "mongoDb_ZY_AdmissionRecordExamList", DBObject.class);
		Iterator<DBObject> iterator_AdmissionRecord = result_AdmissionRecord.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_AdmissionRecord.hasNext()) {
			obj = iterator_AdmissionRecord.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("AdmissionRecord", documentList);
		return resultMap;
	}

	/**
	 * <ul>
	 * <li>描述：费用明细数据查询列表</li>
	 * </ul>
	 *
	 * @param mpiid
	 * @param startTime
	 *            开始时间
	 * @param endTime
	 *            截止时间
	 * @param itemName
	 *            项目名称
	 * @return Map<String,List<Document>>
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public Map<String, List<Document>> queryCostDetailRecords(String mpiid, String startTime, String endTime,
			String itemName) {
		// 返回结果集合
		Map<String, List<Document>> resultMap = new HashMap<String, List<Document>>();
		// Returns outpatient and inpatient cost documents under "outHosCost" and "inHosCost". Both
		// use the InHostCost recordTime bounds and an itemName contains match inside CostDetail
		// entries, and differ only in collection. Unlike queryDrugRecords, each section here
		// builds its own nested map.
		List<Document> documentList = null;
		DBObject obj = null;
		Document document = null;
		// 获取门诊费用信息 OutHospitalCost 查询条件
		Map<String, Object> eqMap_outHosCost = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_outHosCost.put("mpiid", mpiid);
		}
		Map<String, Object> gteMap_outHosCost = new HashMap<>();
		if (StringUtils.isNotEmpty(startTime)) {
			gteMap_outHosCost.put("all_reocrdIndexXml.InHostCost.@recordTime", startTime);
		}
		Map<String, Object> lteMap_outHosCost = new HashMap<>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap_outHosCost.put("all_reocrdIndexXml.InHostCost.@recordTime", endTime);
		}
		// 总的 nest doc 集合
		Map<String, List<Map<String, Object>>> nestArrayMap_outHosCost = new HashMap<>();
		List<Map<String, Object>> mapList_outHosCost = new ArrayList<Map<String, Object>>();
		if (StringUtils.isNotEmpty(itemName)) {
			Map<String, Object> drugMap = new HashMap<>();
			drugMap.put("operator", "regex");
			drugMap.put("childNodeName", "itemName");
			drugMap.put("value", Pattern.compile("^.*" + Pattern.quote(itemName) + ".*$", Pattern.CASE_INSENSITIVE));
			mapList_outHosCost.add(drugMap);
		}
		// 判断是否存在 nest doc fields
		if (mapList_outHosCost.size() > 0) {
			nestArrayMap_outHosCost.put("all_reocrdIndexXml.InHostCost.CostDetailList.CostDetail", mapList_outHosCost);
		}
		// 构建查询条件
		Criteria criteria_outHosCost = CriteriaUtil.createCriteria(null, null, eqMap_outHosCost,
				gteMap_outHosCost, lteMap_outHosCost, null, null, null, nestArrayMap_outHosCost, null, null);
		// 获取 outHosCost aggregation 对象
		Aggregation aggregation_outHosCost = Aggregation.newAggregation(Aggregation.match(criteria_outHosCost),
				Aggregation.sort(Direction.DESC, "all_reocrdIndexXml.InHostCost.@recordTime") // 降序
		);
		// Whole outpatient cost documents, newest recordTime first, not paged.
		AggregationResults<DBObject> result_outHosCost = mongoTemplate.aggregate(
				aggregation_outHosCost, "mongoDb_MZ_CostDetailExamList", DBObject.class);
		Iterator<DBObject> iterator_outHosCost = result_outHosCost.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_outHosCost.hasNext()) {
			obj = iterator_outHosCost.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("outHosCost", documentList);
		// 获取住院费用信息 InHospitalCost 查询条件
		Map<String, List<Map<String, Object>>> nestArrayMap_inHosCost = new HashMap<>();
		Map<String, Object> eqMap_inHosCost = new HashMap<>();
		if (StringUtils.isNotEmpty(mpiid)) {
			eqMap_inHosCost.put("mpiid", mpiid);
		}
		Map<String, Object> gteMap_inHosCost = new HashMap<>();
		if (StringUtils.isNotEmpty(startTime)) {
			gteMap_inHosCost.put("all_reocrdIndexXml.InHostCost.@recordTime", startTime);
		}
		Map<String, Object> lteMap_inHosCost = new HashMap<>();
		if (StringUtils.isNotEmpty(endTime)) {
			lteMap_inHosCost.put("all_reocrdIndexXml.InHostCost.@recordTime", endTime);
		}
		// 总的 nest doc 集合
		List<Map<String, Object>> mapList_inHosCost = new ArrayList<Map<String, Object>>();
		if (StringUtils.isNotEmpty(itemName)) {
			Map<String, Object> drugMap = new HashMap<>();
			drugMap.put("operator", "regex");
			drugMap.put("childNodeName", "itemName");
			drugMap.put("value", Pattern.compile("^.*" + Pattern.quote(itemName) + ".*$", Pattern.CASE_INSENSITIVE));
			mapList_inHosCost.add(drugMap);
		}
		// 判断是否存在 nest doc fields
		if (mapList_inHosCost.size() > 0) {
			// A separate nested map for the inpatient section, so the two cost queries do not
			// share condition objects.
			nestArrayMap_inHosCost.put("all_reocrdIndexXml.InHostCost.CostDetailList.CostDetail", mapList_inHosCost);
		}
		// 构建查询条件
		Criteria criteria_inHosCost = CriteriaUtil.createCriteria(null, null, eqMap_inHosCost,
				gteMap_inHosCost, lteMap_inHosCost, null, null, null, nestArrayMap_inHosCost, null, null);
		// 获取 inHosCost aggregation 对象
		Aggregation aggregation_inHosCost = Aggregation.newAggregation(Aggregation.match(criteria_inHosCost),
				Aggregation.sort(Direction.DESC, "all_reocrdIndexXml.InHostCost.@recordTime") // 降序
		);
		// Whole inpatient cost documents, newest recordTime first.
		AggregationResults<DBObject> result_inHosCost = mongoTemplate.aggregate(
				aggregation_inHosCost, "mongoDb_ZY_CostDetailExamList", DBObject.class);
		Iterator<DBObject> iterator_inHosCost = result_inHosCost.iterator();
		documentList = new ArrayList<Document>();
		while (iterator_inHosCost.hasNext()) {
			obj = iterator_inHosCost.next();
			document = Document.parse(obj.toString());
			documentList.add(document);
		}
		resultMap.put("inHosCost", documentList);
		return resultMap;
	}

	/**
	 * <ul>
	 * <li>描述：根据条件获取相关信息</li>
	 * </ul>
	 *
	 * @param mpiid
	 * @param mzId
	 *            门诊号
	 * @param zyId
	 *            住院号
	 * @param serviceOrgCode
	 *            机构编码
	 * @return List<DBObject>
	 */
	@SuppressWarnings("deprecation")
	@Override
	public List<DBObject> queryDiagnosisAndDept(String mpiid, String mzId, String zyId, String serviceOrgCode) {
		// 1.查询对象
		List<DBObject> list = null;
		// mpiid and serviceOrgCode are always put into the equality map, even when null or empty,
		// and the query compares the fields with whatever value was passed. A non-empty zyId takes
		// precedence: mzId is used only when zyId is empty.
		Map<String, Object> eqMap = new HashMap<String, Object>();
		eqMap.put("mpiid", mpiid);
		if (StringUtils.isNotEmpty(zyId)) {
			eqMap.put("record.inpatientNum", zyId);
		} else if (StringUtils.isNotEmpty(mzId)) {
			eqMap.put("record.outpatientNum", mzId);
		}
		// Example: zyId "Z1", mzId "M1" and serviceOrgCode "O1" give mpiid, record.inpatientNum =
		// "Z1" and record.orgCode = "O1" as conditions; "M1" is ignored.
		eqMap.put("record.orgCode", serviceOrgCode);
		// 1.1查询条件
		Criteria cri = CriteriaUtil.createCriteria(null, null, eqMap, null, null, null, null, null, null, null, null);
		// 1.2构建查询参数
		Query query = new Query(cri);
		// 1.3查询
		list = mongoTemplate.find(query, DBObject.class, "recentRecords");
		// 2.返回结果
		return list;
	}

	/**
	 * Variant of insertDocumentByCollectionNameParam that writes "all_reocrdIndexXml" and builds
	 * the filter in a different way, described below.
	 */
	@Override
	public boolean insertDocumentByCollectionNameParamNew(String collectionName, Map<String, Object> param) {
		// 指定查询方法
		Query query = null;
		if (param == null) {
			query = new Query();
		} else {

			Criteria cri = null;
			Criteria cri0 = null;
			Criteria cri1 = null;
			Criteria cri2 = null;
			Criteria cri3 = null;
			Criteria andOperator1 = null;
			int i = 0;
			// Map 集合存储查询参数
			for (Entry<String, Object> entry : param.entrySet()) {
				// A new Criteria is created on each pass, and andOperator1 is replaced by a larger
				// $and each time a filter key is seen. For keys a, b, c, d, e the result is
				// $and:[a,b,c,d], then $and:[$and:[a,b,c,d], e], which matches the same documents
				// as all five equalities.
				Criteria cris = new Criteria();
				// i counts the filter keys only, so the all_reocrdIndexXml entry may stand
				// anywhere in the map. The first four filter keys are joined below; each later
				// one wraps the criteria so far in a new $and.
				if (i == 0 && !"all_reocrdIndexXml".equals(entry.getKey())) {
					cri0 = Criteria.where(entry.getKey()).is(entry.getValue());
					andOperator1 = cris.andOperator(cri0);
				}

				if (i == 1 && !"all_reocrdIndexXml".equals(entry.getKey())) {
					cri1 = Criteria.where(entry.getKey()).is(entry.getValue());
					andOperator1 = cris.andOperator(cri0, cri1);
				}
				if (i == 2 && !"all_reocrdIndexXml".equals(entry.getKey())) {
					cri2 = Criteria.where(entry.getKey()).is(entry.getValue());
					andOperator1 = cris.andOperator(cri0, cri1, cri2);
				}
				if (i == 3 && !"all_reocrdIndexXml".equals(entry.getKey())) {
					cri3 = Criteria.where(entry.getKey()).is(entry.getValue());
					andOperator1 = cris.andOperator(cri0, cri1, cri2, cri3);
				}
				if (i > 3 && !"all_reocrdIndexXml".equals(entry.getKey())) {
					andOperator1 = cris.andOperator(andOperator1, Criteria.where(entry.getKey()).is(entry.getValue()));
				}

				// Counting only non-payload keys lets the payload entry appear anywhere in the
				// iteration without taking one of the four slots.
				if (!"all_reocrdIndexXml".equals(entry.getKey())) {
					i++;
				}
			}
			// 查询参数
			query = new Query(andOperator1);
		}
		// update 的内容
		Update update = Update.update("all_reocrdIndexXml", param == null ? null : param.get("all_reocrdIndexXml"));
		// 更新 : mongotemplate 的插入更新操作规定：第一个参数是筛选条件，第二个参数是需要更新或插入的 新内容Update
		try {
			// The first matching document is updated or one is inserted; any exception is printed
			// and becomes false.
			mongoTemplate.upsert(query, update, collectionName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// 日志记录
		log.info("根据" + param + "插入或更新MongoDB中的" + collectionName + "表，返回成功(true) 或 失败(false)");
		// 只要代码不异常就返回成功的 true flag
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public String insertPerson(String mpiid, JSONObject jsonDoc, String collectionName) {
		try {
			// The elapsed time is measured around the insert alone, in milliseconds from
			// Date.getTime; numb is raised only after the insert returned without an exception.
			long startTime = new Date().getTime();
			mongoTemplate.insert(new Document("mpiid", mpiid).append("all_reocrdIndexXml", jsonDoc), collectionName);
			long endTime = new Date().getTime();
			long beTime = endTime - startTime;
			numb ++;
			log.info("插入个人信息次数**："+numb+"**mpiid**："+mpiid+"**开始时间**："+startTime+"毫秒。。**结束时间**："+endTime+"**毫秒。。插入时间差**："+beTime+"秒");
			return "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "插入失败";

	}

	@Override
	public String insertTbDrug(Map<String, Object> paraMap, JSONObject jsonDoc, String collectionName) {
		try {
			// Drug catalogue entries are keyed by commonName, which findTbDrug searches, with the
			// full JSON under "all_reocrdIndexXml".
			mongoTemplate.insert(new Document("commonName", paraMap.get("commonName"))
						.append("all_reocrdIndexXml", jsonDoc), collectionName);
			return "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "插入失败";

	}

	@SuppressWarnings("deprecation")
	@Override
	public Map<String, Object> findTbDrug(int limit, int pageNum, String commonName, String collectionName) {
		// 返回数据处理
		Map<String, Object> resultMap = new HashMap<String, Object>();
		List<Document> documentList = new ArrayList<Document>();
		int totalCount = 0;
		// 获取模糊查询条件
		Criteria cri = Criteria.where("commonName")
				.regex(Pattern.compile("^.*" + Pattern.quote(commonName) + ".*$", Pattern.CASE_INSENSITIVE));
		// A contains match on commonName, sorted by retailPrice descending, then paged. With
		// pageNum 2 and limit 15, entries 16 to 30 of the price order are returned.
		Aggregation aggregation = Aggregation.newAggregation(Aggregation.match(cri),
				Aggregation.sort(Direction.DESC, "all_reocrdIndexXml.retailPrice"),
				Aggregation.skip((pageNum - 1) * limit), Aggregation.limit(limit));
		AggregationResults<DBObject> result = mongoTemplate.aggregate(aggregation, collectionName, DBObject.class);
		Iterator<DBObject> cursor = result.iterator();
		while (cursor.hasNext()) {
			DBObject obj = cursor.next();
			documentList.add(Document.parse(obj.toString()));
		}
		// 统计总数
		Aggregation aggregation_count = Aggregation.newAggregation(Aggregation.match(cri));
		// The count pipeline reuses the same match without paging; totalCount is the size of the
		// full matching list, which is loaded into memory to count it.
		AggregationResults<DBObject> result_count = mongoTemplate.aggregate(aggregation_count, collectionName, DBObject.class);
		totalCount = result_count.getMappedResults() != null ? result_count.getMappedResults().size() : 0;
		resultMap.put("totalCount", totalCount);
		resultMap.put("records", documentList);
		// 返回数据
		return resultMap;
	}

	@Override
	public String insertTbItemPrice(Map<String, Object> paraMap, JSONObject jsonDoc, String collectionName) {
		try {
			// Price items store classifyName, priceCode and itemName as top-level fields, so
			// findTbItemPrice can filter on them without reaching into the payload.
			mongoTemplate.insert(new Document("classifyName", paraMap.get("classifyName"))
					.append("priceCode", paraMap.get("priceCode"))
					.append("itemName", paraMap.get("itemName"))
					.append("all_reocrdIndexXml", jsonDoc), collectionName);
			return "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "插入失败";
	}

	@SuppressWarnings("deprecation")
	@Override
	public Map<String, Object> findTbItemPrice(int limit, int pageNum, String classifyName, String priceCode,
			String itemName, String collectionName) {
		// 返回数据处理
		Map<String, Object> resultMap = new HashMap<String, Object>();
		List<Document> documentList = new ArrayList<Document>();
		int totalCount = 0;
		// 获取简单查询条件
		Map<String,Object> eqMap = new HashMap<>();
		// classifyName and priceCode are exact matches and itemName is a contains match; each
		// applies only when non-empty, so all three empty leaves an empty condition map for every
		// field.
		if (StringUtils.isNotEmpty(classifyName)){
			eqMap.put("classifyName", classifyName);
		}
		if (StringUtils.isNotEmpty(priceCode)){
			eqMap.put("priceCode", priceCode);
		}
		// 获取模糊查询条件
		Map<String,Pattern> regexMap = new HashMap<>();
		if (StringUtils.isNotEmpty(itemName)){
			regexMap.put("itemName", Pattern.compile("^.*" + Pattern.quote(itemName) + ".*$", Pattern.CASE_INSENSITIVE));
		}
		// 获取 Criteria 对象
		Criteria cri = CriteriaUtil.createCriteria(null, null, eqMap, null, null, regexMap, null, null, null, null, null);
		// 获取 aggregation 对象
		Aggregation aggregation = Aggregation.newAggregation(Aggregation.match(cri),
				Aggregation.skip((pageNum - 1) * limit), Aggregation.limit(limit));
		// This pipeline has no sort stage, so paging follows the aggregation's natural order, and
		// two page requests are not guaranteed to see the same sequence.
		AggregationResults<DBObject> result = mongoTemplate.aggregate(aggregation, collectionName, DBObject.class);
		Iterator<DBObject> cursor = result.iterator();
		while (cursor.hasNext()) {
			DBObject obj = cursor.next();
			documentList.add(Document.parse(obj.toString()));
		}
		// 统计总数
		Aggregation aggregation_count = Aggregation.newAggregation(Aggregation.match(cri));
		// totalCount counts every match of the same criteria without skip or limit.
		AggregationResults<DBObject> result_count = mongoTemplate.aggregate(aggregation_count, collectionName, DBObject.class);
		totalCount = result_count.getMappedResults() != null ? result_count.getMappedResults().size() : 0;
		resultMap.put("totalCount", totalCount);
		resultMap.put("records", documentList);
		// 返回数据
		return resultMap;
	}

	@Override
	public List<Document> queryDocumentsByCollectionNameParam(String collectionName, Map<String, Object> param) {
		// 指定查询方法
		Query query = null;
		// Same map convention as queryDocumentByCollectionNameParam, with "@limit", "@skip" and
		// "@sort" reserved for paging and sorting; every other key is an equality, the first as
		// the base and the rest in one $and.
		if (param == null) {
			query = new Query();
		} else {
			// 查询条件
			Criteria cri = null;
			List<Criteria> criterias = new ArrayList<Criteria>();
			int i = 0;
			// Map 集合存储查询参数
			for (Entry<String, Object> entry : param.entrySet()) {
				// 为分页排序按条件查询　设置的默认key值
				if ("@limit".equals(entry.getKey()) || "@skip".equals(entry.getKey()) || "@sort".equals(entry.getKey())) {
					continue;
				} // end
					// first param
				if (i == 0) {
					cri = Criteria.where(entry.getKey()).is(entry.getValue());
					i++;
					continue;
				}
				// else param search
				Criteria paramone = Criteria.where(entry.getKey()).is(entry.getValue());
				criterias.add(paramone);
			}
			if (criterias.size() > 0) {
				cri.andOperator(criterias);
			}
			// 查询参数
			query = new Query(cri);
			// 具有分页功能。
			if (param.get("@skip") != null) {
				// As in queryListDocumentByCollectionNameParam, the paging values must be Integer
				// objects for the (int) casts to succeed.
				query.skip((int)param.get("@skip"));
			}
			if (param.get("@limit") != null) {
				query.limit((int)param.get("@limit"));
			}
			// 排序功能
			if (param.get("@sort") != null) {
				List<Order> orders = new ArrayList<Order>() ;
				// "@sort" may be a single map, where sortDirection is compared with the string
				// "DESC" and anything else, including a missing value, sorts ascending. It may
				// also be a list of maps, where each sortDirection must already be a
				// Sort.Direction object, because it is cast directly. Any other type adds no
				// order.
				if (param.get("@sort") instanceof Map) {
					Map map = (Map)param.get("@sort");
					if ("DESC".equals(map.get("sortDirection"))) {
						Order order = new Order(Direction.DESC, (String)map.get("sortKey"));
						orders.add(order);
					} else {
						Order order = new Order(Direction.ASC, (String)map.get("sortKey"));
						orders.add(order);
					}
				} else if (param.get("@sort") instanceof List) {
					List<Map> sortMaps = (List<Map>)param.get("@sort");
					for (Map map : sortMaps) {
						Order order = new Order((Direction)map.get("sortDirection"), (String)map.get("sortKey"));
						orders.add(order);
					}
				}
				// The orders are applied in list order, so the first map is the primary sort key.
				// Example: [{sortKey: "a", sortDirection: DESC}, {sortKey: "b", sortDirection:
				// ASC}] sorts by a descending, then b ascending.
				query.with(Sort.by(orders));
			}
		}
		// 指定排除哪些字段
		query.fields().exclude("_id").exclude("UUID");
		// 查询 并返回结果 ，结果存储在 DBOject 中
		List<DBObject> list = mongoTemplate.find(query, DBObject.class, collectionName);
		// 存储 到 document
		Document document = null;
		// Both "_id" and "UUID" are projected out, and every match is converted and returned; no
		// match gives an empty list, and only the last document appears in the log line.
		List<Document> documents = new ArrayList<Document>();
		// 判断是否有返回结果
		if (list != null && list.size() > 0) {
			for (DBObject dbObject : list) {
				// 得到返回结果
				document = Document.parse(dbObject.toString());
				documents.add(document);
			}
		}
		// 日志记录
		log.info("根据 " + param + "查询MongoDB中的" + collectionName + "表，返回document：\n" + document);
		// 返回结果
		return documents;
	}

	@Override
	public DBObject queryHealthTreeIndexJson(String mpiId, String collectionName) {
		// 查询条件 where mpiid= ****
		Criteria cri = Criteria.where("mpiid").is(mpiId);
		// 查询参数
		Query query = new Query(cri);
		// 指定排除哪些字段
		query.fields().exclude("_id");
		// 查询 并返回结果 ，结果存储在 DBOject 中，并对 DBOject 中进行Key Value 转化
		List<DBObject> list = mongoTemplate.find(query, DBObject.class, collectionName);
		DBObject dbObject = null;
		// 判断是否有返回结果
		if (CollectionUtils.isNotEmpty(list)) {
			dbObject = list.get(0);
		}
		return dbObject;
	}

}
