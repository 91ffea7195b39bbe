package de.melnorix.android.util;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Scanner;

/**
 * shows the app's help text, the raw resource named "help"
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a library class: the resource is found by name, not through the app's R
		int help = getResources().getIdentifier("help", "raw", getPackageName());
		Scanner scanner = new Scanner(getResources().openRawResource(help), "UTF-8");
		TextView text = new TextView(this);
		text.setText(scanner.useDelimiter("\\A").next());
		scanner.close();
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
