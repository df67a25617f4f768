package local.seguridad;

import java.io.Serializable;

/* Sesión del usuario que llama. El cliente remoto la entrega y el bean solo la pasa a los
*  objetos que devuelve; viaja por la llamada remota, por eso es serializable.
*/

public interface InterfaceSesionUsuario extends Serializable {
}
