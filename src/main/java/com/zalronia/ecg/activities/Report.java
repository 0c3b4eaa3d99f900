/*
 * Lets the user type a report and hands it back to the calling activity as the result. Text longer
 * than Constants.MAX_REPORT_SIZE bytes is flagged while typing and is refused on save.
 */
package com.zalronia.ecg.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalronia.ecg.Constants;
import com.zalronia.ecg.R;

public class Report extends Activity {
	private EditText reportEdit;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);

        // The watcher is attached here so the size check runs after every edit of this field.
        reportEdit = (EditText) findViewById ( R.id.editReport );
        reportEdit.addTextChangedListener(reportWatcher);

        Button saveReportButton = (Button) findViewById ( R.id.saveReport );
                
        saveReportButton.setOnClickListener (
        	new View.OnClickListener() {
            public void onClick(View view) {
        		// Size is counted in encoded bytes, not characters. With Android's default UTF-8,
        		// 600 copies of é make 1200 bytes. When the text is over the limit, the click does
        		// nothing and the activity stays open.
        		String reportValue = reportEdit.getText().toString();
                	// Reports are limited to 1024 bytes
                	if (reportValue.getBytes().length <= Constants.MAX_REPORT_SIZE) {
	                	Bundle bundle = new Bundle();
	                    
	                	// The caller reads the text from the result Intent's extras under the key
	                	// report.
	                	bundle.putString("report", reportValue);
	                    Intent mIntent = new Intent();
	                    mIntent.putExtras(bundle);
	                    setResult(RESULT_OK, mIntent);
	                    finish();    				
    				}
            }
        });

	}

    /**
     * Only sets the error, and only while the text is too long. The save button repeats the same
     * byte check, so the error message itself blocks nothing.
     */
    final TextWatcher reportWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        public void afterTextChanged(Editable s) {
            String reportText = s.toString();
            int reportTextSize = reportText.getBytes().length;

            if(reportTextSize > Constants.MAX_REPORT_SIZE){
                reportEdit.setError(getResources().getString(R.string.reportError));
            }
        }
    };
}
