package net.zalritra.batch.EJBProcAutom;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/* Interfaz home del bean. Aca es donde se crean las remotas EJB. 
*/

public interface EJBProcesosAutomaticosHome extends EJBHome {

  /**
   * Takes no arguments, so the bean needs no client-supplied initial state.
   */
  public EJBProcesosAutomaticos create() throws CreateException, RemoteException, Exception;

}
