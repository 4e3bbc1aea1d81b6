/*
 * Sets up the main screen after sign-in: a side drawer of module entries, a toolbar, and header
 * labels that depend on the user's role. onCreate has setMenu fill listaItems with the entries
 * that the role's branch lists and Configuration.appModuloEnable allows, builds the drawer from
 * that list, and sends each tap, matched by identifier, to Configuration.appMenuAcciones. For
 * tutors, a spinner of children parsed from stored JSON writes each selection into static
 * Configuration fields and saves it as the default. Last, verificaMensajes may open frmMensajes on
 * top. setMenu must run before the drawer is built, because the builder reads listaItems.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.syvovan.apprender.tags.AlumnoTAG;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity has no saved-instance handling of its own. Everything it shows is rebuilt in
 * onCreate from Configuration, so a recreation such as a rotation runs the whole setup again:
 * setMenu, the JSON parsing and the message check. The three fields below are its only instance
 * state. The role checks and the selected-student values it reads and writes are static members of
 * Configuration.
 */
public class frmPrincipalNuevo extends AppCompatActivity  {
    /**
     * Holds the activity itself as a Context. It is assigned when the object is constructed,
     * before Android attaches the activity, so it should only be handed to framework calls from
     * onCreate onward, which is where every use in this class happens. The anonymous spinner
     * listener also reads it, because inside that listener this means the listener, not the
     * activity.
     */
    Context contexto = this;
    /**
     * Holds the drawer produced by the builder chain in onCreate; it stays null until that chain
     * finishes.
     */
    Drawer.Result result = null;
    /**
     * Drawer entries for the current role, in display order. setMenu replaces it with a new list
     * on each call, and onCreate passes it to withDrawerItems, so it must be filled first. When no
     * branch of setMenu matches, the list is left empty and the drawer gets no entries.
     */
    ArrayList<IDrawerItem> listaItems = null;
    /**
     * Sets up the screen in a fixed order: layout, menu list, header, toolbar, alternate image and
     * motto, drawer, role labels, then the message check. Each step leans on an earlier one. The
     * findViewById calls need the layout, the drawer needs listaItems and the header, and the
     * drawer toggle needs the toolbar to already be the support action bar. A JSON or
     * configuration failure here, such as a missing key, is not caught anywhere in this class and
     * propagates out of onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before every findViewById in this class, including those in
        // verificaAlternoMenu. Until the layout is inflated those lookups return null, and the
        // setText or setVisibility call after each one would then throw a NullPointerException.
        setContentView(R.layout.activity_frmprincipalnuevo);
        // Runs before the drawer builder because withDrawerItems takes listaItems as it is at that
        // moment. If setMenu ran later, the builder would get the null from the field initializer.
        // setMenu touches no views, so its position relative to setContentView does not matter.
        setMenu();  // Obtenemos el Menu lateral de acuerdo al tipo de usuario

        // The header is built first because the drawer builder below takes it through
        // withAccountHeader. It shows the ic_icono drawable with FIT_CENTER, which scales the
        // whole image to fit inside the header bounds without cropping. The header's root view is
        // then given a transparent background colour, so that container paints no colour of its
        // own behind the image.
        AccountHeader.Result headerDrawer = (new AccountHeader()
                .withActivity(this)
                .withHeaderBackground(R.drawable.ic_icono)
                .withHeaderBackgroundScaleType(ImageView.ScaleType.FIT_CENTER)
        ).build();

        // Se asigna un background transparente al header
        headerDrawer.getView().setBackgroundColor(Color.TRANSPARENT);

        // Creando el toolbar
        Toolbar toolbar = findViewById(R.id.tool);

        // Registering the toolbar as the support action bar before the drawer is built lets
        // withToolbar and withActionBarDrawerToggle(true) attach the drawer toggle to that same
        // bar. The layout must contain a Toolbar with id tool, or findViewById returns null here.
        setSupportActionBar(toolbar);
        // Reads the imgAlterno and txtLema views, so it must follow setContentView. It does not
        // depend on the drawer and gives the same result before or after the drawer is built.
        verificaAlternoMenu();  // Alterno y el lema del menu

        // Creando el drawer del menú
        result = new com.mikepenz.materialdrawer.Drawer()
                .withActivity(this)
                .withToolbar(toolbar)
                .withTranslucentStatusBar(false)
                .withAccountHeader(headerDrawer)
                .withActionBarDrawerToggle(true)
                .withDrawerItems(listaItems)
                .withOnDrawerItemClickListener( (parent, view, position, id, drawerItem) -> {
                    // Dispatch works by matching numbers. setMenu tags each item with
                    // withIdentifier(module.id), and this chain compares getIdentifier() against
                    // the same ids in a fixed order. The first module whose id matches gets the
                    // call to Configuration.appMenuAcciones. For example, tapping Tareas, tagged
                    // with appTarea.id, fails the five earlier tests and lands in the appTarea
                    // branch. Every id that setMenu can add has a branch in this chain. A new
                    // module must use the same constant in both places.
                    if (drawerItem.getIdentifier() == Configuration.appModulos.appCalendario.id) {
                        // Inside a lambda, this still refers to the enclosing activity, so it can
                        // be passed where the activity is needed. The anonymous spinner listener
                        // further down has its own this and uses contexto instead.
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appCalendario); /* Calendario */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appCalificacion.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appCalificacion); /* Calificaciones */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appAviso.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appAviso); /* Avisos */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appPago.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appPago); /* Pagos */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appHorario.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appHorario); /* Horarios */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appTarea.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appTarea); /* Tareas */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appAtencionPadres.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appAtencionPadres); /* Atencion a Padres */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appEncuesta.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appEncuesta); /* Encuestas */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appAutorizacion.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appAutorizacion); /* Autorizaciones */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appContrasena.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appContrasena); /* Contraseña */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appPerfilAlumno.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appPerfilAlumno); /* Perfil de Alumno */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appMiQR.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appMiQR); /* Mi QR */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appMensaje.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appMensaje); /* Mensajes */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appSalir.id) {
                        // The exit entry goes through the same appMenuAcciones call as every other
                        // module; what leaving involves is decided in Configuration, not in this
                        // activity.
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appSalir); /* Salir */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appConfiguracion.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appConfiguracion); /* Configuración */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appManual.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appManual); /* Manual */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appPrivacidad.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appPrivacidad); /* Aviso de Privacidad */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appTerminos.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appTerminos); /* Terminos y Condiciones */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appControlAcceso.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appControlAcceso); /* Control de Acceso */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appEvento.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appEvento); /* Actividades */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appSalonModulo.id) {
                        // The same identifier is labelled Salón for most roles and Recepción for
                        // the vigilante and enfermería roles, so both labels end up in this
                        // branch.
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appSalonModulo); /* Salon */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appComentario.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appComentario); /* Comentario */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appFiltroEscolar.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appFiltroEscolar); /* Filtro Escolar */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appLunch.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appLunch); /* Lunch */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appDocumentos.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appDocumentos); /* Documentos */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appMapaCurricular.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appMapaCurricular); /* Mapa Curricular */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appPortafolio.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appPortafolio); /* Portafolio */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appAsistencia.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appAsistencia); /* Asistencia */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appTransporte.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appTransporte); /* Transporte */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appSantillana.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appSantillana); /* Santillana */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appUsuariosAdmin.id) {
                        // Entries labelled Herramientas in setMenu carry appUsuariosAdmin.id, so
                        // this is the branch that handles them.
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appUsuariosAdmin); /* Usuarios Admin */
                    }  else if (drawerItem.getIdentifier() == Configuration.appModulos.appDirectorio.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appDirectorio); /* Directorio */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appRecogerAlumnos.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appRecogerAlumnos); /* Recoger Alumnos */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appUNOi.id) {
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appUNOi); /* UNOi */
                    } else if (drawerItem.getIdentifier() == Configuration.appModulos.appNovedades.id) {
                        // An identifier that matches none of the branches falls through without
                        // any module call, so such a tap has no effect from this listener.
                        Configuration.appMenuAcciones(this, Configuration.appModulos.appNovedades); /* Novedades */
                    }

                })
                .withSelectedItem(-1)
                .build();

        // These five views sit in the activity layout, not in the drawer. Each role branch below
        // decides which of them show and what text they carry, so all five ids must exist in
        // activity_frmprincipalnuevo whatever the role.
        TextView txtTitulo = findViewById(R.id.txtNivelTitulo);
        Spinner cbo_alumnos = findViewById(R.id.cbo_alumnos);
        TextView txtAlumno = findViewById(R.id.txtAlumno);
        TextView txtNivel = findViewById(R.id.txtNivel);
        TextView txtMatricula = findViewById(R.id.txtMatricula);

        // Roles are tested in a fixed order, and only the first check that returns true applies.
        // If none does, none of the five views is changed, and each keeps the text and visibility
        // the layout gives it.
        if (Configuration.isTutor()) {
            txtTitulo.setText("Tutor");
            // txtAlumno is hidden for tutors because the spinner row shows the selected child.
            // txtNivel and txtMatricula stay visible and are filled by the spinner listener.
            txtAlumno.setVisibility(View.GONE);

            // Leemos los hijo correspondientes
            JsonArray alumnosArray = (Configuration.getParseElement(Configuration.getConfiguracion(contexto, "alumnos").getValor())).getAsJsonArray();
            // The array parsed above comes from the text stored under the alumnos configuration
            // key. Gson's getAsJsonArray throws an IllegalStateException if that value is a JSON
            // object or primitive rather than an array. alumnoObject is reused for each element in
            // the loop below.
            JsonObject alumnoObject;
            List<AlumnoTAG> lstAlumnos = new ArrayList<>();

            // Builds one AlumnoTAG per array element, in array order, which is also the spinner
            // order. An empty array leaves lstAlumnos empty, so the spinner has no rows.
            // Duplicates are not filtered, so two elements with the same codigo give two spinner
            // rows.
            for (int i = 0; i < alumnosArray.size(); i++) {
                // getAsJsonObject throws if an element is not a JSON object, for example a bare
                // string inside the array.
                alumnoObject = alumnosArray.get(i).getAsJsonObject();

                // Each element must hold the six keys nombre, matricula, nivel, grado, grupo and
                // codigo. Gson's get returns null for a missing key, and calling getAsString on
                // that null throws a NullPointerException; a key whose value is JSON null throws
                // from getAsString instead. Numbers are accepted, because getAsString on a numeric
                // primitive returns its text, so a grado of 3 becomes the string "3".
                AlumnoTAG alumno = new AlumnoTAG(alumnoObject.get("nombre").getAsString(), alumnoObject.get("matricula").getAsString(),
                        alumnoObject.get("nivel").getAsString(),alumnoObject.get("grado").getAsString(), alumnoObject.get("grupo").getAsString(),
                        alumnoObject.get("codigo").getAsString());

                // Elements are added in array order, so index i here is spinner position i, the
                // same pos later passed to onItemSelected.
                lstAlumnos.add(alumno);
            }

            // Creamos nuestro Adaptador para el Tag
            ArrayAdapter<AlumnoTAG> adaptadorAlumno = new ArrayAdapter<>(contexto, R.layout.spinner_layout, lstAlumnos);
            // The closed spinner uses spinner_layout, given to the adapter constructor, while the
            // open list uses the platform's simple_spinner_dropdown_item. With this constructor,
            // spinner_layout must have a TextView as its root, and each row shows the text
            // returned by AlumnoTAG.toString().
            adaptadorAlumno.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Fijando el adaptador
            cbo_alumnos.setAdapter(adaptadorAlumno);

            // Evento para capturar el item seleccionado del spinner
            cbo_alumnos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Runs for the user's picks and also for the programmatic setSelection below,
                // because the listener is registered before that call. It reads the chosen
                // AlumnoTAG back from the adapter and refreshes the two labels. It then copies the
                // child's codigo, nombre and nivel into static Configuration fields and saves the
                // codigo, so the choice outlasts this activity.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    AlumnoTAG at = (AlumnoTAG) (parent.getItemAtPosition(pos));
                    // Builds the level line as grado-grupo de nivel. For a child with grado 3,
                    // grupo B and nivel Primaria, the label reads "Nivel: 3-B de Primaria".
                    txtNivel.setText("Nivel: " + at.grado + "-" + at.grupo + " de " + at.nivel);
                    txtMatricula.setText("Matrícula: " + at.matricula);

                    // These fields are static, so they outlive this activity and any other code in
                    // the process can read them. They change on every selection, including the
                    // first one made through setSelection.
                    Configuration.alumno_codigo = at.codigo;
                    Configuration.alumno_nombre = at.nombre;
                    Configuration.alumno_nivel = at.nivel;

                    // Guardamos en la configuracion el último alumno que estuvo activo por si se sale de la aplicación
                    Configuration.getUpdateConfiguracion(contexto, "alumno_defecto", at.codigo);
                }

                // Left empty, so losing the selection clears neither the labels nor the
                // Configuration fields; both keep the last child.
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The starting child comes from Configuration.getAlumnoDefecto, given the context and
            // the list just built; how it chooses is decided there.
            AlumnoTAG at = Configuration.getAlumnoDefecto(contexto, lstAlumnos);
            // ArrayAdapter.getPosition does an indexOf over the adapter's list, so it matches with
            // equals. It finds the child when getAlumnoDefecto returns an element of lstAlumnos,
            // and gives -1 when the result is null or not in the list.
            int pos = adaptadorAlumno.getPosition(at);
            // The listener is already attached, so the child selected here also updates the
            // labels, the static fields and the saved default once the spinner reports the
            // selection. With two children and a default at index 1, the spinner opens on the
            // second child and onItemSelected receives pos 1.
            cbo_alumnos.setSelection(pos);
        } else if (Configuration.isProfesor()) {
            // Staff roles get a title only. The spinner and all three student labels are set to
            // GONE, so they take no space in the layout.
            txtTitulo.setText("Profesor");
            cbo_alumnos.setVisibility(View.GONE);
            txtAlumno.setVisibility(View.GONE);
            txtNivel.setVisibility(View.GONE);
            txtMatricula.setVisibility(View.GONE);
        } else if (Configuration.isAlumno()) {
            // A student sees their own data, so the spinner is hidden and the labels are filled
            // from the JSON object stored under the infoalumno key. getAsJsonObject throws if that
            // stored value is not a JSON object.
            txtTitulo.setText("Alumno");
            cbo_alumnos.setVisibility(View.GONE);

            // The object must hold codigo, nombre, grado, grupo, nivelescolar and matricula. The
            // level key here is nivelescolar, not nivel as in the tutor's child list. A missing
            // key throws when getAsString is called on the null that get returns.
            JsonObject infoAlumno = Configuration.getParseElement(Configuration.getConfiguracion(contexto, "infoalumno").getValor()).getAsJsonObject();

            // Guardando los datos del Alumno
            Configuration.alumno_codigo = infoAlumno.get("codigo").getAsString();
            // Only codigo and nombre are copied into Configuration here. The level is shown in
            // txtNivel, but Configuration.alumno_nivel is not assigned in this branch.
            Configuration.alumno_nombre = infoAlumno.get("nombre").getAsString();

            // With grado 2, grupo A, nivelescolar Secundaria and matricula 123, the labels read
            // "Nivel: 2-A de Secundaria" and "Matrícula: 123". The name label is "Nombre: "
            // followed by the stored nombre.
            txtAlumno.setText("Nombre: " + Configuration.alumno_nombre);
            txtNivel.setText("Nivel: " + infoAlumno.get("grado").getAsString() + "-" +
                    infoAlumno.get("grupo").getAsString() + " de " + infoAlumno.get("nivelescolar").getAsString());
            txtMatricula.setText("Matrícula: " + infoAlumno.get("matricula").getAsString());
        } else if (Configuration.isVigilante() || Configuration.isEnfermeria()) {
            // Vigilante and enfermería share one branch here and one in setMenu, and only the
            // title differs. isVigilante is tested again inside, so a user for whom both checks
            // are true is titled Vigilante.
            if (Configuration.isVigilante()) {
                txtTitulo.setText("Vigilante");
            } else {
                txtTitulo.setText("Enfermeria");
            }
            // Hides the same four student views as the other staff branches.
            cbo_alumnos.setVisibility(View.GONE);
            txtAlumno.setVisibility(View.GONE);
            txtNivel.setVisibility(View.GONE);
            txtMatricula.setVisibility(View.GONE);
        } else if (Configuration.isDirector()) {
            // Director, supervisor, coordinador and psicólogo each have a branch in this chain but
            // none in setMenu, which only tests tutor, profesor, alumno, vigilante or enfermería,
            // control escolar and resto. For these users the drawer content depends on whether
            // isControlEscolar or isResto returns true.
            txtTitulo.setText("Director");
            cbo_alumnos.setVisibility(View.GONE);
            txtAlumno.setVisibility(View.GONE);
            txtNivel.setVisibility(View.GONE);
            txtMatricula.setVisibility(View.GONE);
        } else if (Configuration.isSupervisor()) {
            txtTitulo.setText("Supervisor");
            cbo_alumnos.setVisibility(View.GONE);
            txtAlumno.setVisibility(View.GONE);
            txtNivel.setVisibility(View.GONE);
            txtMatricula.setVisibility(View.GONE);
        }  else if (Configuration.isCoordinador()) {
            txtTitulo.setText("Coordinador");
            cbo_alumnos.setVisibility(View.GONE);
            txtAlumno.setVisibility(View.GONE);
            txtNivel.setVisibility(View.GONE);
            txtMatricula.setVisibility(View.GONE);
        }  else if (Configuration.isPsicologo()) {
            txtTitulo.setText("Psicólogo");
            cbo_alumnos.setVisibility(View.GONE);
            txtAlumno.setVisibility(View.GONE);
            txtNivel.setVisibility(View.GONE);
            txtMatricula.setVisibility(View.GONE);
        }  else if (Configuration.isControlEscolar()) {
            // Control escolar is the last role tested here. A user who matches none of the checks
            // keeps the layout's default title and labels.
            txtTitulo.setText("Control Escolar");
            cbo_alumnos.setVisibility(View.GONE);
            txtAlumno.setVisibility(View.GONE);
            txtNivel.setVisibility(View.GONE);
            txtMatricula.setVisibility(View.GONE);
        }

        // Verificamos si tiene mensajes en base local
        verificaMensajes();
    }

    /**
     * Fills listaItems with the drawer entries for the current role. The first role check that
     * returns true picks the branch, in the order tutor, profesor, alumno, vigilante or
     * enfermería, control escolar, resto. Inside that branch, each module is appended only when
     * Configuration.appModuloEnable returns true for it. The branch fixes which modules can appear
     * and in what order, and the enable check decides which of them actually do. If no branch
     * matches, the list stays empty.
     */
    private void setMenu() {
        // Holds a colour resource id, not a colour value, because withTextColorRes resolves the id
        // itself. This must stay an R.color id rather than an ARGB int.
        int color_defecto = R.color.colorLabelSecundary;
        // A fresh list on every call, so calling setMenu twice does not duplicate entries. A list
        // already handed to a built drawer is a different object and is left untouched.
        listaItems = new ArrayList<>();

        // Tutor menu. It is the only branch that offers Mapa Curricular, Portafolio, Documentos,
        // Encuestas, Pagos, Perfil Alumno, Manual para Padres, Aviso de Privacidad and Términos y
        // Condiciones. It has no Avisos, Asistencias or Control Acceso entry.
        if (Configuration.isTutor()) {

            // Every entry follows this pattern: check the module with appModuloEnable, then add an
            // item whose identifier is that module's id, so the click dispatch in onCreate can map
            // it back. Name and icon are set entry by entry, so one module can carry a different
            // label in another role's list.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appMapaCurricular)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appMapaCurricular.id)
                        .withCheckable(false)
                        .withName("Mapa Curricular")
                        .withIcon(R.drawable.menu_icmapacurricular)
                        .withTextColorRes(color_defecto));
            } /* Mapa Curricular */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appPortafolio)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appPortafolio.id)
                        .withCheckable(false)
                        .withName("Portafolio")
                        .withIcon(R.drawable.menu_icportafolio)
                        .withTextColorRes(color_defecto));
            } /* Portafolio */

            // Mensajes appears in every branch. In the tutor list it follows the two curriculum
            // entries; in every other branch it comes first.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appMensaje)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appMensaje.id)
                        .withCheckable(false)
                        .withName("Mensajes")
                        .withIcon(R.drawable.menu_icmensajes)
                        .withTextColorRes(color_defecto));
            } /* Mensajes */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appFiltroEscolar)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appFiltroEscolar.id)
                        .withCheckable(false)
                        .withName("Filtro Escolar")
                        .withIcon(R.drawable.menu_icfiltroescolar)
                        .withTextColorRes(color_defecto));
            } /* Filttro Escolar */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appLunch)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appLunch.id)
                        .withCheckable(false)
                        .withName("Lunch")
                        .withIcon(R.drawable.menu_iclunch)
                        .withTextColorRes(color_defecto));
            } /* Lunch */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appNovedades)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appNovedades.id)
                        .withCheckable(false)
                        .withName("Novedades")
                        .withIcon(R.drawable.menu_icnovedades)
                        .withTextColorRes(color_defecto));
            } /* Novedades */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appTarea)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appTarea.id)
                        .withCheckable(false)
                        .withName("Tareas")
                        .withIcon(R.drawable.menu_ictareas)
                        .withTextColorRes(color_defecto));
            } /* Tareas */

            // Santillana and UNOi entries appear only in the tutor and alumno branches.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSantillana)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSantillana.id)
                        .withCheckable(false)
                        .withName("Santillana")
                        .withIcon(R.drawable.menu_icsantillana)
                        .withTextColorRes(color_defecto));
            } /* Santillana */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appUNOi)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appUNOi.id)
                        .withCheckable(false)
                        .withName("UNOi")
                        .withIcon(R.drawable.menu_icunoi)
                        .withTextColorRes(color_defecto));
            } /* Unoi */

            // Calendario appears in every branch except the vigilante or enfermería one.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appCalendario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appCalendario.id)
                        .withCheckable(false)
                        .withName("Calendario")
                        .withIcon(R.drawable.menu_iccalendario)
                        .withTextColorRes(color_defecto));
            } /* Calendario */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAtencionPadres)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAtencionPadres.id)
                        .withCheckable(false)
                        .withName("Atención a Padres")
                        .withIcon(R.drawable.menu_icatencionpadres)
                        .withTextColorRes(color_defecto));
            } /* Atencion a Padres */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appRecogerAlumnos)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appRecogerAlumnos.id)
                        .withCheckable(false)
                        .withName("Recoger Alumnos")
                        .withIcon(R.drawable.menu_icrecoger)
                        .withTextColorRes(color_defecto));
            } /* Recoger Alumnos */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalonModulo)) {
                // Labelled Salón here. The vigilante and enfermería branch labels the same module
                // Recepción, and both go to the same click branch.
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSalonModulo.id)
                        .withCheckable(false)
                        .withName("Salón")
                        .withIcon(R.drawable.menu_icsalon)
                        .withTextColorRes(color_defecto));
            } /* Salon */

            // Mi QR is offered in every branch except alumno.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appMiQR)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appMiQR.id)
                        .withCheckable(false)
                        .withName("Mi QR")
                        .withIcon(R.drawable.menu_icmiqr)
                        .withTextColorRes(color_defecto));
            } /* Mi QR */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appHorario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appHorario.id)
                        .withCheckable(false)
                        .withName("Horarios")
                        .withIcon(R.drawable.menu_ichorarios)
                        .withTextColorRes(color_defecto));
            }  /* Horarios */

            // Transporte Escolar is offered in every branch, always with the same label and icon.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appTransporte)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appTransporte.id)
                        .withCheckable(false)
                        .withName("Transporte Escolar")
                        .withIcon(R.drawable.menu_ictransporte)
                        .withTextColorRes(color_defecto));
            } /* Transporte */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAutorizacion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAutorizacion.id)
                        .withCheckable(false)
                        .withName("Autorizaciones")
                        .withIcon(R.drawable.menu_icautorizaciones)
                        .withTextColorRes(color_defecto));
            } /* Autorizaciones */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appDocumentos)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appDocumentos.id)
                        .withCheckable(false)
                        .withName("Documentos")
                        .withIcon(R.drawable.menu_icdocumentos)
                        .withTextColorRes(color_defecto));
            } /* Documentos */

            // Encuestas is offered only in this tutor branch.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appEncuesta)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appEncuesta.id)
                        .withCheckable(false)
                        .withName("Encuestas")
                        .withIcon(R.drawable.menu_icencuestas)
                        .withTextColorRes(color_defecto));
            } /* Encuestas */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appEvento)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appEvento.id)
                        .withCheckable(false)
                        .withName("Actividades")
                        .withIcon(R.drawable.menu_icactividades)
                        .withTextColorRes(color_defecto));
            } /* Eventos */

            // Pagos appears only in the tutor branch, so a tap on it can only come from a tutor's
            // drawer.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appPago)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appPago.id)
                        .withCheckable(false)
                        .withName("Pagos")
                        .withIcon(R.drawable.menu_icpagos)
                        .withTextColorRes(color_defecto));
            } /* Pagos */

            // Perfil Alumno, the appPerfilAlumno module, is offered only in this tutor list.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appPerfilAlumno)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appPerfilAlumno.id)
                        .withCheckable(false)
                        .withName("Perfil Alumno")
                        .withIcon(R.drawable.menu_icperfil)
                        .withTextColorRes(color_defecto));
            } /* Perfil del Alumno */

            // Calificaciones is offered only to tutor, profesor and alumno.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appCalificacion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appCalificacion.id)
                        .withCheckable(false)
                        .withName("Calificaciones")
                        .withIcon(R.drawable.menu_iccalificaciones)
                        .withTextColorRes(color_defecto));
            } /* Calificaciones */

            // The Comentarios icon is menu_comentarios, without the ic part the other icon names
            // have; the drawable must exist under that exact name.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appComentario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appComentario.id)
                        .withCheckable(false)
                        .withName("Comentarios")
                        .withIcon(R.drawable.menu_comentarios)
                        .withTextColorRes(color_defecto));
            } /* Comentarios */

            // Contraseña appears in every branch, right before Salir.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appContrasena)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appContrasena.id)
                        .withCheckable(false)
                        .withName("Contraseña")
                        .withIcon(R.drawable.menu_iccontrasena)
                        .withTextColorRes(color_defecto));
            } /* Contraseña */

            // In every branch, Salir is added before the icon-less Directorio, Herramientas and
            // Configuración entries, so those appear below it in the drawer.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalir)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSalir.id)
                        .withCheckable(false)
                        .withName("Salir")
                        .withIcon(R.drawable.menu_icsalir)
                        .withTextColorRes(color_defecto));
            } /* Salir */

            // From here on the entries have no withIcon call, so they show text only. Directorio,
            // Herramientas and Configuración follow Salir in this order in every branch.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appDirectorio)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appDirectorio.id)
                        .withCheckable(false)
                        .withName("Directorio")
                        .withTextColorRes(color_defecto));
            } /* Directorio */

            // Herramientas is the label for the appUsuariosAdmin module in every branch.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appUsuariosAdmin)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appUsuariosAdmin.id)
                        .withCheckable(false)
                        .withName("Herramientas")
                        .withTextColorRes(color_defecto));
            } /* Herramientas */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appConfiguracion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appConfiguracion.id)
                        .withCheckable(false)
                        .withName("Configuración")
                        .withTextColorRes(color_defecto));
            } /* Configuracion */

            // Manual para Padres, Aviso de Privacidad and Términos y Condiciones close only the
            // tutor list. No other role gets these three entries from this method.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appManual)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appManual.id)
                        .withCheckable(false)
                        .withName("Manual para Padres")
                        .withTextColorRes(color_defecto));
            } /* Manual */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appPrivacidad)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appPrivacidad.id)
                        .withCheckable(false)
                        .withName("Aviso de Privacidad")
                        .withTextColorRes(color_defecto));
            } /* Aviso de Privacidad */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appTerminos)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appTerminos.id)
                        .withCheckable(false)
                        .withName("Términos y Condiciones")
                        .withTextColorRes(color_defecto));
            } /* Terminos y Condiciones */

        } else if (Configuration.isProfesor()) {

            // Profesor menu. Compared with the tutor list it adds Asistencias and Avisos. It
            // leaves out Santillana, UNOi, Pagos, Encuestas, Documentos, Perfil Alumno and the
            // curriculum entries.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appMensaje)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appMensaje.id)
                        .withCheckable(false)
                        .withName("Mensajes")
                        .withIcon(R.drawable.menu_icmensajes)
                        .withTextColorRes(color_defecto));
            }  /* Mensajes */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appFiltroEscolar)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appFiltroEscolar.id)
                        .withCheckable(false)
                        .withName("Filtro Escolar")
                        .withIcon(R.drawable.menu_icfiltroescolar)
                        .withTextColorRes(color_defecto));
            }  /* Filttro Escolar */


            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appLunch)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appLunch.id)
                        .withCheckable(false)
                        .withName("Lunch")
                        .withIcon(R.drawable.menu_iclunch)
                        .withTextColorRes(color_defecto));
            }  /* Lunch */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appNovedades)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appNovedades.id)
                        .withCheckable(false)
                        .withName("Novedades")
                        .withIcon(R.drawable.menu_icnovedades)
                        .withTextColorRes(color_defecto));
            }  /* Novedades */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appTarea)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appTarea.id)
                        .withCheckable(false)
                        .withName("Tareas")
                        .withIcon(R.drawable.menu_ictareas)
                        .withTextColorRes(color_defecto));
            }  /* Tareas */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appCalendario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appCalendario.id)
                        .withCheckable(false)
                        .withName("Calendario")
                        .withIcon(R.drawable.menu_iccalendario)
                        .withTextColorRes(color_defecto));
            }  /* Calendario */

            // Asistencias is offered to profesor, vigilante or enfermería, control escolar and
            // resto, but not to tutor or alumno.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAsistencia)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAsistencia.id)
                        .withCheckable(false)
                        .withName("Asistencias")
                        .withIcon(R.drawable.menu_icasistencia)
                        .withTextColorRes(color_defecto));
            } /* Asitencias */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appMiQR)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appMiQR.id)
                        .withCheckable(false)
                        .withName("Mi QR")
                        .withIcon(R.drawable.menu_icmiqr)
                        .withTextColorRes(color_defecto));
            }  /* Mi QR */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appRecogerAlumnos)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appRecogerAlumnos.id)
                        .withCheckable(false)
                        .withName("Recoger Alumnos")
                        .withIcon(R.drawable.menu_icrecoger)
                        .withTextColorRes(color_defecto));
            } /* Recoger Alumnos */

            // Horarios is offered only to tutor, profesor and alumno.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appHorario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appHorario.id)
                        .withCheckable(false)
                        .withName("Horarios")
                        .withIcon(R.drawable.menu_ichorarios)
                        .withTextColorRes(color_defecto));
            }  /* Horarios */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appTransporte)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appTransporte.id)
                        .withCheckable(false)
                        .withName("Transporte Escolar")
                        .withIcon(R.drawable.menu_ictransporte)
                        .withTextColorRes(color_defecto));
            }  /* Transporte */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalonModulo)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSalonModulo.id)
                        .withCheckable(false)
                        .withName("Salón")
                        .withIcon(R.drawable.menu_icsalon)
                        .withTextColorRes(color_defecto));
            }  /* Salon */

            // Avisos appears for profesor, vigilante or enfermería, and resto. The tutor, alumno
            // and control escolar lists do not include it.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAviso)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAviso.id)
                        .withCheckable(false)
                        .withName("Avisos")
                        .withIcon(R.drawable.menu_icavisos)
                        .withTextColorRes(color_defecto));
            } /* Avisos */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAtencionPadres)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAtencionPadres.id)
                        .withCheckable(false)
                        .withName("Atención a Padres")
                        .withIcon(R.drawable.menu_icatencionpadres)
                        .withTextColorRes(color_defecto));
            }  /* Atencion a Padres */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appCalificacion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appCalificacion.id)
                        .withCheckable(false)
                        .withName("Calificaciones")
                        .withIcon(R.drawable.menu_iccalificaciones)
                        .withTextColorRes(color_defecto));
            } /* Calificaciones */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAutorizacion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAutorizacion.id)
                        .withCheckable(false)
                        .withName("Autorizaciones")
                        .withIcon(R.drawable.menu_icautorizaciones)
                        .withTextColorRes(color_defecto));
            }  /* Autorizaciones */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appEvento)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appEvento.id)
                        .withCheckable(false)
                        .withName("Actividades")
                        .withIcon(R.drawable.menu_icactividades)
                        .withTextColorRes(color_defecto));
            }  /* Eventos */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appComentario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appComentario.id)
                        .withCheckable(false)
                        .withName("Comentarios")
                        .withIcon(R.drawable.menu_comentarios)
                        .withTextColorRes(color_defecto));
            } /* Comentarios */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appContrasena)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appContrasena.id)
                        .withCheckable(false)
                        .withName("Contraseña")
                        .withIcon(R.drawable.menu_iccontrasena)
                        .withTextColorRes(color_defecto));
            } /* Contraseña */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalir)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSalir.id)
                        .withCheckable(false)
                        .withName("Salir")
                        .withIcon(R.drawable.menu_icsalir)
                        .withTextColorRes(color_defecto));
            } /* Salir */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appDirectorio)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appDirectorio.id)
                        .withCheckable(false)
                        .withName("Directorio")
                        .withTextColorRes(color_defecto));
            } /* Directorio */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appUsuariosAdmin)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appUsuariosAdmin.id)
                        .withCheckable(false)
                        .withName("Herramientas")
                        .withTextColorRes(color_defecto));
            } /* Herramientas */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appConfiguracion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appConfiguracion.id)
                        .withCheckable(false)
                        .withName("Configuración")
                        .withTextColorRes(color_defecto));
            } /* Configuracion */

        } else if (Configuration.isAlumno()) {

            // Alumno menu. It has no Filtro Escolar, Lunch, Mi QR, Recoger Alumnos, Atención a
            // Padres or Autorizaciones entry.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appMensaje)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appMensaje.id)
                        .withCheckable(false)
                        .withName("Mensajes")
                        .withIcon(R.drawable.menu_icmensajes)
                        .withTextColorRes(color_defecto));
            } /* Mensajes */

            // The body below is indented less than its neighbours, but it is still inside the if,
            // so Novedades is gated like every other entry.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appNovedades)) {
            listaItems.add(new PrimaryDrawerItem()
                    .withIdentifier(Configuration.appModulos.appNovedades.id)
                    .withCheckable(false)
                    .withName("Novedades")
                    .withIcon(R.drawable.menu_icnovedades)
                    .withTextColorRes(color_defecto));
            } /* Novedades */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appTarea)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appTarea.id)
                        .withCheckable(false)
                        .withName("Tareas")
                        .withIcon(R.drawable.menu_ictareas)
                        .withTextColorRes(color_defecto));
            }  /* Tareas */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSantillana)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSantillana.id)
                        .withCheckable(false)
                        .withName("Santillana")
                        .withIcon(R.drawable.menu_icsantillana)
                        .withTextColorRes(color_defecto));
            } /* Santillana */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appUNOi)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appUNOi.id)
                        .withCheckable(false)
                        .withName("UNOi")
                        .withIcon(R.drawable.menu_icunoi)
                        .withTextColorRes(color_defecto));
            } /* UNOi */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appCalificacion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appCalificacion.id)
                        .withCheckable(false)
                        .withName("Calificaciones")
                        .withIcon(R.drawable.menu_iccalificaciones)
                        .withTextColorRes(color_defecto));
            } /* Calificaciones */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appCalendario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appCalendario.id)
                        .withCheckable(false)
                        .withName("Calendario")
                        .withIcon(R.drawable.menu_iccalendario)
                        .withTextColorRes(color_defecto));
            } /* Calendario */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appHorario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appHorario.id)
                        .withCheckable(false)
                        .withName("Horarios")
                        .withIcon(R.drawable.menu_ichorarios)
                        .withTextColorRes(color_defecto));
            } /* Horarios */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appTransporte)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appTransporte.id)
                        .withCheckable(false)
                        .withName("Transporte Escolar")
                        .withIcon(R.drawable.menu_ictransporte)
                        .withTextColorRes(color_defecto));
            } /* Transporte */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalonModulo)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSalonModulo.id)
                        .withCheckable(false)
                        .withName("Salón")
                        .withIcon(R.drawable.menu_icsalon)
                        .withTextColorRes(color_defecto));
            } /* Salon */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appEvento)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appEvento.id)
                        .withCheckable(false)
                        .withName("Actividades")
                        .withIcon(R.drawable.menu_icactividades)
                        .withTextColorRes(color_defecto));
            } /* Actividades */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appComentario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appComentario.id)
                        .withCheckable(false)
                        .withName("Comentarios")
                        .withIcon(R.drawable.menu_comentarios)
                        .withTextColorRes(color_defecto));
            } /* Comentarios */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appContrasena)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appContrasena.id)
                        .withCheckable(false)
                        .withName("Contraseña")
                        .withIcon(R.drawable.menu_iccontrasena)
                        .withTextColorRes(color_defecto));
            } /* Contraseña */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalir)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSalir.id)
                        .withCheckable(false)
                        .withName("Salir")
                        .withIcon(R.drawable.menu_icsalir)
                        .withTextColorRes(color_defecto));
            } /* Salir */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appDirectorio)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appDirectorio.id)
                        .withCheckable(false)
                        .withName("Directorio")
                        .withTextColorRes(color_defecto));
            } /* Directorio */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appUsuariosAdmin)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appUsuariosAdmin.id)
                        .withCheckable(false)
                        .withName("Herramientas")
                        .withTextColorRes(color_defecto));
            } /* Herramientas */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appConfiguracion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appConfiguracion.id)
                        .withCheckable(false)
                        .withName("Configuración")
                        .withTextColorRes(color_defecto));
            } /* Configuracion */

        } else if (Configuration.isVigilante() || Configuration.isEnfermeria()) {

            // One branch serves both vigilante and enfermería users, so they get the same entries
            // and labels. Only the header title set in onCreate tells them apart.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appMensaje)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appMensaje.id)
                        .withCheckable(false)
                        .withName("Mensajes")
                        .withIcon(R.drawable.menu_icmensajes)
                        .withTextColorRes(color_defecto));
            }  /* Mensajes */

            // Filtro Escolar and Lunch are offered in every branch except alumno.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appFiltroEscolar)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appFiltroEscolar.id)
                        .withCheckable(false)
                        .withName("Filtro Escolar")
                        .withIcon(R.drawable.menu_icfiltroescolar)
                        .withTextColorRes(color_defecto));
            }  /* Filttro Escolar */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appLunch)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appLunch.id)
                        .withCheckable(false)
                        .withName("Lunch")
                        .withIcon(R.drawable.menu_iclunch)
                        .withTextColorRes(color_defecto));
            }  /* Lunch */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appNovedades)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appNovedades.id)
                        .withCheckable(false)
                        .withName("Novedades")
                        .withIcon(R.drawable.menu_icnovedades)
                        .withTextColorRes(color_defecto));
            }  /* Novedades */

            // Control Acceso appears only here and in the control escolar branch, in both cases
            // right after Novedades.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appControlAcceso)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appControlAcceso.id)
                        .withCheckable(false)
                        .withName("Control Acceso")
                        .withIcon(R.drawable.menu_icvisitas)
                        .withTextColorRes(color_defecto));
            }  /* Control de Acceso */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appTransporte)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appTransporte.id)
                        .withCheckable(false)
                        .withName("Transporte Escolar")
                        .withIcon(R.drawable.menu_ictransporte)
                        .withTextColorRes(color_defecto));
            }  /* Transporte */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAsistencia)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAsistencia.id)
                        .withCheckable(false)
                        .withName("Asistencias")
                        .withIcon(R.drawable.menu_icasistencia)
                        .withTextColorRes(color_defecto));
            } /* Asitencias */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appMiQR)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appMiQR.id)
                        .withCheckable(false)
                        .withName("Mi QR")
                        .withIcon(R.drawable.menu_icmiqr)
                        .withTextColorRes(color_defecto));
            }  /* Mi QR */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAviso)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAviso.id)
                        .withCheckable(false)
                        .withName("Avisos")
                        .withIcon(R.drawable.menu_icavisos)
                        .withTextColorRes(color_defecto));
            } /* Avisos */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAutorizacion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAutorizacion.id)
                        .withCheckable(false)
                        .withName("Autorizaciones")
                        .withIcon(R.drawable.menu_icautorizaciones)
                        .withTextColorRes(color_defecto));
            }  /* Autorizaciones */

            // Recoger Alumnos appears in every branch except alumno.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appRecogerAlumnos)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appRecogerAlumnos.id)
                        .withCheckable(false)
                        .withName("Recoger Alumnos")
                        .withIcon(R.drawable.menu_icrecoger)
                        .withTextColorRes(color_defecto));
            } /* Recoger Alumnos */

            // Same module and click branch as Salón in other lists, labelled Recepción for these
            // roles.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalonModulo)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSalonModulo.id)
                        .withCheckable(false)
                        .withName("Recepción")
                        .withIcon(R.drawable.menu_icsalon)
                        .withTextColorRes(color_defecto));
            }  /* Recepcion */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appEvento)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appEvento.id)
                        .withCheckable(false)
                        .withName("Actividades")
                        .withIcon(R.drawable.menu_icactividades)
                        .withTextColorRes(color_defecto));
            }  /* Eventos */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appComentario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appComentario.id)
                        .withCheckable(false)
                        .withName("Comentarios")
                        .withIcon(R.drawable.menu_comentarios)
                        .withTextColorRes(color_defecto));
            } /* Comentarios */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appContrasena)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appContrasena.id)
                        .withCheckable(false)
                        .withName("Contraseña")
                        .withIcon(R.drawable.menu_iccontrasena)
                        .withTextColorRes(color_defecto));
            } /* Contraseña */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalir)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSalir.id)
                        .withCheckable(false)
                        .withName("Salir")
                        .withIcon(R.drawable.menu_icsalir)
                        .withTextColorRes(color_defecto));
            } /* Salir */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appDirectorio)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appDirectorio.id)
                        .withCheckable(false)
                        .withName("Directorio")
                        .withTextColorRes(color_defecto));
            } /* Directorio */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appUsuariosAdmin)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appUsuariosAdmin.id)
                        .withCheckable(false)
                        .withName("Herramientas")
                        .withTextColorRes(color_defecto));
            } /* Herramientas */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appConfiguracion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appConfiguracion.id)
                        .withCheckable(false)
                        .withName("Configuración")
                        .withTextColorRes(color_defecto));
            } /* Configuracion */

        } else if (Configuration.isControlEscolar()) {

            // Control escolar menu: a staff list with Control Acceso and Asistencias but no
            // Avisos, Salón or Atención a Padres.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appMensaje)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appMensaje.id)
                        .withCheckable(false)
                        .withName("Mensajes")
                        .withIcon(R.drawable.menu_icmensajes)
                        .withTextColorRes(color_defecto));
            }  /* Mensajes */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appFiltroEscolar)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appFiltroEscolar.id)
                        .withCheckable(false)
                        .withName("Filtro Escolar")
                        .withIcon(R.drawable.menu_icfiltroescolar)
                        .withTextColorRes(color_defecto));
            }  /* Filttro Escolar */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appLunch)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appLunch.id)
                        .withCheckable(false)
                        .withName("Lunch")
                        .withIcon(R.drawable.menu_iclunch)
                        .withTextColorRes(color_defecto));
            }  /* Lunch */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appNovedades)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appNovedades.id)
                        .withCheckable(false)
                        .withName("Novedades")
                        .withIcon(R.drawable.menu_icnovedades)
                        .withTextColorRes(color_defecto));
            }  /* Novedades */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appControlAcceso)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appControlAcceso.id)
                        .withCheckable(false)
                        .withName("Control Acceso")
                        .withIcon(R.drawable.menu_icvisitas)
                        .withTextColorRes(color_defecto));
            }  /* Control de Acceso */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appCalendario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appCalendario.id)
                        .withCheckable(false)
                        .withName("Calendario")
                        .withIcon(R.drawable.menu_iccalendario)
                        .withTextColorRes(color_defecto));
            }  /* Calendario */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appRecogerAlumnos)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appRecogerAlumnos.id)
                        .withCheckable(false)
                        .withName("Recoger Alumnos")
                        .withIcon(R.drawable.menu_icrecoger)
                        .withTextColorRes(color_defecto));
            } /* Recoger Alumnos */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appTransporte)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appTransporte.id)
                        .withCheckable(false)
                        .withName("Transporte Escolar")
                        .withIcon(R.drawable.menu_ictransporte)
                        .withTextColorRes(color_defecto));
            }  /* Transporte */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAsistencia)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAsistencia.id)
                        .withCheckable(false)
                        .withName("Asistencias")
                        .withIcon(R.drawable.menu_icasistencia)
                        .withTextColorRes(color_defecto));
            } /* Asitencias */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appMiQR)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appMiQR.id)
                        .withCheckable(false)
                        .withName("Mi QR")
                        .withIcon(R.drawable.menu_icmiqr)
                        .withTextColorRes(color_defecto));
            }  /* Mi QR */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAutorizacion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAutorizacion.id)
                        .withCheckable(false)
                        .withName("Autorizaciones")
                        .withIcon(R.drawable.menu_icautorizaciones)
                        .withTextColorRes(color_defecto));
            }  /* Autorizaciones */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appEvento)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appEvento.id)
                        .withCheckable(false)
                        .withName("Actividades")
                        .withIcon(R.drawable.menu_icactividades)
                        .withTextColorRes(color_defecto));
            }  /* Eventos */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appComentario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appComentario.id)
                        .withCheckable(false)
                        .withName("Comentarios")
                        .withIcon(R.drawable.menu_comentarios)
                        .withTextColorRes(color_defecto));
            } /* Comentarios */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appContrasena)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appContrasena.id)
                        .withCheckable(false)
                        .withName("Contraseña")
                        .withIcon(R.drawable.menu_iccontrasena)
                        .withTextColorRes(color_defecto));
            } /* Contraseña */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalir)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSalir.id)
                        .withCheckable(false)
                        .withName("Salir")
                        .withIcon(R.drawable.menu_icsalir)
                        .withTextColorRes(color_defecto));
            } /* Salir */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appDirectorio)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appDirectorio.id)
                        .withCheckable(false)
                        .withName("Directorio")
                        .withTextColorRes(color_defecto));
            } /* Directorio */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appUsuariosAdmin)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appUsuariosAdmin.id)
                        .withCheckable(false)
                        .withName("Herramientas")
                        .withTextColorRes(color_defecto));
            } /* Herramientas */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appConfiguracion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appConfiguracion.id)
                        .withCheckable(false)
                        .withName("Configuración")
                        .withTextColorRes(color_defecto));
            } /* Configuracion */

        } else if (Configuration.isResto()) {

            // Fallback branch for users that isResto accepts. It is tested last, so it applies
            // only when no role above matched, and if it too is false the list stays empty. It
            // holds the same modules as the profesor list minus Tareas, Horarios and
            // Calificaciones, in a different order.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appMensaje)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appMensaje.id)
                        .withCheckable(false)
                        .withName("Mensajes")
                        .withIcon(R.drawable.menu_icmensajes)
                        .withTextColorRes(color_defecto));
            }  /* Mensajes */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appFiltroEscolar)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appFiltroEscolar.id)
                        .withCheckable(false)
                        .withName("Filtro Escolar")
                        .withIcon(R.drawable.menu_icfiltroescolar)
                        .withTextColorRes(color_defecto));
            }  /* Filttro Escolar */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appLunch)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appLunch.id)
                        .withCheckable(false)
                        .withName("Lunch")
                        .withIcon(R.drawable.menu_iclunch)
                        .withTextColorRes(color_defecto));
            }  /* Lunch */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appNovedades)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appNovedades.id)
                        .withCheckable(false)
                        .withName("Novedades")
                        .withIcon(R.drawable.menu_icnovedades)
                        .withTextColorRes(color_defecto));
            }  /* Novedades */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appCalendario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appCalendario.id)
                        .withCheckable(false)
                        .withName("Calendario")
                        .withIcon(R.drawable.menu_iccalendario)
                        .withTextColorRes(color_defecto));
            }  /* Calendario */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appTransporte)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appTransporte.id)
                        .withCheckable(false)
                        .withName("Transporte Escolar")
                        .withIcon(R.drawable.menu_ictransporte)
                        .withTextColorRes(color_defecto));
            }  /* Transporte */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAsistencia)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAsistencia.id)
                        .withCheckable(false)
                        .withName("Asistencias")
                        .withIcon(R.drawable.menu_icasistencia)
                        .withTextColorRes(color_defecto));
            } /* Asitencias */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appMiQR)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appMiQR.id)
                        .withCheckable(false)
                        .withName("Mi QR")
                        .withIcon(R.drawable.menu_icmiqr)
                        .withTextColorRes(color_defecto));
            }  /* Mi QR */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalonModulo)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSalonModulo.id)
                        .withCheckable(false)
                        .withName("Salón")
                        .withIcon(R.drawable.menu_icsalon)
                        .withTextColorRes(color_defecto));
            }  /* Salon */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAviso)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAviso.id)
                        .withCheckable(false)
                        .withName("Avisos")
                        .withIcon(R.drawable.menu_icavisos)
                        .withTextColorRes(color_defecto));
            }  /* Avisos */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appRecogerAlumnos)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appRecogerAlumnos.id)
                        .withCheckable(false)
                        .withName("Recoger Alumnos")
                        .withIcon(R.drawable.menu_icrecoger)
                        .withTextColorRes(color_defecto));
            } /* Recoger Alumnos */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAtencionPadres)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAtencionPadres.id)
                        .withCheckable(false)
                        .withName("Atención a Padres")
                        .withIcon(R.drawable.menu_icatencionpadres)
                        .withTextColorRes(color_defecto));
            } /* Atencion a Padres */

            // Actividades, the appEvento module, appears in every branch, and the click dispatch
            // handles it under that id.
            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appEvento)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appEvento.id)
                        .withCheckable(false)
                        .withName("Actividades")
                        .withIcon(R.drawable.menu_icactividades)
                        .withTextColorRes(color_defecto));
            }  /* Eventos */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appComentario)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appComentario.id)
                        .withCheckable(false)
                        .withName("Comentarios")
                        .withIcon(R.drawable.menu_comentarios)
                        .withTextColorRes(color_defecto));
            } /* Comentarios */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appAutorizacion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appAutorizacion.id)
                        .withCheckable(false)
                        .withName("Autorizaciones")
                        .withIcon(R.drawable.menu_icautorizaciones)
                        .withTextColorRes(color_defecto));
            }  /* Autorizaciones */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appContrasena)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appContrasena.id)
                        .withCheckable(false)
                        .withName("Contraseña")
                        .withIcon(R.drawable.menu_iccontrasena)
                        .withTextColorRes(color_defecto));
            } /* Contraseña */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalir)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appSalir.id)
                        .withCheckable(false)
                        .withName("Salir")
                        .withIcon(R.drawable.menu_icsalir)
                        .withTextColorRes(color_defecto));
            } /* Salir */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appDirectorio)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appDirectorio.id)
                        .withCheckable(false)
                        .withName("Directorio")
                        .withTextColorRes(color_defecto));
            } /* Directorio */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appUsuariosAdmin)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appUsuariosAdmin.id)
                        .withCheckable(false)
                        .withName("Herramientas")
                        .withTextColorRes(color_defecto));
            } /* Herramientas */

            if (Configuration.appModuloEnable(contexto, Configuration.appModulos.appConfiguracion)) {
                listaItems.add(new PrimaryDrawerItem()
                        .withIdentifier(Configuration.appModulos.appConfiguracion.id)
                        .withCheckable(false)
                        .withName("Configuración")
                        .withTextColorRes(color_defecto));
            } /* Configuracion */

        }
    }

    /**
     * Runs last in onCreate, after the drawer and labels are ready, so frmMensajes opens over a
     * fully built main screen. It first calls getVaciarMensajesNew for the current user, then asks
     * getMensajes for stored messages of the listed types; any result opens the message screen.
     * onCreate runs again when the activity is recreated, so the check repeats then.
     */
    private void verificaMensajes() {
        // Message type codes passed to getMensajes; only stored messages of these five types can
        // trigger the check. Adding or removing a code changes which messages can open the message
        // screen.
        String[] lstTipo = {"A", "CI", "C", "P", "T"};

        // Called before the lookup, so any change it makes to the stored messages is already in
        // place when getMensajes runs. Its arguments are the current user, an empty string and
        // true.
        Configuration.getVaciarMensajesNew(contexto, Configuration.getUsuario(), "", true);

        // Verificamos si existe uno nuevo
        if (!Configuration.getMensajes(contexto, lstTipo, Configuration.getUsuario(), true).isEmpty()) {
            // Reached only when getMensajes returns a non-empty collection. The static leerNuevos
            // flag is cleared before the message screen starts, so that screen sees false if it
            // reads the flag.
            Configuration.leerNuevos = false;
            // Opens the message screen with an explicit Intent. This activity is not finished, so
            // it stays underneath on the back stack and Back returns to it.
            startActivity(new Intent(contexto, frmMensajes.class));
        }
    }

    /**
     * Shows or hides the alternate image and the motto line based on module settings. The layout
     * must contain views with ids imgAlterno and txtLema, and the method must run after
     * setContentView.
     */
    private void verificaAlternoMenu() {
        ImageView imgAlterno = findViewById(R.id.imgAlterno);
        // Visibility is set in both cases, so the result does not depend on the layout: GONE when
        // configAlternoMenu is not enabled, VISIBLE when it is.
        if(!Configuration.appModuloEnable(contexto, Configuration.appModulos.configAlternoMenu)) {
            imgAlterno.setVisibility(View.GONE);
        } else {
            imgAlterno.setVisibility(View.VISIBLE);
        }

        TextView txtLema = findViewById(R.id.txtLema);
        // Starts empty, so a disabled configLema reaches the hiding branch below without its value
        // ever being read.
        String lema = "";
        if(Configuration.appModuloEnable(contexto, Configuration.appModulos.configLema)) {
            // The motto text is the configuration value of configLema, read only when that entry
            // is enabled.
            lema = Configuration.appModuloConfig(contexto, Configuration.appModulos.configLema);
        }

        // An empty motto hides the line whether the entry was disabled or was enabled with no
        // text.
        if(lema.isEmpty()){
            txtLema.setVisibility(View.GONE);
        } else {
            // This branch sets only the text and never calls setVisibility, so the line shows only
            // if the layout leaves txtLema visible. A configLema value of "Aprender juntos" is
            // shown as is, with no prefix.
            txtLema.setText(lema);
        }
    }
}
