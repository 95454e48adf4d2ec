/*
 * Runs Estabili_main inside Robolectric as an interactive session. run launches the activity,
 * reads one command per line from standard input and hands each to command. After every command it
 * calls report, so the output shows only what changed. command finds views through find, findText,
 * first and reads, then idles the main looper so work the app posted has run before report looks.
 * The fields toastsSeen, dialogSeen, askedSeen and finishSeen carry what report has already
 * printed from one call to the next. The session ends on end of input, on quit, or when the
 * activity finishes.
 */
package com.daltaro.estabili.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daltaro.estabili.Estabili_main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a phone for Estabili: Robolectric launches Estabili_main as Android does and
 * this class plays the device and the user, one command a line from standard input. It is not a
 * test; JUnit only starts Robolectric's sandbox. The accelerometer events, the permission answer
 * and the printed addresses of opened pages stand in for the sensor, the system dialog and the
 * browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Phone {
    /**
     * Printed once at start and again after any unknown command, so a user at the prompt always
     * has the command forms.
     */
    static final String HELP = "commands: tap ID|TEXT [N], press LABEL, type ID|dialog TEXT, pick ID N|TEXT, shake N,"
            + " wait MS, permit yes|no, menu ID, show ID, screen FILE.png, quit";

    /**
     * The text must end in a non-space before the blank, so "Cambiar 2" splits into "Cambiar" and
     * 2. At most nine digits keep the count below Integer.MAX_VALUE, so parseInt in find cannot
     * overflow.
     */
    private static final Pattern COUNTED = Pattern.compile("(.*\\S)\\s+(\\d{1,9})");

    private ActivityController<Estabili_main> controller;
    private Estabili_main app;
    private SensorManager sensors;
    private Sensor accelerometer;
    /**
     * Index of the first shown toast that report has not printed yet; the shown-toast list only
     * grows, so each toast is printed once.
     */
    private int toastsSeen;
    /**
     * The dialog showing at the last report, compared by identity so a dialog that stays open is
     * not printed again.
     */
    private Dialog dialogSeen;
    /**
     * The permission request already announced, so each new request object is printed once.
     */
    private ShadowActivity.PermissionsRequest askedSeen;
    /**
     * Finishing state at the last report, so the line about the end appears only on the change
     * from running to finishing.
     */
    private boolean finishSeen;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> System.out.println("launcher stopped: " + f.getTrace()));
        // The app's Timer threads are not daemons.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The folder comes from the estabili.storage system property, else target/phone under the
        // working directory, and becomes the emulated external storage where the app keeps its
        // files.
        File storage = new File(System.getProperty("estabili.storage", "target/phone")).getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Context context = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Registered before the activity starts, so the app finds an accelerometer when it asks
        // the SensorManager.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        System.out.println("phone storage: " + storage);
        // The package's launch intent gives the activity the same intent a home screen would send.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(Estabili_main.class, launch).setup();
        app = controller.get();
        report();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Blank lines and lines starting with # are skipped, so a command file can carry notes;
        // every other line is echoed after "> " before it runs.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            // A RuntimeException from the app, or from a bad argument, is printed and the session
            // goes on with the next line.
            try {
                command(line);
            } catch (RuntimeException e) {
                System.out.println("the app failed: " + e);
            }
            report();
            if (app.isFinishing()) break;
        }
        // An activity still alive is taken through pause, stop and destroy, and the last report
        // prints whatever that caused, such as a toast.
        if (!app.isDestroyed()) controller.pause().stop().destroy();
        report();
    }

    private void command(String line) throws Exception {
        // The line splits twice: "type tdescripcion Arcilla roja" gives w[0] "type", rest
        // "tdescripcion Arcilla roja", r[0] "tdescripcion" and arg2 "Arcilla roja".
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] r = rest.split("\\s+", 2);
        String arg2 = r.length > 1 ? r[1] : "";
        switch (w[0]) {
            case "tap": {
                View v = find(rest, true);
                if (v == null) return;
                // A view that exists but is not shown is reported and not clicked, as a user could
                // not tap it.
                if (!v.isShown()) System.out.println(rest + " is not shown");
                else v.performClick();
                break;
            }
            case "press": {
                Dialog d = showingDialog();
                // Buttons are matched by their text inside the showing dialog's own view tree, not
                // the activity's.
                View b = d == null ? null : findText(d.getWindow().getDecorView(), rest);
                if (b == null) System.out.println("no dialog button " + rest);
                else b.performClick();
                break;
            }
            case "type": {
                // With a dialog showing, "dialog" means its first EditText; with none, "dialog" is
                // looked up like any other view name.
                View v = r[0].equals("dialog") && showingDialog() != null
                        ? first(showingDialog().getWindow().getDecorView(), EditText.class::isInstance) : find(r[0]);
                if (v instanceof EditText) ((EditText) v).setText(arg2);
                else System.out.println("no text field " + r[0]);
                break;
            }
            case "pick": {
                View v = find(r[0]);
                if (!(v instanceof Spinner)) { System.out.println("no spinner " + r[0]); return; }
                Spinner s = (Spinner) v;
                int pos = -1;
                // Every entry is compared and the last one that matches wins. Only when no entry
                // reads arg2 is a number taken as a position, so "pick spinner2 1" first looks for
                // an entry that reads 1.
                for (int i = 0; i < s.getCount(); i++) if (String.valueOf(s.getItemAtPosition(i)).equals(arg2)) pos = i;
                if (pos < 0 && arg2.matches("\\d+")) pos = Integer.parseInt(arg2);
                if (pos < 0 || pos >= s.getCount()) System.out.println("no entry " + arg2 + " in " + r[0]);
                else s.setSelection(pos);
                break;
            }
            case "shake": {
                // number gives 0 for a missing or non-numeric count, so a bare "shake" sends
                // nothing. Sending stops early once the app removes its last listener, and the
                // count printed is the number actually delivered.
                int n = number(rest), sent = 0;
                while (sent < n && !shadowOf(sensors).getListeners().isEmpty()) {
                    shadowOf(sensors).sendSensorEventToListeners(
                            SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.81f}).build());
                    sent++;
                }
                System.out.println(sent + " accelerometer events delivered"
                        + (shadowOf(sensors).getListeners().isEmpty() ? "; nothing listens now" : ""));
                break;
            }
            case "wait": {
                int ms = number(rest);
                // The real sleep lets the app's Timer threads run; advancing the looper clock by
                // the same span then runs what they posted to the main thread.
                Thread.sleep(ms);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                break;
            }
            case "permit": {
                ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
                if (asked == null) { System.out.println("no permission was asked"); return; }
                // Any word other than yes counts as a refusal.
                boolean yes = rest.equals("yes");
                // A yes is also recorded in the shadow application, so later permission checks by
                // the app see it granted.
                if (yes) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] answers = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(answers, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Every requested permission gets the same answer, under the request code the app
                // used.
                app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
                break;
            }
            case "menu": {
                // A fresh menu is built for each menu command and filled by the app's own
                // onCreateOptionsMenu. The item is then found by its id name, and getIdentifier
                // gives 0 for an unknown name.
                Menu menu = new RoboMenu(app);
                app.onCreateOptionsMenu(menu);
                int id = app.getResources().getIdentifier(rest, "id", app.getPackageName());
                MenuItem item = id == 0 ? null : menu.findItem(id);
                if (item == null) System.out.println("no menu item " + rest);
                else System.out.println(item.getTitle() + " chosen, handled: " + app.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
                break;
            }
            case "show": {
                View v = find(rest);
                // Spinner is tested before TextView. TextView also covers buttons and edit fields.
                // An image is named by the resource it was created from when that id is positive,
                // else by its pixel size.
                if (v instanceof Spinner) {
                    Spinner s = (Spinner) v;
                    for (int i = 0; i < s.getCount(); i++)
                        System.out.println((i == s.getSelectedItemPosition() ? " * " : "   ") + i + " " + s.getItemAtPosition(i));
                } else if (v instanceof TextView) {
                    System.out.println(rest + ": " + ((TextView) v).getText());
                } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
                    Drawable image = ((ImageView) v).getDrawable();
                    int res = shadowOf(image).getCreatedFromResId();
                    System.out.println(rest + " shows " + (res > 0 ? app.getResources().getResourceEntryName(res)
                            : "a picture of " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + " px"));
                } else if (v != null) {
                    System.out.println(rest + " shows nothing to print");
                }
                break;
            }
            case "screen": {
                View root = app.getWindow().getDecorView();
                // The picture has the decor view's size, and an open dialog is drawn centred on
                // top. For a 1000×2000 px screen and an 800×600 px dialog, the canvas moves by 100
                // and 700 px.
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(shot);
                root.draw(canvas);
                Dialog d = showingDialog();
                if (d != null) {
                    View dv = d.getWindow().getDecorView();
                    canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
                    dv.draw(canvas);
                }
                File out = new File(rest).getAbsoluteFile();
                try (OutputStream o = new FileOutputStream(out)) {
                    // PNG is lossless, so the quality argument has no effect.
                    shot.compress(Bitmap.CompressFormat.PNG, 100, o);
                }
                System.out.println("screen saved: " + out);
                break;
            }
            default:
                // This return skips the looper idle below, as do the early returns of the other
                // cases.
                System.out.println("unknown command; " + HELP);
                return;
        }
        // Runs everything the command caused the app to post to the main thread, so report sees
        // the resulting state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(String name) {
        return find(name, false);
    }

    /**
     * A view of the activity by its id name, or else the shown view whose text is that word;
     * counted, "TEXT N" is else the N-th shown view, from 1 in the tree's order, that reads TEXT.
     */
    private View find(String name, boolean counted) {
        // getIdentifier yields 0 for a name that is no id, and then only the text search applies.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View v = id == 0 ? null : app.findViewById(id);
        if (v == null) v = findText(app.getWindow().getDecorView(), name);
        Matcher textAndN = COUNTED.matcher(name);
        // The count is tried only after both plain lookups fail. For "tap Cambiar 2": no id and no
        // view reads "Cambiar 2", so the counter starts at 2, drops to 1 at the first shown
        // "Cambiar" and to 0 at the second, which is returned.
        if (v == null && counted && textAndN.matches()) {
            String text = textAndN.group(1);
            // Held in an array so the lambda can change it; with && it is decremented only for
            // views that read the text.
            int[] left = {Integer.parseInt(textAndN.group(2))};
            v = first(app.getWindow().getDecorView(), x -> reads(x, text) && --left[0] == 0);
        }
        if (v == null) System.out.println("no view " + name);
        return v;
    }

    private static View findText(View root, String text) {
        return first(root, v -> reads(v, text));
    }

    private static boolean reads(View v, String text) {
        // Only shown TextViews count, compared after trimming, so padded labels still match and
        // hidden views never do.
        return v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().trim().equals(text);
    }

    /** The first view of the tree, depth first, that matches. */
    private static View first(View v, Predicate<View> match) {
        // Pre-order: a parent is tested before its children, and the children left to right, so
        // the first match in screen order wins.
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static Dialog showingDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is looked at; once it is dismissed this gives null, even if
        // an older dialog is still open.
        return d != null && d.isShowing() ? d : null;
    }

    private static int number(String s) {
        // Anything that is not all digits gives 0. A digit string beyond int range makes parseInt
        // throw, which run prints as a failure.
        return s.matches("\\d+") ? Integer.parseInt(s) : 0;
    }

    /** Prints what a user would see change: toasts, a dialog that opened, pages asked for, the end. */
    private void report() {
        // Starts at toastsSeen and advances it, so only toasts shown since the last report are
        // printed.
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The text is read by reflection from the toast's shadow, and line breaks become
            // spaces so each toast takes one output line.
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
            System.out.println("toast: " + String.valueOf(text).replace("\n", " "));
        }
        Dialog d = showingDialog();
        // Only a newly seen AlertDialog is described, with its title, its visible buttons and the
        // text of its first edit field.
        if (d != null && d != dialogSeen && d instanceof AlertDialog) {
            StringBuilder line = new StringBuilder("dialog: " + shadowOf((AlertDialog) d).getTitle() + " [");
            // Buttons are listed in negative, neutral, positive order, and a hidden or absent
            // button is left out.
            for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
                View b = ((AlertDialog) d).getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE) line.append(' ').append(((TextView) b).getText()).append(' ');
            }
            View field = first(d.getWindow().getDecorView(), EditText.class::isInstance);
            if (field != null) line.append("] field: ").append(((EditText) field).getText());
            else line.append(']');
            System.out.println(line);
        }
        // Updated even when nothing is showing, so a dialog that closes and is shown again is
        // printed again.
        dialogSeen = d;
        if (app == null) return;
        // Drains every activity start the app has requested; only intents that carry data are
        // printed, as these are the pages a browser would open.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getData() != null) System.out.println("the app asks to open: " + i.getDataString());
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        if (asked != null && asked != askedSeen) {
            System.out.println("the app asks for " + String.join(", ", asked.requestedPermissions) + " (permit yes|no)");
        }
        askedSeen = asked;
        // Printed once, on the first report after the activity starts finishing.
        if (app.isFinishing() && !finishSeen) System.out.println("the activity has finished");
        finishSeen = app.isFinishing();
    }
}
