/*
 * Declares the remote business interface of an EJB component; clients get it from the home
 * interface's create method and call these operations over RMI. Most operations pass an
 * InterfaceInfoProceso together with an InterfaceSesionUsuario and get back an InfoProceso or
 * InterfaceInfoProceso. The other operations identify a job or timer by a pair of name and group
 * strings. Because the interface extends EJBObject, each call is remote. Every method also
 * declares plain Exception, so callers must catch that general type.
 */
package net.zalritra.batch.EJBProcAutom;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBObject;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoError;
import net.obj.InfoProceso;

/* Interfaz de EJBProcesosAutomaticosBean el cual contiene los metodos 
*  remotos EJB. 
*/

public interface EJBProcesosAutomaticos extends EJBObject {

    /**
     * Both arguments are interface types, so the caller chooses the implementation. Over RMI each
     * argument must be serializable to reach the bean.
     */
    public InfoProceso altaTemp(InterfaceInfoProceso iip, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException;
    
    /* **************************************************************************************
     *     METODOS GENERALES
     ***************************************************************************************/
    
 public InfoProceso modificarTemp(InterfaceInfoProceso iip, InterfaceSesionUsuario sesionUsuario)throws Exception, RemoteException;
   
public InfoProceso borrarTemp(InterfaceInfoProceso infoProceso, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException; 

/**
 * Unlike borrarTemp, this takes the job name and group as plain strings and reports its outcome as
 * an InfoError rather than an InfoProceso.
 */
public InfoError borrarTempEnSicas(String nombreTrab, String grupoTrab, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException;
    
    public InfoProceso altaDep(InterfaceInfoProceso infoProceso, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException;
    
    /**
     * Needs only the name and group, with no user session, and answers with a boolean.
     */
    public boolean existeTemporizador(String nombreTemp , String grupoTemp) throws Exception, RemoteException;

    public InfoProceso quitarDep(InterfaceInfoProceso infoProceso, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException;
    
    public void dispararTrabajo(String nombreTrab , String grupoTrab ) throws Exception, RemoteException;
   
    public InfoProceso schedule(InterfaceInfoProceso infoProceso, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException;
    
    public boolean estaTempPlanificado(String nombre, String grupo) throws Exception, RemoteException;
    
    /**
     * The parameter is typed Object, so any argument compiles here and nothing checks its kind
     * before the call reaches the bean.
     */
    public void scheduleQuartz(Object proceso) throws Exception, RemoteException;
    
    public InfoProceso ejecutarProceso(InterfaceInfoProceso infoProceso, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException;
    
    public InterfaceInfoProceso unschedule(InterfaceInfoProceso  infoProceso, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException;
    
    /**
     * This overload identifies the target by name and group instead of a whole process object.
     * Like the other unschedule, it returns InterfaceInfoProceso.
     */
    public InterfaceInfoProceso unschedule(String nombre, String grupo, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException;
    
    public InterfaceInfoProceso unscheduleQuartz( String nombre, String grupo, InterfaceSesionUsuario sesionUsuario ) throws Exception, RemoteException;
    
    public int obtenerEstadoTrabajo(String nombreTrab, String grupoTrab) throws Exception, RemoteException;

    /**
     * The returned Map and List use raw types, so callers must cast whatever they read from them.
     */
    public Map obtenerTrabajo(String nombreTrab , String grupoTrab) throws Exception, RemoteException;

    public List obtenerTrabajos() throws Exception, RemoteException;

    /**
     * Declares only Exception, which still covers RemoteException because that is a subclass of
     * Exception.
     */
    public InterfaceInfoProceso obtenerInfoTrabajos(InterfaceInfoProceso iip, InterfaceSesionUsuario sesionUsuario) throws Exception;

    public Map obtenerTrabDisp(String nombre, String grupo) throws Exception, RemoteException;

    public List obtenerGrupoPadresActuales(String nombreTrab, String grupoTrab, long fechaInicioTrab) throws Exception, RemoteException;

    public List obtenerPadres(String nombre, String grupo) throws Exception, RemoteException;

    public List obtenerDependientesReplanificados(String nombre, String grupo) throws Exception, RemoteException;

    public List obtenerEstadosDependientes(String nombre, String grupo) throws Exception, RemoteException;

    public List obtenerEstadosAnteriores(String nombreTrab, String grupoTrab, long fechaInicioTrab) throws Exception, RemoteException;

    public  InterfaceInfoProceso obtenerListaTemporizadores(InterfaceInfoProceso infoProceso, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException;

    public List obtenerTemporizador(String nombreTrab , String grupoTemp) throws Exception, RemoteException;

    public List obtenerTemporizadoresDisponibles() throws Exception, RemoteException;

    public List obtenerTemporizadoresNoDisponibles() throws Exception, RemoteException;

    public List obtenerTemporizadoresAsignadosATrabajo(String nombreTrab , String grupoTrab) throws Exception, RemoteException;

    public List obtenerTemporizadoresAsignadosATrabajoMostrados(String nombreTrab , String grupoTrab) throws Exception, RemoteException;

    /**
     * Like obtenerInfoTrabajos, this declares only Exception, which also covers RemoteException.
     */
    public String obtenerMensajeriaTrabajo(String nombreTrab , String grupoTrab) throws Exception;

    public InfoProceso modificarMensajeriaTrabajo(InterfaceInfoProceso iip, InterfaceSesionUsuario sesionUsuario)
            throws Exception;

    public InterfaceInfoProceso obtenerHistorico(InterfaceInfoProceso iip, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException;

    public Map obtenerUltimaEjecucionJobHistorico(String nombreTrabajo, String grupoTrabajo) throws Exception, RemoteException;

	/**
	 * Takes the job's status and exception text as strings, an int exit code and a long time
	 * value, plus the session of the user making the change.
	 */
	public void updateJobState(String job, String group, String status, String exception, int exitCode, long time, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException;

	/**
	 * Carries only a status string, with no exit code or time, unlike updateJobState.
	 */
	public void updateTempState(String temp, String group, String status, InterfaceSesionUsuario sesionUsuario) throws Exception, RemoteException;
	
	/**
	 * Takes no arguments and returns a boolean.
	 */
	public boolean estaPlanificadorActivo() throws Exception,RemoteException;
	
	/**
	 * This and detenerPlanificador take no arguments and return nothing, so the caller sees
	 * failure only as an exception.
	 */
	public void activarPlanificador() throws Exception,RemoteException;
	
	public void detenerPlanificador() throws Exception,RemoteException;

	public InterfaceInfoProceso borrarHistoricos(InterfaceInfoProceso infoProceso, InterfaceSesionUsuario sesionUsuario)throws Exception,RemoteException;
}
