package net.interfaces;

/* Constantes de los procesos automáticos. */

public interface CtesProcAutom {
}
