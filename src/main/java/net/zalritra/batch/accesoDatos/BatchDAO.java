/*
 * JDBC access to the timer, job, history and dependency tables. Each query or update opens its own
 * connection from the properties loaded at class initialisation, binds positional parameters
 * through prepara and closes everything before returning. Reads come back through consulta as
 * lists of column-label to String maps, or null when nothing matched. Updates go through
 * actualiza, which turns the affected-row count into the boolean results and wraps SQL errors in
 * DatosException. Filters from callers are turned into a WHERE clause by where and appended to
 * fixed statements.
 */
package net.zalritra.batch.accesoDatos;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.clases.DatosException;

/* Objeto de acceso a datos de los procesos automáticos, por JDBC con la conexión de
*  batchDAO.properties. Las consultas devuelven una lista de HashMap (columna -> valor como
*  String), o null si no hay filas. Un filtro es un mapa columna -> fragmento SQL (" = 'X'",
*  " IN (3,4)") que se une con AND tal cual; un mapa de datos lleva valores, que van como
*  parámetros.
*/

public class BatchDAO {

  /**
   * Builds the full name GRP.NOM in SQL under the alias NOMBRE, the key that nombres later
   * extracts.
   */
  private static final String SQL_NOMBRE_TEMPORIZADOR = "SELECT CAM_PRA_TMP_GRP || '.' || CAM_PRA_TMP_NOM AS NOMBRE FROM PRA_TEMPORIZADORES";
  /**
   * Static fields initialise in textual order, so the connection properties are loaded when the
   * class is first used; a read error there fails class initialisation.
   */
  private static final Properties CONEXION = cargaConexion();
  private static final String SQL_NOMBRE_TRABAJO = "SELECT CAM_PRA_JOB_GRP || '.' || CAM_PRA_JOB_NOM AS NOMBRE FROM PRA_TRABAJOS";

  public BatchDAO() {}

  /* ----------------------------- Temporizadores ----------------------------- */

  public boolean existeTemporizador(String nombre, String grupo) throws SQLException {
    // consulta returns null rather than an empty list when no row matches, so non-null means at
    // least one timer has this name and group.
    return consulta("SELECT CAM_PRA_TMP_NOM FROM PRA_TEMPORIZADORES WHERE CAM_PRA_TMP_NOM = ? AND CAM_PRA_TMP_GRP = ?", nombre, grupo) != null;
  }

  /**
   * Values are taken by column name from the map; a missing key binds null. The row count above
   * zero becomes true.
   */
  public boolean insertaTemporizador(Map datos, InterfaceSesionUsuario isu) throws DatosException {
    return actualiza("INSERT INTO PRA_TEMPORIZADORES (CAM_PRA_TMP_NOM, CAM_PRA_TMP_GRP, CAM_PRA_TMP_TYP, CAM_PRA_TMP_TEM, CAM_PRA_TMP_DES, CAM_PRA_TMP_DIS) VALUES (?, ?, ?, ?, ?, ?)",
        datos.get("CAM_PRA_TMP_NOM"), datos.get("CAM_PRA_TMP_GRP"), datos.get("CAM_PRA_TMP_TYP"),
        datos.get("CAM_PRA_TMP_TEM"), datos.get("CAM_PRA_TMP_DES"), datos.get("CAM_PRA_TMP_DIS")) > 0;
  }

  /**
   * Changes type, expression and description only; the availability flag is left alone. False when
   * no row has this name and group.
   */
  public boolean modificaTemporizador(Map datos, InterfaceSesionUsuario isu) throws DatosException {
    return actualiza("UPDATE PRA_TEMPORIZADORES SET CAM_PRA_TMP_TYP = ?, CAM_PRA_TMP_TEM = ?, CAM_PRA_TMP_DES = ? WHERE CAM_PRA_TMP_NOM = ? AND CAM_PRA_TMP_GRP = ?",
        datos.get("CAM_PRA_TMP_TYP"), datos.get("CAM_PRA_TMP_TEM"), datos.get("CAM_PRA_TMP_DES"),
        datos.get("CAM_PRA_TMP_NOM"), datos.get("CAM_PRA_TMP_GRP")) > 0;
  }

  /**
   * False when no timer with that name and group existed, so nothing was deleted.
   */
  public boolean borraTemporizador(Map datos, InterfaceSesionUsuario isu) throws DatosException {
    return actualiza("DELETE FROM PRA_TEMPORIZADORES WHERE CAM_PRA_TMP_NOM = ? AND CAM_PRA_TMP_GRP = ?",
        datos.get("CAM_PRA_TMP_NOM"), datos.get("CAM_PRA_TMP_GRP")) > 0;
  }

  /**
   * Updates only the availability column, independently of modificaTemporizador.
   */
  public boolean modificaDisponible(Map datos, InterfaceSesionUsuario isu) throws DatosException {
    return actualiza("UPDATE PRA_TEMPORIZADORES SET CAM_PRA_TMP_DIS = ? WHERE CAM_PRA_TMP_NOM = ? AND CAM_PRA_TMP_GRP = ?",
        datos.get("CAM_PRA_TMP_DIS"), datos.get("CAM_PRA_TMP_NOM"), datos.get("CAM_PRA_TMP_GRP")) > 0;
  }

  /**
   * A filter such as {CAM_PRA_TMP_NOM = " = 'LT_CRON'"} becomes " WHERE CAM_PRA_TMP_NOM =
   * 'LT_CRON'" before the ORDER BY.
   */
  public List getInfoTemporizadores(Map filtro) throws SQLException {
    return consulta("SELECT * FROM PRA_TEMPORIZADORES" + where(filtro) + " ORDER BY CAM_PRA_TMP_GRP, CAM_PRA_TMP_NOM");
  }

  /**
   * Returns the sorted full-name strings instead of row maps, or null when none match.
   */
  public List getTemporizadores(Map filtro) throws SQLException {
    return nombres(consulta(SQL_NOMBRE_TEMPORIZADOR + where(filtro) + " ORDER BY NOMBRE"));
  }

  /* -------------------------------- Trabajos -------------------------------- */

  public List getInfoJobs(Map filtro) throws SQLException {
    // Whole job rows sorted by group and then name; null when the filter matches nothing.
    return consulta("SELECT * FROM PRA_TRABAJOS" + where(filtro) + " ORDER BY CAM_PRA_JOB_GRP, CAM_PRA_JOB_NOM");
  }

  /**
   * Same as getTemporizadores but over jobs: a sorted list of GRP.NOM strings or null.
   */
  public List getJobsList(Map filtro) throws SQLException {
    return nombres(consulta(SQL_NOMBRE_TRABAJO + where(filtro) + " ORDER BY NOMBRE"));
  }

  /**
   * Only name, group and CAM_PRA_JOB_MIS are selected, so each map holds those three keys.
   */
  public List getMissJobs(Map filtro) throws SQLException {
    return consulta("SELECT CAM_PRA_JOB_NOM, CAM_PRA_JOB_GRP, CAM_PRA_JOB_MIS FROM PRA_TRABAJOS" + where(filtro));
  }

  /**
   * Writes CAM_PRA_JOB_MIS for one job; false when the job does not exist.
   */
  public boolean modificaMissTrabajo(Map datos) throws DatosException {
    return actualiza("UPDATE PRA_TRABAJOS SET CAM_PRA_JOB_MIS = ? WHERE CAM_PRA_JOB_NOM = ? AND CAM_PRA_JOB_GRP = ?",
        datos.get("CAM_PRA_JOB_MIS"), datos.get("CAM_PRA_JOB_NOM"), datos.get("CAM_PRA_JOB_GRP")) > 0;
  }

  /* Actualiza estado, temporizador y tiempo del trabajo y los añade como nueva fila del histórico. */
  public boolean modificaJob(Map datos, InterfaceSesionUsuario isu) throws DatosException {
    // One array feeds both statements, so its order must match the placeholder order of the UPDATE
    // and the column list of the INSERT.
    Object[] valores = {datos.get("CAM_PRA_JOB_EST"), datos.get("CAM_PRA_TMP_NOM"), datos.get("CAM_PRA_TMP_GRP"),
        datos.get("CAM_PRA_TIN_ACT"), datos.get("CAM_PRA_JOB_NOM"), datos.get("CAM_PRA_JOB_GRP")};
    // When no job row matches, no history row is written and the result is false.
    if (actualiza("UPDATE PRA_TRABAJOS SET CAM_PRA_JOB_EST = ?, CAM_PRA_TMP_NOM = ?, CAM_PRA_TMP_GRP = ?, CAM_PRA_TIN_ACT = ? WHERE CAM_PRA_JOB_NOM = ? AND CAM_PRA_JOB_GRP = ?", valores) == 0) {
      return false;
    }
    // Each statement runs on its own connection, so the UPDATE is already executed when this
    // INSERT runs.
    return actualiza("INSERT INTO PRA_HISTORICO (CAM_PRA_JOB_EST, CAM_PRA_TMP_NOM, CAM_PRA_TMP_GRP, CAM_PRA_TIN_ACT, CAM_PRA_JOB_NOM, CAM_PRA_JOB_GRP) VALUES (?, ?, ?, ?, ?, ?)", valores) > 0;
  }

  /* -------------------------------- Histórico ------------------------------- */

  public List getHistoricosJobs(Map filtro) throws SQLException {
    // Newest first by CAM_PRA_TIN_ACT, which is what getUltimaEntradaHistorico depends on.
    return consulta("SELECT * FROM PRA_HISTORICO" + where(filtro) + " ORDER BY CAM_PRA_TIN_ACT DESC");
  }

  /**
   * Row 0 of the descending history is the entry with the greatest CAM_PRA_TIN_ACT; null when the
   * filter matches nothing.
   */
  public Map getUltimaEntradaHistorico(Map filtro) throws SQLException {
    List historico = getHistoricosJobs(filtro);
    return historico == null ? null : (Map) historico.get(0);
  }

  /* Con datos null borra todo el histórico; si no, el del trabajo indicado. */
  public boolean borrarHistoricosTrabajos(Map datos, InterfaceSesionUsuario isu) throws DatosException {
    // A null map removes every history row; otherwise only rows of the given job and group are
    // removed.
    if (datos == null) {
      actualiza("DELETE FROM PRA_HISTORICO");
    } else {
      actualiza("DELETE FROM PRA_HISTORICO WHERE CAM_PRA_JOB_NOM = ? AND CAM_PRA_JOB_GRP = ?",
          datos.get("CAM_PRA_JOB_NOM"), datos.get("CAM_PRA_JOB_GRP"));
    }
    // True whatever the number of rows removed; database failures surface as DatosException from
    // actualiza.
    return true;
  }

  /* ------------------------------ Dependencias ------------------------------ */

  public boolean insertaDependencia(Map datos, InterfaceSesionUsuario isu) throws DatosException {
    // CAM_PRA_JOB_* holds the parent and CAM_PRA_D_JOB_* the dependent job, the same roles that
    // getAntecesoresJob reads.
    return actualiza("INSERT INTO PRA_DEPENDENCIAS (CAM_PRA_JOB_NOM, CAM_PRA_JOB_GRP, CAM_PRA_D_JOB_NOM, CAM_PRA_D_JOB_GRP, CAM_PRA_DEP_TDR) VALUES (?, ?, ?, ?, ?)",
        datos.get("CAM_PRA_JOB_NOM"), datos.get("CAM_PRA_JOB_GRP"), datos.get("CAM_PRA_D_JOB_NOM"),
        datos.get("CAM_PRA_D_JOB_GRP"), datos.get("CAM_PRA_DEP_TDR")) > 0;
  }

  public boolean eliminaDependencia(Map datos, InterfaceSesionUsuario isu) throws DatosException {
    return actualiza("DELETE FROM PRA_DEPENDENCIAS WHERE CAM_PRA_JOB_NOM = ? AND CAM_PRA_JOB_GRP = ? AND CAM_PRA_D_JOB_NOM = ? AND CAM_PRA_D_JOB_GRP = ?",
        datos.get("CAM_PRA_JOB_NOM"), datos.get("CAM_PRA_JOB_GRP"), datos.get("CAM_PRA_D_JOB_NOM"), datos.get("CAM_PRA_D_JOB_GRP")) > 0;
  }

  public List getDependenciasJobs(Map filtro) throws SQLException {
    // Raw dependency rows, unordered, or null when the filter matches none.
    return consulta("SELECT * FROM PRA_DEPENDENCIAS" + where(filtro));
  }

  /* Los trabajos que dependen de un padre, con su propio estado y temporizador. */
  public List getEstadosDependenciasJobs(Map filtro) throws SQLException {
    // Reads the PRA_ESTADOS_DEPENDENCIAS relation with the same filter mechanism as the tables.
    return consulta("SELECT * FROM PRA_ESTADOS_DEPENDENCIAS" + where(filtro));
  }

  /* Nombres completos de los padres del trabajo, los padres de estos, etc. */
  public List getAntecesoresJob(String nombre, String grupo) throws SQLException {
    // Walks upwards breadth first: pendientes is the queue of jobs whose parents are still to be
    // read, antecesores the result and the visited set.
    List antecesores = new ArrayList();
    List pendientes = new ArrayList();
    pendientes.add(new String[] {nombre, grupo});
    while (!pendientes.isEmpty()) {
      String[] hijo = (String[]) pendientes.remove(0);
      List padres = consulta("SELECT CAM_PRA_JOB_NOM, CAM_PRA_JOB_GRP FROM PRA_DEPENDENCIAS WHERE CAM_PRA_D_JOB_NOM = ? AND CAM_PRA_D_JOB_GRP = ?", hijo[0], hijo[1]);
      if (padres != null) {
        for (Iterator it = padres.iterator(); it.hasNext();) {
          Map padre = (Map) it.next();
          String nombrePadre = (String) padre.get("CAM_PRA_JOB_NOM");
          String grupoPadre = (String) padre.get("CAM_PRA_JOB_GRP");
          // Skipping names already found stops the walk from looping on a cycle and from queuing a
          // shared ancestor twice. Example: with CARGA parent of CALCULO and CALCULO parent of
          // INFORME, starting at INFORME yields [BATCH.CALCULO, BATCH.CARGA].
          if (!antecesores.contains(grupoPadre + "." + nombrePadre)) {
            antecesores.add(grupoPadre + "." + nombrePadre);
            pendientes.add(new String[] {nombrePadre, grupoPadre});
          }
        }
      }
    }
    // The starting job is only listed if a cycle leads back to it; null instead of an empty list
    // when it has no parents.
    return antecesores.isEmpty() ? null : antecesores;
  }

  /* Trabajos que aún pueden ser padres del indicado: todos menos él y sus padres actuales. */
  public Map getTrabajosDisponibles(String nombre, String grupo) throws SQLException {
    // The alias J is appended straight after the table name of the constant. The first condition
    // drops the job itself, NOT EXISTS drops jobs already registered as its parents.
    List disponibles = nombres(consulta(SQL_NOMBRE_TRABAJO + " J WHERE NOT (CAM_PRA_JOB_NOM = ? AND CAM_PRA_JOB_GRP = ?)"
        + " AND NOT EXISTS (SELECT 1 FROM PRA_DEPENDENCIAS D WHERE D.CAM_PRA_JOB_NOM = J.CAM_PRA_JOB_NOM AND D.CAM_PRA_JOB_GRP = J.CAM_PRA_JOB_GRP"
        + " AND D.CAM_PRA_D_JOB_NOM = ? AND D.CAM_PRA_D_JOB_GRP = ?) ORDER BY NOMBRE", nombre, grupo, nombre, grupo));
    // Each full name maps to itself; the result is an empty map, never null, when no job
    // qualifies.
    Map trabajos = new HashMap();
    if (disponibles != null) {
      for (Iterator it = disponibles.iterator(); it.hasNext();) {
        Object nombreCompleto = it.next();
        trabajos.put(nombreCompleto, nombreCompleto);
      }
    }
    return trabajos;
  }

  /* Padres del trabajo cuya última ejecución terminada (estado 3 o 4) es del instante t o posterior. */
  public List getDependenciasActuales(String nombre, String grupo, long t) throws SQLException {
    // The correlated subquery takes each parent's latest history time with state 3 or 4. A parent
    // with no such row gives NULL, which never satisfies >=, so it is left out. Example: CARGA
    // ended in state 3 at time T and moved to state 1 at T+10; with t = T it is returned, with t =
    // T+1 it is not.
    return consulta("SELECT * FROM PRA_DEPENDENCIAS D WHERE CAM_PRA_D_JOB_NOM = ? AND CAM_PRA_D_JOB_GRP = ?"
        + " AND (SELECT MAX(H.CAM_PRA_TIN_ACT) FROM PRA_HISTORICO H WHERE H.CAM_PRA_JOB_NOM = D.CAM_PRA_JOB_NOM"
        + " AND H.CAM_PRA_JOB_GRP = D.CAM_PRA_JOB_GRP AND H.CAM_PRA_JOB_EST IN (3, 4)) >= ?", nombre, grupo, t);
  }

  public List getEstadosAnteriores(String nombre, String grupo, long t) throws SQLException {
    // History of the job strictly before t, newest first, so row 0 is the state it had just before
    // that instant.
    return consulta("SELECT * FROM PRA_HISTORICO WHERE CAM_PRA_JOB_NOM = ? AND CAM_PRA_JOB_GRP = ? AND CAM_PRA_TIN_ACT < ?"
        + " ORDER BY CAM_PRA_TIN_ACT DESC", nombre, grupo, t);
  }

  /* --------------------------------- Apoyo ---------------------------------- */

  private static Properties cargaConexion() {
    // A read failure becomes IllegalStateException, which aborts class initialisation of BatchDAO.
    Properties conexion = new Properties();
    try (InputStream in = BatchDAO.class.getResourceAsStream("/batchDAO.properties")) {
      conexion.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("No se puede leer batchDAO.properties", e);
    }
    return conexion;
  }

  private static Connection conecta() throws SQLException {
    // The keys url, usuario and clave must be present in batchDAO.properties.
    return DriverManager.getConnection(CONEXION.getProperty("url"), CONEXION.getProperty("usuario"), CONEXION.getProperty("clave"));
  }

  /**
   * Keys and values are appended as raw SQL, so each value must carry its own operator. The first
   * entry opens WHERE and later ones add AND in map iteration order. A null or empty filter gives
   * an empty string, so the statement runs unfiltered.
   */
  private static String where(Map filtro) {
    StringBuilder sql = new StringBuilder();
    if (filtro != null) {
      for (Iterator it = filtro.entrySet().iterator(); it.hasNext();) {
        Map.Entry condicion = (Map.Entry) it.next();
        sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(condicion.getKey()).append(condicion.getValue());
      }
    }
    return sql.toString();
  }

  private static List consulta(String sql, Object... parametros) throws SQLException {
    // Try-with-resources closes the result set, statement and connection in reverse order, even
    // when reading fails.
    try (Connection con = conecta(); PreparedStatement ps = prepara(con, sql, parametros); ResultSet rs = ps.executeQuery()) {
      ResultSetMetaData columnas = rs.getMetaData();
      List filas = new ArrayList();
      while (rs.next()) {
        HashMap fila = new HashMap();
        for (int i = 1; i <= columnas.getColumnCount(); i++) {
          // Keys are column labels, so SQL aliases such as NOMBRE become keys. Every value is read
          // with getString, so numbers come back as text, for example "3000".
          fila.put(columnas.getColumnLabel(i), rs.getString(i));
        }
        filas.add(fila);
      }
      // No rows gives null, which is why callers test for null instead of isEmpty.
      return filas.isEmpty() ? null : filas;
    }
  }

  /* Cambia cada fila de una consulta de NOMBRE por su valor. */
  private static List nombres(List filas) {
    // Replaces each map in place with its NOMBRE value, so the same list ends up holding Strings;
    // null passes through untouched.
    if (filas != null) {
      for (ListIterator it = filas.listIterator(); it.hasNext();) {
        it.set(((Map) it.next()).get("NOMBRE"));
      }
    }
    return filas;
  }

  /**
   * Returns the JDBC update count. SQLException is wrapped with the statement text; parameter
   * values are not included.
   */
  private static int actualiza(String sql, Object... parametros) throws DatosException {
    try (Connection con = conecta(); PreparedStatement ps = prepara(con, sql, parametros)) {
      return ps.executeUpdate();
    } catch (SQLException e) {
      throw new DatosException("Error de base de datos en: " + sql, e);
    }
  }

  private static PreparedStatement prepara(Connection con, String sql, Object... parametros) throws SQLException {
    PreparedStatement ps = con.prepareStatement(sql);
    // JDBC parameters are 1-based, so array element i binds to placeholder i + 1. The array length
    // must equal the number of placeholders.
    for (int i = 0; i < parametros.length; i++) {
      ps.setObject(i + 1, parametros[i]);
    }
    return ps;
  }
}
