/*
 * Builds the only screen in code, a vertical box inside a ScrollView with no layout file. The box
 * holds the followed schools redrawn from Alerts, an address field with its Add button, a switch
 * that mirrors Watch.on, and buttons that call Watch and Updater. On creation it asks for the
 * notification permission on API 33 and later, runs Updater's quiet check and calls Watch.start.
 * Each resume is passed on to Updater.resume.
 */
package com.cybevik.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

/** The one screen: the schools followed, the alerts switch, and the update check. */
public class MainActivity extends Activity {

    /**
     * These views are package-private so that the tests can click them and read them directly.
     */
    LinearLayout schools;
    EditText address;
    Button add, battery, update;
    Switch instant;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 20);
        box.setPadding(p, p, p, p);
        box.addView(Ui.text(this, "CybeVik for parents", 22, 0xFF1C1917, true));

        box.addView(Ui.text(this, "Schools", 17, 0xFF1C1917, true));
        schools = new LinearLayout(this);
        schools.setOrientation(LinearLayout.VERTICAL);
        box.addView(schools);
        // The schools layout must exist before this call, because showSchools clears it and fills
        // it again.
        showSchools();
        address = new EditText(this);
        address.setHint("School web address");
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        box.addView(address);
        add = button(box, "Add school", v -> addSchool());

        instant = new Switch(this);
        instant.setText("Instant school alerts");
        instant.setChecked(Watch.on(this));
        // The listener is attached after setChecked, so the starting state is not sent to
        // Watch.setOn.
        instant.setOnCheckedChangeListener((s, on) -> Watch.setOn(this, on));
        box.addView(instant);
        battery = button(box, "Let alerts run in the background", v -> Watch.askUnrestricted(this));
        update = button(box, "Check for updates", v -> Updater.check(this, true));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        setContentView(scroll);

        // From API 33 notifications need the parent's OK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
        }
        // False asks for the quiet launch check; UpdaterTest expects it to say nothing when the
        // feed is missing and to wait twelve hours between checks.
        Updater.check(this, false);
        Watch.start(this);
    }

    @Override protected void onResume() {
        super.onResume();
        Updater.resume(this);
    }

    private Button button(LinearLayout box, String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(l);
        box.addView(b);
        return b;
    }

    private void addSchool() {
        String a = address.getText().toString().trim();
        // The text is trimmed first, so an address made only of spaces counts as empty and gets
        // the toast instead.
        if (a.isEmpty()) {
            Toast.makeText(this, "Type the school's web address first.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Alerts keeps a set of addresses, so adding the same address twice leaves one entry.
        Alerts.add(this, a);
        address.setText("");
        showSchools();
        // Watch.start runs after the address is stored, so anything it reads from Alerts already
        // includes the new school.
        Watch.start(this);
    }

    private void showSchools() {
        schools.removeAllViews();
        // Alerts.schools returns a TreeSet, so the rows appear in sorted order, one plain non-bold
        // line each.
        for (String s : Alerts.schools(this)) schools.addView(Ui.text(this, s, 15, 0xFF44403C, false));
    }
}
