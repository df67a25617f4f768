package net.obj;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import local.seguridad.InterfaceSesionUsuario;

/* Mapa de los mensajes de error que vuelve al cliente: código del error -> texto. Los textos
*  salen de mensajesError.properties, con {0}... sustituidos por los argumentos del error.
*/

public class InfoError extends LinkedHashMap<String, String> {

  private static final ResourceBundle MENSAJES = ResourceBundle.getBundle("mensajesError");

  private InterfaceSesionUsuario interfaceTV;

  public InfoError(InterfaceSesionUsuario isu) {
    this.interfaceTV = isu;
  }

  public void setInterfaceTV(InterfaceSesionUsuario isu) {
    this.interfaceTV = isu;
  }

  public void addError(String codigo) {
    put(codigo, MENSAJES.getString(codigo));
  }

  public void addError(String codigo, List argumentos) {
    put(codigo, MessageFormat.format(MENSAJES.getString(codigo), argumentos.toArray()));
  }

  /* Añade al texto del código la descripción del error producido en el campo indicado. */
  public void addError(String campo, String codigo, String descripcion) {
    String texto = containsKey(codigo) ? get(codigo) : MENSAJES.getString(codigo);
    put(codigo, texto + " (" + campo + ": " + descripcion + ")");
  }
}
