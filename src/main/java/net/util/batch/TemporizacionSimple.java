package net.util.batch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/* Temporizador de tipo Simple. Su expresión es el texto
*     inicio;fin;repeticiones;intervalo
*  con las fechas en formato dd/MM/yyyy HH:mm:ss (fin vacío: sin fecha de fin), las
*  repeticiones -1 (infinitas), 0 o un entero positivo, y el intervalo en milisegundos.
*  Ejemplo: "18/12/2026 09:00:00;;-1;3600000".
*/

public class TemporizacionSimple extends Temporizacion {

  private static final String FORMATO_FECHA = "dd/MM/yyyy HH:mm:ss";

  private final Date fechaInicio;
  private final Date fechaFin;
  private final Integer repeticiones;
  private final Long intervalo;

  public TemporizacionSimple(String exprTemp) throws ParseException {
    super(exprTemp);
    String[] partes = exprTemp.split(";", -1);
    if (partes.length != 4) {
      throw new ParseException("Expresión de temporizador simple no válida: " + exprTemp, 0);
    }
    SimpleDateFormat formato = new SimpleDateFormat(FORMATO_FECHA);
    formato.setLenient(false);
    fechaInicio = formato.parse(partes[0].trim());
    fechaFin = partes[1].trim().isEmpty() ? null : formato.parse(partes[1].trim());
    repeticiones = Integer.valueOf(partes[2].trim());
    intervalo = Long.valueOf(partes[3].trim());
  }

  public Date getFechaInicio() {
    return fechaInicio;
  }

  public Date getFechaFin() {
    return fechaFin;
  }

  public Integer getRepeticiones() {
    return repeticiones;
  }

  public Long getIntervalo() {
    return intervalo;
  }
}
