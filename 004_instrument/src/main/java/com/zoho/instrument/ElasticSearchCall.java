package com.zoho.instrument;

import java.util.Map;

/**
 * ElasticSearchCall extends Call for monitoring of ElasticSearch calls
 */
public class ElasticSearchCall  extends Call
{
	String 	clusterIp;
	String 	indexName;
	String 	indexType;
	String 	query;
	String 	queryType;
	long 	totalHits=0;
	long 	queringTime;
	
	public ElasticSearchCall()
	{
		setCallType(ObjectMapper.getCodeForClass(ElasticSearchCall.class));
	}
	
	/**
	 * @return the clusterIp
	 */
	
	public String getClusterIp() {
		return clusterIp;
	}
	/**
	 * @param clusterIp the clusterIp to set
	 */
	public void setClusterIp(String clusterIp) {
		this.clusterIp = clusterIp;
	}
	/**
	 * @return the indexName
	 */
	
	public String getIndexName() {
		return indexName;
	}
	/**
	 * @param indexName the indexName to set
	 */
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	/**
	 * @return the indexType
	 */
	
	public String getIndexType() {
		return indexType;
	}
	/**
	 * @param indexType the indexType to set
	 */
	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}
	/**
	 * @return the query
	 */
	
	public String getQuery() {
		return query;
	}
	/**
	 * @param query the query to set
	 */
	public void setQuery(String query) {
		this.query = query;
	}
	/**
	 * @return the queryType
	 */
	
	public String getQueryType() {
		return queryType;
	}
	/**
	 * @param queryType the queryType to set
	 */
	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}
	/**
	 * @return the totalHits
	 */
	
	public long getTotalHits() {
		return totalHits;
	}
	/**
	 * @param totalHits the totalHits to set
	 */
	public void setTotalHits(long totalHits) {
		this.totalHits = totalHits;
	}
	/**
	 * @return the queringTime
	 */
	
	public long getQueringTime() {
		return queringTime;
	}
	/**
	 * @param timeTaken the queringTime to set
	 */
	public void setQueringTime(long timeTaken) {
		this.queringTime = timeTaken;
	}
	
	static class ElasticSearchMarshallerUtil
	{
		/**
		 * These keys go into the same map as the entries from super.asMap. loadValues and asMap
		 * must use identical numbers for a round trip.
		 */
		private final static Integer CLUSTERIP = 1;
		private final static Integer INDEXNAME = 2;
		private final static Integer INDEXTYPE = 3;
		private final static Integer QUERY = 4;
		private final static Integer QUERYTYPE = 5;
		private final static Integer TOTALHITS = 6;
		private final static Integer TIMETAKEN = 7;
	}

	public void  loadValues(Map map) 
	{
		// Base Call fields load first; the Elasticsearch fields follow.
		super.loadValues(map);
		// The string fields are cast directly, so absent keys leave them null.
		setClusterIp((String) map.get(ElasticSearchMarshallerUtil.CLUSTERIP));
		setIndexName((String) map.get(ElasticSearchMarshallerUtil.INDEXNAME));
		setIndexType((String) map.get(ElasticSearchMarshallerUtil.INDEXTYPE));
		setQuery((String) map.get(ElasticSearchMarshallerUtil.QUERY));
		setQueryType((String) map.get(ElasticSearchMarshallerUtil.QUERYTYPE));
		// A missing hit count or query time loads as 0, passed here as the fallback.
		setTotalHits(getAsLong(map, ElasticSearchMarshallerUtil.TOTALHITS, 0l));
		setQueringTime(getAsLong(map, ElasticSearchMarshallerUtil.TIMETAKEN, 0l));
	}
	
	public Map<Object, Object> asMap() 
	{
		Map<Object, Object> map = super.asMap();		
		map.put(ElasticSearchMarshallerUtil.CLUSTERIP, getClusterIp());
		map.put(ElasticSearchMarshallerUtil.INDEXNAME, getIndexName());
		map.put(ElasticSearchMarshallerUtil.INDEXTYPE, getIndexType());
		map.put(ElasticSearchMarshallerUtil.QUERY, getQuery());
		map.put(ElasticSearchMarshallerUtil.QUERYTYPE, getQueryType());
		// The long fields are stored boxed as Long.
		map.put(ElasticSearchMarshallerUtil.TOTALHITS, getTotalHits());
		map.put(ElasticSearchMarshallerUtil.TIMETAKEN, getQueringTime());
		return map;
	}
}
