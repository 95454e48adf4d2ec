package com.daltaro.estabili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EstabiliMainTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Estabili_main app;
    private File datos;

    @Before public void arranca() {
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent lanzador = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        app = Robolectric.buildActivity(Estabili_main.class, lanzador).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        datos = new File(tmp.getRoot(), "Vendor/Estabili");
    }

    @Test public void arranqueEscribeEjemplosYLlenaCarpetas() {
        for (int i = 1; i <= 6; i++) assertTrue(new File(datos, "Ejemplo_" + i + ".est").isFile());
        assertEquals("Guardados los archivos de ejemplo", ShadowToast.getTextOfLatestToast());
        Spinner carpetas = app.findViewById(R.id.spinner);
        assertEquals(datos.getPath(), carpetas.getItemAtPosition(0));
        assertEquals("dx=0.25 m.", ((TextView) app.findViewById(R.id.textView3)).getText().toString());
    }
}
