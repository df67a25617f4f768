/*
 * Exercises the remote bean through OpenEJB's local context, checking state in the database and in
 * the Quartz scheduler that SicasScheduler shares. Helpers build the single-row InfoProceso
 * requests the bean expects and inspect the error map by code. Quartz's executed-jobs counter is
 * used to detect runs. Tests that plan triggers, add dependencies or change job state undo them in
 * finally blocks, so the sample jobs start every test idle and unplanned.
 */
package net.zalritra.batch.EJBProcAutom;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoProceso;
import net.util.batch.Temporizacion;
import net.util.batch.TemporizacionCron;
import net.util.batch.TemporizacionSimple;
import net.zalritra.batch.SicasScheduler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerKey;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/* Cada trabajo del bean, llamado por su home en OpenEJB embebido, y las reglas en que se apoya.
*  Las pruebas comparten base de datos y planificador: cada una deja los trabajos de ejemplo
*  (BATCH.CARGA, CALCULO, INFORME) sin planificar, sin dependencias y en estado 0.
*/

public class EJBProcesosAutomaticosTest {

  /**
   * One bean instance, created once for the class, serves every test.
   */
  private static EJBProcesosAutomaticos bean;

  @BeforeClass
  public static void creaBean() throws Exception {
    Properties p = new Properties();
    p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
    // LocalInitialContextFactory runs an embedded OpenEJB container, and the home is found under
    // its remote-home name.
    EJBProcesosAutomaticosHome home = (EJBProcesosAutomaticosHome) new InitialContext(p).lookup("EJBProcesosAutomaticosRemoteHome");
    bean = home.create();
  }

  @Test
  public void planificadorSeDetieneYSeActiva() throws Exception {
    // The test assumes an active scheduler at start; later tests depend on it being left active
    // again.
    assertTrue(bean.estaPlanificadorActivo());
    int ejecutados = ejecutados();
    bean.detenerPlanificador();
    try {
      assertFalse(bean.estaPlanificadorActivo());
      // The fire is issued while the scheduler is in standby; the 1.5 s wait and the unchanged
      // counter show it did not run.
      bean.dispararTrabajo("INFORME", "BATCH");
      Thread.sleep(1500);
      assertEquals(ejecutados, ejecutados());
    } finally {
      // In finally so a failed assertion still leaves the scheduler running for other tests.
      bean.activarPlanificador();
    }
    assertTrue(bean.estaPlanificadorActivo());
    // The fire requested during standby is expected to run once the scheduler is active again.
    esperaEjecucion(ejecutados);

    // apagado no puede volver a arrancar: activarPlanificador toma uno nuevo, con sus trabajos
    planificador().shutdown();
    // A shut-down scheduler counts as inactive; SicasScheduler replaces it with a new instance on
    // the next request.
    assertFalse(bean.estaPlanificadorActivo());
    bean.activarPlanificador();
    assertTrue(bean.estaPlanificadorActivo());
    // The counter is read again because the replacement scheduler keeps its own count, independent
    // of the one that was shut down.
    ejecutados = ejecutados();
    bean.dispararTrabajo("INFORME", "BATCH");
    esperaEjecucion(ejecutados);
  }

  @Test
  public void mantenimientoDeTemporizadores() throws Exception {
    // Starts a minute from now, with 2 repetitions every 5000 ms.
    sinErrores(altaTemp("MT_SIMPLE", "Simple", new TemporizacionSimple(simple(60000, null, 2, 5000))));
    sinErrores(altaTemp("MT_CRON", "Cron", new TemporizacionCron("0 0 3 * * ?")));
    assertTrue(bean.existeTemporizador("MT_CRON", "DEFAULT"));
    // Timers created without a group are read back from group DEFAULT.
    assertEquals("Cron", fila(bean.obtenerTemporizador("MT_CRON", "DEFAULT")).get("CAM_PRA_TMP_TYP"));

    // CAM_PRA_TMP_EXP carries the Temporizacion object, whose expression text is stored in
    // CAM_PRA_TMP_TEM and read back below.
    sinErrores(bean.modificarTemp(proceso(datos("CAM_PRA_TMP_NOM", "MT_CRON", "CAM_PRA_TMP_GRP", "DEFAULT", "CAM_PRA_TMP_TYP", "Cron",
        "CAM_PRA_TMP_EXP", new TemporizacionCron("0 30 4 * * ?"), "CAM_PRA_TMP_DES", "nueva")), null));
    Map cron = fila(bean.obtenerTemporizador("MT_CRON", "DEFAULT"));
    assertEquals("0 30 4 * * ?", cron.get("CAM_PRA_TMP_TEM"));
    assertEquals("nueva", cron.get("CAM_PRA_TMP_DES"));

    sinErrores(bean.borrarTemp(proceso(datos("CAM_PRA_TMP_NOM", "MT_CRON", "CAM_PRA_TMP_GRP", "DEFAULT")), null));
    assertFalse(bean.existeTemporizador("MT_CRON", "DEFAULT"));
    // borrarTempEnSicas removes by name and group and is expected to return null when nothing went
    // wrong.
    assertNull(bean.borrarTempEnSicas("MT_SIMPLE", "DEFAULT", null));
    assertFalse(bean.existeTemporizador("MT_SIMPLE", "DEFAULT"));
  }

  @Test
  public void temporizadorRepetidoOInexistenteSeRechaza() throws Exception {
    Temporizacion cron = new TemporizacionCron("0 0 3 * * ?");
    sinErrores(altaTemp("RT_REPE", "Cron", cron));
    // A second timer with the same name is expected to come back with ARADM0005.
    conError(altaTemp("RT_REPE", "Cron", cron), "ARADM0005");
    // Modifying or deleting a timer that does not exist is expected to yield ERADM0172.
    conError(bean.modificarTemp(proceso(datos("CAM_PRA_TMP_NOM", "RT_NADA", "CAM_PRA_TMP_GRP", "DEFAULT", "CAM_PRA_TMP_TYP", "Cron",
        "CAM_PRA_TMP_EXP", cron)), null), "ERADM0172");
    conError(bean.borrarTemp(proceso(datos("CAM_PRA_TMP_NOM", "RT_NADA", "CAM_PRA_TMP_GRP", "DEFAULT")), null), "ERADM0172");
  }

  @Test
  public void listasDeTemporizadores() throws Exception {
    sinErrores(altaTemp("LT_CRON", "Cron", new TemporizacionCron("0 0 3 * * ?")));
    // Here the map is a filter: the value is an SQL fragment, not a plain name.
    InterfaceInfoProceso lista = bean.obtenerListaTemporizadores(proceso(datos("CAM_PRA_TMP_NOM", " = 'LT_CRON'")), null);
    assertEquals("0 0 3 * * ?", fila(lista.getDatos()).get("CAM_PRA_TMP_TEM"));
    assertEquals("TRUE", fila(bean.obtenerTemporizador("LT_CRON", "DEFAULT")).get("CAM_PRA_TMP_DIS"));
    // A new timer is available (DIS = TRUE) and appears by full name among the available ones, not
    // among the unavailable ones.
    assertTrue(bean.obtenerTemporizadoresDisponibles().contains("DEFAULT.LT_CRON"));
    assertFalse(nombres(bean.obtenerTemporizadoresNoDisponibles()).contains("LT_CRON"));
  }

  @Test
  public void planificaTrabajoEnTemporizador() throws Exception {
    // Rounded down to whole seconds, one hour ahead, because the dd/MM/yyyy HH:mm:ss text drops
    // milliseconds. For example 12:00:00.750 becomes 13:00:00.000, so the trigger's parsed start
    // equals inicio exactly.
    Date inicio = new Date((System.currentTimeMillis() / 1000 + 3600) * 1000);
    sinErrores(altaTemp("PT_CRON", "Cron", new TemporizacionCron("0 0 3 * * ?")));
    // Ends one day (86400000 ms) after start, with 5 repetitions every 60000 ms; these are checked
    // on the Quartz trigger below.
    sinErrores(altaTemp("PT_SIMPLE", "Simple", new TemporizacionSimple(formato(inicio) + ";" + formato(new Date(inicio.getTime() + 86400000)) + ";5;60000")));
    try {
      sinErrores(schedule("CALCULO", "DEFAULT.PT_CRON"));
      sinErrores(schedule("CALCULO", "DEFAULT.PT_SIMPLE"));
      assertTrue(bean.estaTempPlanificado("PT_CRON", "DEFAULT"));
      // Once the job has a trigger, its state is expected to be 1.
      assertEquals(1, bean.obtenerEstadoTrabajo("CALCULO", "BATCH"));
      // A scheduled timer is marked unavailable, and unscheduling sets it back to TRUE.
      assertEquals("FALSE", fila(bean.obtenerTemporizador("PT_CRON", "DEFAULT")).get("CAM_PRA_TMP_DIS"));
      assertTrue(nombres(bean.obtenerTemporizadoresNoDisponibles()).contains("PT_SIMPLE"));
      List asignados = bean.obtenerTemporizadoresAsignadosATrabajo("CALCULO", "BATCH");
      Collections.sort(asignados);
      assertEquals(Arrays.asList("DEFAULT.PT_CRON", "DEFAULT.PT_SIMPLE"), asignados);
      // Both triggers come from the tables, so the list and the displayed list agree at 2.
      assertEquals(2, bean.obtenerTemporizadoresAsignadosATrabajoMostrados("CALCULO", "BATCH").size());

      assertEquals("0 0 3 * * ?", ((CronTrigger) trigger("PT_CRON", "DEFAULT")).getCronExpression());
      SimpleTrigger simple = (SimpleTrigger) trigger("PT_SIMPLE", "DEFAULT");
      assertEquals(inicio, simple.getStartTime());
      assertEquals(new Date(inicio.getTime() + 86400000), simple.getEndTime());
      assertEquals(5, simple.getRepeatCount());
      assertEquals(60000, simple.getRepeatInterval());

      // modificar un temporizador planificado lo replanifica en Quartz con la nueva expresión
      sinErrores(bean.modificarTemp(proceso(datos("CAM_PRA_TMP_NOM", "PT_CRON", "CAM_PRA_TMP_GRP", "DEFAULT", "CAM_PRA_TMP_TYP", "Cron",
          "CAM_PRA_TMP_EXP", new TemporizacionCron("0 15 2 * * ?"))), null));
      assertEquals("0 15 2 * * ?", ((CronTrigger) trigger("PT_CRON", "DEFAULT")).getCronExpression());

      // Arguments are trigger name and group, job name and group, start, no end, 0 repetitions and
      // 0 interval, so it fires once. It is added straight to Quartz without rows in the tables.
      bean.scheduleQuartz(new SimpleTriggerImpl("PT_QUARTZ", "OCULTO", "CALCULO", "BATCH", inicio, null, 0, 0L));
      assertTrue(bean.estaTempPlanificado("PT_QUARTZ", "OCULTO"));
      // The Quartz-only trigger counts among assigned timers but not among the displayed ones.
      assertEquals(3, bean.obtenerTemporizadoresAsignadosATrabajo("CALCULO", "BATCH").size());
      assertEquals(2, bean.obtenerTemporizadoresAsignadosATrabajoMostrados("CALCULO", "BATCH").size());
    } finally {
      // Removed in reverse order of creation, with the Quartz-only trigger first.
      bean.unscheduleQuartz("PT_QUARTZ", "OCULTO", null);
      bean.unschedule("PT_CRON", "DEFAULT", null);
      bean.unschedule("PT_SIMPLE", "DEFAULT", null);
    }
  }

  @Test
  public void fechasNoValidasDelTemporizadorSimple() throws Exception {
    // FT_PASADO starts one minute in the past; FT_AL_REVES starts in an hour but ends now, before
    // its start.
    sinErrores(altaTemp("FT_PASADO", "Simple", new TemporizacionSimple(simple(-60000, null, 0, 0))));
    sinErrores(altaTemp("FT_AL_REVES", "Simple", new TemporizacionSimple(simple(3600000, formato(new Date()), 0, 0))));
    // Both are rejected at scheduling with ARADM0008, whose text names the timer. Nothing is
    // planned and the job stays in state 0.
    assertTrue(conError(schedule("INFORME", "DEFAULT.FT_PASADO"), "ARADM0008").contains("DEFAULT.FT_PASADO"));
    conError(schedule("INFORME", "DEFAULT.FT_AL_REVES"), "ARADM0008");
    assertFalse(bean.estaTempPlanificado("FT_PASADO", "DEFAULT"));
    assertEquals(0, bean.obtenerEstadoTrabajo("INFORME", "BATCH"));
  }

  @Test
  public void desplanificaTrabajo() throws Exception {
    sinErrores(altaTemp("DT_UNO", "Cron", new TemporizacionCron("0 0 3 * * ?")));
    sinErrores(altaTemp("DT_DOS", "Cron", new TemporizacionCron("0 0 4 * * ?")));
    sinErrores(schedule("INFORME", "DEFAULT.DT_UNO"));
    sinErrores(schedule("INFORME", "DEFAULT.DT_DOS"));

    // Here CAM_PRA_TMP_NOM carries the full name GRP.NOM.
    sinErrores(bean.unschedule(proceso(datos("CAM_PRA_TMP_NOM", "DEFAULT.DT_UNO")), null));
    assertFalse(bean.estaTempPlanificado("DT_UNO", "DEFAULT"));
    assertEquals("TRUE", fila(bean.obtenerTemporizador("DT_UNO", "DEFAULT")).get("CAM_PRA_TMP_DIS"));
    // The job keeps state 1 while DT_DOS still plans it; removing the last trigger returns it to
    // 0.
    assertEquals(1, bean.obtenerEstadoTrabajo("INFORME", "BATCH"));

    sinErrores(bean.unschedule("DT_DOS", "DEFAULT", null));
    assertEquals(0, bean.obtenerEstadoTrabajo("INFORME", "BATCH"));

    // unscheduleQuartz lo quita de Quartz sin tocar las tablas
    sinErrores(schedule("INFORME", "DEFAULT.DT_UNO"));
    sinErrores(bean.unscheduleQuartz("DT_UNO", "DEFAULT", null));
    assertFalse(bean.estaTempPlanificado("DT_UNO", "DEFAULT"));
    assertEquals(1, bean.obtenerEstadoTrabajo("INFORME", "BATCH"));
    // unscheduleQuartz left state 1 in the tables, so the state is reset by hand for the following
    // tests.
    bean.updateJobState("INFORME", "BATCH", null, null, 0, System.currentTimeMillis(), null);
  }

  @Test
  public void ejecutaTrabajoAhora() throws Exception {
    int ejecutados = ejecutados();
    try {
      // Runs the job at once and waits for Quartz's counter to rise.
      sinErrores(bean.ejecutarProceso(proceso(datos("CAM_PRA_JOB_NOM", "CARGA", "CAM_PRA_JOB_GRP", "BATCH")), null));
      esperaEjecucion(ejecutados);
      assertEquals(1, bean.obtenerEstadoTrabajo("CARGA", "BATCH"));
      // A second run while the job is in state 1 is expected to be refused with ARADM0009.
      conError(bean.ejecutarProceso(proceso(datos("CAM_PRA_JOB_NOM", "CARGA", "CAM_PRA_JOB_GRP", "BATCH")), null), "ARADM0009");
    } finally {
      // Resets CARGA to state 0 even when an assertion fails.
      bean.updateJobState("CARGA", "BATCH", null, null, 0, System.currentTimeMillis(), null);
    }
    // An unknown job is expected to give ERADM0224.
    conError(bean.ejecutarProceso(proceso(datos("CAM_PRA_JOB_NOM", "NADA", "CAM_PRA_JOB_GRP", "BATCH")), null), "ERADM0224");

    ejecutados = ejecutados();
    bean.dispararTrabajo("CARGA", "BATCH");
    esperaEjecucion(ejecutados);
  }

  @Test
  public void dependenciasEntreTrabajos() throws Exception {
    // The parent goes in as a full name and the child as separate name and group, the format
    // altaDep builds.
    sinErrores(altaDep("CARGA", "CALCULO"));
    try {
      List padres = bean.obtenerPadres("CALCULO", "BATCH");
      assertEquals("CARGA", fila(padres).get("CAM_PRA_JOB_NOM"));
      // CALCULO may take only INFORME as a new parent: itself and its current parent CARGA are
      // excluded.
      assertEquals(Collections.singleton("BATCH.INFORME"), bean.obtenerTrabDisp("CALCULO", "BATCH").keySet());

      Map hijo = fila(bean.obtenerEstadosDependientes("CARGA", "BATCH"));
      assertEquals("CALCULO", hijo.get("CAM_PRA_JOB_NOM"));
      assertEquals("0", hijo.get("CAM_PRA_JOB_EST"));
      // No dependent counts as replanned until CALCULO gets state 5 with timer RP_TEMP.
      assertNull(bean.obtenerDependientesReplanificados("CARGA", "BATCH"));
      bean.updateJobState("CALCULO", "BATCH", "RP_TEMP", "DEFAULT", 5, System.currentTimeMillis(), null);
      Map replanificado = fila(bean.obtenerDependientesReplanificados("CARGA", "BATCH"));
      assertEquals("CALCULO", replanificado.get("CAM_PRA_JOB_NOM"));
      assertEquals("RP_TEMP", replanificado.get("CAM_PRA_TMP_NOM"));

      // One second ahead, so this history entry is newer than any written earlier in the test.
      long fin = System.currentTimeMillis() + 1000;
      bean.updateJobState("CARGA", "BATCH", null, null, 3, fin, null);
      bean.updateJobState("CARGA", "BATCH", null, null, 1, fin + 10, null);
      // CARGA's latest finished state (3) is at fin; the later state 1 is ignored. So it qualifies
      // for t = fin and not for t = fin + 1.
      assertEquals("CARGA", fila(bean.obtenerGrupoPadresActuales("CALCULO", "BATCH", fin)).get("CAM_PRA_JOB_NOM"));
      assertNull(bean.obtenerGrupoPadresActuales("CALCULO", "BATCH", fin + 1));

      Map anterior = fila(bean.obtenerEstadosAnteriores("CALCULO", "BATCH", fin));
      // The latest CALCULO entry before fin is the state 5 written above.
      assertEquals("5", anterior.get("CAM_PRA_JOB_EST"));

      sinErrores(quitarDep("CARGA", "CALCULO"));
      assertNull(bean.obtenerPadres("CALCULO", "BATCH"));
    } finally {
      // Repeats the removal in finally; if it already succeeded, this call only returns an error
      // map that is not checked.
      quitarDep("CARGA", "CALCULO");
      bean.updateJobState("CARGA", "BATCH", null, null, 0, System.currentTimeMillis(), null);
      bean.updateJobState("CALCULO", "BATCH", null, null, 0, System.currentTimeMillis(), null);
    }
  }

  @Test
  public void dependenciaCircularSeRechaza() throws Exception {
    sinErrores(altaDep("CARGA", "CALCULO"));
    sinErrores(altaDep("CALCULO", "INFORME"));
    try {
      // CARGA→CALCULO→INFORME already exists, so making INFORME a parent of CARGA would close a
      // cycle and is expected to return ARADM0006 with no parent stored.
      conError(altaDep("INFORME", "CARGA"), "ARADM0006");
      assertNull(bean.obtenerPadres("CARGA", "BATCH"));
    } finally {
      quitarDep("CARGA", "CALCULO");
      quitarDep("CALCULO", "INFORME");
    }
  }

  @Test
  public void dependenciasLimitanPlanificarYDesplanificar() throws Exception {
    sinErrores(altaTemp("DP_PADRE", "Cron", new TemporizacionCron("0 0 3 * * ?")));
    sinErrores(altaTemp("DP_HIJO", "Cron", new TemporizacionCron("0 0 4 * * ?")));
    sinErrores(altaDep("CARGA", "CALCULO"));
    try {
      // A dependent cannot be scheduled while its parent has no trigger; ERADM0238 names the
      // dependent.
      assertTrue(conError(schedule("CALCULO", "DEFAULT.DP_HIJO"), "ERADM0238").contains("BATCH.CALCULO"));
      assertFalse(bean.estaTempPlanificado("DP_HIJO", "DEFAULT"));

      sinErrores(schedule("CARGA", "DEFAULT.DP_PADRE"));
      sinErrores(schedule("CALCULO", "DEFAULT.DP_HIJO"));
      // The parent's timer cannot be removed while a scheduled dependent relies on it; ERADM0239
      // names the parent.
      assertTrue(conError(bean.unschedule("DP_PADRE", "DEFAULT", null), "ERADM0239").contains("BATCH.CARGA"));
      assertTrue(bean.estaTempPlanificado("DP_PADRE", "DEFAULT"));
    } finally {
      // The child is unscheduled before the parent because of the rule checked above.
      bean.unschedule("DP_HIJO", "DEFAULT", null);
      bean.unschedule("DP_PADRE", "DEFAULT", null);
      quitarDep("CARGA", "CALCULO");
    }
    assertEquals(0, bean.obtenerEstadoTrabajo("CARGA", "BATCH"));
  }

  @Test
  public void consultaTrabajos() throws Exception {
    // Full names in alphabetical order; the sample data holds exactly these three jobs.
    assertEquals(Arrays.asList("BATCH.CALCULO", "BATCH.CARGA", "BATCH.INFORME"), bean.obtenerTrabajos());
    assertEquals("CARGA", bean.obtenerTrabajo("CARGA", "BATCH").get("CAM_PRA_JOB_NOM"));
    assertNull(bean.obtenerTrabajo("NADA", "BATCH"));
    InterfaceInfoProceso info = bean.obtenerInfoTrabajos(proceso(datos("CAM_PRA_JOB_NOM", " = 'INFORME'")), null);
    assertEquals(1, info.getDatos().size());
    assertEquals("BATCH", fila(info.getDatos()).get("CAM_PRA_JOB_GRP"));
    assertEquals(0, bean.obtenerEstadoTrabajo("INFORME", "BATCH"));
  }

  @Test
  public void mensajeriaDelTrabajo() throws Exception {
    sinErrores(bean.modificarMensajeriaTrabajo(proceso(datos("CAM_PRA_JOB_NOM", "INFORME", "CAM_PRA_JOB_GRP", "BATCH", "CAM_PRA_JOB_MIS", "CORREO")), null));
    assertEquals("CORREO", bean.obtenerMensajeriaTrabajo("INFORME", "BATCH"));
  }

  @Test
  public void estadoEHistorico() throws Exception {
    sinErrores(altaTemp("EH_TEMP", "Cron", new TemporizacionCron("0 0 3 * * ?")));
    // Sets CAM_PRA_TMP_DIS directly, without scheduling anything.
    bean.updateTempState("EH_TEMP", "DEFAULT", "FALSE", null);
    assertEquals("FALSE", fila(bean.obtenerTemporizador("EH_TEMP", "DEFAULT")).get("CAM_PRA_TMP_DIS"));

    // Fixed times 1000, 2000 and 3000 keep these rows apart from those written with the current
    // time by other tests.
    bean.updateJobState("INFORME", "BATCH", "EH_TEMP", "DEFAULT", 3, 1000L, null);
    bean.updateJobState("INFORME", "BATCH", "EH_TEMP", "DEFAULT", 4, 2000L, null);
    bean.updateJobState("INFORME", "BATCH", null, null, 0, 3000L, null);
    bean.updateJobState("CARGA", "BATCH", null, null, 0, 3000L, null);
    assertEquals(0, bean.obtenerEstadoTrabajo("INFORME", "BATCH"));
    // The <= 3000 fragment leaves out any INFORME history written at real clock times.
    InterfaceInfoProceso filtroInforme = proceso(datos("CAM_PRA_JOB_NOM", " = 'INFORME'", "CAM_PRA_TIN_ACT", " <= 3000"));
    List historico = bean.obtenerHistorico(filtroInforme, null).getDatos();
    // CAM_PRA_TIN_ACT comes back as text, newest first.
    assertEquals(Arrays.asList("3000", "2000", "1000"), columna(historico, "CAM_PRA_TIN_ACT"));
    Map ultima = bean.obtenerUltimaEjecucionJobHistorico("INFORME", "BATCH");
    // The last execution is expected to be the state 4 row at 2000, not the later state 0 reset at
    // 3000.
    assertEquals("4", ultima.get("CAM_PRA_JOB_EST"));
    assertEquals("EH_TEMP", ultima.get("CAM_PRA_TMP_NOM"));

    sinErrores(bean.borrarHistoricos(proceso(datos("CAM_PRA_JOB_NOM", "INFORME", "CAM_PRA_JOB_GRP", "BATCH")), null));
    assertTrue(bean.obtenerHistorico(filtroInforme, null).getDatos().isEmpty());
    // InfoProceso(null) has an empty data list, so there is no filter and all history is returned;
    // the same request to borrarHistoricos clears everything.
    assertFalse(bean.obtenerHistorico(new InfoProceso(null), null).getDatos().isEmpty());
    sinErrores(bean.borrarHistoricos(new InfoProceso(null), null));
    assertTrue(bean.obtenerHistorico(new InfoProceso(null), null).getDatos().isEmpty());
  }

  /* ---------------------------------- apoyo ---------------------------------- */

  private static HashMap datos(Object... claveValor) {
    // Arguments alternate key and value; an odd count throws when reading the missing value.
    HashMap datos = new HashMap();
    for (int i = 0; i < claveValor.length; i += 2) {
      datos.put(claveValor[i], claveValor[i + 1]);
    }
    return datos;
  }

  /**
   * The bean reads the request from element 0 of the data list.
   */
  private static InfoProceso proceso(Map datos) {
    InfoProceso ip = new InfoProceso(null);
    ip.getDatos().add(datos);
    return ip;
  }

  private static InfoProceso altaTemp(String nombre, String tipo, Temporizacion t) throws Exception {
    // No group is sent; the tests then look the timer up in group DEFAULT.
    return bean.altaTemp(proceso(datos("CAM_PRA_TMP_NOM", nombre, "CAM_PRA_TMP_TYP", tipo, "CAM_PRA_TMP_EXP", t, "CAM_PRA_TMP_DES", nombre)), null);
  }

  private static InfoProceso schedule(String trabajo, String temporizador) throws Exception {
    return bean.schedule(proceso(datos("CAM_PRA_JOB_NOM", trabajo, "CAM_PRA_JOB_GRP", "BATCH", "CAM_PRA_TMP_NOM", temporizador)), null);
  }

  private static InfoProceso altaDep(String padre, String hijo) throws Exception {
    // The parent's full name goes in CAM_PRA_JOB_NOM; the child's name and group are sent
    // separately.
    return bean.altaDep(proceso(datos("CAM_PRA_JOB_NOM", "BATCH." + padre, "CAM_PRA_D_JOB_NOM", hijo, "CAM_PRA_D_JOB_GRP", "BATCH")), null);
  }

  private static InfoProceso quitarDep(String padre, String hijo) throws Exception {
    return bean.quitarDep(proceso(datos("CAM_PRA_JOB_NOM", padre, "CAM_PRA_JOB_GRP", "BATCH", "CAM_PRA_D_JOB_NOM", hijo, "CAM_PRA_D_JOB_GRP", "BATCH")), null);
  }

  private static String formato(Date fecha) {
    return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(fecha);
  }

  /* Expresión simple que empieza dentro de desdeAhora ms. */
  private static String simple(long desdeAhora, String fin, int repeticiones, long intervalo) {
    // For example, simple(60000, null, 2, 5000) gives "<now + 1 min>;;2;5000", where the empty
    // second field means no end date.
    return formato(new Date(System.currentTimeMillis() + desdeAhora)) + ";" + (fin == null ? "" : fin) + ";" + repeticiones + ";" + intervalo;
  }

  private static void sinErrores(InterfaceInfoProceso ip) {
    // On failure the error map's text becomes the assertion message.
    assertTrue(String.valueOf(ip.getMapaMsgErrores()), ip.getMapaMsgErrores().isEmpty());
  }

  /* Comprueba que el error llega con su código y su texto, y devuelve el texto. */
  private static String conError(InterfaceInfoProceso ip, String codigo) {
    // get returns null when the code is absent; the text must also be non-empty.
    String texto = ip.getMapaMsgErrores().get(codigo);
    assertNotNull("se esperaba " + codigo + " en " + ip.getMapaMsgErrores(), texto);
    assertFalse(texto.isEmpty());
    return texto;
  }

  /**
   * Asserts exactly one row and returns it.
   */
  private static Map fila(List filas) {
    assertNotNull(filas);
    assertEquals(1, filas.size());
    return (Map) filas.get(0);
  }

  private static List nombres(List filas) {
    // A null list, which the bean returns for no rows, counts as no names.
    return filas == null ? Collections.emptyList() : columna(filas, "CAM_PRA_TMP_NOM");
  }

  private static List columna(List filas, String columna) {
    List valores = new java.util.ArrayList();
    for (Object fila : filas) {
      valores.add(((Map) fila).get(columna));
    }
    return valores;
  }

  private static Scheduler planificador() throws Exception {
    return new SicasScheduler().getScheduler();
  }

  private static org.quartz.Trigger trigger(String nombre, String grupo) throws Exception {
    return planificador().getTrigger(TriggerKey.triggerKey(nombre, grupo));
  }

  /**
   * Quartz counts jobs executed since that scheduler instance started; tests compare it before and
   * after a run.
   */
  private static int ejecutados() throws Exception {
    return planificador().getMetaData().getNumberOfJobsExecuted();
  }

  private static void esperaEjecucion(int antes) throws Exception {
    // Polls every 100 ms, at most 50 times (about 5 s), stopping as soon as the count changes.
    for (int i = 0; i < 50 && ejecutados() == antes; i++) {
      Thread.sleep(100);
    }
    assertTrue("el trabajo no se ha ejecutado", ejecutados() > antes);
  }
}
