/*
 * Keeps one StopWatch per key string, created lazily the first time start, stop or add names that
 * key. getTime reads a total without creating a watch and returns 0 for a key never used.
 * getResult lists totals in PERF_KEYS order so they match the getTitles columns after its leading
 * "name" entry. reset calls reset on every existing watch but keeps them in the map.
 */
package org.talvavan.www.layerpaint;

import java.util.ArrayList;
import java.util.HashMap;

class PerformanceCounter {
	HashMap<String/* Group key*/, StopWatch> m_watches = new HashMap<String, StopWatch>();
	/**
	 * Order matters: NativeMangaView's watch methods pick keys by position, so inserting or
	 * reordering entries shifts which key each index records.
	 */
	public static final String[] PERF_KEYS = new String[] {
		"draw",
		"m down",
		"m move",
		"m up",
		"inval",
		"total",
		"CMangaBrush::Update",
		"CMangaLayer::OnUpdateBrush",
		"CMangaView::UpdateView Partial",
		"CMangaView::UpdateView",
		"CMangaLayer::OnUpdate",
		"CMangaUndo::PushUndoRect",
		"FillCircleAA8",
		"BltStr",
	};

	public PerformanceCounter() {
	}

	public static ArrayList<String> getTitles() {
		ArrayList<String> titles = new ArrayList<String>();

		titles.add("name");

		for (String title : PERF_KEYS) {
			titles.add(title);
		}

		return titles;
	}

	/**
	 * Creating the watch only when it is absent makes repeated calls return the same watch, so
	 * start and stop on one key act on one timer.
	 */
	public StopWatch getStopWatch(String type) {

		if (!m_watches.containsKey(type)) {
			m_watches.put(type, new StopWatch());
		}

		return m_watches.get(type);
	}

	public void start(String type) {
		getStopWatch(type).start();
	}

	public void stop(String type) {
		getStopWatch(type).stop();
	}

	public void add(String type, long val) {
		getStopWatch(type).add(val);
	}

	public void reset() {
		for (StopWatch checker : m_watches.values()) {
			checker.reset();
		}
	}

	public long getTime(String type) {
		if (!m_watches.containsKey(type)) {
			return 0;
		}

		return m_watches.get(type).getTotalTime();
	}

	public ArrayList<Long> getResult() {
		ArrayList<Long> result = new ArrayList<Long>();

		for (String key : PERF_KEYS) {
			result.add(getTime(key));
		}

		return result;
	}
}
