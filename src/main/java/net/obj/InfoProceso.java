/*
 * Carries one process's data rows and error map between client and bean. The full constructor
 * replaces a null list with an empty ArrayList and a null map with a new InfoError bound to the
 * session. The session-only constructor passes null for every other value, so it yields empty data
 * and errors.
 */
package net.obj;

import java.util.ArrayList;
import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;

/* Datos de un proceso: nunca tiene la lista de datos ni el mapa de errores a null. */

public class InfoProceso implements InterfaceInfoProceso {

  private String grupo;
  private String nombre;
  private List datos;
  private InfoError mapaMsgErrores;
  private InterfaceSesionUsuario interfaceTV;

  public InfoProceso(InterfaceSesionUsuario isu) {
    this(null, null, null, null, isu);
  }

  public InfoProceso(String grupo, String nombre, List datos, InfoError mapaMsgErrores, InterfaceSesionUsuario isu) {
    this.grupo = grupo;
    this.nombre = nombre;
    this.datos = datos == null ? new ArrayList() : datos;
    this.mapaMsgErrores = mapaMsgErrores == null ? new InfoError(isu) : mapaMsgErrores;
    this.interfaceTV = isu;
  }

  public List getDatos() {
    return datos;
  }

  /**
   * Delegates to List.get, so an index outside the list throws; on the default empty list every
   * index does.
   */
  public Object getDatos(int indice) {
    return datos.get(indice);
  }

  public InfoError getMapaMsgErrores() {
    return mapaMsgErrores;
  }

  /**
   * Accepts any value, including null, and replaces the map the constructor created.
   */
  public void setMapaMsgErrores(InfoError mapaMsgErrores) {
    this.mapaMsgErrores = mapaMsgErrores;
  }

  public void setInterfaceTV(InterfaceSesionUsuario isu) {
    this.interfaceTV = isu;
  }
}
