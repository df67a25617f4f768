/*
 * Manages timed jobs held in two places at once: a Quartz scheduler, and database tables reached
 * through BatchDAO. Most services take an InterfaceInfoProceso whose first data element is a map
 * keyed by CAM_PRA_* field names. They validate it, call the DAO and/or the scheduler, and put any
 * InfoError back on the request through generaInfoProceso. A timer is first stored only in the
 * tables; it reaches Quartz when schedule attaches it to a job, which marks the timer unavailable
 * and can set the job's state. Dependencies are checked in both directions: a job is scheduled
 * only when every parent has a nonzero state, and a job's last trigger is removed only when every
 * dependent has state zero.
 */
package net.zalritra.batch.EJBProcAutom;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.CtesProcAutom;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.obj.InfoError;
import net.obj.InfoProceso;
import net.zalritra.batch.SScheduler;
import net.zalritra.batch.SicasScheduler;
import net.zalritra.batch.accesoDatos.BatchDAO;
import net.util.SicasException;
import net.util.batch.Temporizacion;
import net.util.batch.TemporizacionCron;
import net.util.batch.TemporizacionSimple;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public class EJBProcesosAutomaticosEJB implements javax.ejb.SessionBean, CtesProcAutom{
	private SessionContext contxt;
	/**
	 * Cached scheduler instance. Methods reach it through getScheduler(), which replaces it when
	 * it is null or shut down, rather than reading the field directly.
	 */
	private Scheduler sched=null;
    /**
     * Assigned in setSessionContext and null before that call, which is why mensaje checks it
     * before logging.
     */
    private org.apache.log4j.Logger myLog = null;


	public EJBProcesosAutomaticosEJB() {	}

	public void ejbActivate() {	}

	public void ejbPassivate() {}

	public void ejbRemove() {}

	/**
	 * The EJB container calls this before ejbCreate, so the logger already exists when ejbCreate
	 * logs its first message.
	 */
	public void setSessionContext(SessionContext ctx) {
		contxt = ctx;
		myLog = Logger.getLogger(this.getClass());

	}


  /**
   * Fetches the scheduler as soon as the bean is created. A failure is only logged, leaving sched
   * null, so the next getScheduler call tries again.
   */
  public void ejbCreate() {
    try   {
      mensaje("Creacion EJB");
      sched=getScheduler();
    }
    catch (Exception e)
    {     error(e);} }

    /**
     * Creates the scheduler lazily and again after a shutdown: a null field or a shut-down
     * instance leads to a new SicasScheduler lookup. If the lookup throws, the exception is logged
     * and whatever the field held is returned, which may be null.
     */
    private Scheduler getScheduler(){
        try{
          if(sched==null || sched.isShutdown()){
            SicasScheduler sicasSched=new SicasScheduler();
            sched=sicasSched.getScheduler();
          }
        }
        catch(Exception e)
        {           error(e);}
        return sched;

    }
	/**
	 * start() both brings a standby scheduler back to firing and is used here for the shut-down
	 * case. The first getScheduler() call in the condition has already replaced a shut-down
	 * instance, so isShutdown is asked of the fresh one. Any failure is logged and rethrown to the
	 * caller.
	 */
	public void activarPlanificador() throws java.lang.Exception
	{
		try
		{
			if (SScheduler.isPaused(getScheduler()) ||getScheduler().isShutdown())
				getScheduler().start();
		}
		catch (Exception e)
        {     error(e) ;            throw e;
        }
	}

/**
 * Uses standby rather than shutdown, so stored jobs and triggers stay in place and
 * activarPlanificador can resume them with start(). Nothing happens when SScheduler already
 * reports the scheduler as paused.
 */
public void detenerPlanificador() throws java.lang.Exception
	{
		try
		{
			if (!SScheduler.isPaused(getScheduler()))
				getScheduler().standby();
		}
		catch (Exception e)
        {     error(e) ;            throw e;
        }
	}

	/**
	 * Active is defined only as the negation of SScheduler.isPaused. A shut-down scheduler is
	 * replaced by getScheduler before that question is asked.
	 */
	public boolean estaPlanificadorActivo() throws java.lang.Exception	{
		boolean bEstaActivo=false ;
		try{
			bEstaActivo=!SScheduler.isPaused(getScheduler());
		}
		catch (Exception e)
        {     error(e) ;            throw e;
        }
		return bEstaActivo ;}


  /**
   * Entry point for creating a timer. It reads name, group, type, the Temporizacion object and the
   * description from the first data map, then delegates to the private overload. Only the tables
   * change; the timer reaches Quartz later through schedule. Any exception thrown by the overload
   * becomes error ERADM0173 on the returned request.
   */
  public InfoProceso altaTemp(InterfaceInfoProceso ip, InterfaceSesionUsuario isu)throws java.lang.Exception{
    InfoError ie=null;
		List datos=ip.getDatos();
    Map m=(Map) datos.get(0);
    String triggername=(String) m.get("CAM_PRA_TMP_NOM");
    String triggergroup=(String) m.get("CAM_PRA_TMP_GRP");
    String triggertype=(String) m.get("CAM_PRA_TMP_TYP");
    Temporizacion temporizacion=(Temporizacion) m.get("CAM_PRA_TMP_EXP");
    String descripcion=(String) m.get("CAM_PRA_TMP_DES");
      try{
        ie=altaTemp(triggername,triggergroup,triggertype,temporizacion,descripcion,isu);
      }catch (Exception e){
        error("ERROR AL INSERTAR EL TEMPORIZADOR");
        return generaInfoProceso(ip,isu,generaError("ERADM0173", isu));
      }
    return generaInfoProceso(ip,isu,ie);
	}

  /**
   * Returns null on success, ARADM0005 when a row with the same name and group already exists, and
   * ERADM0173 when the DAO returns false or throws DatosException. Other exceptions propagate to
   * the public altaTemp. An example is a null triggertemp failing on getExprTemp.
   */
  private InfoError altaTemp(String triggername, String triggergroup,String triggertype, Temporizacion triggertemp, String triggerdesc, InterfaceSesionUsuario isu)throws Exception  {
    String temporizacion;
    BatchDAO objAccesoDatos= new BatchDAO();
    boolean ins;
    // A null group is stored as DEFAULT. That is the only group the availability lists and
    // obtenerTemporizadoresAsignadosATrabajoMostrados consider.
    if(triggergroup==null){
      triggergroup="DEFAULT";
    }
    if (!objAccesoDatos.existeTemporizador(triggername,triggergroup)){
      // The timing object is persisted only as its expression string. makeTrigger later rebuilds a
      // TemporizacionSimple or TemporizacionCron from it, according to the stored type.
      temporizacion=triggertemp.getExprTemp();
      Map datos= new HashMap();
      datos.put("CAM_PRA_TMP_NOM",triggername);
      datos.put("CAM_PRA_TMP_GRP",triggergroup);
      datos.put("CAM_PRA_TMP_TYP",triggertype);
      datos.put("CAM_PRA_TMP_TEM",temporizacion);
      datos.put("CAM_PRA_TMP_DES",triggerdesc);
      // New timers start as available (TRUE). schedule switches them to FALSE and unschedule back
      // to TRUE.
      datos.put("CAM_PRA_TMP_DIS","TRUE");
      try{
        ins=objAccesoDatos.insertaTemporizador(datos,isu);
        if (ins){
          return null;
        }else{
          error("ERROR AL INSERTAR EL TEMPORIZADOR EN EL DAO");
          return generaError("ERADM0173",isu);
        }
      }catch (DatosException e){
        error("ERROR AL INSERTAR EL TEMPORIZADOR EN EL DAO");
        return generaError("ERADM0173",isu);
      }
    }else{
      error("ERROR AL INSERTAR EL TEMPORIZADOR, EL NOMBRE DEL TEMPORIZADOR YA EXISTE");
      return generaError("ARADM0005",isu);
    }
  }


  /**
   * Updates the timer row first and stops there on any error, so Quartz is untouched. When the
   * timer is currently in Quartz, the old trigger is removed with unscheduleQuartz, which leaves
   * job and timer states in the tables unchanged. A new trigger with the same key and the same job
   * is then scheduled from the request's settings. A timer that is not in Quartz only has its row
   * changed.
   */
  public InfoProceso modificarTemp(InterfaceInfoProceso ip, InterfaceSesionUsuario isu)throws java.lang.Exception{
    InfoError ie=null;
    List datos=ip.getDatos();
    Map m=(Map) datos.get(0);
    String triggername=(String) m.get("CAM_PRA_TMP_NOM");
    String triggergroup=(String) m.get("CAM_PRA_TMP_GRP");
    String triggertype=(String) m.get("CAM_PRA_TMP_TYP");
    Temporizacion temporizacion=(Temporizacion) m.get("CAM_PRA_TMP_EXP");
    String descripcion=(String) m.get("CAM_PRA_TMP_DES");
    Trigger trigger=null;

    try{
      ie=modificarTempEnSicas(triggername,triggergroup,triggertype,temporizacion,descripcion,isu);
      if (ie!=null){
        return generaInfoProceso(ip,isu, ie);
      }
      // The job name and group must be read from the live trigger before it is removed, because
      // the replacement trigger has to point at the same job.
      trigger=SScheduler.getTrigger(getScheduler(),triggername,triggergroup);
      if(trigger!=null){
        String jobname= trigger.getJobKey().getName();
        String jobgroup= trigger.getJobKey().getGroup();
        InterfaceInfoProceso lip=this.unscheduleQuartz(triggername,triggergroup,isu);
        // If unscheduleQuartz recorded an error, that error map is returned and no replacement
        // trigger is built.
        if (!lip.getMapaMsgErrores().isEmpty()){
          return generaInfoProceso(ip,isu, lip.getMapaMsgErrores());
        }
        // Built from the Temporizacion in the request, not from the stored row. A type that is
        // neither Simple nor Cron makes makeTrigger return null, and scheduleQuartz does nothing
        // with a non-Trigger argument.
        org.quartz.Trigger triggerNuevo=makeTrigger(jobname,jobgroup,triggername,triggergroup,triggertype,temporizacion);
        scheduleQuartz(triggerNuevo);
      }

    }

    catch(SchedulerException e){
      error("ERROR AL MODIFICAR TEMPORIZADOR: No se ha podido modificar en QUARTZ");

      ie=  generaError("ERADM0174",isu);
    }
    catch(Exception e){
      error("ERROR AL MODIFICAR TEMPORIZADOR DESDE EL EJB DE PROCESOS AUTOMATICOS");
       ie = generaError("ERADM0174", isu);
    }

    return generaInfoProceso(ip,isu,ie);
  }


  /**
   * Requires an existing row and returns ERADM0172 otherwise. It writes name, group, type,
   * expression and description but leaves the availability flag as it is. Unlike the insert, a
   * null group is not replaced by DEFAULT. Returns null on success and ERADM0174 when the DAO
   * returns false or throws DatosException.
   */
  private InfoError modificarTempEnSicas(String triggername, String triggergroup,String triggertype, Temporizacion triggertemp, String triggerdesc, InterfaceSesionUsuario isu)throws Exception  {
    String temporizacion;
    BatchDAO objAccesoDatos= new BatchDAO();
    boolean modif;
    if (objAccesoDatos.existeTemporizador(triggername,triggergroup)){
      temporizacion=triggertemp.getExprTemp();
      Map datos= new HashMap();
      try{
        datos.put("CAM_PRA_TMP_NOM",triggername);
        datos.put("CAM_PRA_TMP_GRP",triggergroup);
        datos.put("CAM_PRA_TMP_TYP",triggertype);
        datos.put("CAM_PRA_TMP_TEM",temporizacion);
        datos.put("CAM_PRA_TMP_DES",triggerdesc);
        modif=objAccesoDatos.modificaTemporizador(datos,isu);
        if(modif){
          return null;
        }else{
          error("NO SE HA PODIDO MODIFICAR EL TEMPORIZADOR DESDE EL OBJETO DE ACCESO A DATOS");
          return generaError("ERADM0174",isu);
        }
      }catch (DatosException e){
        error("ERROR AL MODIFICAR TEMPORIZADOR DESDE EL EJB DE PROCESOS AUTOMATICOS");
        return generaError("ERADM0174",isu);
      }
    }else{
      error("EL TEMPORIZADOR QUE SE INTENTA MODIFICAR NO ESTÁ EN LAS TABLAS DE QUARTZ");
      return generaError("ERADM0172",isu);
    }
  }

  /**
   * When the timer is live in Quartz, it is removed first through the full unschedule. That path
   * also enforces the dependents rule and updates job and timer states. The row is deleted only if
   * unschedule recorded no error. Any exception maps to ERADM0223.
   */
  public InfoProceso borrarTemp(InterfaceInfoProceso ip, InterfaceSesionUsuario isu)throws java.lang.Exception{
  		List datos=ip.getDatos();
  		Map m=(Map) datos.get(0);
      String triggername=(String) m.get("CAM_PRA_TMP_NOM");
      String triggergroup=(String) m.get("CAM_PRA_TMP_GRP");
      InfoError ie=null;

	   try{
        Trigger trigger=SScheduler.getTrigger(getScheduler(),triggername,triggergroup);
        if(trigger!=null){
          mensaje("DESPLANIFICANDO TRIGGER");
          InterfaceInfoProceso lip=this.unschedule(triggername,triggergroup,isu);
          if (!lip.getMapaMsgErrores().isEmpty()){
            mensaje("AL DESPLANIFICAR EL TRIGGER HEMOS OBTENIDO ERROR");
            return generaInfoProceso(ip,isu, lip.getMapaMsgErrores());
          }
        }
        // Also reached for timers that were never scheduled. If no row exists either,
        // borrarTempEnSicas reports ERADM0172.
        ie=borrarTempEnSicas(triggername,triggergroup,isu);
        if (ie!=null){
          return generaInfoProceso(ip,isu, ie);
        }
      }catch(Exception e){
		    error(e,"ERROR AL BORRAR TEMPORIZADOR DESDE EL EJB DE PROCESOS AUTOMATICOS");
        return generaInfoProceso(ip,isu,generaError("ERADM0223",isu));
      }
      return generaInfoProceso(ip,isu,ie);
      }


  public boolean existeTemporizador(String triggername, String triggergroup)throws Exception{
    BatchDAO objAccesoDatos= new BatchDAO();
    return objAccesoDatos.existeTemporizador(triggername,triggergroup);
  }


  /**
   * Deletes a timer row by name and group. Returns null on success, ERADM0172 when the row is
   * missing, and ERADM0223 when the DAO returns false or throws DatosException.
   */
  public InfoError borrarTempEnSicas(String triggername, String triggergroup,InterfaceSesionUsuario isu)throws Exception  {
    BatchDAO objAccesoDatos= new BatchDAO();
    boolean borr;
    if (objAccesoDatos.existeTemporizador(triggername,triggergroup)){
      Map datos= new HashMap();
      try{
        datos.put("CAM_PRA_TMP_NOM",triggername);
        datos.put("CAM_PRA_TMP_GRP",triggergroup);
        borr=objAccesoDatos.borraTemporizador(datos,isu);
        if(borr){
          return null;
        }else{
          error("NO SE HA PODIDO BORRAR EL TEMPORIZADOR DESDE EL OBJETO DE ACCESO A DATOS");
          return generaError("ERADM0223",isu);
        }
      }catch (DatosException e){
        error("ERROR AL BORRAR TEMPORIZADOR DESDE EL EJB DE PROCESOS AUTOMATICOS");
        return generaError("ERADM0223",isu);
      }
    }else{
      error("EL TEMPORIZADOR QUE SE INTENTA ELIMINAR NO ESTÁ EN LAS TABLAS DE QUARTZ");
      return generaError("ERADM0172",isu);
    }
  }


  /**
   * Adds a dependency between two jobs. The parent job arrives in CAM_PRA_JOB_NOM as one
   * "group.name" string. The dependent job arrives in the separate CAM_PRA_D_JOB_NOM and
   * CAM_PRA_D_JOB_GRP fields. The split parts and a CAM_PRA_DEP_TDR of 0 are written into the same
   * map before it is passed to the DAO.
   */
  public InfoProceso altaDep(InterfaceInfoProceso ip, InterfaceSesionUsuario isu)throws java.lang.Exception{

    BatchDAO objAccesoDatos= new BatchDAO();
  	Map datos=(Map) ip.getDatos(0);
    InfoError ie=null;
    String nombreCompleto=(String)datos.get("CAM_PRA_JOB_NOM");
    // Example: "GRP1.JOB_A" gives jobname JOB_A and jobgroup GRP1. A value without a dot leaves
    // jobgroup null. A null value makes splitString return null, and the next line then throws
    // NullPointerException.
    String[] nombres=splitString(nombreCompleto);
    String jobgroup=nombres[1];
    String jobname=nombres[0];
    String depjobname=(String)datos.get("CAM_PRA_D_JOB_NOM");
    String depjobgroup=(String)datos.get("CAM_PRA_D_JOB_GRP");

    datos.put("CAM_PRA_JOB_NOM",jobname);
    datos.put("CAM_PRA_JOB_GRP",jobgroup);
    datos.put("CAM_PRA_DEP_TDR",new Long("0"));

    // Runs outside the try, so an exception from the ancestor lookup reaches the caller instead of
    // becoming ERADM0179. A detected cycle returns ARADM0006 before anything is inserted.
    boolean seguir=verificaReferenciasCirculares(jobname,jobgroup,depjobname,depjobgroup);
    if (!seguir){
      error("ERROR AL INSERTAR EL TRABAJO DEPENDIENTE PORQUE PROVOCARIA UNA REFERENCIA CIRCULAR");
      ie =  generaError("ARADM0006",isu);
      return generaInfoProceso(ip,isu, ie);
    }

    try{
      boolean ins=objAccesoDatos.insertaDependencia(datos,isu);
      if (!ins){
        error("ERROR AL INSERTAR EL TRABAJO DEPENDIENTE DESDE EL DAO");
        ie=  generaError("ERADM0179",isu);
      }
    }catch(DatosException e){
      error("ERROR AL INSERTAR EL TRABAJO DEPENDIENTE DESDE EL EJB DE PROCESOS AUTOMATICOS");
      ie = generaError("ERADM0179", isu);
      return generaInfoProceso(ip,isu, ie);
    }
    return generaInfoProceso(ip,isu, ie);
  }


  /**
    * verificaReferenciasCirculares
    * Este metodo comprueba si al insertar el trabajo dependiente provocamos dependencias circulares
    * Si encontramos un trabajo con dependencias circulares mostramos mensaje de error al intentar insertar, y no se inserta
    */

  private boolean verificaReferenciasCirculares(String jobname, String jobgroup,String depjobname, String depjobgroup) throws Exception{
	// Ancestors are compared as "group.name" strings. Example: if the job's ancestors are ["G.A",
	// "G.B"], proposing G.A as the dependent returns false and G.C returns true. Lookup failures
	// are logged and rethrown.
	List lAntecesores=null;
	BatchDAO objAccesoDatos= new BatchDAO();
	try {
		lAntecesores=objAccesoDatos.getAntecesoresJob(jobname,jobgroup);
	} catch (Exception e) {
		error(e, "ERROR en verificaReferenciasCirculares");
		throw e;
	}
    // A null ancestor list is treated as having no ancestors, so the insert is allowed.
    if (lAntecesores!=null){
    	if (lAntecesores.contains(depjobgroup+"."+depjobname)){
    		return false;
    	}else{
      		return true;
    	}
	}else{
		return true;
	}
  }


  /**
   * The request map goes to the DAO as received; combined "group.name" values are not split here
   * as they are in altaDep. A false result or DatosException gives ERADM0180.
   */
  public InfoProceso quitarDep(InterfaceInfoProceso ip, InterfaceSesionUsuario isu)throws java.lang.Exception{
  	BatchDAO objAccesoDatos= new BatchDAO();
	Map datos=(Map) ip.getDatos(0);
    InfoError ie = null;
	try{
		boolean borrar=objAccesoDatos.eliminaDependencia(datos,isu);
		if (!borrar){
			error("ERROR AL ELIMINAR EL TRABAJO DEPENDIENTE DESDE EL DAO");
			ie = generaError("ERADM0180", isu);
		}
	}catch(DatosException e){
		error("ERROR AL ELIMINAR EL TRABAJO DEPENDIENTE DESDE EL EJB DE PROCESOS AUTOMATICOS");
		ie = generaError("ERADM0180", isu);
		return generaInfoProceso(ip,isu,ie);
	}
	return generaInfoProceso(ip,isu,ie);
  }

  /**
   * Fires a job once, at once. It uses a SimpleTrigger in group MANUAL_TRIGGER with start now, no
   * end, repeat count 0 and interval 0. scheduleJob(trigger) refers to the job only by key, so the
   * job must already be stored in Quartz. Any failure is logged and wrapped in SicasException.
   */
  public void dispararTrabajo(String jobname, String jobgroup) throws Exception{
    mensaje("Disparando trabajo," + jobgroup + "->" + jobname );
    try {
        // Creamos el disparador simple

        Trigger trig = new SimpleTriggerImpl(newTriggerId(), "MANUAL_TRIGGER", jobname,jobgroup, new java.util.Date(), null, 0, 0L);
        getScheduler().scheduleJob(trig);
    }
    catch (Exception e)     {
    	error(e, "ERROR AL EJECUTAR TRABAJO");
    	throw new SicasException("Se ha producido una excepción en EJBProcesosAutomaticosEJB.dispararTrabajo",e);
    }
  }

  /**
   * The key is "MT_" followed by the current time in milliseconds. Uniqueness rests on the clock:
   * two ids made in the same millisecond are equal.
   */
  private String newTriggerId(){
    //Cogemos la fecha y hora actual
    GregorianCalendar cal= new GregorianCalendar();
    long millis=cal.getTimeInMillis();

    String ts="MT_"+millis;
    mensaje( "Trigger 'MANUAL_TRIGGER (MT)' creado con id: " + ts );
    return ts;
  }

  /**
   * Attaches a stored timer to a job in Quartz. First it checks that every parent is planned. It
   * then builds the trigger from the timer row and rejects simple triggers that start in the past.
   * After scheduling, the timer is marked FALSE, and the job row is set to state 1 when this is
   * the job's only trigger.
   */
  public InfoProceso schedule(InterfaceInfoProceso ip, InterfaceSesionUsuario isu)throws Exception {
    Map datos=(Map) ip.getDatos(0);
    String triggername="";
    String triggergroup="";
    InfoError ie = null;
    try {

      String jobname=(String) datos.get("CAM_PRA_JOB_NOM");
      String jobgroup=(String) datos.get("CAM_PRA_JOB_GRP");
      triggername=(String) datos.get("CAM_PRA_TMP_NOM");
      // Example: "DEFAULT.T1" gives name T1 and group DEFAULT. A plain "T1" gives name T1 with the
      // group taken from CAM_PRA_TMP_GRP.
      String[] nombres=splitString(triggername);
      triggername=nombres[0];
      if (null!= nombres[1]){
      triggergroup=nombres[1];
      }else	{
      triggergroup=(String) datos.get("CAM_PRA_TMP_GRP");
      }

      // A failure reading any parent's state also counts as not planned, so the request ends with
      // ERADM0238.
      if (estanPadresPlanificados(jobname, jobgroup)){
        Trigger trigger=makeTrigger(jobname,jobgroup,triggername,triggergroup);

        // The four-argument makeTrigger returns null when the stored type is neither Simple nor
        // Cron.
        if (trigger == null){
          error("ERROR en schedule: El trigger de QUARTZ creado es NULL ");
          ie = generaError("ERADM0175", isu);
          return generaInfoProceso(ip,isu,ie);
        }

        //Evito que se puedan planificar Simple Triggers con fecha de inicio menor que fecha actual
        if(trigger.getStartTime().before(new Date()) && trigger instanceof SimpleTrigger){
          error("ERROR en schedule: La fecha de inicio no puede ser menor que la actual");
          ie = generaError("ARADM0008", (triggergroup + "." + triggername), isu);
          return generaInfoProceso(ip,isu,ie);
        }

        mensaje("Trigger asociado a : " + SScheduler.getFullJobName(trigger) + " se va a planificar para empezar a: " + trigger.getStartTime());
        // scheduleJob returns the first fire time Quartz computed, which the log lines below
        // report.
        Date d = getScheduler().scheduleJob(trigger);
        if(trigger instanceof SimpleTrigger)
        {
          mensaje("SimpleTrigger asociado a : " + SScheduler.getFullJobName(trigger) + " se disparara en : " + d + " & repetira : " + ((SimpleTrigger)trigger).getRepeatCount() + "/" + ((SimpleTrigger)trigger).getRepeatInterval());
        }
        else if(trigger instanceof CronTrigger)
        {
          mensaje("CronTrigger asociado a : " + SScheduler.getFullJobName(trigger) + " se disparara en : " + d);

        }

          // Runs only after scheduleJob succeeds, so a Quartz failure leaves the timer's
          // availability flag as it was.
          updateTempState(triggername,triggergroup,"FALSE",isu);
          List triggers=obtenerTemporizadoresAsignadosATrabajo(jobname,jobgroup);
          if(triggers!=null){
            mensaje( "Numero de triggers asignados a trabajo : " + triggers.size()  );
            // The count is read from Quartz after scheduling and so includes the new trigger. A
            // size of 1 means this is the job's first trigger, and the job row gets state 1 with
            // this trigger's name and group. When the job already had triggers, its row is not
            // updated.
            if(triggers.size()<=1){
              updateJobState(jobname,jobgroup,triggername,triggergroup,1,System.currentTimeMillis(), isu );
            }
          }else{
            mensaje( "No hay triggers asignados a trabajo" );
          }
      }else{
        error("ERROR en planificar proceso: hay procesos de los que depende que no estan planificados");
        ie= generaError("ERADM0238", (jobgroup+"."+jobname), isu);
        return generaInfoProceso(ip,isu,ie);
      }
    }
    catch (SchedulerException e) {
       error(e, "ERROR en planificar proceso: " + e.getMessage());
       ie = generaError("ARADM0007", (triggergroup + "." + triggername), isu);
       ie = nuevoError("ARADM0007", e.getMessage(), ie);
     }
     catch (IllegalArgumentException e) {
       error(e, "ERROR en schedule: La fecha de inicio no puede ser posterior a la fecha de fin");
       ie = generaError("ARADM0008", (triggergroup + "." + triggername), isu);
       ie = nuevoError("ARADM0008", e.getMessage(), ie);
     }
     catch(Exception e){
       error(e, "ERROR al planificar el trabajo : " + e.getMessage());
       ie = generaError("ERADM0176", isu);
       ie = nuevoError("ERADM0176", e.getMessage(), ie);
     }
     return generaInfoProceso(ip,isu,ie);
     }


  /**
   * A null name or group returns false without asking Quartz. Lookup errors are logged and also
   * give false, so false does not distinguish "not scheduled" from "could not check".
   */
  public boolean estaTempPlanificado(String triggername, String triggergroup)throws  Exception{
     boolean bEstaTempPlanificado=false;
       try {
     	Trigger trigger=null;
     	if (triggername!=null && triggergroup!=null) {
     		trigger=SScheduler.getTrigger(getScheduler(),triggername,triggergroup);
     		bEstaTempPlanificado=trigger!=null;
     	}

       }
       catch (Exception e) {
         error(e, "ERROR en estaTempPlanificado");
       }
       return bEstaTempPlanificado;
  }


  /**
   * Takes an Object. Anything that is not a Trigger, including null, is passed over without error.
   * Unlike most methods here, a scheduler failure is logged and rethrown.
   */
  public void scheduleQuartz(Object tr) throws Exception {

    try {
      if(tr instanceof Trigger){
        Trigger trigger = (Trigger)tr;
        if (null != trigger){

          Date d = getScheduler().scheduleJob(trigger);

          mensaje( "Trabajo " + SScheduler.getFullJobName(trigger) + " replanificado para empezar a las:" + d);
        }
      }

    }
    catch (Exception e) {
      error(e, "ERROR en schedule(trigger)");
      throw e;
    }

  }

  /**
   * Runs a job immediately unless its state is 1 or 2, which the log message describes as already
   * running or scheduled. A missing job or an unreadable state gives ERADM0224. The trigger count
   * is read from Quartz after dispararTrabajo has added its one-shot trigger. When it is at most
   * one, the job row gets state 1 with no trigger name or group.
   */
  public InfoProceso ejecutarProceso(InterfaceInfoProceso ip, InterfaceSesionUsuario isu)  throws Exception {
    Map datos=(Map) ip.getDatos(0);
    InfoError ie=null;
    try
    {
      String jobname = (String) datos.get("CAM_PRA_JOB_NOM");
      String jobgroup = (String) datos.get("CAM_PRA_JOB_GRP");
      int estado;
      try{
         estado= obtenerEstadoTrabajo(jobname,jobgroup);
      }catch(Exception e){
        error("ERROR en ejecutar trabajo: el trabajo no existe ");
        ie =  generaError("ERADM0224", isu);
        return generaInfoProceso(ip,isu,ie);
      }
      if ((estado==2)||(estado==1)){
        error("ERROR en ejecutar trabajo: el trabajo ya se esta ejecutando o está planificado ");
        ie = generaError("ARADM0009", isu);
        return generaInfoProceso(ip,isu,ie);
      }
      dispararTrabajo(jobname,jobgroup);
      List triggers=obtenerTemporizadoresAsignadosATrabajo(jobname,jobgroup);
      if((triggers!=null) && (triggers.size()<=1)){
          updateJobState(jobname,jobgroup,null,null,1,System.currentTimeMillis(), isu);
      }
    }
    catch (SchedulerException e) {
      error(e, "ERROR en ejecutar proceso: " + e.getMessage());
      ie = generaError("ERADM0224", isu);
      ie = nuevoError("ERADM0224", e.getMessage(), ie);
      return generaInfoProceso(ip,isu,ie);
     }
    catch(Exception e){
      error(e, "ERROR al ejecutar el trabajo");
      ie = generaError("ERADM0224", isu);
      return generaInfoProceso(ip,isu,ie);
    }
     return generaInfoProceso(ip,isu,ie);
    }

   /**
    * Overload that takes "group.name" in CAM_PRA_TMP_NOM. Unlike schedule, it has no fallback to
    * CAM_PRA_TMP_GRP, so a name without a dot is looked up with a null group.
    */
   public InterfaceInfoProceso unschedule(InterfaceInfoProceso ip,InterfaceSesionUsuario isu)throws Exception {
     Map params=(Map) ip.getDatos(0);
      String nombreCompleto=(String)params.get("CAM_PRA_TMP_NOM");
      String[] nombres=splitString(nombreCompleto);
      String triggername=nombres[0];
      String triggergroup=nombres[1];
      return unschedule(triggername,triggergroup,isu);
    }

   /**
    * A job's last trigger (count of at most one) can be removed only while every dependent is at
    * state 0; otherwise ERADM0239. This mirrors estanPadresPlanificados. After a clean Quartz
    * removal, the timer becomes available again (TRUE). For a last trigger, the job row also gets
    * state 0 with null trigger fields. A trigger not found in Quartz leaves ip null, so an empty
    * result with no error comes back.
    */
   public InterfaceInfoProceso unschedule(String triggername,String triggergroup, InterfaceSesionUsuario isu)throws Exception {
     InfoError ie=null;
     InterfaceInfoProceso ip=null;
     boolean bEsUltimoTriggerJob=false;

     try{
       Trigger t=SScheduler.getTrigger(getScheduler(), triggername, triggergroup);
       if (t!=null){
        String jobname=t.getJobKey().getName();
        String jobgroup=t.getJobKey().getGroup();
        List triggers=obtenerTemporizadoresAsignadosATrabajo(jobname,jobgroup);
        bEsUltimoTriggerJob=triggers.size()<=1;
        if(bEsUltimoTriggerJob && !estanHijosNoPlanificados(jobname,jobgroup)){
          error("ERROR al desplanificar proceso: hay procesos dependientes que estan planificados");
          ie = generaError("ERADM0239", (jobgroup + "." + jobname), isu);
          // ip is still null at this point, so generaInfoProceso builds a new InfoProceso from the
          // session to carry the error.
          return generaInfoProceso(ip,isu,ie);
        }

        ip=unscheduleQuartz(triggername,triggergroup,isu);
        // ip is the object unscheduleQuartz returned. It is always non-null, because
        // generaInfoProceso creates one when needed.
        if (ip.getMapaMsgErrores().isEmpty()){
          updateTempState(triggername,triggergroup,"TRUE",isu);
          if(bEsUltimoTriggerJob)
            updateJobState(jobname,jobgroup,null,null,0,System.currentTimeMillis(), isu);
          mensaje(triggergroup + "." + triggername + " DESPLANIFICADO.");
      	 }
       }
     }catch (SchedulerException e) {
       error(e, "ERROR AL DESPLANIFICAR EL TRABAJO DESDE QUARTZ");
       ie =generaError("ERADM0178", isu);

     }catch(Exception e){
       error(e, "ERROR AL DESPLANIFICAR EL TRABAJO");
       ie =generaError("ERADM0178", isu);
     }

     return generaInfoProceso(ip,isu,ie);

   }

/**
 *Metodo que desplanifica el trabajo sin actualizar las tablas de CAM
 */

   public InterfaceInfoProceso unscheduleQuartz(String triggername,String triggergroup, InterfaceSesionUsuario isu)throws Exception {
   	// The result is a new object, not the caller's request, which is why callers inspect its error
   	// map and copy it into their own reply. When the trigger does not exist, no removal is
   	// attempted and the result carries no error. Any failure gives ERADM0178.
   	InfoError ie=null;
   	InfoProceso ip=null;
    try{
     Trigger t=SScheduler.getTrigger(getScheduler(), triggername, triggergroup);
     if (t!=null){
       String jobname=t.getJobKey().getName();
       String jobgroup=t.getJobKey().getGroup();
       ip=new InfoProceso(jobgroup, jobname, null, null, null);
  		 getScheduler().unscheduleJob(TriggerKey.triggerKey(triggername,triggergroup));

      mensaje(triggergroup + "." + triggername + " DESPLANIFICADO EN QUARTZ.");
    }

   }catch(Exception e){
     error(e, "ERROR AL DESPLANIFICAR EL TRABAJO DE QUARTZ: "+ e.getMessage());
     ie =generaError("ERADM0178", isu);
   }
   return generaInfoProceso(ip,isu, ie);
  }


/**
 * obtenerEstadoTrabajo
 * Obtiene el estado de un trabajo a partir de su nombre y grupo
 * @param jobname nombre del trabajo
 * @param jobgroup grupo del trabajo
 * @return devuelve un entero asociado al estado del trabajo
 * @throws SQLException si se produce un error devuelve una excepcion SQLException
 */

  public int obtenerEstadoTrabajo(String jobname,String jobgroup) throws Exception   {
    // Each filter value is a ready-made comparison fragment. Example: jobname O'BRIEN becomes " =
    // 'O''BRIEN'". A null list, an empty list, and a missing or non-numeric state all end in the
    // same SQLException from the catch block, so callers cannot tell these cases apart.
    try{
    	BatchDAO objAccesoDatos= new BatchDAO();
    	HashMap filtro=new HashMap();
    	filtro.put("CAM_PRA_JOB_NOM"," = "+ "'"+escapaSql(jobname)+"'");
    	filtro.put("CAM_PRA_JOB_GRP"," = "+ "'"+escapaSql(jobgroup)+"'");
    	List jobs=objAccesoDatos.getInfoJobs(filtro);

    	if (jobs==null){
    	  error("ERROR  el trabajo no existe ");

    	  throw new SQLException("Se ha producido una excepción: SQLException en EJBProcesosAutomaticosEJB.obtenerEstadoTrabajo");
    	}
    	Map job=(Map)jobs.get(0);
       	// Only the first matching row is read. Its state is stored as a string, e.g. "2", and
       	// parsed to the int 2.
       	int estado= new Integer((String)job.get("CAM_PRA_JOB_EST")).intValue();
       	return estado;
    }catch(Exception e){
    	error("ERROR AL OBTENER LOS DATOS DE LOS TRABAJOS");
    	throw new SQLException("Se ha producido una excepción: SQLException en EJBProcesosAutomaticosEJB.obtenerEstadoTrabajo");
    }
  }

    /**
     * Uses the same filter as obtenerEstadoTrabajo, but a null list gives null instead of an
     * exception. Other failures are logged and wrapped in SicasException.
     */
    public Map obtenerTrabajo(String jobname,String jobgroup) throws Exception   {
    try{
      BatchDAO objAccesoDatos= new BatchDAO();
      HashMap filtro=new HashMap();
      filtro.put("CAM_PRA_JOB_NOM"," = "+ "'"+escapaSql(jobname)+"'");
      filtro.put("CAM_PRA_JOB_GRP"," = "+ "'"+escapaSql(jobgroup)+"'");
      List jobs=objAccesoDatos.getInfoJobs(filtro);

      if (jobs==null){
        return null;
      }
      Map job=(Map)jobs.get(0);
      return job;
    }catch(Exception e){
    	error("ERROR AL OBTENER LOS DATOS DE LOS TRABAJOS");
    	throw new SicasException("Se ha producido una excepción en EJBProcesosAutomaticosEJB.obtenerTrabajo",e);
    }
  }


  /**
   * getJobsList(null) is called without a filter. Failures are wrapped in SicasException.
   */
  public List obtenerTrabajos() throws Exception   {
    try{
      BatchDAO objAccesoDatos= new BatchDAO();
      List jobs=objAccesoDatos.getJobsList(null);
      return jobs;
    }catch(Exception e){
      error("ERROR AL OBTENER LOS DATOS DE LOS TRABAJOS");
      throw new SicasException("Se ha producido una excepción en EJBProcesosAutomaticosEJB.obtenerTrabajos",e);
    }
  }


  /**
   * Método que obtiene una lista de mapas con los datos de los Trabajos
   * a partir de un mapa con filtros para los campos.
   * @param infoProceso el primer elemento de sus datos, si existe, es el mapa de filtros
   * @param isu sesión de usuario
   * @return InfoProceso cuyos datos se sustituyen por la lista obtenida, o con el error producido
   */
  public InterfaceInfoProceso obtenerInfoTrabajos(InterfaceInfoProceso infoProceso, InterfaceSesionUsuario isu) throws Exception   {
    // The first data element must be a HashMap. Any other Map type throws ClassCastException,
    // which the catch turns into ERADM0171. The results replace the request's data list in place.
    HashMap filtro;
    try{
      if(infoProceso.getDatos().size()>0){
        filtro = (HashMap)infoProceso.getDatos(0);
      }else{
        filtro = null;
      }
      BatchDAO objAccesoDatos= new BatchDAO();
      List resultado=objAccesoDatos.getInfoJobs(filtro);
      infoProceso.getDatos().clear();
      if (resultado!=null){
        infoProceso.getDatos().addAll(resultado);
      }
      return infoProceso;
    }catch(Exception e){
      error("ERROR AL OBTENER LOS DATOS DE LOS TRABAJOS");
      return generaInfoProceso(infoProceso,isu,generaError("ERADM0171", isu));
     }
  }

  /**
   * Delegates to the DAO with the dependent job's name and group; no filter or quoting is applied
   * here.
   */
  public Map obtenerTrabDisp(String depjobname,String depjobgroup) throws Exception   {
      BatchDAO objAccesoDatos= new BatchDAO();
      return objAccesoDatos.getTrabajosDisponibles(depjobname,depjobgroup);
  }

    /**
     * Delegates to the DAO, passing the job's last-execution time along with its name and group.
     */
    public List obtenerGrupoPadresActuales(String depjobname,String depjobgroup,long tiempoUltimaEjecucionJob) throws Exception   {
        BatchDAO objAccesoDatos= new BatchDAO();
        return objAccesoDatos.getDependenciasActuales(depjobname,depjobgroup,tiempoUltimaEjecucionJob);
    }

  /**
   * The given job is matched in the dependent columns (CAM_PRA_D_JOB_*). The rows are those where
   * it is the dependent, and estanPadresPlanificados reads each parent from CAM_PRA_JOB_NOM and
   * CAM_PRA_JOB_GRP. Values are quoted through escapaSql.
   */
  public List obtenerPadres(String depjobname,String depjobgroup) throws Exception   {

    List lPadres=null;
    BatchDAO objAccesoDatos= new BatchDAO();
    Map filtro=new HashMap();
    filtro.put("CAM_PRA_D_JOB_NOM"," = "+ "'"+escapaSql(depjobname)+"'");
    filtro.put("CAM_PRA_D_JOB_GRP"," = "+ "'"+escapaSql(depjobgroup)+"'");
    lPadres=objAccesoDatos.getDependenciasJobs(filtro);

    return lPadres;
  }

  /**
   * Every parent must have a nonzero state. A null or empty parent list passes. Example: parents
   * at states 1 and 0 stop the loop at the second one and return false. Any exception, such as a
   * parent whose state cannot be read, also returns false.
   */
  private boolean estanPadresPlanificados(String jobname,String jobgroup){
    boolean bEstanAllPadresPlanificados=true;
    try{
      List padres=obtenerPadres(jobname,jobgroup);
        if (padres!=null){

          Iterator it=padres.iterator();
          while (it.hasNext() && bEstanAllPadresPlanificados){
            Map padre=(Map) it.next();
            int estado;
            estado=obtenerEstadoTrabajo((String)padre.get("CAM_PRA_JOB_NOM"),(String)padre.get("CAM_PRA_JOB_GRP"));
            bEstanAllPadresPlanificados=(estado!=0);
            if (!bEstanAllPadresPlanificados){
              break;
            }
          }
        }
     } catch (Exception e){
       error(e);
       bEstanAllPadresPlanificados=false;
     }
    return bEstanAllPadresPlanificados;
  }

  /**
   * Every dependent must be at state 0. A null or empty list passes. Any exception, such as a
   * non-numeric state, returns false, which makes unschedule refuse to remove the job's last
   * trigger.
   */
  private boolean estanHijosNoPlanificados(String jobname,String jobgroup){
    boolean bEstanAllHijosNoPlanificados=true;
    try{
      List hijos=obtenerEstadosDependientes(jobname,jobgroup);
        if (hijos!=null){
          Iterator it=hijos.iterator();
          while (it.hasNext() && bEstanAllHijosNoPlanificados){
            Map hijo=(Map) it.next();
            int estado;
            estado=new Integer((String)hijo.get("CAM_PRA_JOB_EST")).intValue();
            bEstanAllHijosNoPlanificados=(estado==0);
            if (!bEstanAllHijosNoPlanificados){
              break;
            }
          }
        }
      }
      catch (Exception e){
       error(e, "ERROR en estanHijosNoPlanificados");
       bEstanAllHijosNoPlanificados=false;
     }
    return bEstanAllHijosNoPlanificados;
  }
  /**
   * Filters on the given job in the CAM_PRA_JOB_* columns, the reverse of obtenerPadres, and only
   * on rows whose state matches 5. Each row is replaced in place by a map that carries the
   * dependent's name and group under the job keys, together with its timer name and group.
   */
  public List obtenerDependientesReplanificados(String jobname,String jobgroup) throws Exception   {
       List lHijos=null;
       BatchDAO objAccesoDatos= new BatchDAO();
       Map filtro=new HashMap();
       filtro.put("CAM_PRA_JOB_NOM"," = "+ "'"+escapaSql(jobname)+"'");
       filtro.put("CAM_PRA_JOB_GRP"," = "+ "'"+escapaSql(jobgroup)+"'");
       filtro.put("CAM_PRA_JOB_EST"," = 5");
       lHijos=objAccesoDatos.getEstadosDependenciasJobs(filtro);
       if (lHijos!=null){
         ListIterator it=lHijos.listIterator();
         while (it.hasNext()){
           HashMap job=(HashMap)it.next();
           HashMap newjob=new HashMap();
           newjob.put("CAM_PRA_JOB_NOM",job.get("CAM_PRA_D_JOB_NOM"));
           newjob.put("CAM_PRA_JOB_GRP",job.get("CAM_PRA_D_JOB_GRP"));
           newjob.put("CAM_PRA_TMP_NOM",job.get("CAM_PRA_TMP_NOM"));
           newjob.put("CAM_PRA_TMP_GRP",job.get("CAM_PRA_TMP_GRP"));
           // ListIterator.set swaps the current element, so the returned list is the DAO's own
           // list holding the remapped maps.
           it.set(newjob);
         }
       }
       return lHijos;
     }


/**
 * Uses the same remapping as obtenerDependientesReplanificados but without the state filter. Each
 * new map keeps the state string, which estanHijosNoPlanificados parses.
 */
public List obtenerEstadosDependientes(String jobname,String jobgroup) throws Exception   {
       List lHijos=null;
       BatchDAO objAccesoDatos= new BatchDAO();
       Map filtro=new HashMap();
       filtro.put("CAM_PRA_JOB_NOM"," = "+ "'"+escapaSql(jobname)+"'");
       filtro.put("CAM_PRA_JOB_GRP"," = "+ "'"+escapaSql(jobgroup)+"'");
       lHijos=objAccesoDatos.getEstadosDependenciasJobs(filtro);
       if (lHijos!=null){
         ListIterator it=lHijos.listIterator();
         while (it.hasNext()){
           HashMap job=(HashMap)it.next();
           HashMap newjob=new HashMap();
           newjob.put("CAM_PRA_JOB_NOM",job.get("CAM_PRA_D_JOB_NOM"));
           newjob.put("CAM_PRA_JOB_GRP",job.get("CAM_PRA_D_JOB_GRP"));
           newjob.put("CAM_PRA_JOB_EST",job.get("CAM_PRA_JOB_EST"));
           it.set(newjob);
         }
       }
       return lHijos;
     }

  /**
   * Delegates to the DAO, passing the job's last-execution time along with its name and group.
   */
  public List obtenerEstadosAnteriores(String jobname,String jobgroup,long tiempoUltimaEjecucionJob) throws Exception   {
        BatchDAO objAccesoDatos= new BatchDAO();
        return objAccesoDatos.getEstadosAnteriores(jobname,jobgroup,tiempoUltimaEjecucionJob);
  }

  /**
   * Método que obtiene una lista de mapas con todos los datos de los Temporizadores
   * a partir de un mapa con filtros para los campos.
   * @param iip el primer elemento de sus datos, si existe, es el mapa de filtros
   * @param isu sesión de usuario
   * @return InfoProceso cuyos datos se sustituyen por la lista obtenida, o con el error producido
   */


 public InterfaceInfoProceso obtenerListaTemporizadores(InterfaceInfoProceso iip, InterfaceSesionUsuario isu)throws Exception {
        // Unlike obtenerInfoTrabajos, this checks for a null data list before reading it. Results
        // replace the request's data in place, and failures give ERADM0222.
        HashMap filtro;
        try{
          if(iip.getDatos()!=null && iip.getDatos().size()>0){
            filtro = (HashMap)iip.getDatos(0);
          }else{
            filtro = null;
          }
          BatchDAO objAccesoDatos= new BatchDAO();
          List resultado=objAccesoDatos.getInfoTemporizadores(filtro);
          iip.getDatos().clear();
          if(resultado!=null){
            iip.getDatos().addAll(resultado);
          }
          return iip;
        }catch(Exception e){
          error(e, "ERROR AL OBTENER LOS DATOS DE LOS TEMPORIZADORES");
          return generaInfoProceso(iip,isu,generaError("ERADM0222", isu));
         }
  }



  /**
   * Returns the stored rows for one timer; name and group are quoted through escapaSql.
   */
  public List obtenerTemporizador(String triggername, String triggergroup) throws Exception   {
    BatchDAO objAccesoDatos= new BatchDAO();
    List temporizadores = null;
    Map filtro= new HashMap();
    filtro.put("CAM_PRA_TMP_NOM"," = "+ "'"+escapaSql(triggername)+"'");
    filtro.put("CAM_PRA_TMP_GRP"," = "+ "'"+escapaSql(triggergroup)+"'");
    temporizadores=objAccesoDatos.getInfoTemporizadores(filtro);
    return temporizadores;
  }


  /**
   * Available means CAM_PRA_TMP_DIS is TRUE, and only DEFAULT-group timers are listed. Timers
   * created with a null group were stored as DEFAULT and so appear here.
   */
  public List obtenerTemporizadoresDisponibles() throws Exception  {
    BatchDAO objAccesoDatos= new BatchDAO();
    Map filtro= new HashMap();
    List temporizadores = null;
    filtro.put("CAM_PRA_TMP_DIS"," = "+ "'TRUE' ");
    filtro.put("CAM_PRA_TMP_GRP"," = "+ "'DEFAULT' ");
    temporizadores=objAccesoDatos.getTemporizadores(filtro);
    return temporizadores;

  }

    /**
     * The complement of obtenerTemporizadoresDisponibles within DEFAULT. It uses
     * getInfoTemporizadores rather than getTemporizadores.
     */
    public List obtenerTemporizadoresNoDisponibles() throws Exception   {
        BatchDAO objAccesoDatos= new BatchDAO();
        Map filtro= new HashMap();
        List temporizadores = null;
        filtro.put("CAM_PRA_TMP_DIS"," = "+ "'FALSE' ");
        filtro.put("CAM_PRA_TMP_GRP"," = "+ "'DEFAULT' ");
        temporizadores=objAccesoDatos.getInfoTemporizadores(filtro);
        return temporizadores;

    }

 /**
  * Built from Quartz, not from the tables. Its size is the trigger count that schedule, unschedule
  * and ejecutarProceso compare with one. A null name or group gives an empty list, never null.
  * One-shot MANUAL_TRIGGER triggers are included while they exist.
  */
 public List obtenerTemporizadoresAsignadosATrabajo(String jobname, String jobgroup) throws Exception {
   List lTemporizadores=new ArrayList();

   if ((jobname==null)||(jobgroup==null)){
     return lTemporizadores;
   }
   List<? extends Trigger> triggers=null;
   triggers=getScheduler().getTriggersOfJob(JobKey.jobKey(jobname,jobgroup));
   if(null!=triggers){
     for(int i=0;i<triggers.size();i++){
       lTemporizadores.add(SScheduler.getFullName(triggers.get(i)));
     }
   }

   return lTemporizadores;
 }


     /**
      * Same as obtenerTemporizadoresAsignadosATrabajo, but keeps only triggers in group DEFAULT.
      * That excludes the MANUAL_TRIGGER one-shots created by dispararTrabajo.
      */
     public List obtenerTemporizadoresAsignadosATrabajoMostrados(String jobname, String jobgroup) throws Exception {
       List lTemporizadores=new ArrayList();

       if ((jobname==null)||(jobgroup==null)){
         return lTemporizadores;
       }
       List<? extends Trigger> triggers=null;
       triggers=getScheduler().getTriggersOfJob(JobKey.jobKey(jobname,jobgroup));
       if(null!=triggers){
         for(int i=0;i<triggers.size();i++){
           if(triggers.get(i).getKey().getGroup().equals("DEFAULT")){
            lTemporizadores.add(SScheduler.getFullName(triggers.get(i)));
           }
         }
       }

       return lTemporizadores;
     }


  /**
   * Returns the job's CAM_PRA_JOB_MIS value from the first matching row, or null when the DAO
   * returns a null list. Failures are wrapped in SicasException.
   */
  public String obtenerMensajeriaTrabajo(String jobname,String jobgroup)throws Exception   {
    String miss = null;
    try{
    	BatchDAO objAccesoDatos= new BatchDAO();
    	HashMap filtro=new HashMap();
    	filtro.put("CAM_PRA_JOB_NOM"," = "+ "'"+escapaSql(jobname)+"'");
    	filtro.put("CAM_PRA_JOB_GRP"," = "+ "'"+escapaSql(jobgroup)+"'");
    	List jobs=objAccesoDatos.getMissJobs(filtro);

    	if (jobs!=null){
         Map job=(Map)jobs.get(0);
        miss = (String)job.get("CAM_PRA_JOB_MIS");
      }
       return miss;
    }catch(Exception e){
    	error("ERROR AL OBTENER LA MISSATGERIA DE LOS TRABAJOS");
    	throw new SicasException("Se ha producido una excepción en EJBProcesosAutomaticosEJB.obtenerMensajeriaTrabajo ",e);
    }
  }

  /**
   * The DAO call receives the map without the session. A false result or DatosException gives
   * ERADM0109. The outer catch covers everything else, such as a data element that is not a Map.
   */
  public InfoProceso modificarMensajeriaTrabajo(InterfaceInfoProceso ip,InterfaceSesionUsuario isu) throws Exception  {
    try{
      BatchDAO objAccesoDatos= new BatchDAO();
  		Map datos=(Map) ip.getDatos(0);
  		InfoError ie=null;
  		try{
  			boolean modificar=objAccesoDatos.modificaMissTrabajo(datos);
  			if (!modificar){
  				error("ERROR EN MODIFICAR EL TIPO DE MENSAJERIA PARA EL TRABAJO");
  				ie = generaError("ERADM0109", isu);
  			}
  		}catch(DatosException e){
  			 error("ERROR AL MODIFICAR EL TIPO DE MENSAJERIA PARA EL TRABAJO");
  			 ie = generaError("ERADM0109", isu);
  			 return generaInfoProceso(ip, isu, ie);
  		}
       return generaInfoProceso(ip,isu,ie);
      }catch(Exception e){
      error("ERROR modificarMensajeriaTrabajo() EJB DE PROCESOS AUTOMATICOS");

      return generaInfoProceso(ip,isu,generaError("ERADM0109",isu));
    }
  }
  /**
   * Follows the same pattern as obtenerListaTemporizadores: the first data element is an optional
   * HashMap filter, and results replace the request data. Failures give ERADM0181.
   */
  public InterfaceInfoProceso obtenerHistorico(InterfaceInfoProceso infoProceso, InterfaceSesionUsuario isu)throws Exception {
    HashMap filtro;
    try{
      if(infoProceso.getDatos()!=null && infoProceso.getDatos().size()>0){
        filtro = (HashMap)infoProceso.getDatos(0);
      }else{
        filtro = null;
      }
      BatchDAO objAccesoDatos= new BatchDAO();
      List resultado=objAccesoDatos.getHistoricosJobs(filtro);
      infoProceso.getDatos().clear();
      if(resultado!=null){
        infoProceso.getDatos().addAll(resultado);
      }
      return infoProceso;
    }catch(Exception e){
      error(e, "ERROR AL OBTENER LOS DATOS DEL HISTORICO");
      return generaInfoProceso(infoProceso,isu,generaError("ERADM0181", isu));
     }
  }

  /**
   * Takes the newest history entry whose state is 3 or 4. Failures are logged and swallowed, so
   * null means either no such entry or an error.
   */
  public Map obtenerUltimaEjecucionJobHistorico(String jobname, String jobgroup) throws Exception {
    Map resultado=null;
    try{
      HashMap filtro=new HashMap();
      filtro.put("CAM_PRA_JOB_NOM"," = "+ "'"+escapaSql(jobname)+"'");
      filtro.put("CAM_PRA_JOB_GRP"," = "+ "'"+escapaSql(jobgroup)+"'");
	  filtro.put("CAM_PRA_JOB_EST"," IN (3,4)");
      BatchDAO objAccesoDatos= new BatchDAO();
      resultado=objAccesoDatos.getUltimaEntradaHistorico(filtro);
    }catch(Exception e){
      error(e,"ERROR AL obtenerUltimaEjecucionJobHistorico" );
    }
    return resultado;
  }


  /**
   * With no data, the DAO is called with a null filter. On success the request's data list is
   * emptied. A false result or any exception gives ERADM0236.
   */
  public InterfaceInfoProceso borrarHistoricos(InterfaceInfoProceso infoProceso, InterfaceSesionUsuario isu)throws Exception {
    HashMap datos=null;
    boolean resultado=false;
    try{
      if(infoProceso.getDatos()!=null && infoProceso.getDatos().size()>0){
        datos = (HashMap)infoProceso.getDatos(0);
      }
      BatchDAO objAccesoDatos= new BatchDAO();
      if(datos!=null){
        resultado=objAccesoDatos.borrarHistoricosTrabajos(datos,isu);
      }else{
          resultado=objAccesoDatos.borrarHistoricosTrabajos(null,isu);
      }
      if(!resultado){
          error("ERROR AL BORRAR LOS DATOS DEL HISTORICO");
          return generaInfoProceso(infoProceso,isu,generaError("ERADM0236", isu));
      }
      infoProceso.getDatos().clear();
      return infoProceso;
    }catch(Exception e){
      	error(e,"ERROR AL BORRAR LOS DATOS DEL HISTORICO");
      	return generaInfoProceso(infoProceso,isu,generaError("ERADM0236", isu));
     }
  }


     /**
      * Método utilizado para actualizar el estado, datos del trigger y tiempo de ultima actualizacion de un JOB.
      */

  public void updateJobState(String jobname, String jobgroup, String triggername,String triggergroup,  int estado, long tiempo, InterfaceSesionUsuario isu )     throws Exception{
    // estado and tiempo are stored as Longs. Trigger name and group may be null, as unschedule and
    // ejecutarProceso pass them. Callers use state 1 when a job gets its first trigger or is
    // fired, and 0 after its last trigger is removed.
    BatchDAO objAccesoDatos = new BatchDAO();
    Map datos=new HashMap();

    datos.put("CAM_PRA_JOB_NOM",jobname);
    datos.put("CAM_PRA_JOB_GRP",jobgroup);
    datos.put("CAM_PRA_JOB_EST", new Long(estado));
    datos.put("CAM_PRA_TMP_NOM",triggername);
    datos.put("CAM_PRA_TMP_GRP",triggergroup);
    datos.put("CAM_PRA_TIN_ACT",new Long(tiempo));
    objAccesoDatos.modificaJob(datos,isu);
   }


  public void updateTempState(String triggername, String triggergroup , String estado, InterfaceSesionUsuario isu)
   throws Exception
   {
     // CAM_PRA_TMP_DIS is stored as the given string; the callers in this class pass "TRUE" or
     // "FALSE".
     BatchDAO objAccesoDatos = new BatchDAO();
     Map datos=new HashMap();
     datos.put("CAM_PRA_TMP_NOM",triggername);
     datos.put("CAM_PRA_TMP_GRP",triggergroup);
     datos.put("CAM_PRA_TMP_DIS",estado);
     objAccesoDatos.modificaDisponible(datos,isu);
    }


  /*Para makeTrigger(triggername, triggergroup)
      Obtenemos los datos del temporizador a traves del DAO y construimos el trigger

      */
    private Trigger makeTrigger(String jobname, String jobgroup, String triggername, String triggergroup)throws Exception {
        // A null list from the DAO makes get(0) throw before the try block, and schedule then maps
        // that to ERADM0176. The stored type decides the parser: "Simple" in any case gives
        // TemporizacionSimple, anything else is parsed as a cron expression. Both are then handed
        // to the six-argument overload, which returns null for types other than Simple and Cron.
        BatchDAO objAccesoDatos= new BatchDAO();
        Map filtro=new HashMap();
        List ltemporizadores=null;
        Map temporizador=null;
        filtro.put("CAM_PRA_TMP_NOM"," = "+ "'"+escapaSql(triggername)+"'");
        filtro.put("CAM_PRA_TMP_GRP"," = "+ "'"+escapaSql(triggergroup)+"'");
        ltemporizadores=objAccesoDatos.getInfoTemporizadores(filtro);
        temporizador=(Map) ltemporizadores.get(0);
        Trigger trigger=null;
      try{
        // Covers a list whose first element is null. The empty Exception is logged and rethrown.
        if (temporizador==null){
          error("ERROR trigger nulo");
          throw new Exception();
        }
        String tipo = (String)temporizador.get("CAM_PRA_TMP_TYP");
        String exprTemp = (String)temporizador.get("CAM_PRA_TMP_TEM");
        Temporizacion t;
        if(tipo.equalsIgnoreCase("Simple")){
          t= new TemporizacionSimple(exprTemp);
        }else{
          t= new TemporizacionCron(exprTemp);
        }
        trigger=makeTrigger(jobname, jobgroup, triggername, triggergroup, tipo,t);
        return trigger;
      }catch(Exception e){
        error(e,"ERROR en makeTrigger");
        throw e;
      }

      }



    private Trigger makeTrigger(String jobname,String jobgroup,String triggername, String triggergroup,
                                            String triggertype, Temporizacion triggertemp)throws Exception
  {
      // Simple types cast the timing object to TemporizacionSimple, so passing a cron timing
      // throws ClassCastException. A repeat count of -1 means repeat indefinitely in Quartz. A
      // null count or interval throws NullPointerException when unboxed. Quartz rejects an end
      // before the start with IllegalArgumentException, which schedule reports as ARADM0008. Cron
      // types use only the expression string. Any other type returns null.
      Trigger trigger=null;
      try {
          // Check the type of trigger to add
          if(triggertype.equalsIgnoreCase("Simple")){
            // store the trigger settings into local variables

            Date start = ((TemporizacionSimple)triggertemp).getFechaInicio();  //tipo Date
            Date end = ((TemporizacionSimple)triggertemp).getFechaFin();        //tipo Date
            Integer repcount = ((TemporizacionSimple)triggertemp).getRepeticiones();        //Entero. Puede ser -1(infinito), 0 y Entero positivo
            Long repinterval = ((TemporizacionSimple)triggertemp).getIntervalo(); //Tipo Long
            mensaje("start: " + start + " end: " + end +
                    " repcount: " + repcount + " repinterval: " + repinterval);


      // create a new custom Simple Trigger

                  trigger = new SimpleTriggerImpl(triggername, triggergroup, jobname, jobgroup,
                         start, end, repcount.intValue(), repinterval.longValue());
             }
                 else if(triggertype.equalsIgnoreCase("Cron")){
                   trigger=new CronTriggerImpl (triggername, triggergroup,jobname,jobgroup, triggertemp.getExprTemp());
                 }

            return  trigger;
     }
        catch (Exception e) {
          error(e, "ERROR en makeTrigger");
          throw e;
     }

   }

    /**
     * Método que a partir de un nombre de un objeto de quartz devuelve en un array de tipo String el nombre del objeto en la posición 0 y el grupo en la posición 1.
     * @param nombre String del nombre del objeto
     * @return Array de String rNombre[0] rNombre[1].
     */

    private String[] splitString(String nombre)  {
     // Splits at the first dot, with the text before it as the group. Example: "GRP.JOB.X" gives
     // group GRP and name "JOB.X". A null input throws NullPointerException, which is logged, and
     // null is returned instead of an array.
     String[] retorno=null;
     try{
     String rGrupo;
     String rNombre;
      int punto= nombre.indexOf(".");
      if(punto!=-1){
        rGrupo=nombre.substring(0,punto);
        rNombre=nombre.substring(punto+1);
      }else{
        rNombre=nombre;
        rGrupo=null;
      }
      retorno=new String[2];
      retorno[0]=rNombre;
      retorno[1]=rGrupo;
    }
    catch(Exception e)
    {
      error(e);
    }
    return retorno;
    }

    // Duplica las comillas simples para que el valor no rompa el literal SQL del filtro
    private String escapaSql(String valor) {
      // A null value stays null, and string concatenation then yields the fragment " = 'null'".
      return valor == null ? null : valor.replace("'", "''");
    }


    /**
      * Método que genera un objeto InfoError con el código de error indicado.
      *
      * @param codigo código del mensaje de error
      * @param isu sesión de usuario
      * @return InfoError con el mensaje de error
      */
     private InfoError generaError(String codigo, InterfaceSesionUsuario isu){

       // If building the error throws NullPointerException, the message is logged at debug level
       // and null or a partly built object is returned. generaInfoProceso treats null as no error.
       InfoError infoE = null;
       try {
         infoE = new InfoError(null);
         infoE.setInterfaceTV(isu);
         infoE.addError(codigo);
       }
      catch (NullPointerException ne) {
       Logger l = Logger.getLogger(this.getClass().getName());
       /*
        * Control de logs debug
        */
       if (l.isDebugEnabled()) {
         l.debug(EJBProcesosAutomaticosEJB.class.getName() + "| " + ne.getMessage());
       }
     }
     return infoE;
   }

  /**
   * The argument becomes the single message parameter, e.g. "GRP1.JOB_A" for ERADM0238 and
   * ERADM0239.
   */
  private InfoError generaError(String codigo, String argumento,InterfaceSesionUsuario isu) {

       InfoError infoE = null;
       List arg = new ArrayList();
       try {
         arg.add(argumento);
         infoE = new InfoError(null);
         infoE.setInterfaceTV(isu);
         infoE.addError(codigo,arg);
       }
      catch (NullPointerException ne
              ) {
       Logger l = Logger.getLogger(this.getClass().getName());
       /*
        * Control de logs debug
        */
       if (l.isDebugEnabled()) {
         l.debug(EJBProcesosAutomaticosEJB.class.getName() + "| " + ne.getMessage());
       }
     }
     return infoE;
   }


   /**
    * Adds a second entry under CAM_ERR with the same code and the exception message. A null ie
    * makes the call fail; that is logged and null is returned.
    */
   private InfoError nuevoError(String coderror, String descripcion, InfoError ie) {
     try
     {
    	 ie.addError("CAM_ERR", coderror, descripcion);
     }
     catch (Exception e)
     {
       error(e);
     }
     return ie;

   }

   /**
    * Función que se encarga de generar el objeto InfoProceso que debe ser devuelto
    * al cliente de los servicios.
    *
    * @param iip Objeto de tipo InfoProceso en el que se utilizará su lista de
    * registros
    * @param isu Sesión de usuario que será incluida en el objeto InfoProceso
    * @param ie Objeto de tipo InfoError con los errores que se han producido
    * @return El objeto InfoProceso con todos los datos incluidos
    */
   private InfoProceso generaInfoProceso(InterfaceInfoProceso iip,
                                         InterfaceSesionUsuario isu,
                                         InfoError ie) {

     // The request is cast to the InfoProceso class, so any other implementation throws
     // ClassCastException. A null request is replaced by a new InfoProceso built from the session.
     InfoProceso ip = (InfoProceso) iip;
     if (ip == null) {
         ip = new InfoProceso(isu);
     } else {
         ip.setInterfaceTV(isu);
     }

     if (ie != null) {
         // Replaces the request's error map. A null ie leaves any errors already present
         // untouched.
         ip.setMapaMsgErrores(ie);
     }

     return ip;
   }

   /**
    * Método encargado de mostrar mensajes informativos
    *
    * @param msg Mensaje
    */
   private void mensaje(String msg){
     // Informational messages go to Debug when it is enabled and also to the log4j logger once
     // setSessionContext has created it.
     if (Debug.isMensajeEnabled()) {
       Debug.mensaje(this, "EJBProcesosAutomaticosEJB: ", msg);
     }
     if (myLog != null) {
       myLog.info(msg);
     }
   }

   /**
    * Método encargado de mostrar mensajes con información de un Error
    * insesperado
    *
    * @param msg Mensaje
    */
   private void error(String msg) {
     // The error overloads log only through Debug, never through myLog.
     Debug.error(this, msg);
   }

   /**
    * Método encargado de mostrar mensajes con información de una
    * Excepción no controlada
    *
    * @param e Excepción
    */
   private void error(Exception e) {
     Debug.error(this, e);
   }

   /**
    * Método encargado de mostrar mensajes con información de una
    * Excepción no controlada
    *
    * @param e Excepción
    * @param msg Mensaje
    */
   private void error(Exception e, String msg) {
     Debug.error(this, e, msg);
   }

}
