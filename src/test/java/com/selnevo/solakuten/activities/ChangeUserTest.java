package com.selnevo.solakuten.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevo.solakuten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeUserTest {

	@Test
	public void theNewNumberIsSavedAndTheStartOpens() {
		ChangeUser activity = Robolectric.buildActivity(ChangeUser.class,
				new Intent().putExtra("title", "Change user")).setup().get();
		assertEquals(activity.getString(R.string.current_user) + " ",
				((TextView) activity.findViewById(R.id.tvCurrentUser)).getText().toString());

		((EditText) activity.findViewById(R.id.etNewUser)).setText("46701234567");
		activity.findViewById(R.id.bChangeUser).performClick();

		assertEquals("46701234567", activity.getSharedPreferences("com.selnevo.solakuten.save", 0).getString("number", ""));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
