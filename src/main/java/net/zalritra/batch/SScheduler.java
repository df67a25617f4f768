package net.zalritra.batch;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

/* Utilidades sobre el planificador Quartz. Los nombres completos tienen la forma grupo.nombre. */

public final class SScheduler {

  private SScheduler() {}

  /* Detenido: en espera (standby) o apagado. */
  public static boolean isPaused(Scheduler sched) throws SchedulerException {
    return sched.isInStandbyMode() || sched.isShutdown();
  }

  public static Trigger getTrigger(Scheduler sched, String nombre, String grupo) throws SchedulerException {
    return sched.getTrigger(TriggerKey.triggerKey(nombre, grupo));
  }

  public static String getFullName(Trigger trigger) {
    return trigger.getKey().getGroup() + "." + trigger.getKey().getName();
  }

  public static String getFullJobName(Trigger trigger) {
    return trigger.getJobKey().getGroup() + "." + trigger.getJobKey().getName();
  }
}
