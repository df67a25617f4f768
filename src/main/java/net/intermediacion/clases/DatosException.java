package net.intermediacion.clases;

/* Error de la base de datos al escribir desde el objeto de acceso a datos. */

public class DatosException extends Exception {

  public DatosException(String mensaje, Throwable causa) {
    super(mensaje, causa);
  }
}
