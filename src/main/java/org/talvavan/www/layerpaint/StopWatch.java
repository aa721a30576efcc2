/*
 * Accumulates elapsed wall-clock milliseconds across start/stop pairs plus manual additions;
 * m_start of 0 means stopped, so stop without start is ignored.
 */
package org.talvavan.www.layerpaint;

class StopWatch {
	long m_start = 0;
	long m_accm = 0;
	
	public StopWatch() {
	}
	
	public void start() { 
		m_start = System.currentTimeMillis();
	}
	public void stop() {
		if (m_start == 0) {
			return;
		}
		m_accm += System.currentTimeMillis() - m_start;
		m_start = 0;
	}
	public void add(long val) {
		m_accm += val;
	}
	public void reset() {
		m_start = 0;
		m_accm = 0;
	}
	public long getTotalTime() {
		return m_accm;
	}
}
