/*
 * Builds the home screen for whichever user role Configuration reports, and onCreate picks one of
 * six layouts for it. Each role method runs in the same order: set the layout, apply the alternate
 * image and motto settings through verificaAlternoMenu, fill the role label or student details,
 * pass a fixed list of modules to Configuration.appMenuProceso, and finally run verificaMensajes,
 * which may open frmMensajes on top of the menu. The student and tutor paths write the selected
 * student's code and name into static fields of Configuration, so that state is shared beyond this
 * activity.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvovan.apprender.tags.AlumnoTAG;

import java.util.ArrayList;
import java.util.List;

public class frmPrincipal extends AppCompatActivity {

    /**
     * Holds the activity itself as its Context. Inside the anonymous spinner listener in
     * showMenuTutor, `this` would be the listener, so the code uses this field for the
     * configuration update there.
     */
    Context contexto = this;

    /**
     * Chooses exactly one menu by testing roles in a fixed order, and the first check that matches
     * wins. A user for whom both isTutor and isProfesor hold gets the tutor menu, because the
     * tutor check comes first. Vigilante and enfermería share one layout. When no check matches,
     * no layout is set at all, and only Configuration.showAlertClose is shown with the
     * invalid-level message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must run before any setContentView or findViewById in the role methods, as
        // AppCompatActivity requires.
        super.onCreate(savedInstanceState);

        if (Configuration.isTutor()) showMenuTutor();
        else if (Configuration.isVigilante() || Configuration.isEnfermeria()) showMenuVigilancia();
        else if (Configuration.isProfesor()) showMenuProfesor();
        else if (Configuration.isAlumno()) showMenuAlumno();
        else if (Configuration.isControlEscolar()) showMenuControlEscolar();
        else if (Configuration.isResto()) showMenuResto();
        else Configuration.showAlertClose(contexto, "El nivel del usuario no es válido");
    }

    private void showMenuAlumno()
    {
        // The layout must be set before verificaAlternoMenu and the findViewById calls below, or
        // those lookups return null and the setVisibility and setText calls throw.
        setContentView(R.layout.activity_frmprincipalalumno);
        verificaAlternoMenu();

        // Reads the stored "infoalumno" configuration value and parses it as a single JSON object.
        // If the value is not an object, Gson's getAsJsonObject throws an IllegalStateException.
        JsonObject alumno = Configuration.getParseElement(Configuration.getConfiguracion(contexto, "infoalumno").getValor()).getAsJsonObject();

        TextView txtNivel = findViewById(R.id.txtNivel);
        TextView txtMatricula = findViewById(R.id.txtMatricula);
        TextView txtNombre = findViewById(R.id.txtNombre);

        // Each key read here must be present. Gson's get returns null for a missing key, so the
        // getAsString call would then throw a NullPointerException.
        Configuration.alumno_codigo = alumno.get("codigo").getAsString();
        Configuration.alumno_nombre = alumno.get("nombre").getAsString();
        txtNombre.setText("Nombre: " + Configuration.alumno_nombre);
        // Builds the level line from three fields. For example, grado "3", grupo "B" and
        // nivelescolar "Primaria" give "Nivel: 3-B de Primaria".
        txtNivel.setText("Nivel: " + alumno.get("grado").getAsString() + "-" + alumno.get("grupo").getAsString() + " de " + alumno.get("nivelescolar").getAsString());
        txtMatricula.setText("Matrícula: " + alumno.get("matricula").getAsString());

        // Modules are handed over one by one in the order listed here, with this activity as the
        // first argument.
        Configuration.appMenuProceso(this, Configuration.appModulos.appCalendario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appHorario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appTransporte);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSalonModulo);
        Configuration.appMenuProceso(this, Configuration.appModulos.appTarea);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSantillana);
        Configuration.appMenuProceso(this, Configuration.appModulos.appCalificacion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appEvento);
        Configuration.appMenuProceso(this, Configuration.appModulos.appComentario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appContrasena);
        Configuration.appMenuProceso(this, Configuration.appModulos.appMensaje);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSalir);
        Configuration.appMenuProceso(this, Configuration.appModulos.appUsuariosAdmin);
        Configuration.appMenuProceso(this, Configuration.appModulos.appConfiguracion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appDirectorio);
        Configuration.appMenuProceso(this, Configuration.appModulos.appUNOi);
        Configuration.appMenuProceso(this, Configuration.appModulos.appNovedades);

        // Runs last, after the menu is built, so any message screen it starts opens on top of a
        // complete home screen.
        verificaMensajes();
    }
    /**
     * Teacher menu. Unlike the student and tutor menus, it reads no student record and sets no
     * role label.
     */
    private void showMenuProfesor()
    {
        setContentView(R.layout.activity_frmprincipalprofesor);
        verificaAlternoMenu();

        Configuration.appMenuProceso(this, Configuration.appModulos.appCalendario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appFiltroEscolar);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSalonModulo);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAviso);
        Configuration.appMenuProceso(this, Configuration.appModulos.appHorario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appTransporte);
        Configuration.appMenuProceso(this, Configuration.appModulos.appTarea);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAsistencia);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAtencionPadres);
        Configuration.appMenuProceso(this, Configuration.appModulos.appCalificacion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAutorizacion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appContrasena);
        Configuration.appMenuProceso(this, Configuration.appModulos.appMensaje);
        Configuration.appMenuProceso(this, Configuration.appModulos.appEvento);
        Configuration.appMenuProceso(this, Configuration.appModulos.appComentario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSalir);
        Configuration.appMenuProceso(this, Configuration.appModulos.appUsuariosAdmin);
        Configuration.appMenuProceso(this, Configuration.appModulos.appConfiguracion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appLunch);
        Configuration.appMenuProceso(this, Configuration.appModulos.appDirectorio);
        Configuration.appMenuProceso(this, Configuration.appModulos.appMiQR);
        Configuration.appMenuProceso(this, Configuration.appModulos.appRecogerAlumnos);
        Configuration.appMenuProceso(this, Configuration.appModulos.appNovedades);
        verificaMensajes();
    }
    /**
     * Shared menu for director, coordinator, supervisor and psychologist users, since onCreate
     * sends every user accepted by isResto here.
     */
    private void showMenuResto()
    {
        setContentView(R.layout.activity_frmprincipalresto);
        verificaAlternoMenu();

        TextView txtNivelOtros = findViewById(R.id.txtNivelOtros);
        // Only the first matching role check sets the label. If none of the four matches,
        // txtNivelOtros keeps whatever text the layout gives it.
        if (Configuration.isDirector()) txtNivelOtros.setText("Director");
        else if (Configuration.isCoordinador()) txtNivelOtros.setText("Coordinador");
        else if (Configuration.isSupervisor()) txtNivelOtros.setText("Supervisor");
        else if (Configuration.isPsicologo()) txtNivelOtros.setText("Psicólogo");

        Configuration.appMenuProceso(this, Configuration.appModulos.appCalendario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appTransporte);
        Configuration.appMenuProceso(this, Configuration.appModulos.appFiltroEscolar);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSalonModulo);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAviso);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAsistencia);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAutorizacion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appContrasena);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAtencionPadres);
        Configuration.appMenuProceso(this, Configuration.appModulos.appMensaje);
        Configuration.appMenuProceso(this, Configuration.appModulos.appEvento);
        Configuration.appMenuProceso(this, Configuration.appModulos.appComentario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSalir);
        Configuration.appMenuProceso(this, Configuration.appModulos.appUsuariosAdmin);
        Configuration.appMenuProceso(this, Configuration.appModulos.appConfiguracion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appLunch);
        Configuration.appMenuProceso(this, Configuration.appModulos.appDirectorio);
        Configuration.appMenuProceso(this, Configuration.appModulos.appMiQR);
        Configuration.appMenuProceso(this, Configuration.appModulos.appRecogerAlumnos);
        Configuration.appMenuProceso(this, Configuration.appModulos.appNovedades);
        verificaMensajes();
    }
    private void showMenuVigilancia()
    {
        setContentView(R.layout.activity_frmprincipalvigilancia);
        verificaAlternoMenu();

        TextView txtNivelOtros = findViewById(R.id.txtNivelOtros);
        // Any non-vigilante user who reaches this method is labelled "Enfermeria", because
        // onCreate calls it only when isVigilante or isEnfermeria holds.
        if (Configuration.isVigilante()) txtNivelOtros.setText("Vigilante");
        else txtNivelOtros.setText("Enfermeria");

        Configuration.appMenuProceso(this, Configuration.appModulos.appControlAcceso);
        Configuration.appMenuProceso(this, Configuration.appModulos.appTransporte);
        Configuration.appMenuProceso(this, Configuration.appModulos.appFiltroEscolar);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSalonModulo);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAviso);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAutorizacion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAsistencia);
        Configuration.appMenuProceso(this, Configuration.appModulos.appContrasena);
        Configuration.appMenuProceso(this, Configuration.appModulos.appMensaje);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSalir);
        Configuration.appMenuProceso(this, Configuration.appModulos.appUsuariosAdmin);
        Configuration.appMenuProceso(this, Configuration.appModulos.appConfiguracion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appLunch);
        Configuration.appMenuProceso(this, Configuration.appModulos.appCalendario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appEvento);
        Configuration.appMenuProceso(this, Configuration.appModulos.appComentario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appDirectorio);
        Configuration.appMenuProceso(this, Configuration.appModulos.appMiQR);
        Configuration.appMenuProceso(this, Configuration.appModulos.appRecogerAlumnos);
        Configuration.appMenuProceso(this, Configuration.appModulos.appNovedades);
        verificaMensajes();
    }
    /**
     * Tutor menu with a student picker. Choosing an entry updates the level and enrollment labels
     * and the shared student fields, and stores the choice as the default for the next visit.
     */
    private void showMenuTutor()
    {
        setContentView(R.layout.activity_frmprincipal);
        verificaAlternoMenu();

        // Reads the stored "alumnos" configuration value as a JSON array of student objects. Each
        // object must carry nombre, matricula, nivel, grado, grupo and codigo, or the getAsString
        // calls below throw.
        JsonArray arrAlumnos = Configuration.getParseElement(Configuration.getConfiguracion(contexto, "alumnos").getValor()).getAsJsonArray();

        List<AlumnoTAG> alumnos = new ArrayList<AlumnoTAG>();
        // Copies each JSON entry into an AlumnoTAG in array order, so spinner positions match
        // array indexes. An empty array leaves the spinner with no items.
        for (int i = 0; i < arrAlumnos.size(); i++)
        {
            JsonObject alumno = arrAlumnos.get(i).getAsJsonObject();
            alumnos.add(new AlumnoTAG(alumno.get("nombre").getAsString(), alumno.get("matricula").getAsString(),
                    alumno.get("nivel").getAsString(), alumno.get("grado").getAsString(), alumno.get("grupo").getAsString(),
                    alumno.get("codigo").getAsString()
                    ));
        }

        // ArrayAdapter with a single resource id shows each item's toString() in that layout. This
        // means spinner_layout must have a TextView as its root.
        ArrayAdapter<AlumnoTAG> adaptador = new ArrayAdapter<>(contexto, R.layout.spinner_layout, alumnos);

        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner cboAlumno = findViewById(R.id.cbo_alumnos);

        cboAlumno.setAdapter(adaptador);

        final TextView txtNivel = findViewById(R.id.txtNivel);
        final TextView txtMatricula = findViewById(R.id.txtMatricula);

        // The listener is attached before the default selection is applied, so the selection that
        // follows also fills the labels and the shared fields. The TextViews above are final
        // because the anonymous class captures them.
        cboAlumno.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item back from the adapter instead of the local list. Both hold the
                // same AlumnoTAG objects in the same order.
                AlumnoTAG alumno = (AlumnoTAG) parent.getItemAtPosition(position);
                // For example, grado "2", grupo "A" and nivel "Secundaria" give "Nivel: 2-A de
                // Secundaria".
                String mss = "Nivel: " + alumno.grado + "-" + alumno.grupo + " de " + alumno.nivel;
                txtNivel.setText(mss);
                mss = "Matrícula: " + alumno.matricula;
                txtMatricula.setText(mss);
                // These static fields are overwritten on every selection, so they always hold the
                // student currently chosen in the spinner.
                Configuration.alumno_codigo = alumno.codigo;
                Configuration.alumno_nombre = alumno.nombre;
                Configuration.alumno_nivel = alumno.nivel;
                // Saves the chosen code under "alumno_defecto", which lets getAlumnoDefecto
                // restore the same student the next time this menu is built.
                Configuration.getUpdateConfiguracion(contexto, "alumno_defecto", alumno.codigo);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // ArrayAdapter.getPosition finds the returned object by equals, the same way List.indexOf
        // does. The default student is therefore located by equality against the list built above.
        AlumnoTAG alumno = Configuration.getAlumnoDefecto(contexto, alumnos);
        cboAlumno.setSelection(adaptador.getPosition(alumno));

        Configuration.appMenuProceso(this, Configuration.appModulos.appMapaCurricular);
        Configuration.appMenuProceso(this, Configuration.appModulos.appPortafolio);
        Configuration.appMenuProceso(this, Configuration.appModulos.appCalendario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAtencionPadres);
        Configuration.appMenuProceso(this, Configuration.appModulos.appPago);
        Configuration.appMenuProceso(this, Configuration.appModulos.appHorario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appTransporte);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSalonModulo);
        Configuration.appMenuProceso(this, Configuration.appModulos.appFiltroEscolar);
        Configuration.appMenuProceso(this, Configuration.appModulos.appDocumentos);
        Configuration.appMenuProceso(this, Configuration.appModulos.appTarea);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSantillana);
        Configuration.appMenuProceso(this, Configuration.appModulos.appEncuesta);
        Configuration.appMenuProceso(this, Configuration.appModulos.appEncuesta);
        Configuration.appMenuProceso(this, Configuration.appModulos.appEvento);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAutorizacion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appContrasena);
        Configuration.appMenuProceso(this, Configuration.appModulos.appPerfilAlumno);
        Configuration.appMenuProceso(this, Configuration.appModulos.appCalificacion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appMiQR);
        Configuration.appMenuProceso(this, Configuration.appModulos.appMensaje);
        Configuration.appMenuProceso(this, Configuration.appModulos.appComentario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSalir);
        Configuration.appMenuProceso(this, Configuration.appModulos.appUsuariosAdmin);
        Configuration.appMenuProceso(this, Configuration.appModulos.appConfiguracion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appManual);
        Configuration.appMenuProceso(this, Configuration.appModulos.appPrivacidad);
        Configuration.appMenuProceso(this, Configuration.appModulos.appTerminos);
        Configuration.appMenuProceso(this, Configuration.appModulos.appLunch);
        Configuration.appMenuProceso(this, Configuration.appModulos.appDirectorio);
        Configuration.appMenuProceso(this, Configuration.appModulos.appRecogerAlumnos);
        Configuration.appMenuProceso(this, Configuration.appModulos.appUNOi);
        Configuration.appMenuProceso(this, Configuration.appModulos.appNovedades);
        verificaMensajes();
    }

    /**
     * Calls getVaciarMensajesNew before querying messages. If getMensajes then returns a non-empty
     * result for the user and the group codes, it clears leerNuevos and opens frmMensajes.
     */
    private void verificaMensajes()
    {
        Configuration.getVaciarMensajesNew(contexto, Configuration.getUsuario(), "", true);
        // Group codes passed as they are to getMensajes.
        String grupos[] = { "A", "CI", "C", "P", "T"};

        if (!Configuration.getMensajes(contexto, grupos,
                Configuration.getUsuario(), true).isEmpty()) {
            // Set before startActivity, so leerNuevos is already false by the time frmMensajes is
            // launched.
            Configuration.leerNuevos = false;
            startActivity(new Intent(contexto, frmMensajes.class));
        }
    }

    /**
     * Applies two display settings shared by every role layout. Each layout passed to
     * setContentView must therefore contain the views imgAlterno and txtLema.
     */
    private void verificaAlternoMenu()
    {
        ImageView imgAlterno = findViewById(R.id.imgAlterno);
        // The alternate image is shown or hidden explicitly in both branches, so it always follows
        // the configAlternoMenu module state.
        if (!Configuration.appModuloEnable(contexto, Configuration.appModulos.configAlternoMenu)) imgAlterno.setVisibility(View.GONE);
        else imgAlterno.setVisibility(View.VISIBLE);

        TextView txtLema = findViewById(R.id.txtLema);
        // Starting from an empty motto means a disabled configLema module hides the text. An
        // enabled module with an empty configured value hides it as well.
        String lema = "";
        if (Configuration.appModuloEnable(contexto, Configuration.appModulos.configLema)) lema = Configuration.appModuloConfig(contexto, Configuration.appModulos.configLema);

        // A non-empty motto only gets its text set. Its visibility stays as the layout defines it.
        if (lema.isEmpty()) txtLema.setVisibility(View.GONE);
        else txtLema.setText(lema);
    }

    /**
     * School-administration menu. The role label is fixed because onCreate reaches this method
     * only when isControlEscolar holds.
     */
    private void showMenuControlEscolar()
    {
        setContentView(R.layout.activity_frmprincipalcontrolescolar);
        verificaAlternoMenu();

        TextView txtNivelOtros = findViewById(R.id.txtNivelOtros);
        txtNivelOtros.setText("Control Escolar");

        // Module list for this role, handed over in the order shown, before the message check
        // runs.
        Configuration.appMenuProceso(this, Configuration.appModulos.appCalendario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appTransporte);
        Configuration.appMenuProceso(this, Configuration.appModulos.appFiltroEscolar);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAsistencia);
        Configuration.appMenuProceso(this, Configuration.appModulos.appAutorizacion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appControlAcceso);
        Configuration.appMenuProceso(this, Configuration.appModulos.appContrasena);
        Configuration.appMenuProceso(this, Configuration.appModulos.appMensaje);
        Configuration.appMenuProceso(this, Configuration.appModulos.appEvento);
        Configuration.appMenuProceso(this, Configuration.appModulos.appComentario);
        Configuration.appMenuProceso(this, Configuration.appModulos.appSalir);
        Configuration.appMenuProceso(this, Configuration.appModulos.appUsuariosAdmin);
        Configuration.appMenuProceso(this, Configuration.appModulos.appConfiguracion);
        Configuration.appMenuProceso(this, Configuration.appModulos.appLunch);
        Configuration.appMenuProceso(this, Configuration.appModulos.appDirectorio);
        Configuration.appMenuProceso(this, Configuration.appModulos.appMiQR);
        Configuration.appMenuProceso(this, Configuration.appModulos.appRecogerAlumnos);
        Configuration.appMenuProceso(this, Configuration.appModulos.appNovedades);
        verificaMensajes();
    }
}
