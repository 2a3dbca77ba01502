// Stand-in for AFIP's padron service, which can't be reached from here: it answers
// GET /sr-padron/v2/persona/{cuit} on this machine from the persons in personas.csv beside it.
// Run it from the project root: java stubs/padron/PadronServer.java 8089
package padron;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PadronServer {

	private static final String RUTA = "/sr-padron/v2/persona/";

	/**
	 * Inicia el servicio en localhost; con puerto 0 toma uno libre.
	 */
	public static HttpServer iniciar(int puerto) throws IOException {
		Map<String, String> personas = new HashMap<>();
		List<String> lineas = Files.readAllLines(Paths.get("stubs/padron/personas.csv"), StandardCharsets.UTF_8);
		for (String linea : lineas.subList(1, lineas.size())) {
			String[] c = linea.split(",", 4);
			personas.put(c[0], "{\"idPersona\":" + json(c[0]) + ",\"nombre\":" + json(c[1])
					+ ",\"tipoPersona\":" + json(c[2]) + ",\"domicilio\":" + json(c[3]) + "}");
		}

		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
		servidor.createContext(RUTA, intercambio -> {
			String persona = personas.get(intercambio.getRequestURI().getPath().substring(RUTA.length()));
			String cuerpo = persona != null ? "{\"success\":true,\"data\":" + persona + "}"
					: "{\"success\":false,\"error\":{\"mensaje\":\"No existe persona con ese CUIT\"}}";
			byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
			intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			intercambio.sendResponseHeaders(persona != null ? 200 : 404, bytes.length);
			try (OutputStream out = intercambio.getResponseBody()) {
				out.write(bytes);
			}
		});
		servidor.start();
		return servidor;
	}

	private static String json(String texto) {
		return "\"" + texto.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		iniciar(Integer.parseInt(args[0]));
		System.out.println("Padron en http://localhost:" + args[0] + RUTA);
	}
}
