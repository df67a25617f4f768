package net.zalritra.batch;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/* Da el único planificador Quartz de la aplicación, construido con quartz.properties y
*  arrancado la primera vez; las instancias siguientes del bean reciben el mismo sin arrancarlo
*  de nuevo, así que un planificador detenido sigue detenido hasta activarPlanificador. Uno apagado
*  (shutdown) no puede volver a arrancar: se sustituye por otro nuevo, en espera hasta activarPlanificador.
*/

public class SicasScheduler {

  private static Scheduler scheduler;

  public Scheduler getScheduler() throws SchedulerException {
    synchronized (SicasScheduler.class) {
      if (scheduler == null) {
        scheduler = new StdSchedulerFactory("quartz.properties").getScheduler();
        scheduler.start();
      } else if (scheduler.isShutdown()) {
        scheduler = new StdSchedulerFactory("quartz.properties").getScheduler();
      }
      return scheduler;
    }
  }
}
