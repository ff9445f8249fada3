package com.tortadex.mongo.service;

import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONObject;

import org.bson.Document;

/**
 * 对 Mongo 的数据库服务
 */
public interface Service4PHR {

    /**
     * 指定 MPIID 查询健康档案投影文档
     *
     * @param mpiid 人员主索引
     * @return 健康档案投影文档
     */
    DBObject queryPersonDocumentByMpiid(String mpiid);


    /**
     * 指定 MPIID 新增健康档案投影文档
     *
     * @param mpiid    人员主索引
     * @param webDoc   文档 Json
     */
    public void insertPersonDocumentWithMpiid(String mpiid, JSON webDoc, String collName);


    /**
     * mpiid和服务名称serviceNamecode
     * 插入文档
     *
     * @param webDoc  文档内容主体为xml根元素的字符串
     * @param headers 插入文档时候用于存入文档里面的内容来自请求时候的inXml
     * @return
     */
    String insertProxyXml(Map<String, String> headers, String webDoc, String collName);

    /**
     * 根据请求时间戳，mpiid,servicename查询代理调用第三方接口的xml入参
     * @return
     */
    DBObject findProxyXml(String orgCode, String zyId, String collName);

    /**
     * epr/health/queryHealthTree接口，mpiid和serviceid,
     * @return
     */
    DBObject findProxyXmlTree(String mpiid, String collName);

    /**
     * 根据请求时间戳，mpiid,servicename查询代理调用第三方接口的xml出参
     * @return
     */
    public DBObject findProxyXmlOut(String orgCode, String mzId, String collName);


    /**
     * mpiid和服务名称serviceNamecode
     * 插入文档
     *
     * @param webDoc  文档内容主体为xml根元素的字符串
     * @param headers 插入文档时候用于存入文档里面的内容来自请求时候的inXml
     * @return
     */
    public String insertProxyXmlOut(Map<String, String> headers, String webDoc, String collName);

    /**插入第三方出参转json后的数据
     * @param headers 最外层serviceid servicecode请求时头信息重要入参，requesttime在存入数据时候赋值
     * @param jsonStr 字符串类型
     * @param colname
     * @return
     */
    public String insertProxyXmlAddJason(Map<String, String> headers, JSONObject jsonStr, String colname);

    /**
     * 根据serviceId 查询 文档中的的serviceName和treeCode
     *根据mpiid和 servicecodename
     * @param sourceId
     * @return
     */
    public List<JSONObject> findProxyXmlHealth(String sourceId, String colname);

    /**
     * 增加查询文档 方法2
     * @param collectionName
     * @param paramsMap
     * @return
     */
    List<Document> queryDocumentsByCollectionNameParam(String collectionName, Map<String, Object> paramsMap);

    /**
     * 增加查询文档 方法3
     * @param collectionName
     * @param paramsMap
     * @return
     */
    Document queryDocumentByCollectionNameParam(String collectionName, Map<String, Object> paramsMap);

    /**
     * 查询文档列表
     * @param collectionName
     * @param paramsMap
     * @return
     */
    List<Document> queryListDocumentByCollectionNameParam(String collectionName, Map<String, Object> paramsMap);

    /**
     * 增加新增文档 方法2
     *
     * @param collectionName
     * @param paramsMap
     * @return
     */
    boolean insertDocumentByCollectionNameParam(String collectionName, Map<String, Object> paramsMap);

    /**
     * 增加修改文档 方法2
     *
     * @param collectionName
     * @param paramsMap
     * @return
     */
    boolean updatePushDocumentByCollectionNameParam(String collectionName, Map<String, Object> paramsMap);


    /** 修改MPIID对应文档 方法2
     * @param collectionName
     * @param params
     * @return
     * @mongo.bug 注意，不要单独设置 属性的值，例如设置keg.key2.key3 的值，只能先找到keg，再拿到整个数据之后替换。
     */
    boolean updateSetDocumentByCollectionNameParam(String collectionName, Map<String, Object> params);

    /**
     * 查询
     *
     * @param mpiid
     * @param collectionName
     * @return
     */
    Document queryPersonDocumentByCollectionNameMpiid(String collectionName, String mpiid, String jsjbglkId);

    /**
     * 根据serviceId 查询 文档中的的serviceName和jsonTreeCode并计入时间
     *根据mpiid和 servicecodename
     * @param sourceId
     * @return
     */
    public List<Document> findProxyXmlHealthBson(String sourceId, String colname);


    /**
     * 查询体检记录
     *
     * @param mpiid        人员主索引
     * @param hospitalCode 医院代码
     * @param startTime    开始时间
     * @param endTime      截止时间
     * @param studyMethod  检查项目
     * @param conclusion   检查结果摘要
     * @param name         检查的所见所查
     * @param limit        分页显示条数
     * @param pageNum      当前页码（从一开始）
     * @return 返回体检记录列表和查询参数
     */
    Map<String, Object> queryExamRecords(String mpiid, String hospitalCode, String startTime, String endTime,
                                         String studyMethod, String conclusion, String name, int limit, int pageNum);

    /**
     * 查询检验记录
     *
     * @param mpiid        人员主索引
     * @param hospitalCode 医院代码
     * @param startTime    开始时间
     * @param endTime      截止时间
     * @param inspectCategoryName 检查类别名称
     * @param name         检查标准名称
     * @param clinicalDiagnosis 检查报告医嘱
     * @param inspectItemName 检验项目名称
     * @param limit        分页显示条数
     * @param pageNum      当前页码（从一开始）
     * @return 返回检验记录列表和查询参数
     */
    Map<String, Object> queryInspectRecords(String mpiid, String hospitalCode, String startTime, String endTime,
                                           String inspectCategoryName, String name, String clinicalDiagnosis, String inspectItemName, int limit, int pageNum);

    /**
     * 插入住院XML数据（转换为JSON存储）
     *
     * @param headers  请求头，包含serviceid和servicecode
     * @param jsonStr  JSON数据
     * @param collectionName 集合名称
     * @return 插入结果
     */
    String insertProxyXmlInHos(Map<String, String> headers, JSONObject jsonStr, String collectionName);

    /**
     * 插入门诊XML数据（转换为JSON存储）
     *
     * @param headers  请求头，包含serviceid和servicecode
     * @param jsonStr  JSON数据
     * @param collectionName 集合名称
     * @return 插入结果
     */
    String insertProxyXmlOutHos(Map<String, String> headers, JSONObject jsonStr, String collectionName);

    /**
     * 查询住院JSON数据
     *
     * @param orgCode        机构编码
     * @param zyId           住院号
     * @param collectionName 集合名称
     * @return JSON文档列表
     */
    List<Document> findProxyXmlInHosJson(String orgCode, String zyId, String collectionName);

    /**
     * 查询门诊JSON数据
     *
     * @param orgCode        机构编码
     * @param mzId           门诊号
     * @param collectionName 集合名称
     * @return JSON文档列表
     */
    List<Document> findProxyXmlOutHosJson(String orgCode, String mzId, String collectionName);

    /**
     * 查询用药记录
     *
     * @param mpiid        人员主索引
     * @param startTime    开始时间
     * @param endTime      截止时间
     * @param drugName     药品名称
     * @return 返回用药记录列表
     */
    Map<String, List<Document>> queryDrugRecords(String mpiid, String startTime, String endTime, String drugName);

    /**
     * 查询疾病信息记录
     *
     * @param mpiid        人员主索引
     * @param startTime    开始时间
     * @param endTime      截止时间
     * @param disease      疾病名称
     * @return 返回疾病信息列表
     */
    Map<String, List<Document>> queryDiseaseAndDiagnosisRecords(String mpiid, String startTime, String endTime, String disease);

    /**
     * 查询费用详情记录
     *
     * @param mpiid        患者MPIID
     * @param startTime    开始时间
     * @param endTime      截止时间
     * @param itemName     项目名称
     * @return 返回费用详情列表
     */
    Map<String, List<Document>> queryCostDetailRecords(String mpiid, String startTime, String endTime, String itemName);

    /**
     * 增加新增文档 方法3
     *
     * @param collectionName
     * @param paramsMap
     * @return
     */
    boolean insertDocumentByCollectionNameParamNew(String collectionName, Map<String, Object> paramsMap);

    /**
     * 插入person集合
     *
     * @param mpiid
     * @param personInfo
     * @return
     */
    String insertPerson(String mpiid, JSONObject personInfo, String collectionName);

    /**
     * 插入药品数据
     * @param headers 请求头信息
     * @param jsonStr JSON格式药品数据
     * @param collectionName 集合名称
     * @return 操作结果
     */
    String insertTbDrug(Map<String, Object> headers, JSONObject jsonStr, String collectionName);

    /**
     * 查询药品数据
     * @param limit 每页条数
     * @param pageNum 页码（从一开始）
     * @param commonName 药品通用名称（模糊匹配）
     * @param collectionName 集合名称
     * @return 查询结果
     */
    Map<String, Object> findTbDrug(int limit, int pageNum, String commonName, String collectionName);

    /**
     * 插入收费与价格数据
     * @param headers 请求头信息
     * @param jsonStr JSON格式收费数据
     * @param collectionName 集合名称
     * @return 操作结果
     */
    String insertTbItemPrice(Map<String, Object> headers, JSONObject jsonStr, String collectionName);

    /**
     * 查询收费与价格数据
     * @param limit 每页条数
     * @param pageNum 页码（从一开始）
     * @param classifyName 分类名称
     * @param priceCode 价格编码
     * @param itemName 项目名称（模糊匹配）
     * @param collectionName 集合名称
     * @return 查询结果
     */
    Map<String, Object> findTbItemPrice(int limit, int pageNum, String classifyName, String priceCode, String itemName, String collectionName);


    /**
     * 查询诊断与科室信息
     */
    List<DBObject> queryDiagnosisAndDept(String mpiid, String mzId, String zyId, String serviceOrgCode);

    /**
     * 查询健康树索引 Json
     */
    DBObject queryHealthTreeIndexJson(String mpiid, String collectionName);
}
