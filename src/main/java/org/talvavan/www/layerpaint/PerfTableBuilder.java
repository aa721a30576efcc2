/*
 * Builds Android tables of performance results. The first row is a header of "name" followed by
 * every PERF_KEYS title, then there is one row per scenario holding its name and each measured
 * value as text. All views are created with the context passed to the constructor. Columns line up
 * only when a result list follows PERF_KEYS order, as PerformanceCounter.getResult produces.
 */
package org.talvavan.www.layerpaint;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PerfTableBuilder {

	Context m_context;

	public PerfTableBuilder(Context ctx) {
		m_context = ctx;
	}

	public TableLayout createTableWithTitle() {
		TableLayout tl = new TableLayout(m_context);

		addTitleRow(tl);

		return tl;
	}

	private void addTitleRow(TableLayout tl) {
		TableRow tr = new TableRow(m_context);

		ArrayList<String> titles = PerformanceCounter.getTitles();

		for (String title : titles) {
			addTextToRow(tr, title);
		}

		tl.addView(tr);
	}

	public void addResultRow(TableLayout tl, String scenarioName,  ArrayList<Long> result) {
		TableRow tr = new TableRow(m_context);

		addTextToRow(tr, scenarioName);

		for (Long val : result) {
			addTextToRow(tr, val.toString());
		}

		tl.addView(tr);
	}

	private void addTextToRow(TableRow tr, String val) {
		TextView tv = new TextView(m_context);

		// setPadding takes pixels, so the cell spacing is not scaled for screen density.
		tv.setPadding(10, 10, 10, 10);
		tv.setText(val);

		tr.addView(tv);
	}

	public TableLayout createResultsTable(HashMap<String, ArrayList<Long>> results) {
		TableLayout tl = createTableWithTitle();

		// HashMap key order is unspecified, so the scenario rows need not appear in insertion
		// order.
		for (String name : results.keySet()) {
			addResultRow(tl, name, results.get(name));
		}

		return tl;
	}
}
