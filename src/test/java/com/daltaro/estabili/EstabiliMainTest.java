/*
 * Exercises Estabili_main end to end in Robolectric. Before each test, arranca launches the app
 * with a fresh temporary folder as external storage and a fake accelerometer. Tests then drive the
 * app as a user would, through helpers that tap views, answer dialogs and idle the main looper, or
 * they set its fields and call its methods directly. Most helpers end with espera, so a test can
 * assert right after an action. Work driven by the app's timers, such as the calculation and the
 * banner, needs hasta, which lets real time pass as well.
 */
package com.daltaro.estabili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EstabiliMainTest {
    /**
     * The instructions page that both the help button and the data dialog must open.
     */
    private static final String INSTRUCCIONES = "http://instructions.example/app-slope-stability-calculation.html";
    /**
     * A new folder per test, so files written by one test never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<Estabili_main> controller;
    private Estabili_main app;
    private SensorManager sensores;
    private Sensor acelerometro;
    /**
     * The app's data folder under the storage root, which holds the example files the app writes
     * at start.
     */
    private File datos;

    @Before public void arranca() {
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
        Context ctx = RuntimeEnvironment.getApplication();
        sensores = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        acelerometro = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registered before launch, so the app finds the sensor when it starts.
        shadowOf(sensores).addSensor(acelerometro);
        Intent lanzador = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        controller = Robolectric.buildActivity(Estabili_main.class, lanzador).setup();
        app = controller.get();
        // Runs the start-up work the app posted, such as the toast about the example files, before
        // any test looks.
        espera();
        datos = new File(tmp.getRoot(), "Vendor/Estabili");
    }

    private void espera() {
        // Advances only the main looper's clock by 50 ms and runs what falls due; no real time
        // passes, so Timer threads get nothing from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets real time pass, running what the app's timers post, until the condition holds (10 s at most). */
    private void hasta(BooleanSupplier condicion) throws InterruptedException {
        // Each round sleeps 50 ms of real time so Timer threads can run, then idles the looper for
        // what they posted; the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(50);
            espera();
        }
        assertTrue(condicion.getAsBoolean());
    }

    /** Taps the view with this id, or the shown view that reads this word. */
    private void toca(Object vista) {
        // An Integer is taken as a view id and anything else as the word the view reads; a view
        // that is not found makes the call fail.
        View v = vista instanceof Integer ? app.findViewById((Integer) vista) : conTexto(app.getWindow().getDecorView(), (String) vista);
        assertTrue(vista + " shown", v.isShown());
        v.performClick();
        espera();
    }

    private static View conTexto(View v, String texto) {
        // Same rule as the launcher's view search: a shown TextView whose trimmed text is equal,
        // searched depth first, parent before children.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().trim().equals(texto)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hallada = conTexto(((ViewGroup) v).getChildAt(i), texto);
            if (hallada != null) return hallada;
        }
        return null;
    }

    private void dialogo(String boton) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Every button whose text equals the word is clicked. A latest alert dialog with all three
        // buttons must exist.
        for (int b : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
            if (d.getButton(b).getText().toString().equals(boton)) d.getButton(b).performClick();
        }
        espera();
    }

    private void dialogo(String texto, String boton) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(texto);
        dialogo(boton);
    }

    /** Taps "Cambiar" beside the label and types the value into its dialog. */
    private void cambia(int etiqueta, String valor) {
        // Searches only under the label's parent, so each label reaches its own Cambiar button
        // rather than the first one on screen.
        conTexto((View) app.findViewById(etiqueta).getParent(), "Cambiar").performClick();
        dialogo(valor, "Cambiar");
    }

    private String texto(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    private void abre(String archivo) {
        toca("Archivo");
        dialogo("Abrir");
        Spinner archivos = app.findViewById(R.id.spinner2);
        // The file must be listed by spinner2 for the current folder, or the assertion below
        // fails; button16 then confirms the opening.
        for (int i = 0; i < archivos.getCount(); i++) if (archivos.getItemAtPosition(i).equals(archivo)) archivos.setSelection(i);
        espera();
        assertEquals(archivo, archivos.getSelectedItem());
        toca(R.id.button16);
    }

    /** Delivers accelerometer events while the app listens; returns how many. */
    private int agita() {
        int n = 0;
        // Stops once the app unregisters, with a cap of 5000 events so a listener that never
        // leaves cannot loop forever.
        while (!shadowOf(sensores).getListeners().isEmpty() && n < 5000) {
            shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acelerometro, new float[] {0, 0, 9.8f}).build());
            n++;
        }
        return n;
    }

    /** A cancelled Timer takes no more tasks. */
    private static void cancelado(Timer timer) {
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() { } }, 60000));
    }

    private String[] pedidos() {
        return shadowOf(app).getLastRequestedPermission().requestedPermissions;
    }

    private void concede() {
        // Both answers are granted, which fits a request for exactly two permissions.
        app.onRequestPermissionsResult(Estabili_main.REQUEST_ID_MULTIPLE_PERMISSIONS, pedidos(),
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    private String abierta() {
        Intent i = shadowOf(app).getNextStartedActivity();
        while (i != null && i.getData() == null) i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getDataString();
    }

    @Test public void arranqueEscribeEjemplosYLlenaCarpetas() {
        for (int i = 1; i <= 6; i++) assertTrue(new File(datos, "Ejemplo_" + i + ".est").isFile());
        assertTrue(ShadowToast.showedToast("Guardados los archivos de ejemplo"));
        Spinner carpetas = app.findViewById(R.id.spinner);
        // The folder spinner lists the current folder at position 0 and its parent at position 1.
        assertEquals(datos.getPath(), carpetas.getItemAtPosition(0));
        assertEquals(datos.getParent(), carpetas.getItemAtPosition(1));
        assertEquals("Ejemplo_1.est", ((Spinner) app.findViewById(R.id.spinner2)).getItemAtPosition(0));
        assertEquals("dx=0.25 m.", texto(R.id.textView3));
    }

    @Test public void permisoConcedidoIniciaDeNuevoYDenegadoCierra() {
        // With the data folder gone, a granted permission must start the app again: the old timer
        // is cancelled and the example files are written anew.
        for (File f : datos.listFiles()) f.delete();
        datos.delete();
        Timer primero = app.timer;
        concede();
        cancelado(primero);
        assertTrue(new File(datos, "Ejemplo_6.est").isFile());
        assertFalse(app.isFinishing());
        // A refusal makes the activity finish.
        app.onRequestPermissionsResult(Estabili_main.REQUEST_ID_MULTIPLE_PERMISSIONS, pedidos(),
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(app.isFinishing());
    }

    @Test public void publicidadAbreElEnlaceMostrado() throws Exception {
        ImageView banner = app.findViewById(R.id.imageView6);
        // Cleared so the next picture can only come from the restarted banner timer.
        banner.setImageDrawable(null);
        concede(); // starts the banner timer again, first image after 100 ms
        hasta(() -> banner.getDrawable() != null);
        int imagen = shadowOf(banner.getDrawable()).getCreatedFromResId();
        toca(R.id.imageView6);
        String enlace = abierta();
        assertEquals(app.TextoPubli, enlace);
        // The logo goes with one fixed page and every other picture with another, so the link
        // follows the picture that was showing.
        assertEquals(imagen == R.drawable.logo, enlace.equals("http://www.vendor.example"));
        toca("Ayuda");
        assertEquals(INSTRUCCIONES, abierta());
        toca("Datos");
        dialogo("Instrucciones");
        assertEquals(INSTRUCCIONES, abierta());
    }

    @Test public void carpetasYArchivos() throws Exception {
        File obras = new File(datos, "obras");
        obras.mkdir();
        Spinner carpetas = app.findViewById(R.id.spinner);
        Spinner archivos = app.findViewById(R.id.spinner2);
        carpetas.setSelection(1); // the parent, which lists Estabili as a subfolder
        espera();
        assertEquals(datos.getParent(), carpetas.getItemAtPosition(0));
        // Position 2, the first subfolder of the parent, leads back into the data folder, where
        // obras is now the first subfolder.
        carpetas.setSelection(2);
        espera();
        assertEquals(obras.getPath(), carpetas.getItemAtPosition(2));
        // Entering obras puts it at position 0, and a folder with no stability files shows a
        // placeholder entry instead.
        carpetas.setSelection(2);
        espera();
        assertEquals(obras.getPath(), carpetas.getItemAtPosition(0));
        assertEquals("No hay archivos de estabilidad", archivos.getItemAtPosition(0));
        Files.copy(new File(datos, "Ejemplo_2.est").toPath(), new File(obras, "b.est").toPath());
        Files.copy(new File(datos, "Ejemplo_2.est").toPath(), new File(obras, "a.est").toPath());
        // Files are listed when a folder is entered, so the copies appear only after leaving and
        // coming back.
        carpetas.setSelection(1);
        espera();
        carpetas.setSelection(2);
        espera();
        assertEquals(2, archivos.getCount());
        // Files come in name order, a.est before b.est, and choosing one puts its name in the name
        // field.
        archivos.setSelection(1);
        espera();
        assertEquals("b.est", texto(R.id.editText));
        // Going up repeatedly ends at the root, where the parent entry is the root again.
        while (!carpetas.getItemAtPosition(0).equals("/")) {
            carpetas.setSelection(1);
            espera();
        }
        assertEquals("/", carpetas.getItemAtPosition(1));
    }

    @Test public void abrirCargaLasCapasYDibuja() {
        toca("Archivo");
        dialogo("Abrir");
        // The Open choice relabels button16; abre then opens the dialog again on its own.
        assertEquals("Abrir", texto(R.id.button16).trim());
        abre("Ejemplo_2.est");
        assertEquals("0;0\n50;25", app.Scapa[0]);
        assertEquals("Arena limosa", app.Sdesc[2]);
        assertEquals(25.0, app.Mcoh[1], 0);
        assertEquals(28.0, app.Mroz[2], 0);
        assertNotNull(((ImageView) app.findViewById(R.id.imageView4)).getDrawable());
    }

    // The saved file: 54 lines, read back as the same layers.
    @Test public void guardarEscribe54LineasQueSeLeenIgual() throws Exception {
        abre("Ejemplo_3.est");
        String[] capa1 = {app.Scapa[1], app.Sdesc[1]};
        double roz = app.Mroz[2], tan = app.TamM[2];
        app.Sdesc[8] = "Roca";
        app.TamM[8] = 0.7;
        toca("Archivo");
        dialogo("Guardar");
        // The proposed name is today's date as yyMMdd followed by "_.est".
        assertEquals(new SimpleDateFormat("yyMMdd").format(new Date()) + "_.est", texto(R.id.editText));
        ((EditText) app.findViewById(R.id.editText)).setText("mio");
        toca(R.id.button16);
        List<String> lineas = Files.readAllLines(new File(datos, "mio.est").toPath());
        assertEquals(54, lineas.size());
        // A line break inside a field is written as "!", which is how a multi-line geometry fits
        // on one line.
        assertEquals("0;0!60;20", lineas.get(0));
        // Clears the data first, so the values compared below can only come from the file.
        app.borradatos();
        Spinner carpetas = app.findViewById(R.id.spinner);
        carpetas.setSelection(1); // up and back in, so that spinner2 lists mio.est
        espera();
        carpetas.setSelection(2);
        espera();
        abre("mio.est");
        assertEquals(capa1[0], app.Scapa[1]);
        assertEquals(capa1[1], app.Sdesc[1]);
        assertEquals(roz, app.Mroz[2], 0);
        assertEquals(tan, app.TamM[2], 0);
        assertEquals("Roca", app.Sdesc[8]);
        assertEquals(0.7, app.TamM[8], 0);
    }

    @Test public void nuevoConTecladoYDialogos() {
        abre("Ejemplo_1.est");
        toca("Datos");
        dialogo("Nuevo");
        // Nuevo empties the layers.
        assertEquals("", app.Scapa[1]);
        toca("Geometría");
        // The expected text fixes the keys: button10 types 0, button15 ";", button12 a line break,
        // button2 2, button 1, button11 "." and button5 5.
        for (int tecla : new int[] {R.id.button10, R.id.button15, R.id.button10, R.id.button12, R.id.button2,
                R.id.button10, R.id.button15, R.id.button, R.id.button11, R.id.button5}) toca(tecla);
        toca("Conservar");
        assertEquals("0;0\n20;1.5", app.Scapa[0]);
        toca(R.id.Capa1);
        toca("Geometría");
        toca(R.id.button14);
        // button14 types "-". The field shows a trailing "_" after the text, while the stored
        // geometry has none.
        assertEquals("-_", texto(R.id.tgeometria));
        ((EditText) app.findViewById(R.id.tdescripcion)).setText("Arcilla");
        cambia(R.id.t3, "7");
        toca("Conservar");
        assertEquals("-", app.Scapa[1]);
        assertEquals("Arcilla", app.Sdesc[1]);
        assertEquals(7.0, app.Mcoh[1], 0);
        toca(R.id.Capa0);
        // Going back to layer 0 shows its geometry again in the field.
        assertEquals("0;0\n20;1.5_", texto(R.id.tgeometria));
    }

    @Test public void dibujoPintaLasCapas() {
        // With nothing loaded, drawing only shows a toast.
        toca("Calcular");
        dialogo("Dibujo");
        assertTrue(ShadowToast.showedToast("No hay datos para dibujar."));
        abre("Ejemplo_1.est");
        toca("Calcular");
        dialogo("Dibujo");
        Bitmap dibujo = ((BitmapDrawable) ((ImageView) app.findViewById(R.id.imageView4)).getDrawable()).getBitmap();
        assertEquals(800, dibujo.getWidth());
        // Column 20 × 0.25 m is 5 m across. Rows count down from a 20 m top: 20 − 75 × 0.25 = 1.25
        // m and 20 − 10 × 0.25 = 17.5 m.
        assertEquals(1, app.placa[20][75]); // 5 m, 1.25 m: soil
        assertEquals(0, app.placa[20][10]); // 5 m, 17.5 m: air
        assertNotEquals(dibujo.getPixel(100, 50), dibujo.getPixel(100, 375));
        // With the profile's points in reverse order, the drawing gets width 0.
        app.Scapa[0] = "40;20\n0;0";
        toca("Calcular");
        dialogo("Dibujo");
        assertEquals(0, app.ancho, 0);
    }

    @Test public void calculoHastaElFinal() throws Exception {
        toca("Calcular");
        dialogo("Cálculo");
        // The message comes from work on a timer, so real time has to pass before it shows.
        hasta(() -> ShadowToast.showedToast("No hay datos para iniciar el cálculo"));
        abre("Ejemplo_1.est");
        toca("Calcular");
        dialogo("Cálculo");
        // The calculation starts listening to the accelerometer once it is ready, and by then it
        // has saved Imagen.png.
        hasta(() -> !shadowOf(sensores).getListeners().isEmpty());
        assertTrue(new File(datos, "Imagen.png").isFile());
        // Events are delivered until the app stops listening; the safety factor must then be below
        // 4 and shown with the app's own number format.
        assertTrue(agita() > 100);
        assertTrue(app.SCS < 4);
        assertEquals("CS: " + app.formoc.format(app.SCS), texto(R.id.textView).trim());
        assertTrue(new File(datos, "Informe.png").isFile());
    }

    @Test public void nuevoTamanoDeCelda() {
        abre("Ejemplo_1.est");
        toca("dx");
        // An empty value is refused with a toast and dx stays 0.25 m.
        dialogo("", "Modificar");
        assertEquals("dx=0.25 m.", texto(R.id.textView3));
        assertTrue(ShadowToast.showedToast("Valor no válido."));
        toca("dx");
        // A comma decimal is accepted, and the label changes its form from "dx=" to "dx:".
        dialogo("0,5", "Modificar");
        assertEquals("dx:0,5 m.", texto(R.id.textView3));
        toca("Calcular");
        dialogo("Dibujo");
        // 80 cells of 0.5 m: the first example is 40 m wide.
        assertEquals(80, app.ancho, 0);
    }

    // dx growth: a section over 400 cells a side.
    @Test public void seccionAnchaAumentaDx() {
        // At the starting dx of 0.25 m, this 150 m wide section would need 600 cells. The app must
        // raise dx to 0.38 m, which gives 150 / 0.38 ≈ 395 cells, and report the change in a toast
        // and in the label.
        app.Scapa[0] = "0;0\n150;10";
        app.dibujoBase();
        assertEquals(0.38, app.dx, 1e-9);
        assertTrue(ShadowToast.showedToast("Modificado dx a: 0.38 m."));
        assertEquals("dx:0.38 m.", texto(R.id.textView3));
    }

    @Test public void menuPantallaEncendidaYAviso() {
        // The settings item keeps the screen on.
        assertTrue(shadowOf(app).clickMenuItem(R.id.action_settings));
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Destroying the activity warns that the data are lost and cancels the app's timer.
        controller.pause().stop().destroy();
        assertTrue(ShadowToast.showedToast("AVISO: Al minimizar se pierden los datos del programa."));
        cancelado(app.timer);
    }

    @Test public void guardaAceptaComaYSaltosYDejaLoDemasBorrado() {
        app.Mden[1] = 18;
        app.Scapa[2] = "1;1";
        // One field per line, "!" for a line break inside a field and a comma as decimal mark;
        // fields the text does not reach are left cleared.
        app.guarda("\n0;0!10;5\nSección\n0,0\n0\n0\n0\n1;1!2;2!3;1\nArena!suelta\n2,5\n30");
        assertEquals("0;0\n10;5", app.Scapa[0]);
        assertEquals("Arena\nsuelta", app.Sdesc[1]);
        assertEquals(2.5, app.Mcoh[1], 0);
        assertEquals(30, app.Mroz[1], 0);
        // Values set before the call do not survive: density 18 and layer 2's geometry are both
        // reset.
        assertEquals(0, app.Mden[1], 0);
        assertEquals("", app.Scapa[2]);
    }

    @Test public void pesoDeColumna() {
        app.Mden[1] = 20;
        for (int fila = 8; fila <= 10; fila++) app.placa[5][fila] = 1;
        // Column 5 holds layer 1, density 20, in rows 8 to 10; at 10.4 the expected result is
        // 4.25, and an empty column 6 gives 0.
        assertEquals(4.25, app.PesoDe(5, 10.4), 1e-9);
        assertEquals(0, app.PesoDe(6, 10.4), 0);
    }

    @Test public void rejillaCapaSuperiorGanaYFueraQuedaCero() {
        app.Scapa[0] = "0;0\n10;5";
        app.Scapa[1] = "0;0\n10;0\n10;3\n0;3";
        app.Scapa[2] = "0;2\n10;2\n10;4\n0;4";
        app.dibujoBase2();
        // Rows count down from the 5 m top at dx 0.25 m: row 16 is 5 − 16 × 0.25 = 1 m, row 10 is
        // 2.5 m and row 2 is 4.5 m.
        assertEquals(1, app.placa[20][16]); // y = 1 m
        // At 2.5 m both layers overlap, and the higher-numbered layer fills the cell.
        assertEquals(2, app.placa[20][10]); // y = 2.5 m, in both layers
        // 4.5 m lies in no layer, since layer 2 ends at 4 m.
        assertEquals(0, app.placa[20][2]);  // y = 4.5 m
    }

    @Test public void tecladoSinCampoNoEscribeYBorrarQuitaElAnterior() {
        toca("Datos");
        dialogo("Editar");
        // Keys type into the field only while one is chosen: button and button2 give "1" and "2",
        // and button13 removes the 2.
        toca("Ninguno");
        toca("Geometría");
        toca(R.id.button);
        toca(R.id.button2);
        toca(R.id.button13);
        assertEquals("1_", texto(R.id.tgeometria));
        toca("Ninguno");
        // With "Ninguno" chosen again, the key leaves the text unchanged.
        toca(R.id.button3);
        assertEquals("1_", texto(R.id.tgeometria));
    }

    @Test public void conservaCalculaTangenteYAceptaComa() {
        toca("Datos");
        dialogo("Editar");
        toca(R.id.Capa1);
        // The comma is accepted, and a friction angle of 30° is stored with its tangent, tan 30° ≈
        // 0.577.
        cambia(R.id.t3, "12,5");
        cambia(R.id.t4, "30");
        toca("Conservar");
        assertEquals(12.5, app.Mcoh[1], 0);
        assertEquals(0.577, app.TamM[1], 5e-4);
        // An empty value leaves the stored cohesion as it was.
        cambia(R.id.t3, "");
        toca("Conservar");
        assertEquals(12.5, app.Mcoh[1], 0);
    }
}
