package net.util.batch;

import java.io.Serializable;

/* Expresión de un temporizador, guardada como texto en CAM_PRA_TMP_TEM. */

public abstract class Temporizacion implements Serializable {

  private final String exprTemp;

  protected Temporizacion(String exprTemp) {
    this.exprTemp = exprTemp;
  }

  public String getExprTemp() {
    return exprTemp;
  }
}
