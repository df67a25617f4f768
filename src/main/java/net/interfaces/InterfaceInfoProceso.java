package net.interfaces;

import java.io.Serializable;
import java.util.List;

import net.obj.InfoError;

/* Datos de un proceso que van y vuelven del bean: la lista de registros y los errores. */

public interface InterfaceInfoProceso extends Serializable {

  public List getDatos();

  public Object getDatos(int indice);

  public InfoError getMapaMsgErrores();
}
