package com.tortadex.mongo.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.springframework.data.mongodb.core.query.Criteria;

/**
 * 查询条件 Criteria 构建工具
 */
public class CriteriaUtil {

	/**
	 * <ul>
	 * <li>描述：根据各类条件 Map 构建查询条件，所有条件须同时成立（$and）。Map 为 null 或为空时不加条件；没有任何条件时匹配全部文档。</li>
	 * </ul>
	 *
	 * @param reserved1
	 *            未使用（调用处均为 null）
	 * @param reserved2
	 *            未使用（调用处均为 null）
	 * @param eqMap
	 *            等于条件：key 等于 value（value 为 null 时匹配 null）
	 * @param gteMap
	 *            大于等于条件
	 * @param lteMap
	 *            小于等于条件（与 gteMap 中同一 key 合为一个范围）
	 * @param regexMap
	 *            正则（模糊）条件
	 * @param reserved7
	 *            未使用（调用处均为 null）
	 * @param reserved8
	 *            未使用（调用处均为 null）
	 * @param nestArrayMap
	 *            嵌套数组条件：key 为数组路径，数组中须有一个元素同时满足所列全部条件；每个条件含 operator（regex、gte、lte）、childNodeName 和 value
	 * @param reserved10
	 *            未使用（调用处均为 null）
	 * @param nestArrayMapOr
	 *            嵌套数组条件，同 nestArrayMap，但数组中的一个元素满足所列任一条件即可
	 * @return Criteria
	 */
	public static Criteria createCriteria(Object reserved1, Object reserved2, Map<String, Object> eqMap,
			Map<String, Object> gteMap, Map<String, Object> lteMap, Map<String, Pattern> regexMap, Object reserved7,
			Object reserved8, Map<String, List<Map<String, Object>>> nestArrayMap, Object reserved10,
			Map<String, List<Map<String, Object>>> nestArrayMapOr) {
		List<Criteria> criterias = new ArrayList<Criteria>();
		// 等于条件
		if (eqMap != null) {
			for (Entry<String, Object> entry : eqMap.entrySet()) {
				criterias.add(Criteria.where(entry.getKey()).is(entry.getValue()));
			}
		}
		// 范围条件：同一字段的 gte 与 lte 合为一个 Criteria
		Map<String, Criteria> rangeMap = new LinkedHashMap<String, Criteria>();
		if (gteMap != null) {
			for (Entry<String, Object> entry : gteMap.entrySet()) {
				rangeMap.put(entry.getKey(), Criteria.where(entry.getKey()).gte(entry.getValue()));
			}
		}
		if (lteMap != null) {
			for (Entry<String, Object> entry : lteMap.entrySet()) {
				Criteria range = rangeMap.get(entry.getKey());
				rangeMap.put(entry.getKey(),
						range == null ? Criteria.where(entry.getKey()).lte(entry.getValue()) : range.lte(entry.getValue()));
			}
		}
		criterias.addAll(rangeMap.values());
		// 模糊查询条件
		if (regexMap != null) {
			for (Entry<String, Pattern> entry : regexMap.entrySet()) {
				criterias.add(Criteria.where(entry.getKey()).regex(entry.getValue()));
			}
		}
		// 嵌套数组条件：一个元素满足全部条件
		if (nestArrayMap != null) {
			for (Entry<String, List<Map<String, Object>>> entry : nestArrayMap.entrySet()) {
				criterias.add(Criteria.where(entry.getKey())
						.elemMatch(new Criteria().andOperator(createChildCriterias(entry.getValue()))));
			}
		}
		// 嵌套数组条件：一个元素满足任一条件
		if (nestArrayMapOr != null) {
			for (Entry<String, List<Map<String, Object>>> entry : nestArrayMapOr.entrySet()) {
				criterias.add(Criteria.where(entry.getKey())
						.elemMatch(new Criteria().orOperator(createChildCriterias(entry.getValue()))));
			}
		}
		return criterias.isEmpty() ? new Criteria() : new Criteria().andOperator(criterias);
	}

	/**
	 * 把嵌套条件（operator、childNodeName、value）转换为数组元素上的 Criteria
	 */
	private static List<Criteria> createChildCriterias(List<Map<String, Object>> conditions) {
		List<Criteria> criterias = new ArrayList<Criteria>();
		for (Map<String, Object> condition : conditions) {
			Criteria child = Criteria.where((String) condition.get("childNodeName"));
			Object value = condition.get("value");
			String operator = (String) condition.get("operator");
			if ("regex".equals(operator)) {
				criterias.add(child.regex((Pattern) value));
			} else if ("gte".equals(operator)) {
				criterias.add(child.gte(value));
			} else if ("lte".equals(operator)) {
				criterias.add(child.lte(value));
			} else {
				throw new IllegalArgumentException("不支持的 operator: " + operator);
			}
		}
		return criterias;
	}
}
