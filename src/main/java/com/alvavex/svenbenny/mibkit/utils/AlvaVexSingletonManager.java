/*
 * Holds a single process-wide instance, created lazily by getInstance, that stores a
 * block-id-to-URL map, lists of block positions and block ids, and a current position. Callers
 * share the same live collections through the getters, and clearAll empties them. The map keeps
 * insertion order, and re-adding an existing block id replaces its URL while keeping its original
 * place.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class AlvaVexSingletonManager {
	public LinkedHashMap<String, String> urlList = null;
	public LinkedList<Integer> blockPositionList = null;
	public LinkedList<String> blockIdList = null;
	public static AlvaVexSingletonManager manager;
	/**
	 * -1 marks that no position has been set; clearAll does not reset it.
	 */
	public int position = -1;

	public AlvaVexSingletonManager() {
		urlList = new LinkedHashMap<>();
		blockPositionList = new LinkedList<>();
		blockIdList = new LinkedList<>();
		position = -1;
	}

	public static AlvaVexSingletonManager getInstance() {
		if (manager == null)
			manager = new AlvaVexSingletonManager();
		return manager;
	}

	public void addToUrlList(String blockId, String url) {
		urlList.put(blockId, url);
	}

	public LinkedHashMap<String, String> getUrlList() {
		return urlList;
	}

	public void addToBlockPositionList(Integer blockPosition) {
		blockPositionList.add(blockPosition);
	}

	public LinkedList<Integer> getBlockPositionList() {
		return blockPositionList;
	}

	public void addToBlockIdList(String blockId) {
		blockIdList.add(blockId);
	}

	public LinkedList<String> getBlockIdList() {
		return blockIdList;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Empties the three collections in place, so references returned earlier by the getters see
	 * the empty state.
	 */
	public void clearAll() {
		if (!urlList.isEmpty()) {
			urlList.clear();
		}

		if (!blockPositionList.isEmpty()) {
			blockPositionList.clear();
		}

		if (!blockIdList.isEmpty()) {
			blockIdList.clear();
		}
	}
}
