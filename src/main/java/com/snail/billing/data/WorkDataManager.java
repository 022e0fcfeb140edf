/*
 * Caches queried problems under three types, 0, 1 and 2, each kept as a list of Problem objects, a
 * parallel list of display maps built from them, and a total count taken from the server result.
 * add appends a page of results to one type, create puts a new problem at the front of types 0 and
 * 1, delete removes a problem by id from every type, and clear resets all of them. Index i of a
 * problem list and index i of its data list always describe the same problem, and delete depends
 * on that to remove both together. The getters hand out the live lists held in the fields.
 */
package com.snail.billing.data;

import com.snail.billing.json.JsonWorkQuery;
import com.snail.billing.json.JsonWorkQuery.Problem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkDataManager {

	public static final String TEXT = "text";
	public static final String TEXT2 = "text2";
	
	private static WorkDataManager instance;
	/**
	 * Builds the instance on the first call and returns that same object afterwards, so every
	 * caller shares the lists and counts below.
	 */
	public static final WorkDataManager getInstance() {
		if (instance == null) {
			instance = new WorkDataManager();
		}
		return instance;
	}

	private WorkDataManager() {
	}
	
	/**
	 * These hold the totals reported by the server, not the list sizes; create and delete then
	 * adjust them by one.
	 */
	private int countAll;
	private int countNo;
	private int countYes;
	
	private List<Problem> listAll = new ArrayList<Problem>();
	private List<Problem> listNo = new ArrayList<Problem>();
	private List<Problem> listYes = new ArrayList<Problem>();
	
	/**
	 * Entry i of each data list is built from entry i of the matching problem list, so the two
	 * lists must always change together.
	 */
	private List<Map<String,String>> dataAll = new ArrayList<Map<String,String>>();
	private List<Map<String,String>> dataNo = new ArrayList<Map<String,String>>();
	private List<Map<String,String>> dataYes = new ArrayList<Map<String,String>>();
	
	/**
	 * type picks the list pair and count, and any other value returns with nothing changed. The
	 * total is replaced while problems are appended, so two pages of 10 with a reported total of
	 * 25 leave 20 entries and a count of 25.
	 */
	public void add(int type, JsonWorkQuery result) {
		List<Problem> list;
		List<Map<String,String>> data;
		switch (type) {
		case 0:
			list = listAll;
			data = dataAll;
			countAll = result.getTotal();
			break;
		case 1:
			list = listNo;
			data = dataNo;
			countNo = result.getTotal();
			break;
		case 2:
			list = listYes;
			data = dataYes;
			countYes = result.getTotal();
			break;
		default:
			return;
		}
		list.addAll(result.getProblems());
		for (Problem problem : result.getProblems()) {
			data.add(buildMap(problem));
		}
	}
	
	/**
	 * Only types 0 and 1 receive the new problem, and both data lists hold the same map object.
	 */
	public void create(Problem problem) {
		Map<String,String> map = buildMap(problem);
		
		listAll.add(0, problem);
		dataAll.add(0, map);
		countAll++;
		
		listNo.add(0, problem);
		dataNo.add(0, map);
		countNo++;
	}
	
	/**
	 * Each type is matched by id, and only its first match is removed, at the same index from both
	 * lists. A count is decremented only when a match is found.
	 */
	public void delete(Problem problem) {
		for (int i = 0; i < listAll.size(); i++) {
			Problem stored = listAll.get(i);
			if (stored.getId().equals(problem.getId())) {
				listAll.remove(i);
				dataAll.remove(i);
				countAll--;
				break;
			}
		}
		
		for (int i = 0; i < listNo.size(); i++) {
			Problem stored = listNo.get(i);
			if (stored.getId().equals(problem.getId())) {
				listNo.remove(i);
				dataNo.remove(i);
				countNo--;
				break;
			}
		}
		
		for (int i = 0; i < listYes.size(); i++) {
			Problem stored = listYes.get(i);
			if (stored.getId().equals(problem.getId())) {
				listYes.remove(i);
				dataYes.remove(i);
				countYes--;
				break;
			}
		}
	}
	
	public void clear() {
		listAll.clear();
		listNo.clear();
		listYes.clear();
		dataAll.clear();
		dataNo.clear();
		dataYes.clear();
		countAll = 0;
		countNo = 0;
		countYes = 0;
	}
	
	/**
	 * TEXT holds the title, and TEXT2 holds a fixed label followed by the creation date.
	 */
	private Map<String,String> buildMap(Problem problem) {
		Map<String,String> map = new HashMap<String,String>();
		map.put(TEXT, problem.getTitle());
		map.put(TEXT2, "提问时间：" + problem.getCreateDate());
		return map;
	}

	/**
	 * An unknown type returns null here and in getData, while getCount returns 0 for it.
	 */
	public List<Problem> getList(int type) {
		switch (type) {
		case 0:
			return listAll;
		case 1:
			return listNo;
		case 2:
			return listYes;
		default:
			return null;
		}
	}
	

	public List<Problem> getListAll() {
		return listAll;
	}
	
	public List<Problem> getListNo() {
		return listNo;
	}
	
	public List<Problem> getListYes() {
		return listYes;
	}
	
	public List<Map<String,String>> getData(int type) {
		switch (type) {
		case 0:
			return dataAll;
		case 1:
			return dataNo;
		case 2:
			return dataYes;
		default:
			return null;
		}
	}

	public List<Map<String,String>> getDataAll() {
		return dataAll;
	}
	
	public List<Map<String,String>> getDataNo() {
		return dataNo;
	}
	
	public List<Map<String,String>> getDataYes() {
		return dataYes;
	}
	
	public int getCount(int type) {
		switch (type) {
		case 0:
			return countAll;
		case 1:
			return countNo;
		case 2:
			return countYes;
		default:
			return 0;
		}
	}

	public int getCountAll() {
		return countAll;
	}
	
	public int getCountNo() {
		return countNo;
	}
	
	public int getCountYes() {
		return countYes;
	}
	
	/**
	 * Only type 0 is checked.
	 */
	public boolean isEmpty() {
		return listAll.isEmpty();
	}
}
