/*
 * Touch calibration screen. It loads the enabled flag and the stored calibration matrix from the
 * "LayerPaint" preferences into the canvas. The checkbox toggles and saves the enabled flag and
 * enables or disables the start button. The start button begins a calibration run on the canvas.
 * When the canvas reports done, its nine matrix values are saved as calibration_matrix0 through
 * calibration_matrix8 and the start button is enabled again.
 */
package org.talvavan.www.layerpaint;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CalibrationActivity extends Activity {
	CalibrationCanvas m_calibrationCanvas;
	Button m_startButton;
	CheckBox m_enableCheck;
	SharedPreferences m_prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_prefs = getSharedPreferences("LayerPaint", MODE_PRIVATE);
		setContentView(R.layout.calibration);
		m_calibrationCanvas = (CalibrationCanvas)findViewById(R.id.calibration_canvas);
		boolean enabled = m_prefs.getBoolean("calibration_enabled", false);
		m_calibrationCanvas.setTransformMatrixValues(LayerPaint.readCalibrationMatrixValues(m_prefs));
		
		m_startButton = (Button)findViewById(R.id.calibration_start_button);
		m_startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled for the run, so a second run can't start; done()
				// enables it again.
				m_startButton.setEnabled(false);
				m_calibrationCanvas.startCalibration();
			}
		});
		
		m_enableCheck = (CheckBox)findViewById(R.id.calibration_enabled_check);
		m_enableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				m_calibrationCanvas.setCalibrationEnabled(isChecked);
				m_startButton.setEnabled(isChecked);
				
				SharedPreferences.Editor ed = m_prefs.edit();
		        ed.putBoolean("calibration_enabled", isChecked);
		        ed.commit();
			}
		});
		// The box is forced unchecked only when the stored flag is false. If that changes its
		// state, the listener above also disables the start button and writes false back.
		if (!enabled)
			m_enableCheck.setChecked(false);
		
		m_calibrationCanvas.setNotifyCalibrationDoneLisetner(new CalibrationCanvas.NotifyCalibrationDoneLisetener() {
			@Override
			public void done() {
				m_startButton.setEnabled(true);
				// save calibration value
				SharedPreferences.Editor ed = m_prefs.edit();
				
				// The matrix is read out as nine floats and stored one per indexed key, matching
				// the keys read back through readCalibrationMatrixValues.
				float[] matVals = new float[9];
				m_calibrationCanvas.getTransformMatrixValues(matVals);
				for (int i = 0; i < 9; ++i) {
			        ed.putFloat("calibration_matrix" + i, matVals[i]);
				}
				ed.commit();
			}
		});
	}

}
