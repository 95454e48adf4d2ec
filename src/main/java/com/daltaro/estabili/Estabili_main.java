/*
 * Slope stability calculator on a single screen. The user gives a rectangular frame as layer 0 and
 * up to eight soil polygons, each with cohesion, friction angle and density. The screen turns them
 * into a grid of dx-metre cells and searches parabolic slip curves for the lowest safety factor
 * (CS). Layer data lives in the parallel arrays Scapa, Sdesc, Mcoh, Mroz, Mden and TamM, indexed 0
 * to 8, and is saved to or read from .est text files with six lines per layer, picked through two
 * spinners. dibujoBase2 must run before a search: it builds the cell grid placa, resets fs and
 * sets the search start, and dibujoBase paints the bitmap and refills placa from its pixels.
 * Accelerometer events then step the search through subcalculo2 or subcalculo1 into
 * CalculoDibujoBase2, until CuentaVueltas drops below 1 and the legend is drawn and saved as a
 * PNG.
 */
package com.daltaro.estabili;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOError;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Estabili_main extends Activity {
    /**
     * Request code for the storage permission request; onRequestPermissionsResult handles any
     * result without checking it.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Field the keypad writes to: 0 none, 1 geometry, 2 density, 3 cohesion, 4 friction, set by
     * the CambioaX handlers.
     */
    public int Cambioa=0;
    /**
     * Two decimals for field values and legend labels; formoc gives the three-decimal CS readout.
     * These follow the device locale and can print a comma, which is why every parse below
     * replaces ',' with '.'.
     */
    public DecimalFormat formob=new DecimalFormat("0.00");
    public DecimalFormat formoc=new DecimalFormat("0.000");
    /**
     * Last known state of the storage permissions.
     */
    boolean permisos;
    /**
     * Set once checkAndRequestPermissions has got past its first check, so onCreate still sets up
     * the screen while a request is pending.
     */
    boolean unavez;
    /**
     * Layer being edited, 0 to 8 once a kapaXX handler has run.
     */
    public int EstoyEn=9;
    public int Voypor=0;
    /**
     * Largest grid size, in cells, allowed on either side. dibujoBase and dibujoBase2 raise dx
     * until alto and ancho fit, which keeps every index well inside the 1000-by-1000 placa and fs
     * arrays.
     */
    public int tpre=400;
    /**
     * Per-layer geometry text: one "x;y" vertex in metres per line. Layer 0 holds only two lines,
     * the lower-left and upper-right frame corners; layers 1 to 8 are drawn only with more than
     * two lines.
     */
    public String[] Scapa=new String[9];
    public String[] Sdesc=new String[9];
    /**
     * Cohesion, friction angle in degrees and density per layer. PesoDe multiplies density by cell
     * area, so density acts as weight per unit volume.
     */
    public double[] Mcoh=new double[9];
    public double[] Mroz=new double[9];
    public double[] Mden=new double[9];
    public double[] TamM=new double[9]; // tangente
    /**
     * Lowest CS found so far. calculo resets it to 5, above the cap of 4 that CalculoDibujoBase2
     * puts on every curve, so the first curve that passes the force checks becomes the best.
     */
    public double SCS=5;
    public Paint paint_n = new Paint();
    /**
     * Chooses the search: true runs the shrinking grid of subcalculo2, false the random vertices
     * of subcalculo1. calculo sets it to true.
     */
    public boolean eligecalculo;
    /**
     * Steps left before the sensor listener draws the legend and saves the report. subcalculo1
     * counts it down; subcalculo2 sets it to 0 once its span is small.
     */
    public int CuentaVueltas=100;
    /**
     * Fill colour per layer index. rehacerplaca maps pixels back to layers by exact match with
     * these values, so each drawn layer needs a colour of its own that is also different from the
     * white background.
     */
    int[] tablacolor={0,0xFFFFC889,0xFFD2ABFF,0xFFC0FF92,0xFFFF9DCD,0xFF92FFB2,0xFFEFFF81,0xFFFF9189,0xFF83B6FF};
    public ImageView pizarra;
    public Bitmap cuadro; // Mapa de bits donde guardar el dibujo
    public Canvas canvas = null;
    /**
     * Grid cell (column, row) of the trial vertex that CalculoDibujoBase2 evaluates.
     */
    public int Sup,Suq;
    /**
     * Running sums of resisting (RX, RY) and driving (FX, FY) force components for one curve, and
     * the column weight of the current sample.
     */
    public double RX,RY,FX,FY,Peso;
    double dx = 0.25; // Discretizador metrico
    /**
     * Indexed [column][row] with rows growing downward; 0 is empty and 1 to 8 name a layer.
     */
    int[][] placa = new int[1000][1000]; // matriz de definicion de las capas
    /**
     * Lowest CS of any curve through each cell. dibujoBase2 sets every cell to 4, and a cell is
     * repainted only when a curve lowers it.
     */
    double[][] fs = new double[1000][1000]; // matriz de coeficientes de seguridad
    /**
     * Gates the sensor-driven steps: false while a step or the grid build runs, and again after
     * the report is saved.
     */
    public boolean puedes = false;
    /**
     * Timer driving MyTimerTask; iniciacion replaces it and onDestroy cancels it.
     */
    public MyTimerTask myTimerTask;
    public Timer timer;
    public Spinner spin,spin2;
    /**
     * Grid height and width in cells. altito and anchito are the current half-spans of
     * subcalculo2's 3×3 pattern. ancho=0 marks that there is no drawing to compute on.
     */
    public double alto=0,ancho=0,altito,anchito;
    /**
     * esc1 is cells per metre (1/dx), esc2 the dx typed in nuevodx2, and esc3 pixels per cell in
     * the bitmap. Example: dx=0.25 gives esc1=4, so a 100 m wide frame is 400 cells and 2000
     * pixels.
     */
    public double esc1=1/dx,esc2=dx,esc3=5,esc4=4;// escala pixel-metro y metro-pixel.
    /**
     * Field that the keypad and the value dialogs write to; blanquear colours it red.
     */
    public TextView tacambiar;
    public SensorEventListener miVibro2;
    public SensorManager senSensorManager2;
    public Sensor senAccelerometer2;
    /**
     * Folder for saved PNGs; guardas moves it to the folder last used.
     */
    public String ruta_fotos="",ella=" ";
    /**
     * Centre of subcalculo2's pattern, and the best vertex found by CalculoDibujoBase2, which
     * becomes the next centre.
     */
    public int pmedio,qmedio,pnuevo,qnuevo;
    /**
     * textofichero holds the serialised layers on save and the lines read on open.
     */
    public String archivo="estabilo.est",textofichero="";
    /**
     * Activity reference for building adapters inside the listener classes.
     */
    public Activity pin;
    /**
     * Colour ramp for CS values. iniciacion fills 406 entries, from black through red, yellow,
     * green, cyan and blue to magenta, and sets iMax=405. A CS maps to index CS/4·iMax, so 1.0
     * gives index 101.
     */
    public int[] colores=new int[10067];
    /**
     * Ramp colour of the current best curve, used to repaint that curve when a better one replaces
     * it.
     */
    public int coloranterior=0;
    public int color,iMax;
    /**
     * Coefficients of the current best curve, y = laa·x² + lab·x + lac.
     */
    public double laa=0,lab=0,lac=0;
    /**
     * Subfolders and .est files of the folder being browsed; getfile and getfile2 clear and refill
     * these lists on each call.
     */
    private ArrayList<File> fileList = new ArrayList<>();
    private ArrayList<File> fileList2 = new ArrayList<>();
    private File root;
    private File raat;
    /**
     * Folder and file picked in the spinners. guardas reads archivoelegido from directorioelegido
     * and also saves into that folder.
     */
    public String directorioelegido = " ";
    public String archivoelegido = " ";
    public String nombrefichero = " ";
    public String textodelfichero = " ";
    /**
     * True until spin2 reports its first selection, so that selection is not copied into the file
     * name field.
     */
    public boolean empiezo=true;
    /**
     * Link opened by publicidad; MyTimerTask sets it again with each image change.
     */
    public String TextoPubli="http://www.vendor.example";

    /**
     * Sets up the screen once storage is granted, or once the request has been made. A later
     * denial ends the activity in onRequestPermissionsResult.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estabili_main);
        try {
            permisos = checkAndRequestPermissions();
        } catch (Error eee) {
            // An Error here leaves permisos false; iniciacion still runs if unavez was set before
            // the failure.
            permisos = false;
        }
        // unavez is true after any call that got past its first lines, so the screen is set up
        // even while the request dialog is open.
        if (permisos || unavez) {
            iniciacion();
        }
    }

    /**
     * Returns true only when both storage permissions are already held. Otherwise it asks for the
     * missing ones and returns false, and the answer arrives in onRequestPermissionsResult. A
     * second call returns the stored permisos without asking again.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean checkAndRequestPermissions() {
        if (unavez) return (permisos);
        else unavez = true;
        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray
                    (new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return (false);
        }
        return (true);
    }
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the first result entry is checked, which is the first permission in the request:
        // write when it was missing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permisos=true;
            iniciacion();
        }else {
            permisos=false;
            finish();
        }
    }
    /**
     * Folder spinner. Its list starts with the current folder, then its parent, then the sorted
     * subfolders. Picking position 0 lists that folder's .est files in spin2; picking any other
     * entry moves into it and rebuilds this spinner.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {
            // Entries are full paths, so the selected text becomes the current folder.
            directorioelegido = spin.getSelectedItem().toString();
            if (pos == 0) {// debemos ver dentro
                raat = new File(directorioelegido);
                getfile2(raat);
                List<String> nofile3 = new ArrayList<>();
                for (int i = 0; i < fileList2.size(); i++) {
                    nofile3.add(fileList2.get(i).getName());
                }
                // Placeholder entry; CustomOnItemSelectedListener2 matches this exact text to
                // ignore it.
                if (fileList2.size() == 0) { nofile3.add("No hay archivos de estabilidad"); }
                Collections.sort(nofile3);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        pin, android.R.layout.simple_spinner_item,
                        nofile3);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin2.setAdapter(adapter);
                addListenerOnSpinnerItemSelection2();
            } else { // debemos salir al directorio indicado
                root = new File(directorioelegido + "/");
                getfile(root);
                List<String> nofile2 = new ArrayList<>();
                for (int i = 0; i < fileList.size(); i++) {
                    // Drops any path with a "/." segment, that is hidden folders and anything
                    // under them.
                    if (!fileList.get(i).getAbsolutePath().contains("/.")) {
                        nofile2.add(fileList.get(i).getAbsolutePath());
                    }
                }
                Collections.sort(nofile2);
                // The root has no parent, so it stands as its own.
                nofile2.add(0, (root.getParentFile() != null ? root.getParentFile() : root).toString());
                // The folder itself goes to position 0, so choosing it again lists its files.
                nofile2.add(0, root.toString());
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        pin, android.R.layout.simple_spinner_item,
                        nofile2);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adapter);
            }
        }
        public void onNothingSelected(AdapterView<?> arg0) { }
    }
    public void addListenerOnSpinnerItemSelection() {
        spin.setOnItemSelectedListener(new CustomOnItemSelectedListener());
    }
    /**
     * File spinner: copies the chosen name into the name field, skipping the placeholder and the
     * first selection.
     */
    public class CustomOnItemSelectedListener2 implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) {
            archivoelegido = spin2.getSelectedItem().toString();
            // The placeholder is not a file, so it never reaches archivoelegido's display.
            if (!"No hay archivos de estabilidad".equals(archivoelegido)){
                if (empiezo) {
                    empiezo=false;
                }else{
                    ((EditText) findViewById(R.id.editText)).setText(archivoelegido);
                }
            }
        }
        public void onNothingSelected(AdapterView<?> arg0) { }
    }
    public void addListenerOnSpinnerItemSelection2() {
        spin2.setOnItemSelectedListener(new CustomOnItemSelectedListener2());
    }
    /**
     * Rotates the image under imageView6 and the link that publicidad opens. numeroi is drawn on
     * the timer thread, but views change only inside runOnUiThread. Values 1 to 16 pick one of
     * sixteen images; 0 and 17 to 19 show the logo with the default link, about one time in five.
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            // Integer from 0 to 19.
            final int numeroi=(int) (Math.random()*20);
            runOnUiThread(new Runnable() {
                public void run() {
                    final ImageView ipubli = (ImageView) findViewById(R.id.imageView6);
                    // Default link, kept only by the default case.
                    TextoPubli="http://www.vendor.example";
                    switch (numeroi)
                    {
                        case 1:
                            ipubli.setImageResource(R.drawable.i01);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 2:
                            ipubli.setImageResource(R.drawable.i02);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 3:
                            ipubli.setImageResource(R.drawable.i03);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 4:
                            ipubli.setImageResource(R.drawable.i04);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 5:
                            ipubli.setImageResource(R.drawable.i05);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 6:
                            ipubli.setImageResource(R.drawable.i06);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 7:
                            ipubli.setImageResource(R.drawable.i07);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 8:
                            ipubli.setImageResource(R.drawable.i08);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 9:
                            ipubli.setImageResource(R.drawable.i09);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 10:
                            ipubli.setImageResource(R.drawable.i10);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 11:
                            ipubli.setImageResource(R.drawable.i11);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 12:
                            ipubli.setImageResource(R.drawable.i12);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 13:
                            ipubli.setImageResource(R.drawable.i13);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 14:
                            ipubli.setImageResource(R.drawable.i14);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 15:
                            ipubli.setImageResource(R.drawable.i15);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        case 16:
                            ipubli.setImageResource(R.drawable.i16);
                            TextoPubli="https://play.google.com/store/apps/developer?id=Example+Developer";
                            break;
                        default:
                            ipubli.setImageResource(R.drawable.logo);
                            break;
                    }
                }
            });
        }
    }
    /**
     * Sets up the screen once storage is available. It starts the image timer, then creates the
     * app folder and writes six example .est files from string resources only when the folder is
     * new. Then it fills the folder spinner, gets the accelerometer used as a step clock, builds
     * the CS colour ramp and clears all layers.
     */
    void iniciacion(){
        // A granted permission runs this again, so the timer of the first run stops here.
        if (timer != null) timer.cancel();
        timer = new Timer();
        myTimerTask=new MyTimerTask();
        // First image after 100 ms, then a new one every 30 s.
        timer.schedule(myTimerTask,100,30000); // Publicidad
        // Fixed folder under external storage, created below if missing.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Vendor/Estabili/";
        ruta_fotos = path;
        root = new File(ruta_fotos);
        File destPath = new File(path);
        if (!destPath.exists()) {
            root.mkdirs();
            destPath.mkdirs();
            String ejemplo = getResources().getString(R.string.ejemplo_1);
            // guardaelloaqui ignores write errors, so the toast below first checks that the last
            // example file exists.
            guardaelloaqui(ejemplo, path+"Ejemplo_1.est");
            ejemplo = getResources().getString(R.string.ejemplo_2);
            guardaelloaqui(ejemplo, path+"Ejemplo_2.est");
            ejemplo = getResources().getString(R.string.ejemplo_6);
            guardaelloaqui(ejemplo, path+"Ejemplo_3.est");
            ejemplo = getResources().getString(R.string.ejemplo_7);
            guardaelloaqui(ejemplo, path+"Ejemplo_4.est");
            ejemplo = getResources().getString(R.string.ejemplo_8);
            guardaelloaqui(ejemplo, path+"Ejemplo_5.est");
            ejemplo = getResources().getString(R.string.ejemplo_9);
            guardaelloaqui(ejemplo, path+"Ejemplo_6.est");
            if (new File(path+"Ejemplo_6.est").exists()) Toast.makeText(getApplicationContext(), "Guardados los archivos de ejemplo", Toast.LENGTH_SHORT).show();
        }
        root = new File(ruta_fotos);
        root.mkdirs();
        getfile(root);
        spin = (Spinner) findViewById(R.id.spinner);
        spin2 = (Spinner) findViewById(R.id.spinner2);
        List<String> nofile = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            nofile.add(fileList.get(i).getAbsolutePath());
        }
        Collections.sort(nofile);
        nofile.add(0, root.getParentFile().toString());
        // Same order the folder listener relies on: folder, parent, subfolders.
        nofile.add(0, root.toString());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item,
                nofile);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        pin=this;
        addListenerOnSpinnerItemSelection();
        pizarra=(ImageView) findViewById(R.id.imageView4);
        Scapa[0]=" ";
        // The accelerometer serves only as a tick source; myVibracion2 ignores its readings.
        miVibro2 = new myVibracion2();
        senSensorManager2 = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer2 = senSensorManager2.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        ((TextView) findViewById(R.id.textView3)).setText("dx=" + dx+" m.");
        // Six ramps of 86, 64, 64, 32, 32 and 128 steps give 406 colours; iMax is the last index,
        // 405.
        int ccolores=0;
        for ( int j=0; j<=255; j+=3 ) {  colores[ccolores] = Color.rgb(j,0, 0 );ccolores++;}
        for ( int j=0; j<=255; j+=4 ) {  colores[ccolores] = Color.rgb(255, j, 0 );ccolores++;}
        for ( int j=255; j>=0; j-=4 ) {  colores[ccolores] = Color.rgb(j, 255, 0 );ccolores++;}
        for ( int j=0; j<=255; j+=8 ) {  colores[ccolores] = Color.rgb(0, 255, j );ccolores++;}
        for ( int j=255; j>=0; j-=8 ) {  colores[ccolores] = Color.rgb(0, j, 255 );ccolores++;}
        for ( int j=0; j<=255; j+=2 ) {  colores[ccolores] = Color.rgb(j, 0, 255 );ccolores++;}
        iMax=ccolores-1;
        pizarra.setVisibility(View.VISIBLE);
        // Layers start empty, so nothing can be drawn until data is entered or opened.
        borradatos();
    }
    /**
     * Saves the current bitmap as PNG under ruta_fotos. cuadro must already exist, which a
     * successful dibujoBase ensures. Write errors are shown in textView.
     */
    public void guardadib(String mm){
        File imagenFich = new File(ruta_fotos+mm);
        OutputStream fOut;
        try {
            fOut = new FileOutputStream(imagenFich);
            cuadro.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            Toast.makeText(getApplicationContext(), "Guardado en:\n"+ruta_fotos+mm,Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            ((TextView) findViewById(R.id.textView)).setText(e.toString());
        }
    }

    /**
     * Draws the report overlay on the finished CS map: a colour key for CS 0.5 to 3, a bar marking
     * the best CS, a key of the drawn layers with their descriptions, and dark marks where a new
     * layer begins up each column.
     */
    private void menu_escala(){ // Datos
        // unidad is one legend unit, a thirtieth of the bitmap height. Example: alto=200 and
        // esc3=5 give 1000 px and unidad≈33 px.
        double unidad = alto/30*esc3;
        Paint pdat=new Paint();
        pdat.setColor(Color.BLACK);
        pdat.setTextSize((float) unidad);
        boolean enfila2=true;
        // Row top = (2i-1)·2·unidad + unidad, so i=0.5 sits at unidad and each 0.25 step moves
        // down one unidad. Swatch colour index is i/4·iMax, e.g. 50 for i=0.5.
        for ( double i=0.5; i<=3; i+=0.25 ) {
            paint_n.setColor(colores[(int)(i/4*iMax)]);
            canvas.drawRect((int)unidad, (int)((i*2-1)*unidad*2+unidad),
                    (int)(unidad+unidad), (int)((i*2-1)*unidad*2+unidad+unidad),paint_n);
            // Labels every other row, that is 0.50, 1.00, 1.50 up to 3.00.
            if(enfila2) canvas.drawText(formob.format(i), (int)(2.2*unidad), (int)((i*2-1)*unidad*2+1.8*unidad), pdat);
            enfila2 = !enfila2;
        }
        // Bar in the colour of the best CS. Its label sits at the height that CS would have in the
        // key, so SCS=1.5 puts it beside the 1.50 row.
        paint_n.setColor(colores[(int)(SCS/4*iMax)]);
        // Fixed column between 4.8 and 5.1 units wide, from 1 to 12 units down.
        canvas.drawRect((int)(unidad*4.8),(int)unidad,(int)(unidad*5.1),(int) (unidad*12),paint_n);
        canvas.drawText("- CS: "+formob.format(SCS), (int)(unidad*4.8), (int)((SCS*2-1)*unidad*2+1.8*unidad), pdat);
        for ( int capa=1; capa<9; capa++ ) {
            String[] textol = Scapa[capa].split("\n");
            paint_n.setColor(tablacolor[capa]);
            // Only layers with more than two vertex lines get a key entry, matching the layers
            // that dibujoBase fills.
            if (textol.length > 2) {
                canvas.drawRect((int) (unidad*11),(int) (unidad+(capa-1)*0.7*unidad*2),(int) (unidad*11+unidad),(int) (unidad+(capa-1)*0.7*unidad*2+unidad), paint_n);
                canvas.drawText(Sdesc[capa], (int)(12.5*unidad),(int)((capa-1)*0.7*unidad*2+1.8*unidad), pdat);
            }
        }
        paint_n.setColor(Color.argb(55, 0, 0, 0));
        // Walks each column bottom-up and shades the cell where a new non-empty layer begins,
        // which outlines the layer boundaries. A change to empty is tracked but not shaded.
        for ( int p=1; p<ancho-1 ; p++) {
            int tcapa=0;
            for ( int s=(int)(alto-1); s>1; s--) {
                if (placa[p][s]!=tcapa) {
                    tcapa=placa[p][s];
                    if (tcapa != 0) {
                        canvas.drawRect((float) (p * esc3), (float) (s * esc3), (float) (p * esc3 + esc3), (float) (s * esc3 + esc3), paint_n);
                    }
                }
            }
        }
    }
    /**
     * One step of the grid search. It shrinks both half-spans by 1%, tests the 3×3 pattern of
     * vertices at (pmedio±anchito, qmedio±altito), skips any vertex outside the grid, then
     * recentres on the best vertex found. CuentaVueltas goes to 0 once both spans are under 6
     * cells, which the sensor listener takes as the end.
     */
    public void subcalculo2(){
        try {
            // Blocks new sensor steps while this one runs.
            puedes = false;
            altito *= 0.99;
            anchito *= 0.99;
            // At first every off-centre vertex lies outside. Example: with ancho=400, pmedio=200
            // and anchito starting at 400, the side columns stay out until anchito is below 200,
            // which takes 69 steps.
            Sup = pmedio - (int) anchito;
            Suq = qmedio - (int) altito;
            if (Sup > 0 && Sup < ancho && Suq > 0 && Suq < alto) {
                CalculoDibujoBase2();
            }
            Sup = pmedio;
            if (Sup > 0 && Sup < ancho && Suq > 0 && Suq < alto) {
                CalculoDibujoBase2();
            }
            Sup = pmedio + (int) anchito;
            if (Sup > 0 && Sup < ancho && Suq > 0 && Suq < alto) {
                CalculoDibujoBase2();
            }
            Sup = pmedio - (int) anchito;
            Suq = qmedio;
            if (Sup > 0 && Sup < ancho && Suq > 0 && Suq < alto) {
                CalculoDibujoBase2();
            }
            Sup = pmedio;
            if (Sup > 0 && Sup < ancho && Suq > 0 && Suq < alto) {
                CalculoDibujoBase2();
            }
            Sup = pmedio + (int) anchito;
            if (Sup > 0 && Sup < ancho && Suq > 0 && Suq < alto) {
                CalculoDibujoBase2();
            }
            Sup = pmedio - (int) anchito;
            Suq = qmedio + (int) altito;
            if (Sup > 0 && Sup < ancho && Suq > 0 && Suq < alto) {
                CalculoDibujoBase2();
            }
            Sup = pmedio;
            if (Sup > 0 && Sup < ancho && Suq > 0 && Suq < alto) {
                CalculoDibujoBase2();
            }
            Sup = pmedio + (int) anchito;
            if (Sup > 0 && Sup < ancho && Suq > 0 && Suq < alto) {
                CalculoDibujoBase2();
            }
            // If no vertex lowered SCS in this step, pnuevo and qnuevo still hold the previous
            // best, so the centre stays put.
            pmedio = pnuevo;
            qmedio = qnuevo;
            ((TextView) findViewById(R.id.textView2)).setText("          Progreso: " + (int) (anchito * 100 / ancho) + "%");
            // Progress shows the remaining span as a share of the width, falling from 100% toward
            // 0. A 400-cell side drops under 6 cells after 418 steps of 1%.
            if (altito < 6 && anchito < 6) {
                CuentaVueltas = 0;
            }
        } catch (Exception e) {
            // Any failure in a step, such as an index outside the grid, shows this toast and
            // redraws the base picture.
            Toast.makeText(getApplicationContext(), "Ajustando ...\nPor favor, repita la orden", Toast.LENGTH_LONG).show();
            dibujoBase();
        }
    }
    /**
     * Random-search step: one vertex at a random cell, with CuentaVueltas counting down. Starting
     * from the 200 set in dibujoBase2, the progress text CuentaVueltas/2 runs from 100% down to 0.
     */
    public void subcalculo1(){
        Random rnd = new Random();
        puedes=false;
        CuentaVueltas--;
        Suq = rnd.nextInt((int) alto);
        Sup = rnd.nextInt((int) ancho);
        CalculoDibujoBase2();
        ((TextView) findViewById(R.id.textView2)).setText("          Progreso: "+CuentaVueltas/2+"%");
    }
    public void EliminaPunto( int quien){
        for (int d=quien; d<Voypor; d++){
        }
    }
    /**
     * Opens the open/save dialog. The chosen action is remembered only as button16's label, which
     * guardas compares with the exact padded "Guardar" text, so the two strings must stay
     * identical.
     */
    public void apertura(View w){ // Para guardar los datos
        ((EditText) findViewById(R.id.editText)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textView6)).setVisibility(View.INVISIBLE);
        // Stops the search so no step paints while the dialog is open.
        senSensorManager2.unregisterListener(miVibro2);
        try {
            escondedatos();
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Diálogo de apertura/guardado");
            alert.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((LinearLayout) findViewById(R.id.l_apertura3)).setVisibility(View.INVISIBLE);
                    ((LinearLayout) findViewById(R.id.l_portada3)).setVisibility(View.INVISIBLE);
                    ((LinearLayout) findViewById(R.id.l_capa3)).setVisibility(View.INVISIBLE);
                }
            });
            alert.setNeutralButton("Guardar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((Button) findViewById(R.id.button16)).setText("       Guardar       ");
                    // Default file name is the date as yyMMdd followed by "_.est".
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat fechora = new SimpleDateFormat("yyMMdd");
                    String fechiii=fechora.format(new Date())+"_.est";
                    ((EditText) findViewById(R.id.editText)).setText(fechiii);
                    ((EditText) findViewById(R.id.editText)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.textView6)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.l_apertura3)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.l_portada3)).setVisibility(View.INVISIBLE);
                    ((LinearLayout) findViewById(R.id.l_capa3)).setVisibility(View.INVISIBLE);
                    // Builds the save text: six lines per layer for layers 0 to 8, 54 lines in
                    // all. Newlines inside geometry and descriptions become '!' so each field
                    // stays on one line; guarda turns them back.
                    textofichero="";
                    for (int ii=0; ii<9; ii++){
                        textofichero=textofichero+Scapa[ii].replace("\n","!")+"\n"; //Guarda esos datos#
                        textofichero=textofichero+Sdesc[ii].replace("\n","!")+"\n"; //Guarda esos datos#
                        // Double.toString always writes '.' as decimal separator.
                        textofichero=textofichero+Mcoh[ii]+"\n"; //Guarda esos datos#
                        textofichero=textofichero+Mroz[ii]+"\n"; //Guarda esos datos#
                        textofichero=textofichero+Mden[ii]+"\n"; //Guarda esos datos#
                        textofichero=textofichero+TamM[ii]+"\n"; //Guarda esos datos#
                    }
                }
            });
            // Only switches the panel to open mode; the reading happens in guardas.
            alert.setNegativeButton("Abrir", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    ((Button) findViewById(R.id.button16)).setText("        Abrir        ");
                    ((LinearLayout) findViewById(R.id.l_apertura3)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.l_portada3)).setVisibility(View.INVISIBLE);
                    ((LinearLayout) findViewById(R.id.l_capa3)).setVisibility(View.INVISIBLE);
                }
            });
            alert.show();
        }catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error al leer el archivo.", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Collects the subfolders of dir into the shared fileList, cleared first. An unreadable or
     * empty dir leaves the list empty.
     */
    public ArrayList<File> getfile(File dir) {
        fileList.clear();
        File listFile[] = dir.listFiles();
        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) { fileList.add(listFile[i]);
                }
            }
        }
        return fileList;
    }
    /**
     * Collects the files, not folders, whose names end in ".est" into fileList2, cleared first.
     */
    public ArrayList<File> getfile2(File dir) {
        File listFile[] = dir.listFiles();
        fileList2.clear();
        if (listFile != null && listFile.length > 0) {
            for (int i1 = 0; i1 < listFile.length; i1++) {
                if (listFile[i1].isDirectory()) { }
                else if (listFile[i1].getName().endsWith(".est")) { fileList2.add(listFile[i1]);
                }
            }
        }
        return fileList2;
    }
    /**
     * Opens the new/edit dialog. "Nuevo" clears all layers and sets ancho=0, so an old drawing no
     * longer counts as data. Both "Nuevo" and "Editar" open the editor on layer 0.
     */
    public void edicion(View w){// Para cambiar los datos de partida...
        ((TextView) findViewById(R.id.textView)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textView2)).setVisibility(View.INVISIBLE);
        senSensorManager2.unregisterListener(miVibro2);
        ((LinearLayout) findViewById(R.id.l_apertura3)).setVisibility(View.INVISIBLE);
        ((LinearLayout) findViewById(R.id.l_portada3)).setVisibility(View.INVISIBLE);
        ((LinearLayout) findViewById(R.id.l_capa3)).setVisibility(View.VISIBLE);// solo presento las capas
        try {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Diálogo de novedad / edición");
            alert.setNeutralButton("Instrucciones", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse("http://instructions.example/app-slope-stability-calculation.html"));
                    startActivity(myIntent);
                }
            });
            alert.setNegativeButton("Nuevo", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    borradatos();
                    ancho=0;
                    muestradatos();
                    ocultabotonada();
                    solokapa0();
                }
            });
            alert.setPositiveButton("Editar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    muestradatos();
                    ocultabotonada();
                    solokapa0();
                }
            });

            alert.show();
        }catch (Exception e) {
          }
    }
    /**
     * Parses the text read by guardas back into the layer arrays. That text starts with '\n', so
     * split gives an empty first entry and reading starts at index 1. A length check follows each
     * field, so a short file stops after its last line and later layers stay as borradatos cleared
     * them.
     */
    public void guarda(String cual){
        int ya=1;
        String[] textoo =cual.split("\n");
        borradatos();
        for (int ii=0; ii<9; ii++){
            Scapa[ii]=textoo[ya].replace("!","\n"); // Capa ii-normal
            ya++; if (ya==textoo.length) break;
            Sdesc[ii]=textoo[ya].replace("!","\n"); // Descripcion ii-normal
            ya++; if (ya==textoo.length) break;
            // Also accepts ',' decimals from files edited by hand.
            Mcoh[ii]=Double.parseDouble(textoo[ya].replace(",","."));
            ya++; if (ya==textoo.length) break;
            Mroz[ii]=Double.parseDouble(textoo[ya].replace(",","."));
            ya++; if (ya==textoo.length) break;
            Mden[ii]=Double.parseDouble(textoo[ya].replace(",","."));
            ya++; if (ya==textoo.length) break;
            TamM[ii]=Double.parseDouble(textoo[ya].replace(",","."));
            ya++; if (ya==textoo.length) break;
        }
    }
    /**
     * Writes mensaje to arch with the platform default charset. IOException is swallowed, so a
     * caller that needs to know must check for the file.
     */
    public void guardaelloaqui(String mensaje,String arch){
       try {
           File fout = new File(arch);
           OutputStream fOut = new FileOutputStream(fout);
           OutputStreamWriter osw = new OutputStreamWriter(fOut);
           // Write the string to the file
           osw.write(mensaje);
           osw.flush();
           osw.close();
       }catch (IOException e) { }
    }
    /**
     * Runs the action chosen in apertura, read from button16's label. Save writes textofichero to
     * the chosen folder under the typed name, adding ".est" if missing. Open reads the chosen
     * file, parses it with guarda and redraws.
     */
    public void guardas(View w){
        ((LinearLayout) findViewById(R.id.l_apertura3)).setVisibility(View.INVISIBLE);
        ((LinearLayout) findViewById(R.id.l_portada3)).setVisibility(View.INVISIBLE);
        ((LinearLayout) findViewById(R.id.l_capa3)).setVisibility(View.INVISIBLE);
        // Typed name, used only when saving.
        String nombre = ((EditText) findViewById(R.id.editText)).getText().toString();
        try {
            if (((Button) findViewById(R.id.button16)).getText().toString().equals("       Guardar       ")) {
                if(!nombre.endsWith(".est")) nombre=nombre+".est";
                    File fout = new File(directorioelegido + "/" + nombre);
                    OutputStream fOut = new FileOutputStream(fout);
                    OutputStreamWriter osw = new OutputStreamWriter(fOut);
                    // Write the string to the file
                    osw.write(textofichero);
                    osw.flush();
                    osw.close();
                    Toast.makeText(getApplicationContext(), "Datos guardados en:\n" + directorioelegido + "/" + nombre, Toast.LENGTH_SHORT).show();

            } else {
                // Leer archivo de estabilidad
                    FileReader f = new FileReader(directorioelegido + "/" + archivoelegido);
                    BufferedReader bf = new BufferedReader(f);
                    textofichero = "";
                    // 54 lines at six per layer cover layers 0 to 8. A shorter file ends the reading.
                    for (int ic = 0; ic < 54; ic++) {
                        String linea = bf.readLine();
                        if (linea == null) break;
                        textofichero = textofichero + "\n" + linea;
                    }
                    bf.close();
                    guarda(textofichero);
                    // Stops any running search before the drawing is replaced.
                    senSensorManager2.unregisterListener(miVibro2);
                    dibujoBase();
            }
            // Later images go to the chosen directory.
            ruta_fotos=directorioelegido+"/";
        }catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Error en el archivo:\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Resets all nine layers to empty text and zero values.
     */
    public void borradatos(){
        for (int ic=0; ic<=8; ic++){
            Scapa[ic]="";
            Sdesc[ic]="";
            Mcoh[ic]=0;
            Mroz[ic]=0;
            Mden[ic]=0;
            TamM[ic]=0;
        }
    }
    /**
     * Clears the drawing and shows every editor label and keypad button.
     */
    public void muestradatos(){
        pizarra.setImageBitmap(null);
        pizarra.setBackgroundColor(Color.WHITE);
        ((TextView) findViewById(R.id.t1)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.t2)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.t3)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.t4)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.t5)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tcohesion)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tdensidad)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.trozamiento)).setVisibility(View.VISIBLE);
        ((EditText) findViewById(R.id.tdescripcion)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tgeometria)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button2)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button3)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button4)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button5)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button6)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button7)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button8)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button9)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button10)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button11)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button12)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button13)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button14)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button15)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.Conservar)).setVisibility(View.VISIBLE);
    }
    /**
     * Hides the open/save, cover and layer panels.
     */
    public void escondedatos(){
       ((LinearLayout) findViewById(R.id.l_apertura3)).setVisibility(View.INVISIBLE);
        ((LinearLayout) findViewById(R.id.l_portada3)).setVisibility(View.INVISIBLE);
        ((LinearLayout) findViewById(R.id.l_capa3)).setVisibility(View.INVISIBLE);
    }
    /**
     * Layer 0 holds only the frame corners, so the property labels and the l_capa3e row are hidden
     * and input goes straight to the geometry field.
     */
    public void ocultaxcapa0(){ // Salgo en capa cero
        ((TextView) findViewById(R.id.t2)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.t3)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.t4)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.t5)).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.Conservar)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.l_capa3d)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.l_capa3e)).setVisibility(View.INVISIBLE);
        ((LinearLayout) findViewById(R.id.l_capa3)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.l_capa3a)).setVisibility(View.VISIBLE);
        CambioaG2();
    }
    /**
     * Layers 1 to 8 show all property labels; the keypad stays hidden until the geometry field is
     * tapped.
     */
    public void muestraxcapa0(){ // Otras que no son cero
        ((TextView) findViewById(R.id.t2)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.t3)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.t4)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.t5)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.Conservar)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.l_capa3d)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.l_capa3e)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.l_capa3)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.l_capa3a)).setVisibility(View.VISIBLE);
        ocultabotonada();
    }
    public void ocultabotonada(){
        ((LinearLayout) findViewById(R.id.l_botonera)).setVisibility(View.INVISIBLE);
    }
    public void muestrabotonada(){
        ((LinearLayout) findViewById(R.id.l_botonera)).setVisibility(View.VISIBLE);
    }
    /**
     * Resets all four fields to black and marks tacambiar red; tacambiar must already be set.
     */
    public void blanquear(){ // Seleccion de la escritura.
        ((TextView) findViewById(R.id.tgeometria)).setTextColor(Color.BLACK);
        ((TextView) findViewById(R.id.tdensidad)).setTextColor(Color.BLACK);
        ((TextView) findViewById(R.id.tcohesion)).setTextColor(Color.BLACK);
        ((TextView) findViewById(R.id.trozamiento)).setTextColor(Color.BLACK);
        tacambiar.setTextColor(Color.RED);
    }
    /**
     * Geometry is typed with the on-screen keypad, so the keypad is shown here; the number fields
     * use dialogs instead.
     */
    public void CambioaG(View w){ // Seleccion de la escritura. G
        CambioaG2();
        muestrabotonada();
    }
    public void CambioaG2(){ // Seleccion de la escritura. G
        Cambioa=1;
        tacambiar=(TextView) findViewById(R.id.tgeometria);
        blanquear();
    }
    /**
     * Density dialog: it starts from the shown value and writes the typed text back only on
     * "Cambiar". The value reaches Mden only when conserva runs.
     */
    public void CambioaD(View w){ // Seleccion de la escritura. D
        Cambioa=2;
        tacambiar=(TextView) findViewById(R.id.tdensidad);
        blanquear();
        ocultabotonada();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cambio de valor de la densidad.");
        final EditText input = new EditText(this);
        input.setText(tacambiar.getText().toString());
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(input);
        builder.setPositiveButton("Cambiar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { tacambiar.setText(input.getText().toString()); }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } });
        builder.show();
    }
    /**
     * Same dialog for cohesion, stored into Mcoh by conserva.
     */
    public void CambioaC(View w){ // Seleccion de la escritura. C
        Cambioa=3;
        tacambiar=(TextView) findViewById(R.id.tcohesion);
        blanquear();
        ocultabotonada();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cambio de valor de la cohesión.");
        final EditText input = new EditText(this);
        input.setText(tacambiar.getText().toString());
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(input);
        builder.setPositiveButton("Cambiar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { tacambiar.setText(input.getText().toString()); }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } });
        builder.show();
    }
    /**
     * Same dialog for the friction angle in degrees; conserva stores it together with its tangent.
     */
    public void CambioaR(View w){ // Seleccion de la escritura. R
        Cambioa=4;
        tacambiar=(TextView) findViewById(R.id.trozamiento);
        blanquear();
        ocultabotonada();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cambio de valor del rozamiento.");
        final EditText input = new EditText(this);
        input.setText(tacambiar.getText().toString());
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(input);
        builder.setPositiveButton("Cambiar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { tacambiar.setText(input.getText().toString()); }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } });
        builder.show();
    }
    /**
     * Cambioa=0 turns off elimina1 and the character keys.
     */
    public void CambioaE(View w){ // Seleccion de la escritura. #
        Cambioa=0;
        blanquear();
    }
    /**
     * Keypad keys: the field ends with a '_' cursor. elimina1 removes the cursor, and the key
     * appends its character plus a new '_'. Example: "1;2_" and key 3 give "1;23_".
     */
    public void boto01(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"1_"); }
    public void boto02(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"2_"); }
    public void boto03(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"3_"); }
    public void boto04(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"4_"); }
    public void boto05(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"5_"); }
    public void boto06(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"6_"); }
    public void boto07(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"7_"); }
    public void boto08(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"8_"); }
    public void boto09(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"9_"); }
    public void boto00(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"0_"); }
    public void boto10(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"._"); }
    /**
     * A new line starts the next vertex.
     */
    public void boto11(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"\n_"); }
    /**
     * Backspace: two removals take the cursor and the last character, then the cursor is put back,
     * so "1;23_" becomes "1;2_".
     */
    public void boto13(View v){ elimina1(); elimina1(); tacambiar.setText(tacambiar.getText().toString()+"_"); }
    /**
     * Drops the last character of the active field when a field is selected and the field is not
     * empty.
     */
    public void elimina1(){ if (Cambioa!=0 && tacambiar.getText().toString().length()>0) tacambiar.setText(tacambiar.getText().toString().substring(0, tacambiar.getText().toString().length() - 1)); }
    public void boto14(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+"-_"); }
    /**
     * ';' separates x from y in a vertex.
     */
    public void boto15(View v){ elimina1(); if (Cambioa!=0) tacambiar.setText(tacambiar.getText().toString()+";_"); }
    public void kapa00(View v){
        solokapa0();
    }
    /**
     * Switches the editor to layer 0, loads its fields and reminds the user that it only takes the
     * frame corners. The panel takes the layer button's background as a colour cue.
     */
    public void solokapa0(){
        ((TextView) findViewById(R.id.textView)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textView2)).setVisibility(View.INVISIBLE);
        EstoyEn=0;
        actualDato();
        ocultaxcapa0();
        ((LinearLayout) findViewById(R.id.l_capa3)).setBackground(((Button) findViewById(R.id.Capa0)).getBackground());
        Toast.makeText(getApplicationContext(), "En esta capa, sólo se designan los extremos del dibujo",Toast.LENGTH_LONG).show();
    }
    /**
     * The handlers for layers 1 to 8 all follow this pattern, each with its own index and button.
     */
    public void kapa01(View v){
        ((TextView) findViewById(R.id.textView)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textView2)).setVisibility(View.INVISIBLE);
        EstoyEn=1;
        actualDato();
        muestraxcapa0();
        ((LinearLayout) findViewById(R.id.l_capa3)).setBackground(((Button) findViewById(R.id.Capa1)).getBackground());
    }
    public void kapa02(View v){
        ((TextView) findViewById(R.id.textView)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textView2)).setVisibility(View.INVISIBLE);
        EstoyEn=2;
        actualDato();
        muestraxcapa0();
        ((LinearLayout) findViewById(R.id.l_capa3)).setBackground(((Button) findViewById(R.id.Capa2)).getBackground());
    }
    public void kapa03(View v){
        ((TextView) findViewById(R.id.textView)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textView2)).setVisibility(View.INVISIBLE);
        EstoyEn=3;
        actualDato();
        muestraxcapa0();
        ((LinearLayout) findViewById(R.id.l_capa3)).setBackground(((Button) findViewById(R.id.Capa3)).getBackground());
    }
    public void kapa04(View v){
        ((TextView) findViewById(R.id.textView)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textView2)).setVisibility(View.INVISIBLE);
        EstoyEn=4;
        actualDato();
        muestraxcapa0();
        ((LinearLayout) findViewById(R.id.l_capa3)).setBackground(((Button) findViewById(R.id.Capa4)).getBackground());
    }
    public void kapa05(View v){
        ((TextView) findViewById(R.id.textView)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textView2)).setVisibility(View.INVISIBLE);
        EstoyEn=5;
        actualDato();
        muestraxcapa0();
        ((LinearLayout) findViewById(R.id.l_capa3)).setBackground(((Button) findViewById(R.id.Capa5)).getBackground());
    }
    public void kapa06(View v){
        ((TextView) findViewById(R.id.textView)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textView2)).setVisibility(View.INVISIBLE);
        EstoyEn=6;
        actualDato();
        muestraxcapa0();
        ((LinearLayout) findViewById(R.id.l_capa3)).setBackground(((Button) findViewById(R.id.Capa6)).getBackground());
    }
    public void kapa07(View v){
        ((TextView) findViewById(R.id.textView)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textView2)).setVisibility(View.INVISIBLE);
        EstoyEn=7;
        actualDato();
        muestraxcapa0();
        ((LinearLayout) findViewById(R.id.l_capa3)).setBackground(((Button) findViewById(R.id.Capa7)).getBackground());
    }
    public void kapa08(View v){
        ((TextView) findViewById(R.id.textView)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.textView2)).setVisibility(View.INVISIBLE);
        EstoyEn=8;
        actualDato();
        muestraxcapa0();
        ((LinearLayout) findViewById(R.id.l_capa3)).setBackground(((Button) findViewById(R.id.Capa8)).getBackground());
    }
    /**
     * Loads layer EstoyEn into the editor; the geometry gets the '_' cursor that conserva strips
     * again.
     */
    public void actualDato(){ // Acutalizo datos de la capa en la que estoy
        ((TextView) findViewById(R.id.t1)).setText("    DEFINE CAPA Nº"+EstoyEn+":    ");
        ((TextView) findViewById(R.id.tgeometria)).setText(Scapa[EstoyEn]+"_");
        ((EditText) findViewById(R.id.tdescripcion)).setText(Sdesc[EstoyEn]);
        ((TextView) findViewById(R.id.tcohesion)).setText(formob.format(Mcoh[EstoyEn]));
        ((TextView) findViewById(R.id.tdensidad)).setText(formob.format(Mden[EstoyEn]));
        ((TextView) findViewById(R.id.trozamiento)).setText(formob.format(Mroz[EstoyEn]));
    }
    /**
     * Stores the edited fields into layer EstoyEn. Numbers accept ',' as decimal separator. A
     * number that does not parse keeps its old value, and those after it, with a toast.
     */
    public void conserva(View v){ // Guardo
        Scapa[EstoyEn]=((TextView) findViewById(R.id.tgeometria)).getText().toString();
        // Removes the '_' cursor added by actualDato and the keypad.
        if (Scapa[EstoyEn].length()>0) Scapa[EstoyEn]=Scapa[EstoyEn].substring(0, Scapa[EstoyEn].length() - 1);
        Sdesc[EstoyEn]=((EditText) findViewById(R.id.tdescripcion)).getText().toString();
        try {
            Mcoh[EstoyEn]=Double.parseDouble(((TextView) findViewById(R.id.tcohesion)).getText().toString().replace(",","."));
            Mroz[EstoyEn]=Double.parseDouble(((TextView) findViewById(R.id.trozamiento)).getText().toString().replace(",","."));
            Mden[EstoyEn]=Double.parseDouble(((TextView) findViewById(R.id.tdensidad)).getText().toString().replace(",","."));
        } catch (NumberFormatException e) {
            Toast.makeText(getApplicationContext(), "Valor no válido.", Toast.LENGTH_SHORT).show();
        }
        // Recomputed even when parsing failed, so TamM follows the stored Mroz. Example: 30° gives
        // tan(0.5236)≈0.577.
        TamM[EstoyEn]=Math.tan(Mroz[EstoyEn]*0.017453292519943278); // grados a radianes
    }
    /**
     * Opens the calculation dialog. "Cálculo" rebuilds the grid and starts the sensor-driven
     * search; "Dibujo" only redraws.
     */
    public void calculo(View w){
        senSensorManager2.unregisterListener(miVibro2);
        try {
            escondedatos();
            ((LinearLayout) findViewById(R.id.l_portada3)).setVisibility(View.VISIBLE);
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Diálogo de tipo de cálculo");
            alert.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { }
            });
            alert.setNeutralButton("Cálculo", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Toast.makeText(getApplicationContext(), "Espere unos segundos mientras se crea la matriz de cálculo.\nTenga un poco de paciencia.",
                            Toast.LENGTH_SHORT).show();
                    // The grid build runs 100 ms later on the UI thread, so the waiting toast can
                    // appear first; the one-shot timer cancels itself.
                    Timer timer3 = new Timer();
                    TimerTask task3 = new TimerTask() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        dibujoBase2();
                                    if (ancho > 0) {
                                        ((TextView) findViewById(R.id.textView)).setVisibility(View.VISIBLE);
                                        ((TextView) findViewById(R.id.textView2)).setVisibility(View.VISIBLE);
                                        // Enabling these flags and registering the listener starts
                                        // the step loop in myVibracion2.
                                        puedes=true;
                                        SCS=5;
                                        eligecalculo=true;
                                        senSensorManager2.registerListener(miVibro2, senAccelerometer2, SensorManager.SENSOR_DELAY_NORMAL);
                                    } else
                                        Toast.makeText(getApplicationContext(), "No hay datos para iniciar el cálculo", Toast.LENGTH_SHORT).show();
                                    }catch(Exception e){
                                        Toast.makeText(getApplicationContext(), "No hay datos para iniciar el cálculo", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            timer3.cancel();
                        }
                    };
                    timer3.schedule(task3, 100);
                }
            });
            alert.setNegativeButton("Dibujo", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dibujoBase();
                    if (ancho>0) {
                    }  else
                        Toast.makeText(getApplicationContext(), "No hay datos para iniciar el cálculo", Toast.LENGTH_SHORT).show();
                }
            });
            alert.show();
        }catch (Exception e) { }
    }
    /**
     * Tests a fan of parabolic slip curves whose lowest point is the vertex (Sup,Suq). For each
     * curve it computes CS as resisting over driving force, from ground samples every second
     * column. It tracks the overall best in SCS, pnuevo and qnuevo, paints each curve's cells in
     * its CS colour where fs is lowered, and draws the best curve in black.
     */
    public void CalculoDibujoBase2(){ // Prueba curvas de rotura desde (Sup,Suq) y pinta sus coeficientes
        // Only IOError is caught below. Other exceptions, such as an index outside the grid, reach
        // the caller, where subcalculo2 handles them.
        try {
            puedes = false;
            // Keeps dx in step with esc1, which dibujoBase may have grown.
            dx= 1/esc1;
            double ZC=0,ZD=0;
            int ii,iii,jj,kk,px,py,capa;
            ii=0;
            // ZC ends as the largest row with no layer in column 0; rows grow downward, so that is
            // the lowest empty cell there. ZD does the same for the last column.
            while (ii<=alto){
                if (placa[0][ii]==0) ZC=ii;
                ii++;
            }
            ii=0;
            while (ii<=alto){
                if (placa[(int)ancho-1][ii]==0) ZD=ii;
                ii++;
            }
            ii=Sup;
            iii=Suq;
            paint_n.setColor(Color.RED);
            double brx,bay,bax,bcx,d;
            double dgdx,dxg,dxd;
            double ac2,seno,coseno,mcx,mcy,tc,td;
            double fff;
            // Angles j from 0.2 to 1.4 radians in random steps below 0.1, about two dozen curves
            // per vertex on average.
            for ( double j=0.2; j<=1.4; j+=Math.random()*0.1 ) {
                // Parabola y=d*x^2+bax*x+bcx con vertice en (ii,iii)
                bax=ii+alto*Math.cos(j);
                bay=iii-alto*Math.sin(j);
                brx=bax-ii;
                dgdx=Math.pow(brx,2);
                d=(bay-iii)/dgdx;
                // These put the vertex at (ii,iii): y(ii) = d·ii² - 2d·ii² + iii + d·ii² = iii.
                bax=-2*d*ii;
                bcx=iii+d*ii*ii;
                RX=0;RY=0;FX=0;FY=0;
                // Both ends of the curve must be at or above the lowest empty row of their edge
                // column, so the curve comes out of the ground on both sides.
                if (bcx<=ZC && ancho*d*ancho+ancho*bax+bcx<=ZD ) {
                    dxg = ancho;
                    jj=0;
                    kk=0;
                    while (dxg>=0) { // recorre en x hacia atras el terreno
                        dgdx = d * dxg * dxg + bax * dxg + bcx; // punto del terreno
                        if (dgdx >= 0 && dgdx < alto) {
                            capa = placa[(int) dxg][(int) dgdx];
                            if (capa < 0 && jj==1) break;
                            if (capa > 0) {
                                // Weight of the layered column above the sample point; see PesoDe.
                                Peso = PesoDe((int) dxg, dgdx);
                                // Slope from the curve height half a column on either side. ac2 is
                                // the curve length per column, so (coseno, seno) is the unit
                                // tangent.
                                dxd = dxg - 0.5;
                                mcx = d * dxd * dxd + dxd * bax + bcx;
                                dxd = 0.5 + dxg;
                                mcy = d * dxd * dxd + dxd * bax + bcx;
                                ac2 = Math.sqrt(Math.pow(mcx - mcy, 2) + 1);
                                coseno = 1 / ac2; //fuerza normal
                                seno = (mcy - mcx) / ac2; // fuerza de pendiente hacia abajo
                                tc = Mcoh[capa];
                                td = TamM[capa];
                                // Resistance is normal force times tan(friction) plus cohesion
                                // times the curve length in metres (ac2·dx), projected on the
                                // tangent. Driving force is weight times sine, projected the same
                                // way.
                                RX = RX + Math.abs((Peso * coseno * td + tc * ac2 * dx) * coseno);
                                RY = RY + Math.abs((Peso * coseno * td + tc * ac2 * dx) * seno);//abs
                                FX = FX + Peso * seno * Math.abs(coseno);
                                FY = FY + Peso * seno * Math.abs(seno);
                                kk++;
                                jj = 1;
                            }
                        }
                        dxg -= 2;
                    }
                    if (!(Math.sqrt(FX * FX + FY * FY) > 0.01)) break; // sin fuerzas se termina la busqueda
                    // CS is the ratio of the magnitudes of the summed resisting and driving
                    // vectors.
                    fff = Math.sqrt(RX * RX + RY * RY) / Math.sqrt(FX * FX + FY * FY); //calculo el CS
                    // Values over 4, and curves with too few ground samples (fewer than alto/5, so
                    // 40 for alto=200), are capped at 4, the top of the colour ramp.
                    if (fff > 4 || kk < alto / 5) fff = 4;
                    if (Math.sqrt(FX * FX + FY * FY) > 0.01 && FX != 0.0 && FY != 0.0) {
                        // New best: repaint the previous best curve in its own CS colour, store
                        // this curve's coefficients and colour, and draw it in black.
                        if (SCS > fff) { // Se ha encontrado un mejor coeficiente:
                            SCS = fff;
                            pnuevo = ii;
                            qnuevo = iii;
                            paint_n.setColor(coloranterior);
                            dxg = ancho;
                            while (dxg >= 0) { // redibujo la curva anterior con su color
                                dgdx = laa * dxg * dxg + lab * dxg + lac;
                                px = (int) dxg;
                                py = (int) dgdx;
                                if (py >= 0 && placa[px][py]>0 ) canvas.drawRect((int) (px * esc3), (int) (py * esc3), (int) (px * esc3 - esc3),
                                        (int) (py * esc3 - esc3), paint_n);
                                dxg--;
                            }
                            laa = d;
                            lab = bax;
                            lac = bcx;
                            // Example: fff=2 gives ramp index 202.
                            coloranterior = colores[(int) (fff / 4 * iMax)];
                            paint_n.setColor(Color.BLACK); // la mejor curva va en negro
                        } else if (fff <= 4) {
                            paint_n.setColor(colores[(int) (fff / 4 * iMax)]);
                        } else {
                            continue;
                        }
                        dxg = ancho;
                        while (dxg >= 0) { // pinta la curva donde mejora el coeficiente de cada celda
                            dgdx = d * dxg * dxg + bax * dxg + bcx;
                            px = (int) dxg;
                            py = (int) dgdx;
                            // fs keeps each cell's lowest CS, so a cell's colour shows the most
                            // critical curve through it.
                            if (dgdx >= 0 && placa[px][py]>0 && fs[px][py]>fff) {
                                fs[px][py] = fff;
                                canvas.drawRect((int) (px * esc3), (int) (py * esc3), (int) (px * esc3 - esc3),
                                        (int) (py * esc3 - esc3), paint_n);
                            }
                            dxg--;
                        }
                    }
                }
            }
            ((TextView) findViewById(R.id.textView)).setText("          CS: " + formoc.format(SCS));
            puedes = true;
        } catch (IOError e) {
            ((TextView) findViewById(R.id.textView)).setText(e.toString());
        }
    }
    public void nuevodx(View w){
        nuevodx2();
    }
    /**
     * Rebuilds placa from the painted bitmap: each cell takes the layer whose fill colour equals
     * the pixel at its corner, else 0. It must run after the layers are filled and before any
     * overlay is drawn, since shaded pixels no longer match a layer colour.
     */
    public void rehacerplaca(){ // Capa de cada celda segun el color del dibujo
        int ii,jj,kk;
        pizarra.setImageBitmap(cuadro);
        int halto=cuadro.getHeight();
        int wancho=cuadro.getWidth();
        // The loops include column ancho and row alto; for those, the pixel is clamped to the
        // bitmap edge.
        for (ii=0; ii<=ancho; ii++){
            for (jj=0; jj<=alto; jj++){
                int pixelx=(int) (ii*esc3);
                if (pixelx>=wancho) pixelx=wancho-1;
                int pixely=(int) (jj*esc3);
                if (pixely>=halto) pixely=halto-1;
                int v = cuadro.getPixel(pixelx, pixely);
                placa[ii][jj]=0;
                // Later indices win, so a shared colour would resolve to the higher layer.
                for(kk=0; kk<9 ; kk++){
                    if (tablacolor[kk]==v) placa[ii][jj]=kk;
                }
            }
        }
    }
    /**
     * Redraws, then asks for a new dx. A valid number sets esc2, dx and esc1. The grid uses the
     * value on the next draw, where it may still grow to fit tpre.
     */
    public void nuevodx2(){
        senSensorManager2.unregisterListener(miVibro2);
        dibujoBase();
        try {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Diálogo de cambio de discretizador");
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            alert.setView(input);
            input.setText(String.valueOf(esc2));
            alert.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { }
            });
            alert.setNeutralButton("Modificar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        esc2=Double.parseDouble(input.getText().toString().replace(",","."));
                    } catch (NumberFormatException e) { // an empty field keeps dx
                        Toast.makeText(getApplicationContext(), "Valor no válido.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ((TextView) findViewById(R.id.textView3)).setText("dx:" +input.getText().toString()+" m.");
                    dx=esc2;
                    esc1=1/esc2;
                }
            });
            alert.show();
        }catch (Exception e) { }
    }
    /**
     * Weight of the soil column above (Xg,Yg). It walks up from row floor(Yg) while the cells hold
     * a layer, adding each cell's density. It then adds the top cell's density times the fraction
     * of Yg and multiplies by dx² for cell area. Example: Yg=12.4, rows 3 to 12 at density 20 and
     * row 2 empty give (200+8)·0.0625=13 for dx=0.25.
     */
    public double PesoDe(int Xg, double Yg){
        double densidad,suma,peso;
        int fila;
        peso=0; suma=0; densidad=0;
        fila=(int)Math.floor(Yg);
            // fila>0 keeps row 0 out of the sum.
            while ( placa[Xg][fila]!=0 && fila>0 ){
                densidad = Mden[placa[Xg][fila]];
                suma = suma+densidad ;
                fila--;
                Yg--;
            }
        // Yg and fila drop together, so Yg - fila still equals the fraction of the original Yg.
        peso=suma+(densidad*(Yg-fila));
        peso=peso*dx*dx;
        return (peso);
    }
    /**
     * Prepares a calculation. It sizes the grid from the layer 0 corners, resets placa to 0 and fs
     * to 4, and marks the cells inside each layer polygon. It then draws with dibujoBase and saves
     * Imagen.png, and sets the search start and CuentaVueltas.
     */
    public void dibujoBase2(){
        puedes=false;
        int ii,s;
        esc1=1/dx;
        Sup=0; // Origen de coordenadas superior x
        Suq=0; // Origen de coordenadas superior y
        ancho=0;
        pizarra.setBackgroundColor(Color.BLACK);// Pizarra o imageview, fondo en negro
        boolean nueva=false;
        // At least two corner lines are needed; otherwise nothing is built and ancho stays 0.
        if (!Scapa[0].contentEquals(" ")) {
            String[] estecapa = Scapa[0].split("\n");
            if (estecapa.length > 1) {
                String[] vert1 = estecapa[0].split(";");
                String[] vert3 = estecapa[1].split(";");
                double ao= Double.parseDouble(vert1[0]);
                double bo= Double.parseDouble(vert1[1]);
                double eo= Double.parseDouble(vert3[0]);
                double fo= Double.parseDouble(vert3[1]);
                double co=eo-ao;
                double dox=fo-bo;
                alto=dox*esc1;
                ancho=co*esc1;
                // dx grows in 0.01 m steps until both sides fit tpre. Example: a 110 m wide frame
                // at dx=0.25 gives 440 cells, then 423.1 and 407.4, then 392.9 at dx=0.28, where
                // growth stops.
                while ( alto>tpre || ancho>tpre) {
                    dx=Math.round(dx*100+1)/100.00;
                    esc1=1/dx;
                    alto=dox*esc1;
                    ancho=co*esc1;
                    ((TextView) findViewById(R.id.textView3)).setText("dx:" +dx+" m.");
                    nueva=true;
                }
                if (nueva) Toast.makeText(getApplicationContext(),"Modificado dx. Nuevo valor: "+dx+" m.",Toast.LENGTH_SHORT).show(); // Avisamos que ha cambiado dx
                // Starting state for subcalculo2: centre in the grid middle and half-spans equal
                // to the full size.
                anchito=ancho; altito=alto;
                pmedio=(int) (ancho/2);
                qmedio=(int) (alto/2);
                // The reset includes column ancho and row alto, the same ranges the later loops
                // use.
                for ( int p=0; p<=ancho; p++){
                    for ( int s1=0; s1<=alto ; s1++) {
                        placa[p][s1] = 0;
                        fs[p][s1] = 4;
                    }
                }
                double ang,px,py,phx,phy,alk,oox,ooy;
                oox=0;ooy=0;phx=0;phy=0;
                for ( int s2=1; s2<9 ; s2++) {
                    String[] capa9 = Scapa[s2].split("\n");
                    if (capa9.length>2) {
                        for (ii = 0; ii <= ancho; ii++) {
                            for (s = 0; s <= alto; s++) {
                                alk = 0;
                                for (int abc = 0; abc < capa9.length; abc++) {
                                    String[] vertice22 = capa9[abc].split(";");
                                    // Vertex to cell: x is measured from the left corner ao, and y
                                    // is flipped so the bottom corner bo maps to row alto.
                                    // Example: corners 0;0 and 100;50 at dx=0.25 give alto=200,
                                    // and vertex 20;10 lands at column 80, row 160.
                                    px = esc1 * (Double.parseDouble(vertice22[0]) - ao);
                                    py = alto + esc1 * (bo - Double.parseDouble(vertice22[1]));
                                    if (abc == 0) {
                                        oox = px;
                                        ooy = py;
                                        phx = px;
                                        phy = py;
                                    } else {
                                        // Suma de angulos para saber si el punto esta dentro del poligono
                                        ang = Math.atan2(px - ii, py - s) - Math.atan2(phx - ii, phy - s);
                                        if (ang >= 3.14159265358979) ang -= 6.28318530717959;
                                        if (ang <= -3.14159265358979) ang = 6.28318530717959 - ang;
                                        alk = alk + ang;
                                        if (px == ii && py == s) alk = 100d;
                                        phx = px;
                                        phy = py;
                                    }
                                }
                                // Cierre del poligono, del ultimo vertice al primero
                                ang = Math.atan2(oox - ii, ooy - s) - Math.atan2(phx - ii, phy - s);
                                if (ang >= 3.14159265358979) ang -= 6.28318530717959;
                                if (ang <= -3.14159265358979) ang = 6.28318530717959 - ang;
                                alk = alk + ang;
                                if (phx == ii && phy == s) alk=100;
                                // A cell counts as inside when the summed angle magnitude exceeds
                                // 6.263, just under a full turn of 2π≈6.283. A cell on a vertex is
                                // forced inside by the value 100. Later layers overwrite earlier
                                // ones.
                                if (Math.abs(alk) > 6.263) {
                                    placa[ii][s] = s2;
                                }
                            }
                        }
                    }
                }
                // dibujoBase paints the layers and, through rehacerplaca, refills placa from the
                // bitmap.
                dibujoBase();
                puedes=true;
                // 200 random steps for subcalculo1; subcalculo2 ends on span size instead.
                CuentaVueltas=200;
                // Saves the plain layer drawing before any CS paint.
                if (ancho>0) guardadib("Imagen.png");
            }
        }else {
            Toast.makeText(getApplicationContext(), "No hay datos.", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Paints the frame into a new bitmap of ancho·esc3 by alto·esc3 pixels: white ground, then
     * each drawn layer filled as a polygon in its colour, with later layers on top. placa is
     * rebuilt from those pixels before a 1 m and a 10 m checkerboard are shaded over the drawing.
     */
    public void dibujoBase(){
        ((LinearLayout) findViewById(R.id.l_apertura3)).setVisibility(View.INVISIBLE);
        ((LinearLayout) findViewById(R.id.l_portada3)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.l_capa3)).setVisibility(View.INVISIBLE);
        // Corner parsing and dx growth work as in dibujoBase2. The first corner must be the lower
        // left and the second the upper right. Otherwise ancho or alto is zero or negative and
        // Bitmap.createBitmap throws. That, or a line that is not "x;y", is no data to draw.
        String[] estecapa= Scapa[0].split("\n");
        if (estecapa.length>1) try {
            String [] vert1=estecapa[0].split(";");
            String [] vert3=estecapa[1].split(";");
            double ao= Double.parseDouble(vert1[0]);
            double bo= Double.parseDouble(vert1[1]);
            double eo= Double.parseDouble(vert3[0]);
            double fo= Double.parseDouble(vert3[1]);
            double co=eo-ao;
            double dox=fo-bo;
            boolean nueva=false;
            alto=dox*esc1;
            ancho=co*esc1;
            while ( alto>tpre || ancho>tpre) {
                dx=Math.round(dx*100+1)/100.00;
                esc1=1/dx;
                alto=dox*esc1;
                ancho=co*esc1;
                ((TextView) findViewById(R.id.textView3)).setText("dx:" +dx+" m.");
                nueva=true;
            }
            if (nueva) Toast.makeText(getApplicationContext(),"Modificado dx a: "+dx+" m.",Toast.LENGTH_SHORT).show(); // Avisamos que ha cambiado dx
            // Example: 400 by 200 cells at esc3=5 give a 2000 by 1000 pixel bitmap.
            cuadro = Bitmap.createBitmap((int)(ancho*esc3), (int)(alto*esc3), Bitmap.Config.ARGB_8888); // Creo un bitmap
            canvas = new Canvas(cuadro); // Creo un canvas
            color = Color.WHITE;
            paint_n.setColor(color);
            canvas.drawRect(0f,0f,(float)(ancho*esc3),(float)(alto*esc3),paint_n);
            double px,py;
            color=Color.RED;
            Paint pbrush=new Paint();
            Path pth = new Path();
            for ( int s2=1; s2<9 ; s2++) {
                String[] capa9= Scapa[s2].split("\n");
                if (capa9.length>2) {
                    pbrush.setColor(tablacolor[s2]);
                    pbrush.setStyle(Paint.Style.FILL);
                    pth.reset();
                    for (int abc = 0; abc < capa9.length; abc++) {
                        String[] vertice22 = capa9[abc].split(";");
                        // Same vertex-to-cell mapping as dibujoBase2, scaled to pixels by esc3.
                        px=esc1*(Double.parseDouble(vertice22[0])-ao)*esc3;
                        py=(alto+esc1*(bo-Double.parseDouble(vertice22[1])))*esc3;
                        if (abc==0){
                            pth.moveTo((float) px, (float) py);
                        }else{
                            pth.lineTo((float) px, (float) py);
                        }
                    }
                    canvas.drawPath(pth, pbrush); // pinto capa
                }
            }
            // Reads placa back now, while the pixels still hold the pure layer colours.
            rehacerplaca();
            Paint pbrush2=new Paint();
            pbrush2.setColor(Color.argb(40, 50, 50, 50));
            int boli=0,boli2;
            paint_n.setColor(Color.argb(20,0,0,0));
            double ipAl=0;
            // Squares of esc1 cells, which is 1 m. boli flips parity per column and boli2 per row,
            // so neighbouring squares alternate between the two light shades.
            while (ipAl<ancho) {
                boli += 1;
                boli = boli % 2;
                boli2=boli;
                double jpAl = 0;
                while (jpAl<alto) {
                    boli2+=1;
                    boli2=boli2%2;
                    if (boli2!=0) canvas.drawRect((float) (ipAl * esc3), (float) (jpAl * esc3), (float) ((ipAl + esc1) * esc3), (float) ((jpAl + esc1) * esc3), paint_n);
                    else canvas.drawRect((float) (ipAl * esc3), (float) (jpAl * esc3), (float) ((ipAl + esc1) * esc3), (float) ((jpAl + esc1) * esc3), pbrush2);
                    jpAl += esc1;
                }
                ipAl += esc1;
            }

            double jpAl,ipAl2;
            boli2=0;
            ipAl2=0;
            // A second, fainter checkerboard of 10 m squares: positions are counted in tenths of
            // the grid and scaled by 10.
            while (ipAl2<ancho/10) {
                boli2+=1;
                boli2=boli2%2;
                paint_n.setColor(Color.argb(7,0,0,0));
                boli=boli2;
                jpAl=0;
                while (jpAl<alto/10) {
                    boli+=1;
                    boli=boli%2;
                    if (boli!=0) canvas.drawRect((float) (ipAl2 * esc3*10), (float) (jpAl * esc3*10), (float) ((ipAl2*10+esc1*10) * esc3), (float) ((jpAl*10+esc1*10) * esc3), paint_n);
                    jpAl+=esc1;
                }
                ipAl2+= esc1;
            }

            pizarra.setImageBitmap(cuadro);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // NumberFormatException is an IllegalArgumentException, so unparsable corner numbers
            // land here too; ancho=0 tells calculo that there is nothing to compute.
            ancho=0;
            Toast.makeText(getApplicationContext(), "No hay datos para dibujar.", Toast.LENGTH_SHORT).show();
        }   else {
            Toast.makeText(getApplicationContext(), "No hay datos para dibujar.", Toast.LENGTH_SHORT).show();}
    }
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_estabili_main, menu);
        return true;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }
    /**
     * Keeps the screen on while the activity is shown, which covers long searches.
     */
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Uses accelerometer events as a clock for the search and ignores the readings. Each event
     * either finishes the search (CuentaVueltas<1: legend, Informe.png, puedes=false) or runs one
     * step. The listener is removed during a step and added back after it.
     */
    public class myVibracion2 implements SensorEventListener{
        @Override
        @SuppressLint("SetTextI18n")
        public void onSensorChanged(SensorEvent event) {
            if (puedes && CuentaVueltas<1 ) { // ESTO ES CUANDO TERMINA
                senSensorManager2.unregisterListener(miVibro2);
                ((TextView) findViewById(R.id.textView2)).setVisibility(View.INVISIBLE);
                // The legend is drawn onto the finished CS map before the map is saved.
                menu_escala();
                guardadib("Informe.png");
                puedes = false;
            }
            if (puedes && CuentaVueltas>0 ) { // Siguiente paso del calculo
                senSensorManager2.unregisterListener(miVibro2);
                if (eligecalculo) subcalculo2();
                else subcalculo1();
                senSensorManager2.registerListener(miVibro2, senAccelerometer2, SensorManager.SENSOR_DELAY_NORMAL);
                pizarra.invalidate();
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Opens the link that MyTimerTask set for the image now shown.
     */
    public void publicidad(View v){
        String url = TextoPubli;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
    /**
     * Opens the instructions page, the same one edicion opens.
     */
    public void publicidad2(View vv){
        String url = "http://instructions.example/app-slope-stability-calculation.html";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
    /**
     * Stops the image timer and the search listener. The layers are held only in fields, so they
     * are lost.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        senSensorManager2.unregisterListener(miVibro2);
        Toast.makeText(getApplicationContext(), "AVISO: Al minimizar se pierden los datos del programa.", Toast.LENGTH_SHORT).show();
    }
    /**
     * Adds nothing to the bundle, so layer data is not kept when the activity is recreated.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
