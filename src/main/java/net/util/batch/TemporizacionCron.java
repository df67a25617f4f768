package net.util.batch;

/* Temporizador de tipo Cron: la expresión es la expresión cron de Quartz tal cual. */

public class TemporizacionCron extends Temporizacion {

  public TemporizacionCron(String exprTemp) {
    super(exprTemp);
  }
}
