package net.util;

/* Excepción de la aplicación con la causa que la produjo. */

public class SicasException extends Exception {

  public SicasException(String mensaje, Throwable causa) {
    super(mensaje, causa);
  }
}
